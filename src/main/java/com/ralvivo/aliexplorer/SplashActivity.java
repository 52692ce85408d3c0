/*
 * Runs once as the app's entry screen and then routes to the right activity. onCreate sets global
 * device-type flags in AE, starts OneSignal and stores its user ID, publishes launcher shortcuts,
 * creates notification channels, clears badges, queues the background job and picks a random
 * notification minute. It finishes by calling HandleIntent, which onNewIntent also calls again.
 * HandleIntent reads the launching intent: a view link opens the track add screen, the track list
 * or HomeActivity. Any other intent goes through startHomeOrLogin, which waits 500 ms, opens Home
 * or Login based on a saved preference and closes the splash.
 */
package com.ralvivo.aliexplorer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.BG_JobLaunchServices;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.util.Arrays;
import java.util.Random;

import me.pie.badgify.Badgify;

public class SplashActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Only versions below M get the splash layout here; on M and later no content view is set
        // by this method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setContentView(R.layout.activity_splash);
        }
        String deviceType = getResources().getString(R.string.screen_type);

        /* DEVELOPER MODE FOR TABLET LARGE (DESKTOP MODE) */
        if (deviceType.equals("tablet_large") && switchComputerMode) {
            // ROTATE CAN BE CHANGED HERE
            // Set Orientation to Landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // A large tablet with switchComputerMode on is treated as a desktop and forced to
            // landscape, and the mobile and tablet flags are cleared.
            AE.isMobile = false;
            AE.isTablet = false;
            AE.isTabletLarge = true;
            AE.isDesktop = true;
        } else {
            // Only phones and plain tablets are locked to portrait, so a large tablet without
            // desktop mode keeps its default orientation but still gets both tablet flags.
            if (deviceType.equals("phone") || deviceType.equals("tablet")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (deviceType.equals("tablet") || deviceType.equals("tablet_large")) {
                AE.isTablet = true;
            }
            if (deviceType.equals("tablet_large")) {
                AE.isTabletLarge = true;
            }
            if (deviceType.equals("desktop")) {
                AE.isDesktop = true;
                AE.isMobile = false;
                AE.isTablet = false;
                AE.isTabletLarge = false;
            }
        }

        // Onesignal Initializer for device
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        // Failures while reading the subscription state are only printed, so the rest of startup
        // still runs.
        try {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            String onesignalUserID = status.getSubscriptionStatus().getUserId();
            AE.setted.putString("onesignalUserID", onesignalUserID).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // CREATING SHORTCUTS
        ShortcutInfo trackShortCut;
        ShortcutInfo shortCutFlashDeals;
        ShortcutInfo shortCutShare;
        ShortcutInfo shortCutSearch;
        try {
            // Dynamic shortcuts need API 25, so older devices skip this block entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // The flash deals shortcut prefixes its address with the same app scheme that
                // HandleIntent strips, so opening it leaves an http address and lands in
                // HomeActivity.
                shortCutFlashDeals = new ShortcutInfo.Builder(this, "shortcut_flashdeals")
                        .setShortLabel(getString(R.string.btn_flashdeals))
                        .setLongLabel(getString(R.string.btn_flashdeals))
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_flashdeals))
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("aliexplorer://" + "http://s.click.aliexpress.com/e/_dWYXeQk")))
                        .build();
                Intent trackListIntent = new Intent(SplashActivity.this, TrackListActivity.class);
                trackListIntent.setAction(Intent.ACTION_VIEW);
                trackShortCut = new ShortcutInfo.Builder(this, "shortcut_track")
                        .setShortLabel(getString(R.string.txt_general_track))
                        .setLongLabel(getString(R.string.txt_general_track))
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_track))
                        .setIntent(trackListIntent)
                        .build();

                // The share and search shortcuts both open SearchShortcutsActivity; only the
                // EXTRA_TEXT value "SHARE" tells them apart.
                Intent shortcutShare = new Intent(SplashActivity.this, SearchShortcutsActivity.class);
                shortcutShare.setAction(Intent.ACTION_VIEW);
                shortcutShare.putExtra(Intent.EXTRA_TEXT, "SHARE");
                shortCutShare = new ShortcutInfo.Builder(this, "shortcut_share")
                        .setShortLabel(getString(R.string.btn_share))
                        .setLongLabel(getString(R.string.btn_share))
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_share))
                        .setIntent(shortcutShare)
                        .build();
                Intent shortcutSearch = new Intent(this, SearchShortcutsActivity.class);
                shortcutSearch.setAction(Intent.ACTION_VIEW);
                shortCutSearch = new ShortcutInfo.Builder(this, "shortcut_search")
                        .setShortLabel(getString(R.string.btn_search))
                        .setLongLabel(getString(R.string.btn_search))
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_search))
                        .setIntent(shortcutSearch)
                        .build();
                // setDynamicShortcuts replaces the whole dynamic set, so each launch publishes
                // exactly these four.
                shortcutManager.setDynamicShortcuts(Arrays.asList(shortCutShare, shortCutSearch, trackShortCut, shortCutFlashDeals));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // CREATE NOTIFICATION CHANNELS FOR TRACK AND DEFAULT
        createNotificationChannel();

        // REMOVE NOTIFICATION BADGE
        ShortcutBadger.removeCount(getApplicationContext());
        Badgify.removeBadge(getApplicationContext());

        // START BACKGROUND SERVICE
        try {
            Intent servIntent = new Intent(SplashActivity.this, BG_JobLaunchServices.class);
            BG_JobLaunchServices.enqueueWork(SplashActivity.this, servIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // RANDOM FOR NOTIFICATION
        String minNotification = AE.sett.getString("minNotification", "59");
        // "59" is both the default and the marker for no minute chosen yet. nextInt(58) + 1 gives
        // 1 to 58 and never 59, so the pick runs only once. For example, 7 is stored as "07" and
        // 42 as "42".
        if (minNotification.equals("59")) {
            int randMin = new Random().nextInt(58) + 1;
            String changeMin;
            if (randMin < 10) {
                changeMin = String.format("%02d", randMin);
            } else {
                changeMin = Integer.toString(randMin);
            }
            AE.setted.putString("minNotification", changeMin).apply();
        }

        // Handle Intent (Shortcuts, open track list, open track add, open web url)
        HandleIntent();
    }

    /**
     * setIntent is needed because HandleIntent reads getIntent(); without it a second link would
     * re-handle the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        HandleIntent();
    }

    private void HandleIntent() {
        try {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String url = intent.getData().toString();
                url = url.replace("aliexplorer://", "").replace("goto/?url=", "").replace("http://d.aliexpress.com/", "").replace("https://d.aliexpress.com/", "").replace("https/", "https://").replace("http/", "http://");
                if (url.contains("track_code/add/")) {
                    TrackAddActivity.trackNumber = url.split("add/")[1];
                    TrackAddActivity.trackCreate = true;
                    startActivity(new Intent(SplashActivity.this, TrackAddActivity.class));
                } else if (url.contains("track_page")) {
                    // When the app is already open, the track list opens at once and the splash
                    // stays. Otherwise the list opens after 500 ms with a fade and the splash
                    // finishes.
                    if (AE.appIsOpen) {
                        startActivity(new Intent(SplashActivity.this, TrackListActivity.class));
                    } else {
                        handler.postDelayed(() -> {
                            startActivity(new Intent(SplashActivity.this, TrackListActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            SplashActivity.this.finish();
                        }, 500);
                    }
                } else if (url.contains("http")) {
                    HomeActivity.urlFromDeeplink = url;
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                } else {
                    startHomeOrLogin();
                }
            } else {
                startHomeOrLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any saved userLogged value other than "no" counts as logged in. Finishing the splash after
     * starting the next screen keeps Back from returning to it.
     */
    private void startHomeOrLogin() {
        handler.postDelayed(() -> {
            String userLogged = AE.sett.getString("userLogged", "no");
            Intent nextIntent;
            if (!userLogged.equals("no")) {
                nextIntent = new Intent(SplashActivity.this, HomeActivity.class);
            } else {
                nextIntent = new Intent(SplashActivity.this, LoginActivity.class);
            }
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            SplashActivity.this.finish();
        }, 500);
    }

    /**
     * Builds two channels with the same sound, default importance and red light. This happens only
     * on Android O and later, and only when AE.notificationManager is set.
     */
    private void createNotificationChannel() {
        AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // CREATE CHANNEL FOR TRACK
            NotificationChannel trackChannel = new NotificationChannel(AE.CHANNEL_ID_TRACK, getString(R.string.txt_general_track), NotificationManager.IMPORTANCE_DEFAULT);
            trackChannel.enableLights(true);
            trackChannel.setLightColor(Color.RED);
            trackChannel.setDescription(getResources().getString(R.string.txt_general_track));
            trackChannel.setSound(AE.soundUri, att);
            if (AE.notificationManager != null) {
                AE.notificationManager.createNotificationChannel(trackChannel);
            }

            // CREATE CHANNEL FOR DEFAULT NOTIFICATIONS
            NotificationChannel channelMsg = new NotificationChannel(AE.CHANNEL_ID_MSG, getString(R.string.txt_settings_msg), NotificationManager.IMPORTANCE_DEFAULT);
            channelMsg.setLightColor(Color.RED);
            channelMsg.enableLights(true);
            channelMsg.setDescription(getResources().getString(R.string.txt_settings_msg_summary));
            channelMsg.setSound(AE.soundUri, att);
            if (AE.notificationManager != null) {
                AE.notificationManager.createNotificationChannel(channelMsg);
            }
        }
    }
}
