/*
 * Shows the app's about screen: the version name with currAppVersion and a background animation.
 * It also fills the changelog container with one TextView for each line of a remote text file. If
 * fetching or reading that file throws, the changelog title is made invisible. Taps on the
 * license, icon credit and social views open their pages through onClick.
 */
package com.ralvivo.aliexplorer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivo.aliexplorer.utils.AE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingsAboutActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);

        TextView appVersion = findViewById(R.id.appVersion);
        appVersion.setText(getResources().getText(R.string.txt_version) + " " + BuildConfig.VERSION_NAME + " (" + currAppVersion + ")");

        StartBgAnimation(findViewById(R.id.about_page_animation));

        try {
            LinearLayout layout = findViewById(R.id.changelog);

            // The ?v=currAppVersion suffix makes each app version request its own URL. Any
            // exception while opening or reading the connection lands in the catch below.
            HttpURLConnection con = (HttpURLConnection) new URL("https://assets.example/_src-app/android/changelog.txt?v=" + currAppVersion).openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                TextView textView = new TextView(this);
                textView.setText(inputLine);
                textView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                layout.addView(textView);
            }
            in.close();
        } catch (Exception e) {
            // Lines added before a failure stay in the layout, even though their title is hidden.
            TextView ttlChgLog = findViewById(R.id.ttl_changelog);
            ttlChgLog.setVisibility(View.INVISIBLE);
        }

    }

    public void onClick(View view) {
        // Called with whichever view was clicked; ids without a case do nothing.
        switch (view.getId()) {

            case R.id.cc:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://creativecommons.org/licenses/by/3.0")));
                break;
            case R.id.flaticon:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.flaticon.com")));

                break;
            case R.id.instagram:
                AE.followInstagram();

                break;
            case R.id.twitter:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/sampleuser")));
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation and back both just finish this screen.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
