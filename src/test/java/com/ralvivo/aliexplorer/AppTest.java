/*
 * Gives each Robolectric test a fresh app. Before every test, startApp resets the app's static
 * flags, clears JobIntentService's enqueuer cache and starts Stubs. The helpers let subclasses
 * advance the main looper, step through started activities, read shared text, press dialog buttons
 * and search a window's views for text.
 */
package com.ralvivo.aliexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.BG_Function_TrackOrders;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Base of the tests: the app as Android starts it, with the stand-in servers running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android installs the content providers of the manifest before the first activity.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The app keeps its state in static fields, which outlive a test.
        HomeActivity.urlFromDeeplink = "";
        HomeActivity.fromLoginScreen = false;
        AE.appIsOpen = AE.searchFromHome = AE.refreshTrackList = AE.closeAllStoreChildren = false;
        AE.isTablet = AE.isTabletLarge = AE.isDesktop = false;
        TrackAddActivity.trackCreate = TrackAddActivity.trackOpenCode = false;
        TrackAddActivity.trackNumber = null;
        TrackAddActivity.navigateToPage = "";
        TrackAddActivity.arrayCodes.clear();
        BG_Function_TrackOrders.refreshSingleCode = "";
        // setStatic reaches these three fields by name, which also works when they aren't visible
        // from this package.
        for (String flag : new String[]{"SettingsOpened", "userLoggedThisSession", "onFinished"}) {
            setStatic(HomeActivity.class, flag, false);
        }
        // This static map holds work enqueuers keyed by component. Clearing it stops an enqueuer
        // made for an earlier test's application from being reused.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Stubs.start();
    }

    /**
     * Looks only at fields declared on that exact class, so inherited fields aren't found. A wrong
     * name throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs main-looper tasks due within that many milliseconds of simulated time. idle(0) runs
     * only what is already due.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity that the app started, or null. */
    protected Intent nextActivity() {
        // Each call removes the returned intent from the queue, so repeated calls step through the
        // started activities in order.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The text that the next chooser the app started shares. */
    protected String sharedText() {
        Intent chooser = nextActivity();
        // Non-chooser starts are discarded. If no chooser was started, nextActivity returns null
        // and the loop throws a NullPointerException.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = nextActivity();
        }
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent carries
        // the text.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog, an AlertDialog. */
    protected static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Lets work that the click posted run before the test checks its effects.
        idle(0);
    }

    /** True when a visible view of the window shows the text. */
    protected static boolean shows(View view, CharSequence text) {
        // A view that isn't visible hides its whole subtree, so the search stops there and never
        // reaches visible children beneath it.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matching is a substring test, so a label that contains the text also counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, CharSequence text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
