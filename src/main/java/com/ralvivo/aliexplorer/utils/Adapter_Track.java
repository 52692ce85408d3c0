/*
 * Binds rows of the tracking table to list items. The constructor keeps the cursor and context and
 * opens the database through Adapter_TrackSQL. getView moves that same cursor to the requested
 * position and copies the row's id, name, code, status and date into the item's views, then picks
 * an icon from the short status code. The row id goes into the edit button's text, so the button
 * carries the row it belongs to. The cursor must expose every Adapter_TrackSQL KEY_ column, as
 * getAllRows returns them.
 */
package com.ralvivo.aliexplorer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralvivo.aliexplorer.R;

@SuppressWarnings("SpellCheckingInspection")
public class Adapter_Track extends SimpleCursorAdapter {
    private Context context;
    /**
     * The cursor given to the constructor; getView positions it directly, so its row order fixes
     * the order of the list.
     */
    private Cursor cursor;

    public Adapter_Track(Context c, int layout, Cursor cursor, String[] from, int[] to)
    {
        super(c, layout, cursor, from, to);
        this.cursor = cursor;
        this.context = c;

        openDB();
    }

    private void openDB()
    {
        Adapter_TrackSQL myDB = new Adapter_TrackSQL(context);
        myDB.open();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        // Inflate only when there is no view to reuse
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.template_item_track_list, null);
        }

        Button btnEdit = row.findViewById(R.id.list_item_track_edit);
        TextView name = row.findViewById(R.id.list_item_track_name);
        TextView code = row.findViewById(R.id.list_item_track_code);
        TextView status = row.findViewById(R.id.list_item_track_status);
        TextView date = row.findViewById(R.id.list_item_track_date);
        ImageView icon = row.findViewById(R.id.list_item_track_image);

        // Clearing every view first means a recycled row never keeps text or an icon from the item
        // it showed before.
        btnEdit.setText(null);
        name.setText(null);
        code.setText(null);
        status.setText(null);
        date.setText(null);
        icon.setImageDrawable(null);

        // Uses the list position as the cursor position, so item n shows the nth row of the query;
        // getAllRows sorts rows by date, newest text first.
        cursor.moveToPosition(position);

        String rowId = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_ROWID));
        String nameValue = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_NAME));
        String codeValue = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_CODE));
        String statusValue = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_STATUS));
        String dateValue = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_DATE));
        String statusShortValue = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_STATUS_SHORT));

        btnEdit.setText(rowId);
        name.setText(nameValue);
        code.setText(codeValue);
        status.setText(statusValue);
        date.setText(dateValue);
        // Default icon, kept only when none of the checks below match.
        icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_default));

        // The checks are not exclusive and run in order, so the last one that matches sets the
        // icon. For example SIGNIN_EXC is not equal to SIGNIN but contains _EXC, so it gets the
        // exception icon. A status containing both FAIL and RETURN ends on the returned icon.
        if (statusShortValue.equals("WAIT4PICKUP") || statusShortValue.contains("WHCACCEPT")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_packing));
        }

        if (statusShortValue.contains("WAIT4SIGNIN")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_waiting));
        }

        if (statusShortValue.contains("DELIVERING")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_out_to_delivery));
        }

        if (statusShortValue.equals("SIGNIN")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_delivered));
        }

        if (statusShortValue.equals("PICKEDUP") || statusShortValue.equals("OUTBOUND") || statusShortValue.equals("OWS_CPACCEPT") || statusShortValue.equals("LTL_CONSIGN")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_shipped));
        }

        if (statusShortValue.equals("DEPART_FROM_ORIGINAL_COUNTRY")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_departured));
        }

        if (statusShortValue.equals("ARRIVED_AT_DEST_COUNTRY")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_arrived));
        }

        if (statusShortValue.contains("RDESTORYED_")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_destroyed));
        }

        // Matches by substring, so any short code containing _EXC, FAIL or NOT_, such as
        // ORDER_NOT_EXISTS or DELIVER_FAIL, shows the exception icon unless the RETURN check below
        // also matches.
        if (statusShortValue.contains("_EXC") || statusShortValue.contains("FAIL") || statusShortValue.contains("NOT_")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_exc));
        }

        if (statusShortValue.contains("RETURN")) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_track_icons_returned));
        }

        return row;
    }
}
