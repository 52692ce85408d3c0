/*
 * Refreshes the saved tracking codes against a remote tracking service and writes the results back
 * to the table. getCodes loads all rows into parallel static lists, joins their codes into one
 * query string and calls getJson, which fetches the response and hands each line to
 * parseJsonResult. That method reduces each entry to a code, status and date, and parseJsonFinal
 * matches those to stored rows by code. It then translates the status into display text, raises a
 * notification when the date changed, and updates the row. All state lives in static fields, so
 * concurrent calls to getCodes share and overwrite the same lists and strings.
 */
package com.ralvivo.aliexplorer.utils;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.ralvivo.aliexplorer.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection")
public class BG_Function_TrackOrders extends Application {

    /**
     * Collects the reduced entries of one refresh; getJson replaces it before reading and
     * parseJsonResult appends to it.
     */
    private static JSONArray finalJson = new JSONArray();

    /**
     * localJsonResult holds the response line being parsed; localJson is finalJson serialized for
     * parseJsonFinal.
     */
    public static String localJson, localJsonResult;

    /**
     * Name, translated status and code for the pending notification, set in parseJsonFinal just
     * before ShowMsgNotification reads them.
     */
    public static String not_code, not_code_name, not_code_status;

    public static Adapter_TrackSQL myDB;

    /**
     * Creates a new database wrapper on each call; because Adapter_TrackSQL keeps its handle in
     * static fields, this also repoints every other instance.
     */
    private static void openDB()
    {
        myDB = new Adapter_TrackSQL(AE.getAppContext());
        myDB.open();
    }

    public static String all_codes;

    /**
     * Parallel lists: index i in each one describes the same table row, filled in getAllRows
     * order. foundIndexCode searches arrayCodes, and the index it finds is used across all six
     * lists.
     */
    public static ArrayList<Integer> arrayRowId = new ArrayList<>();
    public static ArrayList<String> arrayNames = new ArrayList<>();
    public static ArrayList<String> arrayCodes = new ArrayList<>();
    public static ArrayList<String> arrayDates = new ArrayList<>();
    public static ArrayList<String> arrayStatus = new ArrayList<>();
    public static ArrayList<String> arrayStatusShort = new ArrayList<>();

    /**
     * When refreshSingleCode is set, getCodes queries only that code; parseJsonFinal clears both
     * fields, so the call after that refreshes everything again.
     */
    public static String refreshSingleName = "";
    public static String refreshSingleCode = "";

    public static void getCodes()
    {
        openDB();

        System.out.println("FMS - TrackOrders FUNCTION > getCodes");

        // Cleared so that indexes match only the rows loaded by this call.
        arrayRowId.clear();
        arrayNames.clear();
        arrayCodes.clear();
        arrayDates.clear();
        arrayStatus.clear();
        arrayStatusShort.clear();

        Cursor c = myDB.getAllRows();

        if (c.moveToFirst()) {
            do {
                arrayRowId.add(c.getInt(c.getColumnIndex(Adapter_TrackSQL.KEY_ROWID)));
                arrayNames.add(c.getString(c.getColumnIndex(Adapter_TrackSQL.KEY_NAME)));
                // Codes are stored uppercased, so foundIndexCode finds a response code only when
                // it equals the uppercase form exactly.
                arrayCodes.add(c.getString(c.getColumnIndex(Adapter_TrackSQL.KEY_CODE)).toUpperCase());
                arrayStatus.add(c.getString(c.getColumnIndex(Adapter_TrackSQL.KEY_STATUS)));
                arrayDates.add(c.getString(c.getColumnIndex(Adapter_TrackSQL.KEY_DATE)));
                arrayStatusShort.add(c.getString(c.getColumnIndex(Adapter_TrackSQL.KEY_STATUS_SHORT)));
            }
            while (c.moveToNext());
        }

        c.close();

        //MONTA STRING DE CODIGOS;

        if (refreshSingleCode.equals(""))
        {
            // Joins the codes with commas. ["AB1","CD2"] gives "AB1,CD2". With no rows joinedCodes is
            // empty and all_codes keeps the value from the previous call.
            StringBuilder joined = new StringBuilder();

            for(String code : arrayCodes)
            {
                joined.append(code);
                joined.append(",");
            }

            String joinedCodes = joined.toString();
            if(joinedCodes.length()>0)
            {
                all_codes = joinedCodes.substring(0, joinedCodes.length() - 1);
            }
        }
        else
        {
            // Queries just the one code; the lists still hold every row, so parseJsonFinal can
            // still match it to its row.
            all_codes = refreshSingleCode;
        }

        // Runs the request on the calling thread; HttpURLConnection blocks, and Android rejects
        // network calls on the main thread, so getCodes must be called from a background thread.
        getJson();

        System.gc();
    }

    private static void getJson()
    {
        try {
            // Tries the first host. If it answers with anything but 200, the same query goes to a
            // second host, and that response is read whatever its code. A failure there ends in
            // the catch below and leaves the stored rows unchanged.
            URL url = new URL("https://slw16.global.cainiao.com/trackWebQueryRpc/getTrackingInfos.json?mailNoList=" + all_codes);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                url = new URL("https://global.cainiao.com/trackWebQueryRpc/getTrackingInfos.json?mailNoList=" + all_codes);
                conn = (HttpURLConnection) url.openConnection();
            }

            // Start each refresh with no results left over from the previous one
            finalJson = new JSONArray();

            BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String str;
            // Each line is parsed as a whole JSON document, and parseJsonFinal runs after every
            // line on all entries collected so far.
            while ((str = input.readLine()) != null) {
                localJsonResult = str;
                parseJsonResult();
            }

            input.close();

        } catch (Exception err) {
            // Any network or read failure is only logged, so no row is updated in that refresh.
            System.out.println("FMS - TrackOrders > getJson > ERROR " + err);
        }
    }

    private static void parseJsonResult()
    {
        // Captured once per response line, so every not-found entry in that line gets the same
        // date.
        Date dateNow = Calendar.getInstance().getTime();

        try {

            JSONObject jSonMain = new JSONObject(localJsonResult);
            JSONArray data_array = jSonMain.getJSONArray("data");

            for (int i = 0; i < data_array.length(); i++) {
                JSONObject NEW_JSON = new JSONObject();
                JSONObject objJson = data_array.getJSONObject(i);

                String JSON_mailNo = objJson.getString("mailNo");
                String JSON_status = "";
                String JSON_cachedTime = "";

                // For a successful entry, the status and time start from the top-level fields.
                // They are then replaced by the values in latestTrackingInfo when present,
                // otherwise by the first element of section2.detailList. A missing field or list
                // in either source is logged, and the earlier value is kept.
                if (objJson.getBoolean("success")) {
                    JSON_status = objJson.optString("status");
                    JSON_cachedTime = objJson.optString("cachedTime");

                    if (objJson.has("latestTrackingInfo")) {
                        JSONObject latest_info = objJson.getJSONObject("latestTrackingInfo");

                        try {
                            JSON_status = latest_info.getString("status");
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }

                        try {
                            JSON_cachedTime = latest_info.getString("time");
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }

                    } else if (!(objJson.has("latestTrackingInfo")) && objJson.has("section2")) {
                        JSONObject detailObj = objJson.getJSONObject("section2");
                        JSONArray detail_array = detailObj.optJSONArray("detailList");

                        try {
                            // Element 0 of the detail list is taken as the latest event.
                            if (detail_array.length() > 0) {
                                JSONObject latest_object = detail_array.getJSONObject(0);

                                JSON_cachedTime = latest_object.getString("time");
                                JSON_status = latest_object.getString("status");
                            }
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                } else {
                    // An unsuccessful lookup is recorded as ORDER_NOT_EXISTS, with the current
                    // time formatted by AE.dateFormat.
                    JSON_status = "ORDER_NOT_EXISTS";
                    JSON_cachedTime = AE.dateFormat.format(dateNow);
                }

                NEW_JSON.put("code", JSON_mailNo);
                NEW_JSON.put("status", JSON_status);
                NEW_JSON.put("date", JSON_cachedTime);
                // status_short keeps the raw code while status is translated later in
                // parseJsonFinal, so the table ends up holding both forms.
                NEW_JSON.put("status_short", JSON_status);

                finalJson.put(NEW_JSON);
            }

        } catch (Exception e) {
            // A malformed line is only logged; entries parsed before the failure stay in finalJson
            // and are still passed on below.
            System.out.println("FMS - TrackOrders > parseJsonResult > ERROR " + e);
        }

        localJson = finalJson.toString();

        parseJsonFinal();
    }

    @SuppressWarnings("ConstantConditions")
    private static void parseJsonFinal()
    {
        int indexCode;

        // Clearing these here restores the full refresh for the next getCodes call.
        refreshSingleCode = "";
        refreshSingleName = "";

        try {
            JSONArray array = new JSONArray(localJson);

            for (int i = 0; i < array.length(); i++) {
                JSONObject objJson = array.getJSONObject(i);

                String entryCode = objJson.getString("code");
                String entryDate = objJson.getString("date");
                String entryStatus = objJson.getString("status");
                String entryStatusShort = objJson.getString("status_short");

                // Response entries whose code matches no stored code are skipped.
                indexCode = foundIndexCode(entryCode);

                if (indexCode != -1) {
                    Integer rowId = arrayRowId.get(indexCode);
                    String rowName = arrayNames.get(indexCode);
                    String rowDate = arrayDates.get(indexCode);
                    String rawStatusShort = arrayStatusShort.get(indexCode);

                    // The checks run in order on the current value, so a later match replaces an
                    // earlier one. For example DEPART_FROM_ORIGINAL_COUNTRY_EXC is skipped by the
                    // line that excludes _EXC and is mapped only by its own _EXC line further
                    // down. A code that matches no check is stored as it came.
                    if (entryStatus.equals("WAIT4PICKUP")) { entryStatus = AE.getAppContext().getResources().getString(R.string.WAIT4PICKUP); }
                    if (entryStatus.equals("PICKEDUP")) { entryStatus = AE.getAppContext().getResources().getString(R.string.PICKEDUP); }
                    if (entryStatus.contains("WAIT4SIGNIN")) { entryStatus = AE.getAppContext().getResources().getString(R.string.WAIT4SIGNIN); }
                    if (entryStatus.contains("SHIPPING")) { entryStatus = AE.getAppContext().getResources().getString(R.string.SHIPPING); }
                    if (entryStatus.contains("DELIVERING")) { entryStatus = AE.getAppContext().getResources().getString(R.string.DELIVERING); }
                    if (entryStatus.contains("DELIVER_FAIL")) { entryStatus = AE.getAppContext().getResources().getString(R.string.DELIVER_FAIL); }
                    if (entryStatus.equals("SIGNIN")) { entryStatus = AE.getAppContext().getResources().getString(R.string.SIGNIN); }
                    if (entryStatus.equals("RETURN")) { entryStatus = AE.getAppContext().getResources().getString(R.string.RETURN); }

                    if (entryStatus.contains("WHCACCEPT")) { entryStatus = AE.getAppContext().getResources().getString(R.string.WHCACCEPT); }
                    if (entryStatus.contains("OUTBOUND")) { entryStatus = AE.getAppContext().getResources().getString(R.string.OUTBOUND); }
                    if (entryStatus.equals("OWS_CPACCEPT")) { entryStatus = AE.getAppContext().getResources().getString(R.string.OWS_CPACCEPT); }
                    if (entryStatus.equals("LTL_CONSIGN")) { entryStatus = AE.getAppContext().getResources().getString(R.string.LTL_CONSIGN); }

                    if (entryStatus.contains("DEPART_FROM_ORIGINAL_COUNTRY") && !entryStatus.contains("_EXC")) { entryStatus = AE.getAppContext().getResources().getString(R.string.DEPART_FROM_ORIGINAL_COUNTRY); }
                    if (entryStatus.contains("ARRIVED_AT_DEST_COUNTRY") && !entryStatus.contains("_EXC")) { entryStatus = AE.getAppContext().getResources().getString(R.string.ARRIVED_AT_DEST_COUNTRY); }

                    if (entryStatus.equals("ORDER_NOT_EXISTS") || entryStatus.equals("NOT_LAZADA_ORDER")) { entryStatus = AE.getAppContext().getResources().getString(R.string.ORDER_NOT_EXISTS); }
                    if (entryStatus.contains("RETURNED_")) { entryStatus = AE.getAppContext().getResources().getString(R.string.RETURNED_); }
                    if (entryStatus.contains("RDESTORYED_")) { entryStatus = AE.getAppContext().getResources().getString(R.string.RDESTORYED_); }

                    if (entryStatus.contains("SIGNIN_EXC")) { entryStatus = AE.getAppContext().getResources().getString(R.string.SIGNIN_EXC); }
                    if (entryStatus.contains("DEPART_FROM_ORIGINAL_COUNTRY_EXC")) { entryStatus = AE.getAppContext().getResources().getString(R.string.DEPART_FROM_ORIGINAL_COUNTRY_EXC); }
                    if (entryStatus.contains("ARRIVED_AT_DEST_COUNTRY_EXC")) { entryStatus = AE.getAppContext().getResources().getString(R.string.ARRIVED_AT_DEST_COUNTRY_EXC); }

                    // A notification fires when the reported date differs from the stored one,
                    // except for rows whose stored short status is ORDER_NOT_EXISTS. A row still
                    // holding the '-' upgrade default notifies on its first differing date.
                    if (!entryDate.equals(rowDate) && !rawStatusShort.equals("ORDER_NOT_EXISTS")) {
                        not_code_name = rowName;
                        not_code_status = entryStatus;
                        not_code = entryCode;

                        // The row id doubles as the notification id, so a newer update for the
                        // same row replaces its earlier notification.
                        AE.not_id = rowId;
                        ShowMsgNotification();
                    }

                    // The row is read again before the update, so a row deleted since getCodes
                    // loaded the lists is not written.
                    Cursor c = myDB.getRow(rowId);
                    if (c.moveToFirst()) {
                        // Writes the code as returned and the status as translated text, with the
                        // raw code in the short status column that Adapter_Track uses to pick its
                        // icon.
                        myDB.updateRow(rowId, rowName, entryCode, entryStatus, entryDate, entryStatusShort);
                        System.out.println("FMS - TRACK " + rowId + " - " + rowName + " - " + entryCode + " - " + entryStatus + " - " + entryDate + " - " + entryStatusShort);
                    }

                    c.close();
                }
            }

        } catch (Exception err) {
            System.out.println("FMS - TrackOrders > parseJson > ERROR " + err);
        }
    }

    private static int foundIndexCode(String code)
    {
        // Exact, case-sensitive match that returns the first index, so with duplicate codes only
        // the first such row is updated.
        return arrayCodes.indexOf(code);
    }

    @SuppressWarnings("deprecation")
    private static void ShowMsgNotification()
    {
        try {

            Intent notificationIntent = new Intent();
            // Tapping the notification fires a VIEW intent on the app's own track page URI.
            notificationIntent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("aliexplorer://track_page"));

            PendingIntent resultPendingIntent = PendingIntent.getActivity(AE.getAppContext(), 0, notificationIntent, 0);

            // From Android 8.0 the channel AE.CHANNEL_ID_TRACK controls sound and importance; the
            // sound, priority, lights and vibration set here, with no delay, 500 ms on and then
            // 1000 ms off, apply to older versions.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AE.getAppContext(), AE.CHANNEL_ID_TRACK)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentTitle(not_code_name)
                    .setContentText(not_code_status + " - " + AE.getAppContext().getResources().getString(R.string.txt_general_track))
                    .setVibrate(new long[]{0, 500, 1000})
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentIntent(resultPendingIntent)
                    //for API<26:
                    .setSound(AE.soundUri);

            // Posted under AE.not_id, which parseJsonFinal sets to the row id just before this
            // call.
            AE.notificationManager.notify(AE.not_id, builder.build());

            System.gc();

        } catch (Exception e) {
            System.out.println("FMS - ERROR " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        System.out.println("FMS - TrackOrders FUNCTION > rodando");
    }
}
