/*
 * Lists the tracking codes stored in a local database and lets the user add, open, rename,
 * refresh, share or delete them, with status refreshes done in a background task. onCreate opens
 * the database adapter before filling the list, and onResume fills it again so changes made on
 * other screens appear. Row actions start from openMenuItem, which stores the row id in the static
 * itemID that the rename, single-refresh, share and delete helpers then read. Refresh state is
 * shared with other classes through static fields in AE, BG_Function_TrackOrders and
 * TrackAddActivity.
 */
package com.ralvivo.aliexplorer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.Adapter_Track;
import com.ralvivo.aliexplorer.utils.Adapter_TrackSQL;
import com.ralvivo.aliexplorer.utils.BG_Function_TrackOrders;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TrackListActivity extends AppCompatActivity {

    public ListView trackListView;
    /**
     * Row id of the row whose popup menu was last opened, parsed from that row's button text; it
     * is static, so every instance of this screen shares it.
     */
    public static int itemID = 0;
    /**
     * Replaced by openDB on each onCreate and read by every query in this class.
     */
    private static Adapter_TrackSQL myDB;
    private LinearLayout enableNot;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Set in onCreateOptionsMenu and disabled and dimmed again by AsyncTaskRunner once a refresh
     * finishes.
     */
    private static MenuItem itemRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_list);

        trackListView = findViewById(R.id.trackListView);

        // When AE.appIsOpen is not set, AE.appRelaunch is raised so that up and back navigation
        // start HomeActivity before this screen finishes.
        if (!AE.appIsOpen){
            AE.appRelaunch = true;
        }

        // The adapter must be open before populateListView runs its query.
        openDB();

        populateListView();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view ->{
                Intent newTrack = new Intent(this, TrackAddActivity.class);
                // Marks the launch as a new entry; openItem sends the "trackOpenCode" extra
                // instead.
                newTrack.putExtra("trackCreate", "true");
                startActivity(newTrack);
        });

        enableNot = findViewById(R.id.alert_enable_notif);
        TextView enableNotTxt = findViewById(R.id.text_enable_notif);
        enableNotTxt.setText(getResources().getString(R.string.txt_enable_notifications_track) + " " + getResources().getString(R.string.txt_enable_notifications));
        Button enableNotBtn = findViewById(R.id.btn_enable_notif);
        enableNotBtn.setOnClickListener(v -> AE.enableNotifications(this));

        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(() ->{
                    // A swipe starts a refresh only while AE.refreshTrackList is false; once a
                    // refresh has completed the flag is true, so the next swipe disables the
                    // layout instead of starting another task.
                    if (!AE.refreshTrackList){
                        new AsyncTaskRunner().execute();
                    }else{
                        mySwipeRefreshLayout.setEnabled(false);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs right after onCreate on first start, and again on every return from another screen,
        // so renames, deletions and new entries show up.
        populateListView();
    }

    //Verify if the notifications are enabled
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Checked on each focus gain, so the banner hides as soon as the user comes back from the
        // system settings with notifications enabled.
        if (hasFocus) {
            if(!NotificationManagerCompat.from(this).areNotificationsEnabled()){
                enableNot.setVisibility(View.VISIBLE);
            }else{
                enableNot.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (AE.appRelaunch){
            relaunchApp();
        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (AE.appRelaunch){
            relaunchApp();
        }
        finish();
        super.onBackPressed();
    }

    public void relaunchApp(){
        //Open the main activity
        try {
            Intent mainIntent = new Intent(this, HomeActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task has the
            // activities above it cleared instead of a second copy being stacked.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* MENU */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_track_list_menu_top, menu);

        // Get the menu item.
        itemRefresh = menu.findItem(R.id.action_refresh);
        // Change item properties
        if(AE.refreshTrackList) {
            itemRefresh.setEnabled(false);
            // Alpha 50 out of 255 dims the icon to show the item is disabled.
            itemRefresh.getIcon().setAlpha(50);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_refresh ) {
            if(!AE.refreshTrackList) {
                new AsyncTaskRunner().execute();
                // A menu-started refresh does not come from the swipe gesture, so the spinner is
                // turned on by hand; onPostExecute turns it off.
                mySwipeRefreshLayout.setRefreshing(true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //Async Task to check codes
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // getCodes runs once if no full refresh has happened yet, once more if a single code
            // is pending in refreshSingleCode, and not at all when neither holds.
            if (!AE.refreshTrackList){
                BG_Function_TrackOrders.getCodes();
            }
            if (!BG_Function_TrackOrders.refreshSingleCode.equals("")){
                BG_Function_TrackOrders.getCodes();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, so it can safely touch the menu, the
            // spinner, the dialog and the list.
            AE.appIsOpen = true;
            AE.refreshTrackList = true;
            itemRefresh.setEnabled(false);
            itemRefresh.getIcon().setAlpha(50);
            mySwipeRefreshLayout.setRefreshing(false);
            progressDialog.dismiss();
            populateListView();
        }

        @Override
        protected void onPreExecute() {
            String txt = getResources().getString(R.string.txt_orders_cheking_status);
            // When a single-code refresh is pending, the dialog names that item instead of showing
            // the general checking message.
            if (!BG_Function_TrackOrders.refreshSingleCode.equals("")){
                txt = BG_Function_TrackOrders.refreshSingleName + " -";
            }
            // Kept in a field so onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(TrackListActivity.this, getResources().getString(R.string.txt_general_updating), txt + " " + getResources().getString(R.string.txt_general_please_wait));
        }
    }

    /* DB */
    private void openDB(){
        //Open the DB
        myDB = new Adapter_TrackSQL(this);
        // open must be called before getAllRows or getRow.
        myDB.open();
    }

    public void populateListView(){
        // The cursor goes to Adapter_Track, which reads the rows from it, so this method does not
        // close it.
        Cursor c = myDB.getAllRows();

        // Parallel to toViewsIDs, position by position; for example, KEY_ROWID fills
        // list_item_track_edit, the button whose text openMenuItem parses back into a row id.
        String[] fromFieldNames = new String[] {Adapter_TrackSQL.KEY_ROWID, Adapter_TrackSQL.KEY_NAME, Adapter_TrackSQL.KEY_CODE,
                Adapter_TrackSQL.KEY_STATUS, Adapter_TrackSQL.KEY_DATE};

        int[] toViewsIDs = new int[]{R.id.list_item_track_edit, R.id.list_item_track_name, R.id.list_item_track_code,
                R.id.list_item_track_status, R.id.list_item_track_date};

        BaseAdapter myCursorAdapter = new Adapter_Track(this, R.layout.template_item_track_list, c, fromFieldNames, toViewsIDs);

        trackListView.setAdapter(myCursorAdapter);

        TextView emptyList = findViewById(R.id.text_track_instructions);

        // The instructions text is shown only when the database has no rows.
        if (myCursorAdapter.getCount() > 0){
            emptyList.setVisibility(View.GONE);
        }else{
            emptyList.setVisibility(View.VISIBLE);
        }

        // id1 is the row id reported by the adapter for the tapped position.
        trackListView.setOnItemClickListener((av, v, pos, id1) -> openItem(id1));

        AE.dismissKeyboard(trackListView);
        // Only asks the runtime for a garbage collection; the runtime may ignore it.
        System.gc();
    }

    private void openItem(final long id){
        Cursor c = myDB.getRow(id);
        if (c.moveToFirst()) {
            String code = c.getString(Adapter_TrackSQL.COL_CODE);
            String name = c.getString(Adapter_TrackSQL.COL_NAME);
            String date = c.getString(Adapter_TrackSQL.COL_DATE);
            // Set as a static field before the launch, so the details screen can address the same
            // row.
            TrackAddActivity.dbRowID = id;
            //Open details
            Intent open = new Intent(this, TrackAddActivity.class);
            open.putExtra("trackOpenCode", "true");
            open.putExtra("trackNumber", code);
            open.putExtra("trackName", name);
            open.putExtra("trackDate", date);
            startActivity(open);
        }
        // The cursor is closed whether or not a row was found; with no row, nothing is opened.
        c.close();
    }

    public void openMenuItem(View view){
        // The button text holds the row id bound from KEY_ROWID; text that is not numeric throws
        // NumberFormatException here.
        itemID = Integer.parseInt(((Button) view).getText().toString());
// creating a popup menu
        PopupMenu popup = new PopupMenu(this, view);
// inflating menu from xml resource
        popup.inflate(R.menu.menu_track_item);
// Get refresh menu item
        try {
            // On any failure while building the title, the item keeps the title from the menu
            // resource; a missing row leaves only the refresh label and a trailing space.
            String itemToRefresh = "";
            Cursor c = myDB.getRow(itemID);
            if (c.moveToFirst()) {
                itemToRefresh = c.getString(Adapter_TrackSQL.COL_NAME);
            }
            c.close();
            Menu menuOpts = popup.getMenu();
            MenuItem menuItem = menuOpts.findItem(R.id.menu_track_refresh_this);
            menuItem.setTitle(getResources().getString(R.string.btn_refresh) +" "+ itemToRefresh);
        } catch (Exception e) {
            e.printStackTrace();
        }
// adding click listener
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_track_rename:
                    editItem();
                    return true;
                case R.id.menu_track_refresh_this:
                    refreshSingleStatus();
                    return true;
                case R.id.menu_track_copycode:
                    shareCode();
                    return true;
                case R.id.menu_track_delete:
                    deleteItem();
                    return true;
                default:
                    return false;
            }
        });
// displaying the popup
        popup.show();
    }

    //Refresh the status of a single code
    private void refreshSingleStatus() {
        Cursor c = myDB.getRow(itemID);
        if (c.moveToFirst()) {
            String code = c.getString(Adapter_TrackSQL.COL_CODE);
            String name = c.getString(Adapter_TrackSQL.COL_NAME);
            // The code and name stay in static fields that AsyncTaskRunner reads in onPreExecute
            // and doInBackground; if the row is missing, the previous values remain.
            BG_Function_TrackOrders.refreshSingleCode = code;
            BG_Function_TrackOrders.refreshSingleName = name;
        }
        c.close();
        new AsyncTaskRunner().execute();
    }

    //EDIT ITEM NAME
    private void editItem() {
        final EditText input = new EditText(this);
        input.requestFocus();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.ttl_dialog_new_name));
        // The numbers are left, top, right and bottom padding in pixels around the input.
        dialog.setView(input, 48, 0, 48, 0);
        dialog.setPositiveButton(getResources().getString(R.string.ok), (dialog1, which) -> {
            String name = input.getText().toString();

            Cursor c = myDB.getRow(itemID);
            if (c.moveToFirst()) {
                String code = c.getString(Adapter_TrackSQL.COL_CODE);
                String status = c.getString(Adapter_TrackSQL.COL_STATUS);
                String date = c.getString(Adapter_TrackSQL.COL_DATE);
                String statusShort = c.getString(Adapter_TrackSQL.COL_STATUS_SHORT);
                // The name is saved as typed, even when empty; the code is upper-cased, and the
                // remaining columns are written back unchanged.
                myDB.updateRow(itemID, name, code.toUpperCase(), status, date, statusShort);
                populateListView();
            }
            c.close();
            populateListView();
        });
        dialog.show();
        //Show keyboard
        AE.showKeyboard(input);
    }

    //DELETE ITEM

    private void deleteItem() {
        //get name and code
        String name = "";
        String code = "";
        Cursor c = myDB.getRow(itemID);
        // If the row is gone, name and code stay empty and the dialog still appears.
        if (c.moveToFirst()) {
            name = c.getString(Adapter_TrackSQL.COL_NAME);
            code = c.getString(Adapter_TrackSQL.COL_CODE);
        }
        c.close();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.ttl_dialog_confirmation));
        // For example, with name "Shoes" and code "AB1" the message is the delete text, then "
        // Shoes?", a line break and "(AB1)".
        String message = getResources().getString(R.string.txt_delete) + " " + name + "?\n(" + code + ")";
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getResources().getString(R.string.txt_general_yes), (dialog, which) -> {
            // Deletes the row that itemID points to at the moment Yes is tapped.
            myDB.deleteRow(itemID);
            populateListView();
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.txt_general_no), (dialog, which) -> {
            populateListView();
        });
        alertDialog.show();
    }

    //SHARE CODE
    private void shareCode() {
        //get code
        String code = "";
        Cursor c = myDB.getRow(itemID);
        if (c.moveToFirst()) {
            code = c.getString(Adapter_TrackSQL.COL_CODE);
        }
        c.close();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Sends the code as plain text; the chooser lets the user pick the target app, and a
        // missing row sends empty text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, code);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.txt_general_share_code)));
    }
}
