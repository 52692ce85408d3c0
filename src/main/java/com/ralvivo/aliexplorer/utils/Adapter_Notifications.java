/*
 * Binds parallel arrays of notification data to list rows, one index per row: date, icon, title,
 * text and a large image. The row count comes from the title array, so every array read here must
 * be at least that long. Each bind resets both image views to visible, then hides them when their
 * URL is empty or the load fails. The large image is sized after layout, from the row's measured
 * width.
 */
package com.ralvivo.aliexplorer.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivo.aliexplorer.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class Adapter_Notifications extends BaseAdapter {
    private Context mContext;
    /**
     * Parallel arrays indexed by row position, as handed in by the caller.
     */
    private final String[] notDate;
    private final String[] notIcon;
    private final String[] notTtl;
    private final String[] notTxt;
    private final String[] notLink;
    private final String[] notLargeImg;
    /**
     * The row being bound; getView sets it before doListView reads it.
     */
    private View list;



    //default
    public Adapter_Notifications(Context context,
                               String[] date,
                               String[] icon,
                               String[] title,
                               String[] text,
                               String[] link,
                               String[] largeimg) {
        this.mContext = context;
        this.notDate = date;
        this.notIcon = icon;
        this.notTtl = title;
        this.notTxt = text;
        this.notLink = link;
        this.notLargeImg = largeimg;

    }

    @Override
    public int getCount() {
        return notTtl.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object and every id is 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row only when there is no recycled one to reuse.
        if(convertView==null) {
            LayoutInflater inflater =(LayoutInflater)mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            this.list = inflater.inflate(R.layout.template_item_notification,null);
        } else {
            this.list = convertView;
        }
        doListView(position);
        return this.list;
    }



    private void doListView(int ind) {

        //get array values
        String notification_data = notDate[ind];
        String notification_img  = notIcon[ind];
        String notification_ttl  = notTtl[ind];
        String notification_txt  = notTxt[ind];
        String notification_largeimg = notLargeImg[ind];


        //set data
        final TextView notification_date = this.list.findViewById(R.id.notification_date);
        notification_date.setText(notification_data);

        //set img
        final ImageView sLogo = list.findViewById(R.id.notification_icon);
        // Reset to visible on each bind, because a recycled row may have been hidden for a
        // previous item.
        sLogo.setVisibility(View.VISIBLE);
        try {
            // "none" or an empty URL hides the icon. A null URL throws inside the try and is
            // caught, which also hides it. A failed load hides it through the onError callback.
            if(!notification_img.equals("none") && !notification_img.equals("")) {
                Picasso.get()
                        .load(notification_img)
                        .transform(AE.picasso_round)
                        .into(sLogo, new Callback() {
                            @Override
                            public void onSuccess() {
                                sLogo.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                sLogo.setVisibility(View.GONE);
                            }
                        });
            } else {
                sLogo.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            sLogo.setVisibility(View.GONE);
        }


        //notification large img
        final ImageView notLarge = list.findViewById(R.id.notification_large_img);
        notLarge.setVisibility(View.VISIBLE);
        final LinearLayout innerLi = list.findViewById(R.id.notification_item);
        // post defers sizing until the row has been laid out, so getWidth returns the real width
        // instead of 0.
        innerLi.post(() -> {
            try {
                // An empty large-image URL hides the view, as does a load error or any exception.
                if(!notification_largeimg.equals("")) {
                    int width = innerLi.getWidth() - 16;
                    // Keeps a 16:9 box. For example, a 1016px row gives width 1000 and nh =
                    // (int)(1000 / 1.777) = 562, and the image is centre-cropped to fill it.
                    int nh = (int) (width / 1.777);
                    Picasso.get()
                            .load(notification_largeimg)
                            .transform(AE.picasso_border)
                            .resize(width, nh)
                            .centerCrop()
                            .into(notLarge, new Callback() {
                                @Override
                                public void onSuccess() {
                                    notLarge.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    notLarge.setVisibility(View.GONE);
                                }
                            });
                } else {
                    notLarge.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                notLarge.setVisibility(View.GONE);
            }
        });


        //title
        final TextView notification_ttl_view = this.list.findViewById(R.id.notification_ttl);
        // Title and text are set as given, with no hiding for empty values.
        notification_ttl_view.setText(notification_ttl);

        //message
        final TextView notification_txt_view = this.list.findViewById(R.id.notification_txt);
        notification_txt_view.setText(notification_txt);


    }


}
