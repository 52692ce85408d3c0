/*
 * Exercises NotificationActivity: the list it fills from the notifications JSON, the taps that
 * send a row's link either into HomeActivity or out to another app, the unread-messages button,
 * and the banner shown when system notifications are off. The helpers build the screen and wait
 * before anything reads the ListView, because the list is filled after setup. tap goes through
 * performItemClick with a freshly made row view, so the activity's own item listener runs. The
 * last two tests push malformed JSON through ParseJson and stop the servers to check the short and
 * empty cases.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ralvivo.aliexplorer.utils.AE;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The notifications screen. */
public class NotificationTest extends AppTest {

    private NotificationActivity notifications() {
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The list is filled after setup, so this wait lets it load before callers read the
        // adapter.
        idle(800);
        return screen;
    }

    private static ListView list(NotificationActivity screen) {
        return screen.findViewById(R.id.notification_listview);
    }

    private static void tap(NotificationActivity screen, int row) {
        ListView list = list(screen);
        // A row view is built on the spot because performItemClick needs a clicked view and the
        // list has not been laid out here.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    @Test
    public void listsTheFileAndOpensTheLinks() {
        NotificationActivity screen = notifications();
        ListView list = list(screen);
        // Three entries are expected. Row 0 must show its heading, its content and its queued_at
        // time formatted with AE.dateFormat.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(shows(first, "Flash sale today"));
        assertTrue(shows(first, "Up to 70% off for 24 hours"));
        assertTrue(shows(first, AE.dateFormat.format(new java.util.Date(1765890000000L))));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        // Row 1's link goes into HomeActivity.urlFromDeeplink and closes this screen. A fresh
        // screen is therefore built before tapping row 2, whose link leaves the app as an
        // ACTION_VIEW intent.
        tap(screen, 1);
        assertEquals("https://m.aliexpress.com/coupon.html?tab=new", HomeActivity.urlFromDeeplink);
        assertTrue(screen.isFinishing());

        screen = notifications();
        tap(screen, 2);
        Intent outside = nextActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://blog.example/tips", outside.getDataString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "de")
    public void titlesInTheSystemLanguageElseEnglish() {
        ListView list = list(notifications());
        assertTrue(shows(list.getAdapter().getView(0, null, list), "Blitzangebote heute"));
        assertTrue(shows(list.getAdapter().getView(1, null, list), "Coupon week"));
    }

    @Test
    public void unreadMessagesButtonAndNotificationsBanner() {
        // The stored unread count becomes the button label: the count, three spaces, then the
        // unread text. A count of 4 gives a label starting with 4 followed by three spaces.
        AE.setted.putInt("AEUserMsg", 4).apply();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        NotificationActivity screen = notifications();
        Button messages = screen.findViewById(R.id.btn_not_message_center);
        assertEquals("4   " + app.getString(R.string.txt_general_msg_unread), messages.getText().toString());
        // The banner is checked when the window gains focus, so the test calls
        // onWindowFocusChanged itself after turning system notifications off above.
        screen.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alert_enable_notif).getVisibility());

        messages.performClick();
        assertEquals("https://msg.aliexpress.com/buyerMsgList.htm", HomeActivity.urlFromDeeplink);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parseKeepsTheEntriesBeforeABadOne() throws Exception {
        NotificationActivity screen = notifications();
        // localJson is replaced by reflection and ParseJson runs again. The second entry's
        // queued_at is not a number, so parsing stops there: only Kept reaches the adapter, and
        // the valid third entry is lost too.
        setStatic(NotificationActivity.class, "localJson", "{\"notifications\":["
                + "{\"headings\":{\"en\":\"Kept\"},\"contents\":{\"en\":\"a\"},\"queued_at\":\"1\",\"url\":\"u\",\"large_icon\":\"\",\"global_image\":\"\"},"
                + "{\"headings\":{\"en\":\"Bad date\"},\"contents\":{\"en\":\"b\"},\"queued_at\":\"soon\",\"url\":\"u\",\"large_icon\":\"\",\"global_image\":\"\"},"
                + "{\"headings\":{\"en\":\"After\"},\"contents\":{\"en\":\"c\"},\"queued_at\":\"3\",\"url\":\"u\",\"large_icon\":\"\",\"global_image\":\"\"}]}");
        screen.ParseJson();
        idle(300);
        assertEquals(1, list(screen).getAdapter().getCount());
    }

    @Test
    public void serverDownLeavesTheListEmpty() {
        // With the servers stopped no file arrives, so no adapter is ever set and getAdapter
        // returns null rather than an empty adapter.
        Stubs.stop();
        NotificationActivity screen = notifications();
        assertEquals(null, list(screen).getAdapter());
    }
}
