/*
 * Wraps the SQLite table that stores one row per tracked parcel, holding name, code, status text,
 * date and short status code, with insert, query, update and delete calls. An instance must call
 * open before any query or write, because every method goes through the static db field that open
 * sets. The helper and the database handle are both static, so all instances share whichever
 * database was opened last.
 */
package com.ralvivo.aliexplorer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("SpellCheckingInspection")
public class Adapter_TrackSQL {
    /**
     * Column names; _id is the row id column name that Android's cursor adapters require.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "track_name";
    public static final String KEY_CODE = "track_code";
    public static final String KEY_STATUS = "track_status";
    public static final String KEY_DATE = "track_date";
    public static final String KEY_STATUS_SHORT = "track_status_shortID";

    private static final String[] ALL_KEYS = new String[] {KEY_ROWID, KEY_NAME, KEY_CODE, KEY_STATUS, KEY_DATE, KEY_STATUS_SHORT};

    /**
     * Positions in ALL_KEYS, and so in cursors from getAllRows and getRow; they must stay in step
     * with that array.
     */
    public static final int COL_ROWID = 0;
    public static final int COL_NAME = 1;
    public static final int COL_CODE = 2;
    public static final int COL_STATUS = 3;
    public static final int COL_DATE = 4;
    public static final int COL_STATUS_SHORT = 5;

    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on existing installs; onUpgrade
     * handles each step up to 4.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "trackDB";
    private static final String DATABASE_TABLE = "mainTable";
    private static final String DATABASE_CREATE_SQL =
            "create table " + DATABASE_TABLE
                    + " (" + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_NAME + " text not null, "
                    + KEY_CODE + " text not null, "
                    + KEY_STATUS + " text not null , "
                    + KEY_DATE + " text not null, "
                    + KEY_STATUS_SHORT + " text not null );";

    private static DatabaseHelper myDBHelper;
    private static SQLiteDatabase db;

    public Adapter_TrackSQL(Context context) {
        // Overwrites the shared static helper, so the newest context is used by every instance.
        myDBHelper = new DatabaseHelper(context);
    }

    public void open() {
        db = myDBHelper.getWritableDatabase();
    }

    public void insertRow(String name, String code, String status, String date, String statusShort) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_CODE, code);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_STATUS_SHORT, statusShort);

        db.insert(DATABASE_TABLE, null, initialValues);
    }

    public void deleteRow(long rowID) {
        // rowID is a long, so the clause is a plain number comparison, for example _id=7.
        String where = KEY_ROWID + "=" + rowID;
        db.delete(DATABASE_TABLE, where, null);
    }

    public Cursor getAllRows() {
        // Distinct query over all columns, sorted by the date text in descending order; SQLite
        // compares text, so the order is chronological only if the stored date format sorts that
        // way.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, null, null, null, null, KEY_DATE + " DESC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getRow(long rowID) {
        String where = KEY_ROWID + "=" + rowID;
        @SuppressWarnings("deprecation")
        Cursor c = 	db.query(true, DATABASE_TABLE, ALL_KEYS,
                where, null, null, null, null, null);
        if (c != null) {
            // Positions on the first match; callers still check moveToFirst to tell an empty
            // result from a found row.
            c.moveToFirst();
        }
        return c;
    }

    public void updateRow(long rowID, String name, String code, String status, String date, String statusShort) {

        // Every column but the id is overwritten, so callers must pass the current values for
        // fields they are not changing.
        String where = KEY_ROWID + "=" + rowID;

        ContentValues update = new ContentValues();

        update.put(KEY_NAME, name);
        update.put(KEY_CODE, code);
        update.put(KEY_STATUS, status);
        update.put(KEY_DATE, date);
        update.put(KEY_STATUS_SHORT, statusShort);

        db.update(DATABASE_TABLE, update, where, null);

    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are cumulative: a database at version 2 runs both ALTERs, one at version 3
            // only the second. Existing rows receive the column defaults, '-' for the date and
            // WAIT4PICKUP for the short status.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "+KEY_DATE+" TEXT DEFAULT '-'");
            }

            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + "  ADD COLUMN "+KEY_STATUS_SHORT+" TEXT DEFAULT 'WAIT4PICKUP'");
            }
        }
    }
}
