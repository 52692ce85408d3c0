package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.BG_JobLaunchServices;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

/** The launcher start and the deep links, both through SplashActivity. */
public class StartTest extends AppTest {

    @Test
    public void launcherStartSetsUpTheAppThenOpensLogin() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();

        assertTrue(AE.isMobile && !AE.isTablet && !AE.isTabletLarge && !AE.isDesktop);
        assertEquals(4, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(AE.CHANNEL_ID_TRACK));
        assertNotNull(notifications.getNotificationChannel(AE.CHANNEL_ID_MSG));

        // Only broadcasts with the badge action are kept. Exactly one must be sent, carrying count
        // 0, this package and SplashActivity as its class.
        List<Intent> badges = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .collect(Collectors.toList());
        assertEquals(1, badges.size());
        assertEquals(0, badges.get(0).getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badges.get(0).getStringExtra("badge_count_package_name"));
        assertEquals(SplashActivity.class.getName(), badges.get(0).getStringExtra("badge_count_class_name"));

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(BG_JobLaunchServices.class.getName(), jobs.get(0).getService().getClassName());
        // The pattern accepts two-digit values from 01 to 58. For example 07, 19 and 58 pass,
        // while 00 and 59 fail.
        assertTrue(AE.sett.getString("minNotification", "").matches("0[1-9]|[1-5][0-8]|[1-4]9"));

        idle(500);
        // With no stored sign-in, the splash screen moves on to LoginActivity after the wait.
        assertEquals(LoginActivity.class.getName(), target(nextActivity()));
    }

    @Test
    public void signedInUserGoesStraightHome() {
        AE.setted.putString("userLogged", "fb").apply();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle(500);
        // A stored sign-in, fb here, skips login and opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), target(nextActivity()));
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        // track_code/add/ followed by a code opens TrackAddActivity with that code in trackNumber
        // and trackCreate set.
        deepLink("aliexplorer://track_code/add/LP00123456789CN");
        assertEquals(TrackAddActivity.class.getName(), target(nextActivity()));
        assertEquals("LP00123456789CN", TrackAddActivity.trackNumber);
        assertTrue(TrackAddActivity.trackCreate);

        deepLink("aliexplorer://track_page");
        idle(500);
        assertEquals(TrackListActivity.class.getName(), target(nextActivity()));

        deepLink("aliexplorer://https/m.aliexpress.com/coupon.html");
        Intent home = nextActivity();
        assertEquals(HomeActivity.class.getName(), target(home));
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals("https://m.aliexpress.com/coupon.html", shadowOf(HomeActivity.webView).getLastLoadedUrl());
    }

    private void deepLink(String uri) {
        // Each deep link builds its own SplashActivity from an ACTION_VIEW intent on the parsed
        // URI.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }
}
