package com.ralvivo.aliexplorer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.RatingBar;

import com.ralvivo.aliexplorer.BaseActivity;
import com.ralvivo.aliexplorer.R;

/**
 * Rate dialog. Stores the stars given and the app version they were given for; four or five stars
 * open the store page.
 */
public class CustomDialogClass extends Dialog {

    public CustomDialogClass(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        RatingBar ratingBar = findViewById(R.id.rating_bar);
        findViewById(R.id.btn_rate).setOnClickListener(v -> {
            int stars = (int) ratingBar.getRating();
            AE.setted.putInt("starRating", stars).putInt("rateAppVersionClicked", BaseActivity.currAppVersion).apply();
            if (stars >= 4) {
                AE.goToMarket();
            }
            dismiss();
        });
    }
}
