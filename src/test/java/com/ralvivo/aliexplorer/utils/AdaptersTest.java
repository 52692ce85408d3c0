/*
 * Checks two behaviours of the parcel storage and list through the SQLite-backed helper: that a
 * list row shows the icon chosen by the parcel's short status, with an unknown status falling back
 * to a default icon, and that a version-2 database gains the date and short-status columns when it
 * is opened.
 */
package com.ralvivo.aliexplorer.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvivo.aliexplorer.AppTest;
import com.ralvivo.aliexplorer.R;

import org.junit.Test;

import java.io.File;

/** The rules the parcel list rests on: the icon of each status and the database upgrade. */
public class AdaptersTest extends AppTest {

    @Test
    public void iconFollowsTheShortStatus() {
        Adapter_TrackSQL db = new Adapter_TrackSQL(app);
        db.open();
        // The last status has no icon of its own, so it must get the default icon.
        String[] statuses = {"WAIT4PICKUP", "OUTBOUND", "DELIVER_FAIL", "RETURN_FAIL", "SOMETHING_NEW"};
        int[] icons = {R.drawable.ic_track_icons_packing, R.drawable.ic_track_icons_shipped,
                R.drawable.ic_track_icons_exc, R.drawable.ic_track_icons_returned, R.drawable.ic_track_icons_default};
        for (int i = 0; i < statuses.length; i++) {
            // Dates that sort in the order of the statuses, newest first.
            db.insertRow("Parcel " + i, "CODE" + i, "-", "2026-12-0" + (9 - i), statuses[i]);
        }
        Cursor rows = db.getAllRows();
        // The adapter gets empty from/to arrays, so the icon comes from its own getView logic
        // rather than column binding; position i matches status i only because the rows come back
        // newest first.
        Adapter_Track adapter = new Adapter_Track(app, R.layout.template_item_track_list, rows, new String[0], new int[0]);
        for (int i = 0; i < statuses.length; i++) {
            // A null convertView and a fresh parent make getView inflate a new row for each
            // position.
            ImageView icon = adapter.getView(i, null, new FrameLayout(app)).findViewById(R.id.list_item_track_image);
            assertEquals(statuses[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void versionTwoDatabaseGetsTheNewColumns() {
        File path = app.getDatabasePath("trackDB");
        // SQLite cannot create a file in a missing directory, so the databases folder is made
        // first.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table mainTable (_id integer primary key autoincrement, track_name text not null, "
                + "track_code text not null, track_status text not null)");
        old.execSQL("insert into mainTable (track_name, track_code, track_status) values (?, ?, ?)",
                new Object[]{"Lamp", "RB987654321CN", "Delivered"});
        // Stamping version 2 makes the helper's open treat the file as older and upgrade it in
        // place, keeping the existing row.
        old.setVersion(2);
        old.close();

        Adapter_TrackSQL db = new Adapter_TrackSQL(app);
        db.open();
        // The cursor is read without moveToFirst, so getAllRows must return it already on its
        // first row.
        Cursor row = db.getAllRows();
        assertEquals("Lamp", row.getString(Adapter_TrackSQL.COL_NAME));
        // The upgrade fills the new columns with defaults: "-" for the date and WAIT4PICKUP for
        // the short status.
        assertEquals("-", row.getString(Adapter_TrackSQL.COL_DATE));
        assertEquals("WAIT4PICKUP", row.getString(Adapter_TrackSQL.COL_STATUS_SHORT));
    }
}
