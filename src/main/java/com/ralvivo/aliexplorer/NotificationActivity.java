/*
 * Notification center screen. onCreate sets up the unread-message button and the
 * enable-notifications banner, then posts GetJson 500 ms later. GetJson downloads the notification
 * JSON into localJson and calls ParseJson, which builds six parallel static arrays and posts
 * CreateGrid to bind them to the list. Tapping a row either passes a link to HomeActivity through
 * its static urlFromDeeplink or opens it in another app, and then closes this screen; the
 * message-center button does the same with a fixed address.
 */
package com.ralvivo.aliexplorer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.Adapter_Notifications;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    private static String localJson;
    /**
     * These arrays are parallel: index i of each holds one notification's date, icon, title, text,
     * link and large image. ParseJson replaces all six together.
     */
    private static String[] notDate, notIcon, notTtl, notTxt, notLink, notLargeImg;
    /**
     * This banner is assigned in onCreate, and onWindowFocusChanged shows or hides it.
     */
    private LinearLayout enableNot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Loading runs 500 ms after creation through the shared handler rather than inline.
        handler.postDelayed(this::GetJson, 500);

        //message center
        try {
            // Button with message counter
            Button buttonMessageCenter = findViewById(R.id.btn_not_message_center);
            buttonMessageCenter.setOnClickListener(v -> {
                // Sets the message page as HomeActivity's deep link and closes this screen, the
                // same way a notification tap does.
                HomeActivity.urlFromDeeplink = "https://msg.aliexpress.com/buyerMsgList.htm";
                finish();
            });
            // The unread count is read from "AEUserMsg" with a default of 0. Zero hides the
            // button; any other value is shown before the unread label.
            int unreadCount = AE.sett.getInt("AEUserMsg", 0);
            if (unreadCount != 0) {
                buttonMessageCenter.setText(unreadCount + "   " + getString(R.string.txt_general_msg_unread));
            } else {
                buttonMessageCenter.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // enable notifications alert
        enableNot = findViewById(R.id.alert_enable_notif);
        TextView textViewNotif = findViewById(R.id.text_enable_notif);
        textViewNotif.setText(getResources().getString(R.string.txt_enable_notifications_promo) + " " + getResources().getString(R.string.txt_enable_notifications));
        findViewById(R.id.btn_enable_notif).setOnClickListener(b -> AE.enableNotifications(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The check runs each time the window regains focus, so the banner hides once the user
        // enables notifications and comes back.
        if (hasFocus) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                enableNot.setVisibility(View.VISIBLE);
            } else {
                enableNot.setVisibility(View.GONE);
            }
        }
    }

    //_________________________________________________________
    //CACHED MSG (FROM STORE JSON)
    void GetJson() {
        String jsonURL = "https://store-host.example/_src-app/json_notifications.json";
        OkHttpClient client = new OkHttpClient();
        try {
            URL url = new URL(jsonURL);
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = client.newCall(request).execute();
                // Only a successful response is parsed. Otherwise ParseJson never runs, so the
                // list stays empty and the progress bar stays visible.
                if (response.isSuccessful()) {
                    //Read String from OkHTTP
                    localJson = response.body().string();
                    ParseJson();
                }
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // PARSE JSON (stops at the first malformed notification)
    void ParseJson() {

        // Entries go into lists first because the number of usable entries is known only after the
        // loop.
        List<String> mDate = new ArrayList<>();
        List<String> mIcon = new ArrayList<>();
        List<String> mTtl = new ArrayList<>();
        List<String> mTxt = new ArrayList<>();
        List<String> mLink = new ArrayList<>();
        List<String> mLargeImg = new ArrayList<>();

        try {
            JSONObject data = new JSONObject(localJson);
            JSONArray jArr = data.getJSONArray("notifications");

            int arrSize = jArr.length();
            for (int i = 0; i < arrSize; i++) {

                // Each entry needs headings, contents, queued_at, url, large_icon and
                // global_image. A missing field throws, ends the loop and keeps the entries read
                // before it. The six lists stay the same length because the adds run only after
                // every read for that entry succeeds.
                JSONObject c = jArr.getJSONObject(i);
                JSONObject headings = c.getJSONObject("headings");
                JSONObject contents = c.getJSONObject("contents");
                String lastDate = c.getString("queued_at");
                // queued_at is seconds since the epoch, stored as text. Multiplying by 1000 gives
                // milliseconds, so 1600000000 becomes 1600000000000.
                long unixTime = Long.parseLong(lastDate);
                Date queuedDate = new Date(unixTime * 1000);
                String formattedDate = AE.dateFormat.format(queuedDate);

                String not_ttl;
                // The title comes from the system-language key, falling back to "en". If both are
                // missing, the entry throws.
                try {
                    not_ttl = headings.getString(AE.SystemLang);
                } catch (Exception e) {
                    not_ttl = headings.getString("en");
                }

                String not_txt;
                try {
                    not_txt = contents.getString(AE.SystemLang);
                } catch (Exception e) {
                    not_txt = contents.getString("en");
                }

                String not_link, not_icon;
                not_link = c.getString("url");
                not_icon = c.getString("large_icon");
                // An optional data object overrides the link and the icon. If it has link but no
                // img, the link is replaced while the top-level large_icon stays.
                try {
                    JSONObject data_notif = c.getJSONObject("data");
                    not_link = data_notif.getString("link");
                    not_icon = data_notif.getString("img");
                } catch (Exception e) {
                    System.out.println("no data");
                }

                String not_large = c.getString("global_image");

                mDate.add(formattedDate);
                mIcon.add(not_icon);
                mTtl.add(not_ttl);
                mTxt.add(not_txt);
                mLink.add(not_link);
                mLargeImg.add(not_large);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This is in finally so the arrays are rebuilt and CreateGrid is posted even after a
            // parse error. A document that fails at the root gives empty arrays and an empty list.
            notDate = new String[mDate.size()];
            notDate = mDate.toArray(notDate);
            notIcon = new String[mIcon.size()];
            notIcon = mIcon.toArray(notIcon);
            notTtl = new String[mTtl.size()];
            notTtl = mTtl.toArray(notTtl);
            notTxt = new String[mTxt.size()];
            notTxt = mTxt.toArray(notTxt);
            notLink = new String[mLink.size()];
            notLink = mLink.toArray(notLink);
            notLargeImg = new String[mLargeImg.size()];
            notLargeImg = mLargeImg.toArray(notLargeImg);
            handler.postDelayed(this::CreateGrid, 300);
        }
        // The spinner is hidden after every parse, whether or not any entry was read.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }


    //_________________________________________________________
    //CACHED LIST OF MSG
    void CreateGrid() {
        // The arrays go to the adapter in this order and must be the same length, which ParseJson
        // keeps.
        Adapter_Notifications itemsAdapter = new Adapter_Notifications(this, notDate, notIcon, notTtl, notTxt, notLink, notLargeImg);
        ListView listItems = findViewById(R.id.notification_listview);
        listItems.setAdapter(itemsAdapter);

        listItems.setOnItemClickListener((arg0, arg1, pos, rowId) -> {
            String openURL = notLink[pos];
            // Takes the text after the first "?url="; for example, "a?url=b?x=1" gives "b?x=1". A
            // link without "?url=" throws and is used whole. Other links go to an outside app.
            if (openURL.contains("?url=") || openURL.contains("aliexpress.")) {
                try {
                    HomeActivity.urlFromDeeplink = openURL.split("[?]url=", 2)[1];
                } catch (Exception e) {
                    HomeActivity.urlFromDeeplink = openURL;
                }
            } else {
                // If no installed app can handle the address, the error is only printed and the
                // screen still closes.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openURL)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Every tap closes this screen, whichever branch ran.
            finish();
        });

        //CLEAR GARBAGE
        System.gc();
    }

}
