/*
 * Hosts the settings fragment in the activity's whole content area and shows an up arrow that
 * closes the screen.
 */
package com.ralvivo.aliexplorer;

import android.os.Bundle;

import com.ralvivo.aliexplorer.utils.Fragment_Settings;

import java.util.Objects;

/**
 * Shows Fragment_Settings, which does all the settings work.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment_Settings()).commit();
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing, rather than starting a parent activity, returns to whichever screen is below
        // on the back stack.
        finish();
        return true;
    }
}
