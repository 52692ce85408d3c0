/*
 * Adapts a list of drawer items to rows of a list view, showing each item's icon, title and
 * subtitle. A tap on a row either opens the item's URL in an external app or loads it in
 * HomeActivity's shared web view, then closes the drawer. getView picks or inflates the row and
 * stores it in a field, and doListView then binds the data into that field.
 */
package com.ralvivo.aliexplorer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.ralvivo.aliexplorer.HomeActivity;
import com.ralvivo.aliexplorer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Adapter_ListviewDrawer extends BaseAdapter {
    private Context mContext;
    /**
     * The row currently being bound; getView sets it just before calling doListView, which reads
     * it.
     */
    private View view;


    ArrayList<ListviewDrawer_Item> mNavItems;


    //default
    public Adapter_ListviewDrawer(Context context, ArrayList<ListviewDrawer_Item> mNavItems) {
        this.mContext = context;
        this.mNavItems = mNavItems;
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter offers no stable ids.
        return 0;
    }

    @Override
    public View getView(int position, View template, ViewGroup parent) {
        // A null template means there is no recycled row, so a new one is inflated without a
        // parent.
        if(template==null) {
            LayoutInflater inflater =(LayoutInflater)mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            this.view = inflater.inflate(R.layout.template_item_drawer_listview,null);
        } else {
            this.view = template;
        }
        doListView(position);
        return this.view;
    }
    private void doListView(int ind) {

        LinearLayout itemLayout = this.view.findViewById(R.id.listview_drawer_item);
        TextView titleView = this.view.findViewById(R.id.listview_drawer_title);
        TextView subtitleView = this.view.findViewById(R.id.listview_drawer_subtitle);
        ImageView iconView = this.view.findViewById(R.id.listview_drawer_icon);

        //set img
        Picasso.get()
                .load(mNavItems.get(ind).mIcon)
                .into(iconView);

        //set title
        String mTitle = mNavItems.get(ind).mTitle;
        // Visibility is set in both branches because a recycled row may still be hidden or shown
        // from its previous item. The title must be non-null, and an empty one hides the text.
        if(mTitle.equals("")){
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(mTitle);
        }

        String mSubtitle = mNavItems.get(ind).mSubtitle;
        if(mSubtitle.equals("")){
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(mSubtitle);
        }

        //set onClick action
        itemLayout.setOnClickListener(v -> {
            String url = mNavItems.get(ind).mUrl;
            if(mNavItems.get(ind).mExternal) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the view intent start from whatever context the adapter was given.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                HomeActivity.webView.loadUrl(url);
            }
            // The drawer closes after either branch.
            HomeActivity.drawerLayout.closeDrawer(GravityCompat.START);
        });

    }


}
