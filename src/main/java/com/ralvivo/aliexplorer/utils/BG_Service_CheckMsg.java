/*
 * Once an hour, reads the store's notifications JSON and posts its newest entry as a notification,
 * using the hourly timer from BG_Service_TrackOrders.startHourly. That helper also puts the
 * service in the foreground. checkMsg keeps the queued_at value of the last entry it posted under
 * msgLastQueuedAt in AE's stored settings, so each entry is posted at most once across runs.
 * onDestroy cancels the timer that onCreate started.
 */
package com.ralvivo.aliexplorer.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ralvivo.aliexplorer.R;

import java.util.Timer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started by BG_JobLaunchServices. Runs in the foreground and, once an hour at the minute that
 * SplashActivity stored under "minNotification", shows the newest entry of the store's
 * notifications file when it is newer than the last one shown.
 */
public class BG_Service_CheckMsg extends Service {

    /**
     * The two ids differ, so posting a message never replaces the service's ongoing foreground
     * notification.
     */
    private static final int FOREGROUND_ID = 8596;
    private static final int MSG_ID = 8597;
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        timer = BG_Service_TrackOrders.startHourly(this, FOREGROUND_ID, AE.CHANNEL_ID_MSG, BG_Service_CheckMsg::checkMsg);
    }

    static void checkMsg() {
        try {
            Request request = new Request.Builder().url("https://store-host.example/_src-app/json_notifications.json").build();
            Response response = new OkHttpClient().newCall(request).execute();
            JSONArray notifications = new JSONObject(response.body().string()).getJSONArray("notifications");

            JSONObject newest = null;
            // The loop starts from the stored time and compares with a strict greater-than. With
            // 100 stored and queued_at values 90, 150 and 120, it ends holding the 150 entry. An
            // entry equal to 100 is skipped.
            long newestTime = AE.sett.getLong("msgLastQueuedAt", 0);
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject entry = notifications.getJSONObject(i);
                long queuedAt = Long.parseLong(entry.getString("queued_at"));
                if (queuedAt > newestTime) {
                    newest = entry;
                    newestTime = queuedAt;
                }
            }
            if (newest == null) {
                return;
            }
            // The time is saved before the texts are read, so an entry whose headings or contents
            // fail to parse is still not picked again next hour.
            AE.setted.putLong("msgLastQueuedAt", newestTime).apply();

            JSONObject headings = newest.getJSONObject("headings");
            JSONObject contents = newest.getJSONObject("contents");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AE.getAppContext(), AE.CHANNEL_ID_MSG)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentTitle(inSystemLang(headings))
                    .setContentText(inSystemLang(contents))
                    .setContentIntent(AE.not_pendingIntent)
                    .setSound(AE.soundUri);
            AE.notificationManager.notify(MSG_ID, builder.build());
        } catch (Exception e) {
            // Any failure here, whether network, JSON or number parsing, ends this run with a
            // printed line, and the timer tries again at the next hour.
            System.out.println("FMS - CheckMsg > ERROR " + e);
        }
    }

    /**
     * The text in the system language, else the English one.
     */
    private static String inSystemLang(JSONObject texts) throws Exception {
        // Throws when neither the system-language key nor en exists, and checkMsg's catch absorbs
        // that.
        return texts.has(AE.SystemLang) ? texts.getString(AE.SystemLang) : texts.getString("en");
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
