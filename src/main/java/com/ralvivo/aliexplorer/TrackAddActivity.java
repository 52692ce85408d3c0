/*
 * Lets the user save a parcel tracking code and shows its tracking page in a WebView. Callers set
 * up the screen either through intent extras or by writing the static fields (trackNumber,
 * trackCreate, navigateToPage) before starting it. These statics outlive the activity, so
 * resetPage and onPageFinished clear them. trackFunction checks the saved codes through
 * Adapter_TrackSQL, inserts a new row and loads the tracking page. The WebViewClient from
 * WebViewNavigation injects scripts and styles into AliExpress pages and turns in-page app links
 * back into the input form.
 */
package com.ralvivo.aliexplorer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.Adapter_TrackSQL;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackAddActivity extends BaseActivity {
    /**
     * These fields are static so other activities can set them before launch; they keep their
     * values until resetPage runs.
     */
    public static boolean trackOpenCode;
    public static Long dbRowID;
    public static String trackName, trackNumber;
    public static boolean trackCreate;
    public static ArrayList<String> arrayCodes = new ArrayList<>();
    public static String navigateToPage = "";
    private static String trackDate = "", trackStatus;
    private static Adapter_TrackSQL myDB;
    private EditText editTextName, editTextCode;
    private WebView trackWebView;
    private RelativeLayout bar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView client is attached before any loadUrl below, so the first page already goes
        // through the injection logic.
        setContentView(R.layout.activity_track_add);
        Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        bar = findViewById(R.id.progressBar);

        trackWebView = findViewById(R.id.add_code_webview);
        WebSettings webSettings = trackWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        WebViewNavigation();

        // PASS INTENT VALUES
        try {
            // Extras carry "true" as a string, and Objects.equals treats a missing extra as not
            // equal. Opening a saved code hides the input form and shows the page instead.
            if (Objects.equals(intent.getStringExtra("trackOpenCode"), "true")) {
                closeTrackInput();
                trackOpenCode = true;
                trackNumber = intent.getStringExtra("trackNumber");
                trackDate = intent.getStringExtra("trackDate");
                try {
                    actionBar.setTitle(intent.getStringExtra("trackName"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Objects.equals(intent.getStringExtra("trackCreate"), "true")) {
                trackCreate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The edit texts are looked up before modifyImeActions and the listeners, which both
        // depend on them.
        editTextName = findViewById(R.id.add_code_editext_name);
        editTextCode = findViewById(R.id.add_code_editext);

        // MODIFY ACTIONS AND POSITION FOR THE CORRESPONDING EDITTEXT
        modifyImeActions();

        // CREATING LISTENER FOR EDITTEXTS
        editTextName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                editTextCode.requestFocus();
                AE.showKeyboard(editTextCode);
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                trackFunction();
                return true;
            }
            return false;
        });
        editTextCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                trackFunction();
                return true;
            }
            return false;
        });

        // INPUT STRINGS LANGUAGES
        trackStatus = getResources().getString(R.string.txt_general_try_again);

        // Without trackCreate the input form is hidden; with it, the code field is filled from
        // trackNumber, for example the one SplashActivity took from a deep link.
        if (!trackCreate) {
            closeTrackInput();
        } else {
            editTextCode.setText(trackNumber);
        }

        // TRACKING PAGE NAVIGATION
        if (trackOpenCode) {
            trackWebView.loadUrl("https://global.cainiao.com/detail.htm?mailNoList=" + trackNumber);
            bar.setVisibility(View.VISIBLE);
        }
        // navigateToPage is used once and then emptied, so a later launch does not reload the same
        // address.
        if (navigateToPage.contains("http")) {
            closeTrackInput();
            trackWebView.loadUrl(navigateToPage);
            navigateToPage = "";
            bar.setVisibility(View.VISIBLE);
        }

        // open database Adapter_TrackSQL
        openDB();

        // Paste code from clipboard to EditText if available
        pasteClipboard();
    }

    /**
     * Clears the shared statics so the next launch starts empty. Both exit paths and the duplicate
     * dialog call it.
     */
    private void resetPage() {
        trackCreate = false;
        trackOpenCode = false;
        trackNumber = null;
        trackName = null;
        trackDate = "";
    }

    /**
     * Pastes only a clip that is exactly 13 letters or digits, such as "ab12cd34ef56g", which
     * becomes "AB12CD34EF56G". Clips with spaces or of any other length are ignored, and an empty
     * clipboard fails requireNonNull and is caught. Afterwards modifyImeActions runs again so the
     * name field's key reflects the filled code.
     */
    private void pasteClipboard() {
        ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        try {
            ClipData clip = Objects.requireNonNull(clipBoard.getPrimaryClip());
            ClipData.Item item = clip.getItemAt(0);
            String text = item.coerceToText(getApplicationContext()).toString();
            Matcher hasTokens = Pattern.compile("[a-zA-Z0-9]+").matcher(text);        // Char are letter and number
            if (hasTokens.matches()) {
                if (text.length() == 13) {
                    editTextCode.setText(text.toUpperCase());
                    modifyImeActions();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With an empty code the name field's key moves focus to the code field. Once a code exists,
     * the same key runs the search directly.
     */
    private void modifyImeActions() {
        if (editTextCode.getText().toString().matches("")) {
            editTextName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            editTextName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        editTextName.requestFocus();
        AE.showKeyboard(editTextName);
    }

    /**
     * Must run before trackFunction, which reads and writes through myDB.
     */
    private void openDB() {
        myDB = new Adapter_TrackSQL(this);
        myDB.open();
    }

    @Override
    public boolean onSupportNavigateUp() {
        resetPage();
        this.finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        resetPage();
        this.finish();
    }

    /**
     * resourceLoaded makes the injection happen once per navigation: it is reset on each URL the
     * client intercepts and set at the first .js resource.
     */
    public void WebViewNavigation() {
        trackWebView.setWebViewClient(new WebViewClient() {
            boolean resourceLoaded = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                resourceLoaded = false;
                // Returning true keeps the WebView from loading the app-scheme link. The text
                // after "add/" goes into the code field, the form reappears and the page is
                // blanked.
                if (url.contains("aliexplorer://")) {
                    editTextCode.setText(url.split("add/")[1]);
                    openTrackInput();
                    trackWebView.loadUrl("about:blank");
                    return true;
                }
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (!resourceLoaded && url.contains(".js")) {
                    AE.dismissKeyboard(view);
                    resourceLoaded = true;

                    AE.injectJsCssFile(trackWebView, "js/app_functions.js", "js");

                    // Styles are injected twice: into the head at the first script resource, and
                    // again into the body in onPageFinished.
                    if (url.contains("aliexpress")) {
                        // Escape the url so it stays inside the JavaScript string literal
                        String urlPage = url.replace("\\", "\\\\").replace("'", "\\'");
                        view.loadUrl("javascript:(function(){hd=document.getElementsByTagName('head')[0];appVersion='" + currAppVersion + "';" + "urlPage='" + urlPage + "';" + "js=document.createElement('script'),js.async=!0,js.src='https://webassets.example/_src-app/android/on_loading.js?v=" + currAppVersion + "',hd.appendChild(js);})()");

                        if (AE.isMobile) {
                            AE.injectJsCssFile(trackWebView, "css/mobile.css", "css");
                            view.loadUrl("javascript:(function(){css=document.createElement('link'),css.rel='stylesheet',css.href='https://webassets.example/_src-app/android/_mobile.css?v=" + currAppVersion + "',hd.appendChild(css);})()");
                        } else {
                            view.loadUrl("javascript:(function(){css=document.createElement('link'),css.rel='stylesheet',css.href='https://webassets.example/_src-app/android/_desktop.css?v=" + currAppVersion + "',hd.appendChild(css);})()");
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clearing trackNumber and trackCreate after any page finishes keeps a later
                // onCreate from prefilling an already used code.
                trackNumber = null;
                trackCreate = false;
                if (url.contains("aliexpress")) {
                    if (AE.isMobile) {
                        view.loadUrl("javascript:(function(){bd=document.getElementsByTagName('body')[0];css=document.createElement('link'),css.rel='stylesheet',css.href='https://webassets.example/_src-app/android/_mobile.css?v=" + currAppVersion + "',bd.appendChild(css);})()");
                    } else {
                        view.loadUrl("javascript:(function(){bd=document.getElementsByTagName('body')[0];css=document.createElement('link'),css.rel='stylesheet',css.href='https://webassets.example/_src-app/android/_desktop.css?v=" + currAppVersion + "',bd.appendChild(css);})()");
                    }
                }
                bar.setVisibility(View.GONE);
                System.gc();
            }
        });
    }

    private void closeTrackInput() {
        // REMOVE TOP INPUTS
        LinearLayout linearLayout = findViewById(R.id.add_code_zone);
        linearLayout.setVisibility(View.GONE);

        // SET WEBVIEW FULL SCREEN
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) trackWebView.getLayoutParams();
        params.topMargin = 0;
        trackWebView.setLayoutParams(params);
    }

    private void openTrackInput() {
        // SHOW TOP INPUTS
        LinearLayout linearLayout = findViewById(R.id.add_code_zone);
        linearLayout.setVisibility(View.VISIBLE);

        //SET CURSOR ON NAME INPUT AND OPEN KEYBOARD
        editTextName.requestFocus();
        AE.showKeyboard(editTextName);
    }

    /**
     * Does the same thing as the search key on either text field.
     */
    public void clickTrackButton(View v) {
        trackFunction();
    }

    /**
     * Reads every saved code into arrayCodes in upper case, so the duplicate check ignores case: a
     * stored "ab123" blocks the input "AB123". A duplicate shows a dialog whose OK resets the
     * statics and closes the screen. Otherwise the row is saved and its tracking page is loaded.
     */
    private void trackFunction() {
        String codeInput = editTextCode.getText().toString();
        arrayCodes.clear();
        Cursor cc = myDB.getAllRows();
        if (cc.moveToFirst()) {
            while (!cc.isAfterLast()) {
                String code = cc.getString(cc.getColumnIndex(Adapter_TrackSQL.KEY_CODE));
                arrayCodes.add(code.toUpperCase());
                cc.moveToNext();
            }
        }
        cc.close();
        if (!arrayCodes.contains(codeInput.toUpperCase())) {
            String name = editTextName.getText().toString();
            // An empty name falls back to the code itself.
            if (name.equals("")) {
                trackName = codeInput;
            } else {
                trackName = name;
            }
            trackNumber = codeInput;
            trackStatus = getResources().getString(R.string.txt_orders_click_to_check);
            // A date without a colon, such as the empty value left by resetPage, is replaced with
            // the current time in AE.dateFormat. A date passed in through the intent is kept.
            if (!trackDate.contains(":")) {
                Calendar c = Calendar.getInstance();
                Date date = c.getTime();
                trackDate = AE.dateFormat.format(date);
            }
            myDB.insertRow(trackName, trackNumber, trackStatus, trackDate, "WHCACCEPT");
            trackWebView.loadUrl("https://global.cainiao.com/detail.htm?mailNoList=" + codeInput);
            closeTrackInput();
            bar.setVisibility(View.VISIBLE);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TrackAddActivity.this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.txt_error));
            alertDialogBuilder.setMessage(getResources().getString(R.string.txt_track_code_exists));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), (dialogInterface, i) -> {
                resetPage();
                TrackAddActivity.this.finish();
            });
            alertDialogBuilder.show();
        }
    }
}
