/*
 * Covers the parcel list in TrackListActivity and the add screen in TrackAddActivity, both backed
 * by the Adapter_TrackSQL database opened before each test. insert() writes a row directly and
 * returns its id. list() builds the list and lays out its ListView by hand so that rows exist as
 * child views, and rowMenu() opens a row's popup and fires one item. AsyncTask work runs on the
 * calling thread, so status refreshes have finished before the asserts. The add tests type a name
 * and code, call clickTrackButton, then read the stored row and the page loaded into the WebView.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.VectorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.Adapter_TrackSQL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;

/** The parcel list and adding a parcel. */
public class TrackTest extends AppTest {

    /**
     * Opened fresh for each test and shared by the helpers and by the asserts that read rows back.
     */
    private Adapter_TrackSQL db;

    @Before
    public void openDatabase() {
        db = new Adapter_TrackSQL(app);
        db.open();
        // Runnable::run makes AsyncTask bodies run at once on the test thread, so a refresh has
        // written to the database before the asserts read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private long insert(String name, String code, String shortStatus) {
        // Each row gets the fixed status text - and a fixed date. Only the name, code and short
        // status vary between calls.
        db.insertRow(name, code, "-", "2026-12-01 10:00:00", shortStatus);
        Cursor rows = db.getAllRows();
        // The cursor is read without being moved, so getAllRows must return it already on a row.
        // With a single insert, that row is the new one.
        long id = rows.getLong(Adapter_TrackSQL.COL_ROWID);
        rows.close();
        return id;
    }

    private static TrackListActivity list() {
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        // The ListView is not drawn in the test, so measure and a 480 by 800 layout create its
        // child views. Every getChildAt(0) below depends on this.
        list.trackListView.measure(0, 0);
        list.trackListView.layout(0, 0, 480, 800);
        return list;
    }

    private static void rowMenu(TrackListActivity list, int item) {
        // The row's edit button opens a PopupMenu. The latest popup is fetched through
        // ShadowPopupMenu and its listener is called with the chosen item, as a tap would do.
        list.trackListView.getChildAt(0).findViewById(R.id.list_item_track_edit).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(0);
    }

    /**
     * Depth-first search for the first EditText under a view, returning null when there is none.
     * It reaches the rename dialog's field without knowing its id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void emptyListShowsTheInstructions() {
        // With no rows, the instructions text is shown.
        assertEquals(View.VISIBLE, list().findViewById(R.id.text_track_instructions).getVisibility());
    }

    @Test
    public void rowsShowTheParcelsAndTapOpensTheTrackingPage() {
        long id = insert("Phone case", "LP00123456789CN", "DELIVERING");
        TrackListActivity list = list();
        assertEquals(View.GONE, list.findViewById(R.id.text_track_instructions).getVisibility());
        View row = list.trackListView.getChildAt(0);
        assertTrue(shows(row, "Phone case") && shows(row, "LP00123456789CN"));

        // Tapping passes the row id. The list opens TrackAddActivity with trackOpenCode set to the
        // string true and the code, and that screen loads the tracking page for the code and hides
        // the code entry zone.
        list.trackListView.performItemClick(row, 0, id);
        Intent open = nextActivity();
        assertEquals(TrackAddActivity.class.getName(), target(open));
        assertEquals("true", open.getStringExtra("trackOpenCode"));
        assertEquals("LP00123456789CN", open.getStringExtra("trackNumber"));
        TrackAddActivity page = Robolectric.buildActivity(TrackAddActivity.class, open).setup().get();
        assertEquals("https://global.cainiao.com/detail.htm?mailNoList=LP00123456789CN",
                shadowOf((WebView) page.findViewById(R.id.add_code_webview)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.add_code_zone).getVisibility());
    }

    @Test
    public void rowMenuRenamesSharesRefreshesAndDeletes() {
        insert("Phone case", "LP00123456789CN", "WAIT4PICKUP");
        TrackListActivity list = list();
        View menuButton = list.trackListView.getChildAt(0).findViewById(R.id.list_item_track_edit);
        assertTrue(menuButton.getBackground() instanceof VectorDrawable); // the overflow art, not a MaterialButton's own

        rowMenu(list, R.id.menu_track_rename);
        // The rename dialog's field gets Case and the positive button saves it. The row shows the
        // new name straight away.
        editText(latestDialog().getWindow().getDecorView()).setText("Case");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(list.trackListView.getChildAt(0), "Case"));

        rowMenu(list, R.id.menu_track_copycode);
        assertEquals("LP00123456789CN", sharedText());

        rowMenu(list, R.id.menu_track_refresh_this);
        // Refreshing one row requests tracking data for that code alone. The row then shows the
        // DELIVERING label from the reply.
        assertTrue(Stubs.requests().contains("slw16.global.cainiao.com/trackWebQueryRpc/getTrackingInfos.json?mailNoList=LP00123456789CN"));
        assertTrue(shows(list.trackListView.getChildAt(0), app.getString(R.string.DELIVERING)));

        rowMenu(list, R.id.menu_track_delete);
        // Deleting needs a confirmation. Afterwards the table is empty and the instructions come
        // back.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getAllRows().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.text_track_instructions).getVisibility());
    }

    @Test
    public void refreshAllStoresTheStatusesOfTheServer() {
        insert("Lamp", "RB987654321CN", "WHCACCEPT");
        insert("Unknown", "ZZ000000000CN", "WHCACCEPT");
        TrackListActivity list = list();
        // Refresh all queries every stored code. The known code comes back SIGNIN and the unknown
        // one ORDER_NOT_EXISTS, and both are written into the short status column.
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        idle(0);
        Cursor rows = db.getAllRows();
        // A do-while fits here because getAllRows already leaves the cursor on the first row.
        do {
            String expected = rows.getString(Adapter_TrackSQL.COL_CODE).equals("RB987654321CN") ? "SIGNIN" : "ORDER_NOT_EXISTS";
            assertEquals(expected, rows.getString(Adapter_TrackSQL.COL_STATUS_SHORT));
        } while (rows.moveToNext());
        // The refresh also sets AE.refreshTrackList and stops the swipe spinner.
        assertTrue(AE.refreshTrackList);
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void refreshWithoutTheServerKeepsTheRows() {
        insert("Lamp", "RB987654321CN", "WHCACCEPT");
        Stubs.stop();
        // With the servers stopped the refresh gets no answer, and the stored short status stays
        // WHCACCEPT.
        shadowOf(list()).clickMenuItem(R.id.action_refresh);
        idle(0);
        assertEquals("WHCACCEPT", db.getAllRows().getString(Adapter_TrackSQL.COL_STATUS_SHORT));
    }

    private TrackAddActivity add() {
        // trackCreate as the string true opens the screen for adding a new parcel.
        return Robolectric.buildActivity(TrackAddActivity.class, new Intent().putExtra("trackCreate", "true")).setup().get();
    }

    private static void track(TrackAddActivity add, String name, String code) {
        ((EditText) add.findViewById(R.id.add_code_editext_name)).setText(name);
        ((EditText) add.findViewById(R.id.add_code_editext)).setText(code);
        // clickTrackButton is called directly with a null view, so it must not rely on its
        // argument.
        add.clickTrackButton(null);
    }

    @Test
    public void addingSavesTheParcelAndLoadsItsPage() {
        TrackAddActivity add = add();
        track(add, "Headphones", "UA111222333CN");
        Cursor row = db.getAllRows();
        assertEquals("Headphones", row.getString(Adapter_TrackSQL.COL_NAME));
        assertEquals("UA111222333CN", row.getString(Adapter_TrackSQL.COL_CODE));
        // A new row starts with the click-to-check text as its status and WHCACCEPT as its short
        // status. The page for the code is loaded as well.
        assertEquals(app.getString(R.string.txt_orders_click_to_check), row.getString(Adapter_TrackSQL.COL_STATUS));
        assertEquals("WHCACCEPT", row.getString(Adapter_TrackSQL.COL_STATUS_SHORT));
        assertEquals("https://global.cainiao.com/detail.htm?mailNoList=UA111222333CN",
                shadowOf((WebView) add.findViewById(R.id.add_code_webview)).getLastLoadedUrl());

        // Adding a code that is already stored shows the exists dialog and leaves one row. The
        // lower-case form is caught as the same code.
        track(add(), "Again", "UA111222333CN");
        assertTrue(shows(latestDialog().getWindow().getDecorView(), app.getString(R.string.txt_track_code_exists)));
        assertEquals(1, db.getAllRows().getCount());
        track(add(), "Again", "ua111222333cn");
        assertEquals(1, db.getAllRows().getCount());

        // Once deleted, the code can be added again.
        db.deleteRow(row.getLong(Adapter_TrackSQL.COL_ROWID));
        track(add(), "Again", "UA111222333CN");
        assertEquals("Again", db.getAllRows().getString(Adapter_TrackSQL.COL_NAME));
    }

    @Test
    public void codeLeftByUpLeavesTheNextAddScreenEmpty() {
        long id = insert("Lamp", "RB987654321CN", "SIGNIN");
        TrackListActivity list = list();
        // Opens a stored parcel and leaves with up. The code it carried must not show up in the
        // add screen that the fab opens next.
        list.trackListView.performItemClick(list.trackListView.getChildAt(0), 0, id);
        Robolectric.buildActivity(TrackAddActivity.class, nextActivity()).setup().get().onSupportNavigateUp();

        list.findViewById(R.id.fab).performClick();
        TrackAddActivity add = Robolectric.buildActivity(TrackAddActivity.class, nextActivity()).setup().get();
        assertEquals("", ((TextView) add.findViewById(R.id.add_code_editext)).getText().toString());
        // The fresh add screen has an empty code field and has loaded no page.
        assertNull(shadowOf((WebView) add.findViewById(R.id.add_code_webview)).getLastLoadedUrl());
        track(add, "Shoes", "UA111222333CN");
        Cursor row = db.getAllRows();
        assertEquals("UA111222333CN", row.getString(Adapter_TrackSQL.COL_CODE));
        // The date column starts with today's date, taken as the first ten characters of
        // AE.dateFormat applied to now.
        assertTrue(row.getString(Adapter_TrackSQL.COL_DATE).startsWith(AE.dateFormat.format(new Date()).substring(0, 10)));
    }

    @Test
    public void emptyNameBecomesTheCode() {
        // An empty name is replaced by the code.
        track(add(), "", "LP00123456789CN");
        assertEquals("LP00123456789CN", db.getAllRows().getString(Adapter_TrackSQL.COL_NAME));
    }

    @Test
    public void thirteenCharacterCodeOnTheClipboardIsPasted() {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // A 13-character clipboard text is pasted upper-cased into a new add screen, so
        // rb987654321cn becomes RB987654321CN. hello world has 11 characters and is ignored.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "rb987654321cn"));
        assertEquals("RB987654321CN", ((TextView) add().findViewById(R.id.add_code_editext)).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "hello world"));
        assertEquals("", ((TextView) add().findViewById(R.id.add_code_editext)).getText().toString());
    }
}
