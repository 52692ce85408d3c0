/*
 * Shared base for the app's activities. Each subclass's onCreate runs this onCreate, which loads
 * the preference switches, a Handler and the version code into static fields that every activity
 * then reads. The class also provides list sizing, an animated full-screen background, share
 * dialogs and intents, and a currency rate fetch whose result lands in the static currencyVal.
 * Because these fields are static, the most recently created activity overwrites the values the
 * others see.
 */
package com.ralvivo.aliexplorer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ralvivo.aliexplorer.utils.AE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * All of these fields are static, so every activity shares one copy, and onCreate resets the
     * switches, handler and version each time any subclass is created.
     */
    public static int currAppVersion;
    /**
     * currencyCode must be set before getCurrency is called. currencyVal holds the last line that
     * call read, or "0.00" after a failure.
     */
    public static String currencyCode, currencyVal, itemUrl, regexItem;
    public static boolean switchComputerMode, switchClearCacheExit, openItemWithCode;
    /**
     * Subclasses post their delayed work to this shared handler, and each new activity replaces
     * it.
     */
    public static Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, the defaults from the preferences XML are written only if they
        // were never applied before, so the user's choices survive. This runs before the two
        // switch reads below.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);
        switchClearCacheExit = AE.defaultPref.getBoolean("preference_switch_clear_cache", false);
        handler = new Handler();
        currAppVersion = BuildConfig.VERSION_CODE;

        // When the clear-cache switch is on, the cache directory is marked for deletion at JVM
        // exit. Any error is only printed.
        if (switchClearCacheExit) {
            try {
                getCacheDir().deleteOnExit();
            } catch (Exception e) {
                System.out.println("FMS - ERROR " + e.getMessage());
            }
        }
    }


    /**
     * Sizes a ListView to show every row at once. Each row view is built and measured with no size
     * limit, the heights are summed, and one divider height is added per row. For example, 3 rows
     * of 100 px with a 2 px divider give 300 + 6 = 306. A list without an adapter is left
     * unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listViews) {
        ListAdapter mAdapter = listViews.getAdapter();
        if (mAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View viewItem = mAdapter.getView(i, null, listViews);
            viewItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += viewItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listViews.getLayoutParams();
        params.height = totalHeight + (listViews.getDividerHeight() * (mAdapter.getCount()));
        listViews.setLayoutParams(params);
        listViews.requestLayout();
    }


    /**
     * The full-screen layout flag is set first. If the view's background is not an
     * AnimationDrawable, the cast throws, the exception is only logged, and no animation runs.
     */
    public void StartBgAnimation(View layoutBg) {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // get the background, which has been compiled to an AnimationDrawable object
            AnimationDrawable frameAnimation = (AnimationDrawable) layoutBg.getBackground();
            // setting fade time
            frameAnimation.setEnterFadeDuration(10);
            // setting fade time
            frameAnimation.setExitFadeDuration(1500);
            // start the animation
            frameAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The positive button runs shareAppFunction and the neutral button calls AE.goToMarket. There
     * is no negative button, so the user leaves the dialog by dismissing it.
     */
    public void showShareAfterBuy(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.txt_success_order));
        builder.setMessage(getResources().getString(R.string.txt_share_general));
        builder.setPositiveButton(getResources().getString(R.string.btn_share), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareAppFunction();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.btn_rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AE.goToMarket();
            }
        });
        builder.show();
    }


    /**
     * Shares the WebView's current page. The address is cut at its first '?', then percent-encoded
     * whole so it fits as one parameter value of the redirect link; for example, "a/b?c=1" becomes
     * "a/b" and then "a%2Fb". A title that contains "http" is replaced by a fixed name.
     */
    public void shareWebviewFunction(WebView webviewShare) {
        String contentURL = webviewShare.getUrl();
        if (contentURL.contains("?")) {
            contentURL = contentURL.split("[?]")[0];
        }
        contentURL = Uri.encode(contentURL);

        String contentURL_Aff = "http://s.click.aliexpress.com/deep_link.htm?dl_target_url=" + contentURL + "&aff_short_key=YOUR_AFF_SHORT_KEY";
        String contentTitle = webviewShare.getTitle();
        if (contentTitle.contains("http")) {
            contentTitle = "AliExpress";
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the title, the link, a "--" separator line and the app download line.
        shareIntent.putExtra(Intent.EXTRA_TEXT, contentTitle + "\n" + contentURL_Aff + "\n\n--\n" + getResources().getText(R.string.txt_share_download_app) + " " + AE.downloadURL);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.btn_share)));
    }


    public void shareAppFunction() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.txt_share_download_app) + " " + AE.downloadURL);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.btn_share)));
    }


    //GET Currency (we have our own URL)
    public void getCurrency() {
        // For USD nothing is fetched and currencyVal keeps its earlier value. For any other code,
        // the static file named from USD plus the code is tried first; for example, EUR asks for
        // USDEUR.js.
        if (!currencyCode.equals("USD")) {
            try {
                BufferedReader in;
                URL tmpRequestURL = new URL("https://store-host.example/_src-app/currency/USD" + currencyCode + ".js");
                HttpURLConnection tmpHTTP = (HttpURLConnection) tmpRequestURL.openConnection();

                // Any non-200 answer closes that connection and falls back to the script endpoint,
                // which takes the code as a query parameter.
                if (tmpHTTP.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    tmpHTTP.disconnect();
                    URL requestURL = new URL("https://store-host.example/_src-app/currency/_currency.php?moeda=" + currencyCode);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) requestURL.openConnection();
                    in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                } else {
                    in = new BufferedReader(new InputStreamReader(tmpHTTP.getInputStream()));
                }

                String readLine;
                // Each line overwrites currencyVal, so the last line read is the result. An empty
                // body leaves the previous value.
                while ((readLine = in.readLine()) != null) {
                    currencyVal = readLine;
                }
                in.close();
            } catch (Exception e) {
                // An exception while opening or reading either connection sets the rate to "0.00".
                currencyVal = "0.00";
            }
        }
    }


}
