/*
 * Drives the app's background work through broadcasts and Robolectric shadows. A boot broadcast
 * must schedule a job whose work starts the tracking and store-message services, each of which
 * goes into the foreground on its own channel. An unlock broadcast rechecks the stored parcels,
 * updates every row's status and notifies only the parcels whose tracking moved. The store-message
 * check posts its newest message once and does not post it again.
 */
package com.ralvivo.aliexplorer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;

import com.ralvivo.aliexplorer.AppTest;
import com.ralvivo.aliexplorer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The background checks of the parcels and of the store's notifications. */
public class BackgroundTest extends AppTest {

    /**
     * Every notification still posted on the shadow NotificationManager, so a count includes
     * earlier posts unless they were cancelled.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Each call takes the next intent from the shadow's queue of started services, so successive
     * calls return services in the order they were started.
     */
    private String startedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void bootStartsBothServicesInTheForeground() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // Only the first pending job is checked; the boot receiver must have scheduled the
        // launcher job.
        assertEquals(BG_JobLaunchServices.class.getName(),
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());

        // The job's work, as Android's job scheduler hands it to the service.
        Robolectric.buildService(BG_JobLaunchServices.class).create().get().onHandleWork(new Intent());
        // The tracking service must be started before the message service, since the queue is read
        // in order.
        assertEquals(BG_Service_TrackOrders.class.getName(), startedService());
        assertEquals(BG_Service_CheckMsg.class.getName(), startedService());

        // Creating each service on its own must already call startForeground, with the
        // notification on that service's channel.
        BG_Service_TrackOrders track = Robolectric.buildService(BG_Service_TrackOrders.class).create().get();
        assertEquals(AE.CHANNEL_ID_TRACK, shadowOf(track).getLastForegroundNotification().getChannelId());
        BG_Service_CheckMsg messages = Robolectric.buildService(BG_Service_CheckMsg.class).create().get();
        assertEquals(AE.CHANNEL_ID_MSG, shadowOf(messages).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void unlockChecksTheParcelsAndNotifiesTheOnesThatMoved() {
        Adapter_TrackSQL db = new Adapter_TrackSQL(app);
        db.open();
        db.insertRow("Phone case", "LP00123456789CN", "-", "2026-12-01 10:00:00", "WHCACCEPT");
        db.insertRow("Lamp", "RB987654321CN", "-", "2026-12-14 18:05:00", "OUTBOUND");
        db.insertRow("Old code", "ZZ000000000CN", "-", "2026-11-01 10:00:00", "ORDER_NOT_EXISTS");
        db.insertRow("Headphones", "UA111222333CN", "-", "2026-11-30 10:00:00", "WHCACCEPT");
        db.insertRow("Shoes", "EX555666777CN", "-", "2026-11-30 10:00:00", "WHCACCEPT");

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);

        Cursor rows = db.getAllRows();
        // getAllRows returns the cursor on its first row, so the do-while checks that row before
        // moving on.
        do {
            String code = rows.getString(Adapter_TrackSQL.COL_CODE);
            String status = rows.getString(Adapter_TrackSQL.COL_STATUS);
            String shortStatus = rows.getString(Adapter_TrackSQL.COL_STATUS_SHORT);
            // Only for the phone case are the short status and date checked too; its new date
            // differs from the stored one, which is what makes it count as moved.
            if (code.equals("LP00123456789CN")) {
                assertEquals(app.getString(R.string.DELIVERING), status);
                assertEquals("DELIVERING", shortStatus);
                assertEquals("2026-12-15 09:30:00", rows.getString(Adapter_TrackSQL.COL_DATE));
            } else if (code.equals("UA111222333CN")) {
                assertEquals(app.getString(R.string.DEPART_FROM_ORIGINAL_COUNTRY), status);
            } else if (code.equals("EX555666777CN")) {
                assertEquals(app.getString(R.string.ARRIVED_AT_DEST_COUNTRY_EXC), status);
            } else if (code.equals("ZZ000000000CN")) {
                assertEquals(app.getString(R.string.ORDER_NOT_EXISTS), status);
            } else {
                // This branch is the lamp: its status text still becomes SIGNIN even though it
                // gets no notification.
                assertEquals(app.getString(R.string.SIGNIN), status);
            }
        } while (rows.moveToNext());

        // The lamp's date is unchanged and the old code was not found before: three notifications.
        List<Notification> posted = posted();
        assertEquals(3, posted.size());
        for (Notification notification : posted) {
            // Parcel notifications must use the tracking channel and carry the parcel's name as
            // their title.
            assertEquals(AE.CHANNEL_ID_TRACK, notification.getChannelId());
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            assertTrue(title, title.equals("Phone case") || title.equals("Headphones") || title.equals("Shoes"));
        }
    }

    @Test
    public void newestStoreNotificationIsShownOnce() {
        // checkMsg is static and is called directly, without starting the service.
        BG_Service_CheckMsg.checkMsg();
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        Notification message = posted.get(0);
        assertEquals(AE.CHANNEL_ID_MSG, message.getChannelId());
        assertEquals("Flash sale today", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Up to 70% off for 24 hours", message.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the message must open the shared AE.not_pendingIntent.
        assertEquals(AE.not_pendingIntent, message.contentIntent);

        // Clearing the posted notifications makes a zero count mean nothing new was posted, so the
        // second check must remember the message it already showed.
        app.getSystemService(NotificationManager.class).cancelAll();
        BG_Service_CheckMsg.checkMsg();
        assertEquals(0, posted().size());
    }
}
