/*
 * Runs the main browsing screen: a full-size WebView on the shopping site, a navigation drawer,
 * and a hidden second WebView that replays a saved social login. onCreate reads preferences,
 * fetches a remote settings JSON for drawer extras and the item regex, picks the start page and
 * configures the WebView. WebViewNavigation then installs the clients that reroute links, inject
 * scripts and styles, and read user data passed back in URLs. Links matching regexItem go to
 * ProductActivity through itemUrl. Most state lives in static fields shared by callbacks:
 * resourceLoaded and onFinished gate injection per page, userLoggedThisSession gates account
 * pages, and file_path carries the file-chooser callback to onActivityResult.
 */
package com.ralvivo.aliexplorer;

import static com.ralvivo.aliexplorer.utils.AE.AppLanguage;
import static com.ralvivo.aliexplorer.utils.AE.DefaultLanguage;
import static com.ralvivo.aliexplorer.utils.AE.SystemLang;
import static com.ralvivo.aliexplorer.utils.AE.appIsOpen;
import static com.ralvivo.aliexplorer.utils.AE.isAmazonFire;
import static com.ralvivo.aliexplorer.utils.AE.isDesktop;
import static com.ralvivo.aliexplorer.utils.AE.isMobile;
import static com.ralvivo.aliexplorer.utils.AE.isTablet;
import static com.ralvivo.aliexplorer.utils.AE.isTabletLarge;
import static com.ralvivo.aliexplorer.utils.AE.searchFromHome;
import static com.ralvivo.aliexplorer.utils.AE.userChangedLang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.Adapter_ListviewDrawer;
import com.ralvivo.aliexplorer.utils.CustomDialogClass;
import com.ralvivo.aliexplorer.utils.Fragment_Settings;
import com.ralvivo.aliexplorer.utils.ListviewDrawer_Item;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public and static, so the drawer of the most recently created instance can be reached
     * through the class; assigned in onCreate.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Link waiting to be opened. HandleDeepLinks consumes it and resets it to empty, so each link
     * is handled once; empty means nothing is pending.
     */
    public static String urlFromDeeplink = "";
    public static WebView webView;
    private WebView loginWebView;
    /**
     * Callback handed over by onShowFileChooser and held until onActivityResult passes it the
     * chosen URIs, after which it is cleared.
     */
    private static ValueCallback<Uri[]> file_path;
    public static boolean fromLoginScreen;
    private static boolean isAmazonCountry;
    /**
     * Becomes true in removeLoginWebview; orders, messages, wishlist and the user area check it
     * before loading account pages.
     */
    private static boolean userLoggedThisSession;
    /**
     * Set before SettingsActivity is started, so the next onResume knows to re-read currency and
     * language.
     */
    private static boolean SettingsOpened;
    /**
     * True once onPageFinished has run its full pass; the injection block there is skipped until a
     * new navigation clears it.
     */
    private static boolean onFinished;
    private static int rateAppVersionClicked;
    /**
     * Latest version number from the remote JSON, or 0 when the settings can't be read;
     * SnackbarUpdate compares it with currAppVersion.
     */
    private static int appVersionOnline;
    private static int numMsgSaved;
    /**
     * Counts onResume calls once the first settings visit is done; rateDialog acts when it reaches
     * 5, and a keyboard open or close resets it to 0.
     */
    private static int views;
    private static String listCurrency;
    private static String listStartPage;
    private static String homeURL;
    private static String startURL;
    private static String ggLogin;
    private static String fbLogin;
    private static String vkLogin;
    /**
     * Login entry link chosen by socialLoginTypes from the userLogged code; loaded by the hidden
     * login WebView or directly in the main one.
     */
    private static String urlLogin;
    /**
     * Last URL the hidden login WebView finished loading; CheckSocialLoginWorking inspects it
     * after 20 seconds.
     */
    private static String SocialWebViewURL;
    private static String loginTypeName;
    /**
     * Stored login code: "gg", "fb", "vk", "ae", or "no" when none is saved.
     */
    private static String userLogged;
    private static String UserAvatar;
    /**
     * Lets onLoadResource inject scripts only once per page; every user-started navigation sets it
     * back to false.
     */
    private static boolean resourceLoaded;
    /**
     * Set when a close page finishes, so that onLoadResource swaps the next home resource for
     * homeURL.
     */
    private static boolean redirectHome;
    /**
     * Counts taps on login-gated items since the last SnackbarLogin; on the second tap
     * waitForSocialLogin stops waiting for the hidden login.
     */
    private static int intentsOfLogin;

    private NavigationView navigationView;
    private static MenuItem notifications;
    private LinearLayout socialLoginBar;
    public RelativeLayout progressBar;

    private static MenuItem menu_browser_ext;
    private static MenuItem menu_more_stores;
    private static MenuItem menu_amalink;
    private static MenuItem menu_bangdeals;
    private static MenuItem menu_superdeals;

    /**
     * Extra drawer entries built from the specialButtons array of the remote JSON and shown in the
     * header list.
     */
    private ArrayList<ListviewDrawer_Item> mNavItems = new ArrayList<>();

    /**
     * Request code passed to startActivityForResult for the file chooser; onActivityResult matches
     * on it.
     */
    private static int file_req_code;
    private static String file_type;
    private static String[] mimetypes;
    /**
     * file: URIs of the photo and video files handed to the camera apps; onActivityResult uses
     * them when the result carries no data.
     */
    private static String cam_file_data, vid_file_data;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri[] results = null;
        // A cancelled chooser still answers the callback, with null, so the page's file input is
        // released.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == file_req_code) {
            file_path.onReceiveValue(results);
            return;
        }
        if (resultCode == Activity.RESULT_OK && requestCode == file_req_code) {
            // A result with no waiting callback is dropped here.
            if (null == file_path) return;
            ClipData clipData = intent == null ? null : intent.getClipData();
            // The camera returns no data: the capture is the photo's file once written, else the video's.
            String captured = cam_file_data != null && new File(Uri.parse(cam_file_data).getPath()).length() > 0 ? cam_file_data : vid_file_data;
            // No clip data and no data URI means the result came from a camera app. Example: a
            // photo was taken, so its file has nonzero length and its URI is returned; if it was
            // empty the video path is used.
            if (clipData == null && (intent == null || intent.getDataString() == null) && captured != null) {
                results = new Uri[]{Uri.parse(captured)};
            } else {
                // Multiple selections arrive as ClipData with one URI per item; a single pick
                // comes as the data string.
                if (intent.getClipData() != null) {
                    results = new Uri[intent.getClipData().getItemCount()];
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++)
                        results[i] = intent.getClipData().getItemAt(i).getUri();
                } else results = new Uri[]{Uri.parse(intent.getDataString())};
            }
        }
        // For any other result or request code, results stays null. The callback is answered once
        // and then cleared.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Currency and start page come from the settings screen's preferences, with "USD" and
        // "aliexpress" as defaults.
        listCurrency = AE.defaultPref.getString("preference_list_currency", "USD");
        listStartPage = AE.defaultPref.getString("preference_list_startpage", "aliexpress");

        // Initial links carry the app language twice. setMobileDesktopMode below overwrites
        // homeURL without these parameters, so only startURL keeps them at this point.
        homeURL = "http://s.click.aliexpress.com/e/_dU9BuSM?lan=" + AppLanguage + "&lang=" + AppLanguage;
        startURL = "http://s.click.aliexpress.com/e/_d65hX8G?lan=" + AppLanguage + "&lang=" + AppLanguage;
        // matches needs the whole string to be one of the listed codes: "GB" sets the flag, "GBR"
        // or "gb" does not. The flag gates the amalink menu item in getAppSettingsJson.
        isAmazonCountry = AE.UserCountry.matches("AU|BR|CA|CN|DE|ES|FR|IN|IT|JP|MX|NL|SG|TR|AE|GB|US");
        rateAppVersionClicked = AE.sett.getInt("rateAppVersionClicked",0);

        // One login link per social type. socialLoginTypes picks one as urlLogin, and the WebView
        // clients recognise their codes to jump to the matching login page.
        ggLogin = "http://s.click.aliexpress.com/e/_dWh5aSc";
        fbLogin = "http://s.click.aliexpress.com/e/_dXFMaMo";
        vkLogin = "http://s.click.aliexpress.com/e/_BfZPcMyC";

        // These fields are static and would otherwise keep values from an earlier instance, so
        // each creation starts the counters and chooser state again.
        numMsgSaved = 0;
        views = 0;
        file_req_code = 1;
        file_type = "*/*";
        mimetypes = new String[]{"image/*", "video/*"};
        cam_file_data = null;

        // Must run before the toolbar check and user-agent choice below, since it reads
        // switchComputerMode and sets isMobile, isTablet and homeURL.
        setMobileDesktopMode();

        String screen_type = getResources().getString(R.string.screen_type);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // A desktop layout or computer mode shrinks the toolbar to 36; LayoutParams height is
            // in pixels, not dp.
            if (screen_type.equals("desktop") || switchComputerMode) {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                params.height = 36;
                toolbar.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer icon to the drawer; syncState puts the icon in step with the
        // current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Menu items are looked up before getAppSettingsJson, which switches several of them
        // visible from the remote flags.
        final Menu menu = navigationView.getMenu();
        notifications = menu.findItem(R.id.nav_notifications);
        menu_browser_ext = menu.findItem(R.id.menu_browser_ext);
        menu_more_stores = menu.findItem(R.id.menu_more_stores);
        menu_amalink = menu.findItem(R.id.nav_amalink);
        menu_bangdeals = menu.findItem(R.id.nav_bangdeals);
        menu_superdeals = menu.findItem(R.id.nav_superdeals);
        final MenuItem menu_tmall = menu.findItem(R.id.nav_tmall);

        progressBar = findViewById(R.id.progressBar);

        // app settings json
        getAppSettingsJson();

        // social login button
        socialLoginBar = findViewById(R.id.login_social_buttons);
        // Fills userLogged, loginTypeName and urlLogin from preferences. userLogged has to be set
        // before the check below and before WebViewNavigation reads it.
        socialLoginTypes();
        socialLoginBarFunction();

        // With the "ae" login code the bar of social login buttons is shown, and its label
        // animated.
        if (userLogged.equals("ae")) {
            socialLoginBar.setVisibility(View.VISIBLE);
            StartBgAnimation(findViewById(R.id.txtView_social_login));
        }

        // Whether shown here or later by CheckSocialLoginWorking, the bar is hidden 15 seconds
        // after creation.
        handler.postDelayed(() -> socialLoginBar.setVisibility(View.GONE), 15000);

        // On mobile with a non-English language, home becomes a deep link to the language
        // subdomain. For "fr", the encoded target is the m.fr host with lan=fr and lang=fr.
        if (!DefaultLanguage.equals("en")) {
            if (isMobile) {
                homeURL = "http://s.click.aliexpress.com/deep_link.htm?dl_target_url=" +
                        "https%3A%2F%2Fm." + DefaultLanguage + ".aliexpress.com%2F" +
                        "%3Flan%3D" + DefaultLanguage + "%26lang%3D" + DefaultLanguage + "&aff_short_key" +
                        "=_dU9BuSM";
            }
        }
        // The start-page preference picks startURL. "tmall" counts only for country RU or app
        // language ru; any other value keeps the startURL set above.
        if (listStartPage.equals("aliexpress")) {
            startURL = homeURL;
        }
        if (listStartPage.equals("flashdeals")) {
            startURL = "http://s.click.aliexpress.com/e/_d65hX8G";
        }
        if ((listStartPage.equals("tmall") && AE.UserCountry.equals("RU") ||
                listStartPage.equals("tmall") && AppLanguage.equals("ru"))) {
            startURL = "http://s.click.aliexpress.com/e/_dZP6Aw8";
        }

        try {
            // The title is hidden and the toolbar home button reloads homeURL. Clearing
            // resourceLoaded first lets scripts be injected again on the new page.
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
            final ImageButton toolbar_home_button = findViewById(R.id.toolbar_home_button);
            toolbar_home_button.setOnClickListener(view -> {
                resourceLoaded = false;
                webView.loadUrl(homeURL);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Configure webview
        webView = findViewById(R.id.webView);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        // The same condition as setMobileDesktopMode: a large tablet in computer mode, or a
        // desktop, gets the desktop user agent.
        if ((isTabletLarge && switchComputerMode) || isDesktop) {
            webSettings.setUserAgentString(AE.userAgentDesktop);
        } else {
            webSettings.setUserAgentString(AE.userAgentMobile);
        }

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Loads the first page and installs both clients. HandleDeepLinks runs after it, so a
        // pending http link is the last load issued and replaces the start page.
        WebViewNavigation();
        HandleDeepLinks();

        // getCurrency is called only for a non-USD currency; onPageFinished skips the converter
        // while currencyVal is "0.00" or the code is USD.
        currencyCode = listCurrency;
        if (!currencyCode.equals("USD")) {
            getCurrency();
        }
        // The tmall entry shows for country RU or for a system or app language of ru.
        if (AE.UserCountry.equals("RU") || SystemLang.equals("ru") || AppLanguage.equals("ru")) {
            menu_tmall.setVisible(true);
        }
        if (!isAmazonFire) {
            menu_more_stores.setVisible(true);
        }
        // A stored hideMenuBrowserExt of 1 keeps the browser-extension group hidden.
        if (AE.sett.getInt("hideMenuBrowserExt", 0) == 1) {
            menu_browser_ext.setVisible(false);
        }

        // OneSignal
        try {
            // Push setup runs inside try, so an init failure is only printed and the screen still
            // opens. Language, country and version are sent as in-app triggers.
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
            final HashMap<String, Object> tags = new HashMap<>();
            tags.put("userLang", DefaultLanguage);
            tags.put("userCountry", AE.UserCountry);
            tags.put("appVersion", currAppVersion);
            OneSignal.addTriggers(tags);
        } catch (Exception e) {
            System.out.println("FMS - FAIL: OneSignal.startInit");
        }

        // Any keyboard open or close resets views, which restarts the count rateDialog waits on.
        KeyboardVisibilityEvent.setEventListener(
                this,
                isOpen -> views = 0);
        // With notifications off, enableNotificationsDialog shows a prompt after a delay, and only
        // if it wasn't declined for this version.
        if(!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            enableNotificationsDialog();
        }

        // track code on user first load
        handler.postDelayed(AE::checkTrackCodesOnUserPresent,3500);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the flag the search action sets, and marks the app as in the foreground.
        searchFromHome = false;
        appIsOpen = true;

        // The computer-mode preference may have changed in settings, so orientation, mode flags
        // and homeURL are worked out again on each resume.
        setMobileDesktopMode();

        // The intent is stored back with no action. HandleDeepLinks itself reads only
        // urlFromDeeplink, so a link set while the activity was away opens here.
        Intent intent = getIntent();
        intent.setAction(null);
        setIntent(intent);
        HandleDeepLinks();

        // Only after returning from settings on mobile: the currency is re-read, and a language
        // change reloads the site in the new language after 500 ms.
        if (SettingsOpened && isMobile) {
            onFinished = false;
            SettingsOpened = false;
            listCurrency = Fragment_Settings.settingsCurrency;
            currencyCode = listCurrency;
            if (!listCurrency.equals("USD")) {
                getCurrency();
            }
            if (userChangedLang) {
                handler.postDelayed(() -> {
                    resourceLoaded = false;
                    try {
                        // "en" opens the global site with lan=en. Any other code opens its
                        // m.<code> subdomain, and any exception falls back to homeURL.
                        DefaultLanguage = Fragment_Settings.settingsLanguage;
                        if (DefaultLanguage.equals("en")) {
                            webView.loadUrl("https://m.aliexpress.com/?site=glo&lan=en&lang=en");
                        } else {
                            webView.loadUrl("https://m." + DefaultLanguage + ".aliexpress.com/?lan=" + DefaultLanguage + "&lang=" + DefaultLanguage);
                        }
                    } catch (Exception e) {
                        webView.loadUrl(homeURL);
                    }
                    userChangedLang = false;
                }, 500);
            }
        }

        try {
            // getUrl can be null before the first load; the exception is caught and only logged.
            if (webView.getUrl().contains("/e/ogNzQiQM") && onFinished) {
                webView.loadUrl(homeURL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // rateDialog counts this resume. System.gc only asks the VM to collect and may do nothing.
        progressBar.setVisibility(View.GONE);
        rateDialog();
        System.gc();
    }

    /**
     * Reads the computer-mode preference. Because && binds before ||, a desktop always gets
     * landscape and the desktop home link; a large tablet gets them only with computer mode on.
     * All other devices are portrait, with isMobile and isTablet true.
     */
    private void setMobileDesktopMode() {
        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);
        if (isTabletLarge && switchComputerMode || isDesktop) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isMobile = false;
            isTablet = false;
            homeURL = "http://s.click.aliexpress.com/e/_d6acDG4";
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isMobile = true;
            isTablet = true;
            homeURL = "http://s.click.aliexpress.com/e/_dU9BuSM";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache, form data and history are cleared only when switchClearCacheExit is on.
        deleteAppCache();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then steps back in web history with the progress bar
        // shown for up to 5 s, and leaves the activity only when there is no history.
        resourceLoaded = false;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (webView.canGoBack()) {
                progressBar.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search shows only on mobile and refresh only off mobile.
        getMenuInflater().inflate(R.menu.home, menu);

        if (!isMobile) {
            menu.findItem(R.id.action_search).setVisible(false);
        }
        if (isMobile) {
            menu.findItem(R.id.action_refresh).setVisible(false);
        }

        try {
            // The drawer's user area starts the login wait when no login has finished this
            // session. Otherwise it opens the account page: a language-specific mobile page, or a
            // short link in desktop mode.
            final RelativeLayout userArea = findViewById(R.id.userArea);
            userArea.setOnClickListener(view -> {
                if (!userLoggedThisSession) {
                    waitForSocialLogin();
                } else {
                    resourceLoaded = false;
                    if (isMobile) {
                        if (DefaultLanguage.equals("en")) {
                            webView.loadUrl("https://m.aliexpress.com/account.html");
                        } else {
                            webView.loadUrl("https://m." + DefaultLanguage + ".aliexpress.com/account.html");
                        }
                    } else {
                        webView.loadUrl("http://s.click.aliexpress.com/e/_dSjkF2C");
                    }
                    startNavigationFromDrawer();
                }

            });
            StartBgAnimation(findViewById(R.id.userArea));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing both flags lets the next page get a full injection pass.
        final int id = item.getItemId();
        resourceLoaded = false;
        onFinished = false;

        // Cart loads a mode-specific short link and returns early, bypassing the superclass
        // handling.
        if (id == R.id.action_cart) {
            if (isMobile) {
                webView.loadUrl("http://s.click.aliexpress.com/e/_d64ACGY");
            } else {
                webView.loadUrl("http://s.click.aliexpress.com/e/_dZV9Lx2");
            }
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        if (id == R.id.action_search) {
            // searchFromHome stays true while the search screen is open; onResume resets it.
            searchFromHome = true;
            Intent intentSearch = new Intent(this, SearchShortcutsActivity.class);
            startActivity(intentSearch);
        }
        if (id == R.id.action_share) {
            shareWebviewFunction(webView);
        }
        if (id == R.id.action_refresh) {
            webView.reload();
            progressBar.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored before HandleDeepLinks runs, which opens whatever
        // urlFromDeeplink holds at this moment.
        super.onNewIntent(intent);
        setIntent(intent);
        HandleDeepLinks();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Each id is tested with its own if, and every branch then reaches
        // startNavigationFromDrawer. That closes the drawer and shows the progress bar for up to 5
        // s, even for items that start another activity.
        int id = item.getItemId();
        resourceLoaded = false;

        // Home resets homeURL to the mobile home link whatever the computer mode.
        if (id == R.id.nav_home) {
            homeURL = "http://s.click.aliexpress.com/e/_dU9BuSM";
            webView.loadUrl("http://s.click.aliexpress.com/e/_dU9BuSM");
        }
        if (id == R.id.nav_tmall) {
            homeURL = "http://s.click.aliexpress.com/e/_dZP6Aw8";
            webView.loadUrl("http://s.click.aliexpress.com/e/_dZP6Aw8");
        }

        if (id == R.id.nav_amalink) {
            AE.openAmaLink();
        }
        if (id == R.id.nav_bangdeals) {
            AE.openBangDeals();
        }
        if (id == R.id.nav_superdeals) {
            AE.openSuperDeals();
        }

        if (id == R.id.nav_track) {
            startActivity(new Intent(this, TrackListActivity.class));
        }
        if (id == R.id.nav_notifications) {
            startActivity(new Intent(this, NotificationActivity.class));
        }

        // Orders, messages and wishlist need a login from this session; until then
        // waitForSocialLogin shows the wait dialog.
        if (id == R.id.nav_myorders) {
            if (!userLoggedThisSession) {
                waitForSocialLogin();
            } else {
                if (isMobile) {
                    if (DefaultLanguage.equals("en")) {
                        webView.loadUrl("https://m.aliexpress.com/orderlist.html");
                    } else {
                        webView.loadUrl("https://m." + DefaultLanguage + ".aliexpress.com/orderlist.html");
                    }
                } else {
                    webView.loadUrl("https://trade.aliexpress.com/orderList.htm");
                }
            }
        }

        if (id == R.id.nav_message) {
            if (!userLoggedThisSession) {
                waitForSocialLogin();
            } else {
                webView.loadUrl("https://message.aliexpress.com");
            }
        }
        // On mobile, categories and wishlist are opened through WebViewOpenItem in ProductActivity
        // rather than in the main WebView.
        if (id == R.id.nav_categories) {
            if (isMobile) {
                if (DefaultLanguage.equals("en")) {
                    itemUrl = "https://m.aliexpress.com/category.html";
                } else {
                    itemUrl = "https://m." + DefaultLanguage + ".aliexpress.com/category.html";
                }
                WebViewOpenItem();
            } else {
                webView.loadUrl("https://www.aliexpress.com/all-wholesale-products.html");
            }
        }
        if (id == R.id.nav_wishlist) {
            if (!userLoggedThisSession) {
                waitForSocialLogin();
            } else {
                if (isMobile) {
                    if (DefaultLanguage.equals("en")) {
                        itemUrl = "https://m.aliexpress.com/wishlist.html";
                    } else {
                        itemUrl = "https://m." + DefaultLanguage + ".aliexpress.com/wishlist.html";
                    }
                    WebViewOpenItem();
                } else {
                    webView.loadUrl("https://my.aliexpress.com/wishlist/wish_list_product_list.htm");
                }
            }
        }

        if (id == R.id.nav_flashdeals) {
            if (isMobile) {
                itemUrl = "https://sale.aliexpress.com/flashdealmsite.htm";
                WebViewOpenItem();
            } else {
                webView.loadUrl("https://flashdeals.aliexpress.com/");
            }
        }
        if (id == R.id.nav_underfive) {
            webView.loadUrl("https://sale.aliexpress.com/underfive.htm");
        }
        // After opening a browser extension page, the extension group is hidden for the rest of
        // this session.
        if (id == R.id.nav_chrome || id == R.id.nav_yandex) {
            AE.extensionChrome();
            menu_browser_ext.setVisible(false);
        }
        if (id == R.id.nav_firefox) {
            AE.extensionFirefox();
            menu_browser_ext.setVisible(false);
        }
        // SettingsOpened makes onResume re-read currency and language. FLAG_ACTIVITY_NO_HISTORY
        // keeps settings out of the back stack.
        if (id == R.id.nav_settings) {
            SettingsOpened = true;
            final Intent intentSettings = new Intent(this, SettingsActivity.class);
            intentSettings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intentSettings);
        }
        if (id == R.id.nav_help) {
            webView.loadUrl("https://m.aliexpress.com/helpcenter/index.htm");
        }
        if (id == R.id.nav_share) {
            shareAppFunction();
        }
        if (id == R.id.nav_rate) {
           showRateDialog();
        }
        if (id == R.id.nav_instagram) { AE.followInstagram(); }
        // With cache clearing on, a 1.3 s snackbar explains the delay and the task finishes after
        // 2 s; otherwise it finishes at once.
        if (id == R.id.nav_exit) {
            deleteAppCache();
            if (switchClearCacheExit) {
               Snackbar.make(webView, getResources().getString(R.string.txt_clear_cache) + "...", 1300).show();
                handler.postDelayed(this::finishAndRemoveTask, 2000);
            } else {
                finishAndRemoveTask();
            }
        }
        startNavigationFromDrawer();
        return true;
    }

    /**
     * Sorts a pending link into an item link, a plain http link, or nothing.
     */
    private void HandleDeepLinks() {
        try {
            // Both the pattern and the link are lower-cased and find searches anywhere. With the
            // fallback regex, ".../item/123.html" matches through "/item/" and "storehome.htm"
            // matches a store link.
            final Pattern regex = Pattern.compile(regexItem.toLowerCase());
            final Matcher matcher_link = regex.matcher(urlFromDeeplink.toLowerCase());
            if (matcher_link.find()) {
                // is item regex
                itemUrl = urlFromDeeplink;
                // Cleared before the delayed WebViewOpenItem runs. That method opens nothing while
                // urlFromDeeplink contains "/item/", so without this reset an item link would
                // never open.
                urlFromDeeplink = "";
                // restore session
                webView.loadUrl(startURL);
                // open item
                handler.postDelayed(this::WebViewOpenItem, 3500);
            } else if (urlFromDeeplink.startsWith("http")) {
                // is web http url
                resourceLoaded = false;
                onFinished = false;
                // Other http links load in the main view, with both flags cleared so the page gets
                // injected.
                webView.loadUrl(urlFromDeeplink);
                progressBar.setVisibility(View.VISIBLE);
            }
            // Reached for all three outcomes. If compiling regexItem throws, this line is skipped
            // and the link stays pending for the next call.
            urlFromDeeplink = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first load and installs both clients; onCreate calls it once.
     */
    public void WebViewNavigation() {

        // Coming from the login screen, or with code "ae" or "no", the hidden login view is
        // dropped and urlLogin loads directly. Otherwise the start page loads and the hidden login
        // view starts one second later.
        if (fromLoginScreen || userLogged.equals("ae") || userLogged.equals("no")) {
            removeLoginWebview();
            webView.loadUrl(urlLogin);
        } else {
            webView.loadUrl(startURL);
            handler.postDelayed(HomeActivity.this::loginWebview, 1000);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                resourceLoaded = false;

                try {
                    final Pattern regex = Pattern.compile(regexItem.toLowerCase());
                    final Matcher matcher_link = regex.matcher(url.toLowerCase());
                    if (matcher_link.find()) {
                        // With flashdeals as start page, matching links containing "__mobile" stay
                        // in the main view instead of opening the item screen.
                        if ((listStartPage.equals("flashdeals") && url.contains("__mobile"))) {
                            return false;
                        }
                        itemUrl = url;
                        WebViewOpenItem();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Order tracking pages open TrackAddActivity, with the URL passed through its
                // static field.
                if (url.contains("logistics.html?orderId=")) {
                    TrackAddActivity.navigateToPage = url;
                    startActivity(new Intent(HomeActivity.this, TrackAddActivity.class));
                    return true;
                }

                // Navigations whose URL contains "AEUser" are dropped without loading.
                if (url.contains("AEUser")) {
                    return true;
                }

                // A third-party login URL records its type= value as the saved login code. The
                // load is not stopped, so the checks below still apply.
                if (url.contains("thirdparty")) {
                    if (url.contains("type=gg")) {
                        AE.setted.putString("userLogged", "gg").apply();
                    }
                    if (url.contains("type=fb")) {
                        AE.setted.putString("userLogged", "fb").apply();
                    }
                    if (url.contains("type=vk")) {
                        AE.setted.putString("userLogged", "vk").apply();
                    }
                }

                if (url.contains("/p4p/ping")) {
                    final Uri sponsored_uri = Uri.parse(url);
                    itemUrl = "https://www.aliexpress.com/item/" + sponsored_uri.getQueryParameter("productId") + ".html";
                    WebViewOpenItem();
                    return true;
                }


                // Short links that land on a "best." host are replaced by direct pages. The cart
                // page depends on language, and the login codes map to the matching third-party
                // login.
                if (url.contains("best.")) {
                    if (url.contains("_d64ACGY")) {
                        if (DefaultLanguage.equals("en")) {
                            view.loadUrl("https://m.aliexpress.com/shopcart/list.html");
                        } else {
                            view.loadUrl("https://m." + DefaultLanguage + ".aliexpress.com/shopcart/list.html");
                        }
                        return true;
                    }
                    if (url.contains("_dZV9Lx2")) {
                        view.loadUrl("https://shoppingcart.aliexpress.com/shopcart/shopcartDetail.htm");
                        return true;
                    }
                    if (url.contains("_dZP6Aw8")) {
                        view.loadUrl("https://tmall.aliexpress.com/");
                        return true;
                    }
                    if (url.contains("_d65hX8G")) {
                        view.loadUrl("https://flashdeals.aliexpress.com/");
                        return true;
                    }
                    if (url.contains("_dWYXeQk")) {
                        view.loadUrl("https://sale.aliexpress.com/flashdealmsite.htm");
                        return true;
                    }
                    if (url.contains("_dWh5aSc")) {
                        view.loadUrl("https://thirdparty.aliexpress.com/login.htm?type=gg&from=msite&return_url=https%3A%2F%2Fhome.aliexpress.com%2F");
                        return true;
                    }
                    if (url.contains("_dXFMaMo")) {
                        view.loadUrl("https://thirdparty.aliexpress.com/login.htm?type=fb&from=msite&return_url=https%3A%2F%2Fhome.aliexpress.com%2F");
                        return true;
                    }
                    if (url.contains("_BfZPcMyC")) {
                        view.loadUrl("https://thirdparty.aliexpress.com/login.htm?type=vk&from=msite&return_url=https%3A%2F%2Fhome.aliexpress.com%2F");
                        return true;
                    }
                    if (url.contains("_d7CL7a0")) {
                        view.loadUrl("https://m.aliexpress.com/login.html");
                        return true;
                    }
                }

                // Short links, videos, subscription pages and share dialogs are handed to other
                // apps through ACTION_VIEW.
                if (url.contains("is.gd") ||
                        url.contains("youtube.com/watch?v=") ||
                        url.contains("?sub_confirmation=1") ||
                        (url.contains("facebook") && url.contains("sharer.php"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Store listings whose URL contains com.alibaba are blocked and nothing opens.
                if (url.contains("play.google.com") && url.contains("com.alibaba")) {
                    return true;
                }

                if (url.contains("com.ralvivo.aliexplorer")) {
                    AE.goToMarket();
                    return true;
                }

                if (url.contains("com.derschuler.superdeals")) {
                    AE.openSuperDeals();
                    return true;
                }

                // Prevent back page from closed area
                if (url.contains("_dSjkF2C") && url.contains("best.") || url.contains(".com/close.htm") || url.contains("snscb.htm")) {
                    // && binds before ||, so _dSjkF2C needs a "best." host while the close and
                    // snscb pages match alone. All three lead to the home page instead of a closed
                    // area.
                    view.loadUrl("https://home.aliexpress.com/");
                    return true;
                }

                // The progress bar is hidden after 5 s at most; onPageFinished usually hides it
                // sooner.
                progressBar.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);

                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Called for every subresource of a page, so each step below is guarded to act
                // only on the resource it needs.
                super.onLoadResource(view, url);

                if (url.contains("com.derschuler.superdeals")) {
                    resourceLoaded = false;
                    onFinished = false;
                    webView.goBack();
                    AE.openSuperDeals();
                }

                // Resources on s.click redirect hops are ignored until a real page is loading.
                if (!url.contains("s.click")) {

                    // Completes the redirect set up in onPageFinished: the first home resource
                    // after a close page loads homeURL instead.
                    if (redirectHome && url.startsWith("https://home.a")) {
                        redirectHome = false;
                        view.loadUrl(homeURL);
                    }

                    if (!resourceLoaded && url.contains(".js") && !url.contains("aliexplorer") && url.indexOf("aliexpress") >= 0 && url.indexOf("aliexpress") < 30) {
                        resourceLoaded = true;
                        onFinished = false;
                        AE.injectJsCssFile(webView, "js/app_functions.js", "js");
                        // Sets page globals before the remote script loads. Backslashes are
                        // doubled before quotes are escaped, so it's becomes it\'s without the
                        // added backslash being doubled again.
                        view.loadUrl("javascript:(function(){" +
                                "hd=document.getElementsByTagName('head')[0];" +
                                "appVersion='" + currAppVersion + "';" +
                                "userCountry='" + AE.UserCountry + "';" +
                                "urlPage='" + url.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                                "js=document.createElement('script')," +
                                "js.async=!0," +
                                "js.src='https://appfiles.example/_src-app/android/on_loading.js?v=" + currAppVersion + "'," +
                                "hd.appendChild(js);" +
                                "})()");

                        // hd was assigned without a declaration in the earlier snippet, so it is a
                        // page global these stylesheet snippets can reuse.
                        if (isMobile) {
                            AE.injectJsCssFile(webView, "css/mobile.css", "css");
                            view.loadUrl("javascript:(function(){" +
                                    "css=document.createElement('link'),css.rel='stylesheet',css.href='https://appfiles.example/_src-app/android/_mobile.css?v=" + currAppVersion + "'," +
                                    "hd.appendChild(css);" +
                                    "})()");
                        } else {
                            view.loadUrl("javascript:(function(){" +
                                    "css=document.createElement('link'),css.rel='stylesheet',css.href='https://appfiles.example/_src-app/android/_desktop.css?v=" + currAppVersion + "'," +
                                    "hd.appendChild(css);" +
                                    "})()");
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs once per navigation, skipping redirect hops and data URLs. indexOf gives -1
                // when "aliexpress" is absent, and -1 is below 30, so pages without it also pass.
                if (!onFinished && !url.contains("s.click") && !url.contains("AEUser") && url.indexOf("aliexpress") < 30) {

                    // After a close page, a short link is loaded and redirectHome makes
                    // onLoadResource send the first home resource to homeURL.
                    if (url.contains("snscb.htm") || url.contains(".com/close.htm")) {
                        redirectHome = true;
                        view.loadUrl("http://s.click.aliexpress.com/e/_dSjkF2C");
                    }

                    // The payment error page leads to the list of orders waiting for payment.
                    if (url.contains("alipay.com/error.htm")) {
                        view.loadUrl("https://m.aliexpress.com/orderlist.html?orderStatus=aeWaitPaymentOrders");
                    }

                    try {
                        // Defines bd as a page global, which the following snippets append their
                        // script and stylesheet to.
                        view.loadUrl("javascript:(function(){" +
                                "bd=document.getElementsByTagName('body')[0];" +
                                "})()");
                        if (isMobile) {
                            view.loadUrl("javascript:(function(){" +
                                    "js=document.createElement('script'),js.async=!0,js.src='https://appfiles.example/_src-app/android/_mobile.js?v=" + currAppVersion + "'," +
                                    "bd.appendChild(js);" +
                                    "css=document.createElement('link'),css.rel='stylesheet',css.href='https://appfiles.example/_src-app/android/_mobile.css?v=" + currAppVersion + "'," +
                                    "bd.appendChild(css);" +
                                    "})()");
                        } else {
                            view.loadUrl("javascript:(function(){" +
                                    "js=document.createElement('script'),js.async=!0,js.src='https://appfiles.example/_src-app/android/_desktop.js?v=" + currAppVersion + "'," +
                                    "bd.appendChild(js);" +
                                    "css=document.createElement('link'),css.rel='stylesheet',css.href='https://appfiles.example/_src-app/android/_desktop.css?v=" + currAppVersion + "'," +
                                    "bd.appendChild(css);" +
                                    "})()");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // app currency converter
                    try {
                        // The converter script reads its currency and rate from the Moeda and
                        // LocalRate globals set just before it is loaded.
                        if (isMobile && !currencyVal.equals("0.00") && !currencyCode.equals("USD")) {
                            view.loadUrl("javascript:(function(){" +
                                    "Moeda='" + currencyCode + "';" +
                                    "LocalRate='" + currencyVal + "';" +
                                    "js=document.createElement('script'),js.async=!0," +
                                    "js.src='https://appfiles.example/_src-app/currency/_app-currency-converter.js'," +
                                    "bd.appendChild(js);" +
                                    "})()");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AE.injectJsCssFile(webView, "js/check_messages.js", "js");
                }

                // user data
                setAvatar();

                // The avatar script is injected while the stored avatar is still the default, and
                // on home or account pages. The > 0 means a match at index 0 doesn't count.
                if (UserAvatar.contains("user-avatar-default.png") || url.indexOf("//home.") > 0 || url.indexOf("/account.html") > 0) {
                    AE.injectJsCssFile(webView, "js/get_avatar.js", "js");
                }

                if (url.contains("AEUserData")) {
                    String PreferencesUser = url.split("AEUserData=")[1];
                    AE.setted.putString("userName", PreferencesUser.split("[|]")[0]).apply();
                    AE.setted.putString("userAvatar", PreferencesUser.split("[|]")[1]).apply();
                }

                if (url.contains("AEUserMsg")) {
                    // The message count after "AEUserMsg=" is stored. Three messages make the
                    // notifications title read the resource text followed by "   (3)"; zero shows
                    // the plain title.
                    int AEUserMsg = Integer.parseInt(url.split("AEUserMsg=")[1]);
                    AE.setted.putInt("AEUserMsg", AEUserMsg).apply();
                }

                // messages
                try {
                    numMsgSaved = AE.sett.getInt("AEUserMsg", 0);
                    if (numMsgSaved != 0) {
                        notifications.setTitle(getString(R.string.ttl_settings_notifications) + "   (" + numMsgSaved + ")");
                    } else {
                        notifications.setTitle(getString(R.string.ttl_settings_notifications));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A payment result page with both cashier parameters, or an AEUserSuccess marker,
                // shows the share-after-purchase prompt.
                if ((url.contains("payresult.htm") && url.contains("cashierRequestNo") && url.contains("cashierRequestToken")) || url.contains("AEUserSuccess")) {
                    showShareAfterBuy(HomeActivity.this);
                }

                // On mobile, reaching home or an m. page that is not a login or social page calls
                // AE_SettingsSaved, which opens settings the first time only.
                if ((isMobile && url.startsWith("https://home.a")) || (isMobile && url.contains("https://m") && url.contains("aliexpress") && !url.contains("login") && !url.contains("google") && !url.contains("facebook") && !url.contains("vk"))) {
                    AE_SettingsSaved();
                }

                // Show high resolution option for tablets platforms
                if (url.contains("_dU9BuSM") && isTabletLarge && !switchComputerMode && AE.sett.getString("showHighResolution", "0").equals("0")) {
                    showHighResolution(HomeActivity.this);
                }

                // Marks the page done; the injection block above stays off until a navigation
                // clears onFinished.
                progressBar.setVisibility(View.GONE);
                onFinished = true;

                System.gc();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Allow chooser
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Without storage and camera permission the request is started and false is
                // returned, so this chooser call is not handled; the user has to try again once
                // permission is granted.
                if (file_permission()) {
                    // Stores the callback for onActivityResult and clears old capture paths, so a
                    // previous file is not returned by mistake.
                    file_path = filePathCallback;
                    cam_file_data = vid_file_data = null;
                    Intent takePictureIntent = null;
                    Intent takeVideoIntent = null;

                    boolean includeVideo = false;
                    boolean includePhoto = false;

                    paramCheck:
                    for (String acceptTypes : fileChooserParams.getAcceptTypes()) {
                        String[] splitTypes = acceptTypes.split(", ?+");
                        for (String acceptType : splitTypes) {
                            switch (acceptType) {
                                case "*/*":
                                    includePhoto = true;
                                    includeVideo = true;
                                    break paramCheck;
                                case "image/*":
                                    includePhoto = true;
                                    break;
                                case "video/*":
                                    includeVideo = true;
                                    break;
                            }
                        }
                    }
                    // A page that declares no accept types gets both camera options.
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        includePhoto = true;
                        includeVideo = true;
                    }

                    // The photo intent is offered only if a camera app resolves and its output
                    // file can be created; otherwise it is dropped.
                    if (includePhoto) {
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            File photoFile = null;
                            try {
                                photoFile = create_image();

                                takePictureIntent.putExtra("PhotoPath", cam_file_data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (photoFile != null) {
                                cam_file_data = "file:" + photoFile.getAbsolutePath();
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                takePictureIntent = null;
                            }
                        }
                    }
                    // The same for video: a .3gp output file, with the intent dropped when no app
                    // resolves or the file can't be created.
                    if (includeVideo) {
                        takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                            File videoFile = null;
                            try {
                                videoFile = create_video();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (videoFile != null) {
                                vid_file_data = "file:" + videoFile.getAbsolutePath();
                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                            } else {
                                takeVideoIntent = null;
                            }
                        }
                    }

                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    fileIntent.setType(file_type);
                    fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                    Intent[] chooserIntent;

                    // Camera intents that survived appear as extra choices beside the file picker;
                    // with none, only the picker shows.
                    if (takePictureIntent != null && takeVideoIntent != null) {
                        chooserIntent = new Intent[] { takePictureIntent, takeVideoIntent };
                    } else if (takePictureIntent != null) {
                        chooserIntent = new Intent[] { takePictureIntent };
                    } else if (takeVideoIntent != null) {
                        chooserIntent = new Intent[] { takeVideoIntent };
                    } else {
                        chooserIntent = new Intent[0];
                    }

                    Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                    chooser.putExtra(Intent.EXTRA_INTENT, fileIntent);
                    chooser.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntent);
                    // The result returns to onActivityResult under file_req_code.
                    startActivityForResult(chooser, file_req_code);

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Sets up the hidden login WebView, which replays the saved social login in the background
     * while the main view shows the start page. Images are blocked and nothing is cached.
     */
    private void loginWebview() {
        loginWebView = findViewById(R.id.loginWebView);
        final WebSettings webSettings = loginWebView.getSettings();
        webSettings.setBlockNetworkImage(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if ((isTabletLarge && switchComputerMode) || isDesktop) {
            webSettings.setUserAgentString(AE.userAgentDesktop);
        } else {
            webSettings.setUserAgentString(AE.userAgentMobile);
        }

        loginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Login short links landing on a "best." host are replaced by the matching
                // third-party login page, and the home code by the home page.
                if (url.contains("best.")) {
                    if (url.contains("_dWh5aSc")) {
                        view.loadUrl("https://thirdparty.aliexpress.com/login.htm?type=gg&from=msite&return_url=https%3A%2F%2Fhome.aliexpress.com%2F");
                    }
                    if (url.contains("_dXFMaMo")) {
                        view.loadUrl("https://thirdparty.aliexpress.com/login.htm?type=fb&from=msite&return_url=https%3A%2F%2Fhome.aliexpress.com%2F");
                    }
                    if (url.contains("_BfZPcMyC")) {
                        view.loadUrl("https://thirdparty.aliexpress.com/login.htm?type=vk&from=msite&return_url=https%3A%2F%2Fhome.aliexpress.com%2F");
                    }
                    if (url.contains("_dSjkF2C")) {
                        view.loadUrl("https://home.aliexpress.com/");
                    }
                }

                // A close page means the login flow ended, so the home short link loads and
                // settings may open the first time.
                if (url.contains("snscb.htm") || url.contains("/close.htm")) {
                    view.loadUrl("http://s.click.aliexpress.com/e/_dSjkF2C");
                    AE_SettingsSaved();
                }

                // Reaching home or a "best." host ends the replay: removeLoginWebview marks the
                // session as logged in.
                if (url.startsWith("https://home.a") || url.contains("best.")) {
                    removeLoginWebview();
                    AE_SettingsSaved();
                }

                // Check valid login page
                if (url.contains("https://login.aliexpress.com/?flag=1")) {
                    // The login code is re-read and urlLogin loaded again.
                    socialLoginTypes();
                    view.loadUrl(urlLogin);
                }

                // Recorded for each finished page, so CheckSocialLoginWorking sees where the
                // replay stopped.
                SocialWebViewURL = url;
            }
        });

        loginWebView.loadUrl(urlLogin);

        SnackbarLogin();

        // The replay is checked after 20 seconds.
        handler.postDelayed(this::CheckSocialLoginWorking, 20000);
    }

    /**
     * If the hidden login is still on a provider domain, it is treated as stuck: an error is
     * shown, the view is removed and the social buttons appear. A null SocialWebViewURL throws and
     * is only logged.
     */
    private void CheckSocialLoginWorking() {
        try {
            if (SocialWebViewURL.contains("facebook.co") || SocialWebViewURL.contains("google.co") || SocialWebViewURL.contains("vk.co")) {
                ((TextView) findViewById(R.id.txtView_social_login)).setText(getResources().getText(R.string.txt_error) + ": " + getResources().getText(R.string.txt_general_try_again));
                ((TextView) findViewById(R.id.txtView_quick_access)).setText(getResources().getText(R.string.nav_header_subtitle));
                handler.postDelayed(this::removeLoginWebview, 1000);
                socialLoginBar.setVisibility(View.VISIBLE);
                StartBgAnimation(findViewById(R.id.txtView_social_login));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the session flag first, so account pages unlock even if removal fails. A second call,
     * or a call before loginWebview ran, throws inside try and is only logged.
     */
    private void removeLoginWebview() {
        userLoggedThisSession = true;
        try {
            SocialWebViewURL = "";
            final ViewManager parent = (ViewManager) loginWebView.getParent();
            parent.removeView(loginWebView);
            loginWebView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Opens the item screen with itemUrl, unless the pending deep link contains "/item/".
     */
    private void WebViewOpenItem() {
        if (!urlFromDeeplink.contains("/item/")) {
            Intent intent = new Intent(this, ProductActivity.class);
            if (openItemWithCode) {
                intent.putExtra("Item", "http://s.click.aliexpress.com/deep_link.htm?dl_target_url=" + Uri.encode(itemUrl.split("[?]")[0]) + "&aff_short_key=_dTdXUr1");
            } else {
                intent.putExtra("Item", itemUrl);
            }
            intent.putExtra("isChild", false);
            startActivity(intent);
        }
    }

    /**
     * Maps the stored code to a display name and login link. "no" or an unknown code leaves
     * loginTypeName and urlLogin as they were.
     */
    private void socialLoginTypes() {
        userLogged = AE.sett.getString("userLogged", "no");
        if (!userLogged.equals("no")) {
            switch (userLogged) {
                case "gg":
                    loginTypeName = "Google";
                    urlLogin = ggLogin;
                    break;
                case "fb":
                    loginTypeName = "Facebook";
                    urlLogin = fbLogin;
                    break;
                case "vk":
                    loginTypeName = "VK";
                    urlLogin = vkLogin;
                    break;
                case "ae":
                    loginTypeName = "AliExpress";
                    urlLogin = "http://s.click.aliexpress.com/e/_d7CL7a0";
                    break;
            }
        }
    }

    /**
     * Each social button logs out, hides the bar, saves its code so later socialLoginTypes calls
     * pick it, and loads that login link in the main view.
     */
    private void socialLoginBarFunction() {

        findViewById(R.id.loginGG).setOnClickListener(view -> {
            AE.clearWebviewAndLogout(webView);
            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "gg").apply();
            webView.loadUrl(ggLogin);
        });

        findViewById(R.id.loginFB).setOnClickListener(view -> {
            AE.clearWebviewAndLogout(webView);
            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "fb").apply();
            webView.loadUrl(fbLogin);
        });

        findViewById(R.id.loginVK).setOnClickListener(view -> {
            AE.clearWebviewAndLogout(webView);
            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "vk").apply();
            webView.loadUrl(vkLogin);
        });
    }

    /**
     * Opens settings once after the first login. The "yes" flag is saved before starting the
     * activity, so later calls do nothing.
     */
    private void AE_SettingsSaved() {
        if (AE.sett.getString("AE_SettingsSaved", "no").equals("no")) {
            AE.setted.putString("AE_SettingsSaved", "yes").apply();
            SettingsOpened = true;
            final Intent intentSettings = new Intent(this, SettingsActivity.class);
            intentSettings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intentSettings);
        }
    }

    /**
     * Resets the tap counter waitForSocialLogin uses, and shows for 5 s which login type is being
     * restored.
     */
    private void SnackbarLogin() {
        intentsOfLogin = 0;
        try {
            Snackbar snackbar = Snackbar.make(webView, getResources().getString(R.string.snackbar_autologin) + ": " + loginTypeName, 5000);
            View snackBarView = snackbar.getView();
            snackBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_animation));
            StartBgAnimation(snackBarView);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRateDialog() {
        new CustomDialogClass(this).show();
    }

    /**
     * Runs after 3 s. The prompt shows while the stored value is below currAppVersion; "No" stores
     * the current version, which quiets it until the next version.
     */
    private void enableNotificationsDialog() {
        handler.postDelayed(() -> {
            int enableNotifications = AE.sett.getInt("enableNotifications", 0);
            if(enableNotifications < currAppVersion) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.ttl_settings_notifications));
                dialogBuilder.setMessage(getResources().getString(R.string.txt_enable_notifications_promo) + " " + getResources().getString(R.string.txt_enable_notifications));
                dialogBuilder.setPositiveButton(getResources().getString(R.string.txt_general_yes), (dialog, which) -> AE.enableNotifications(this));
                dialogBuilder.setNegativeButton(getResources().getString(R.string.txt_general_no), (dialog, which) -> AE.setted.putInt("enableNotifications", currAppVersion).apply());
                dialogBuilder.show();
            }
        },3000);
    }

    /**
     * Loads the stored avatar, or a default image URL, into the header with the round transform,
     * and shows the stored name with %20 turned into spaces.
     */
    private void setAvatar() {
        try {
            UserAvatar = AE.sett.getString("userAvatar", "https://appfiles.example/_src-app/android/user-avatar-default.png");
            final String UserName = AE.sett.getString("userName", "AliExplorer");
            final ImageView userImage = findViewById(R.id.userImage);
            Picasso.get()
                    .load(UserAvatar)
                    .transform(AE.picasso_round)
                    .into(userImage);
            ((TextView) findViewById(R.id.userName)).setText(UserName.replace("%20", " "));
            ((TextView) findViewById(R.id.userMsg)).setText(getResources().getString(R.string.btn_myaliexpress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts resumes only after settings were saved once. views is 5 on the sixth counted resume,
     * so the dialog shows then. That also needs no rating of 4 or more, and no rate click for this
     * version.
     */
    private void rateDialog() {
        if (AE.sett.getString("AE_SettingsSaved", "no").equals("yes")) {
            final int currentRating = AE.sett.getInt("starRating", 0);
            if (rateAppVersionClicked < currAppVersion && views == 5 && currentRating < 4) {
                showRateDialog();
            }
            views++;
        }
    }

    /**
     * Either answer stores "1" so the question isn't asked again; "Yes" also opens settings.
     */
    private void showHighResolution(Context mContext) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(getResources().getString(R.string.txt_settings_computer_mode));
        dialogBuilder.setMessage(getResources().getString(R.string.txt_dialog_activate_high_resolution));
        dialogBuilder.setIcon(R.drawable.ic_high_resolution);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.txt_general_yes), (dialog, which) -> {
            AE.setted.putString("showHighResolution", "1").apply();
            Intent intentSettings = new Intent(this, SettingsActivity.class);
            intentSettings.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intentSettings);
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.txt_general_no), (dialog, which) -> AE.setted.putString("showHighResolution", "1").apply());
        dialogBuilder.show();
    }

    // Download app settings from json file
    public void getAppSettingsJson() {
        try {
            final OkHttpClient client = new OkHttpClient();
            URL url_json_app = new URL("https://appfiles.example/_src-app/android/_appJSON.js?v=" + currAppVersion);
            Request request = new Request.Builder().url(url_json_app).build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                regexItem = "(/item/|storeHome.htm)";
                appVersionOnline = 0;
                openItemWithCode = false;
            } else {
                // A successful body is read as one string and parsed. A missing key throws and
                // falls into the catch, which keeps the defaults.
                final String jsonsettings = response.body().string();

                final JSONObject jsonObject = new JSONObject(jsonsettings);
                final JSONArray specialButtons = jsonObject.getJSONArray("specialButtons");
                regexItem = jsonObject.getString("regexItem");
                appVersionOnline = jsonObject.getInt("appVersion");
                openItemWithCode = jsonObject.getBoolean("openItemWithCode");

                for (int i = 0, j = specialButtons.length(); i < j; i++) {
                    JSONObject specialButtonsObj = specialButtons.getJSONObject(i);
                    final JSONObject title = specialButtonsObj.getJSONObject("title");
                    final JSONObject subtitle = specialButtonsObj.getJSONObject("subtitle");
                    final boolean show = specialButtonsObj.getBoolean("show");
                    final boolean external = specialButtonsObj.getBoolean("external");
                    final String icon = specialButtonsObj.getString("icon");
                    final String showCountry = specialButtonsObj.getString("showCountry");
                    final String url = specialButtonsObj.getString("url");
                    String title_f;
                    String subtitle_f;
                    // fall back to English; a missing English text fails the whole settings load
                    try {
                        title_f = title.getString(SystemLang);
                    } catch (Exception e) {
                        title_f = title.getString("en");
                    }
                    try {
                        subtitle_f = subtitle.getString(SystemLang);
                    } catch (Exception e) {
                        subtitle_f = subtitle.getString("en");
                    }

                    // An item shows when its show flag is true and showCountry is "all" or
                    // contains the user's country as a substring; "US,GB" includes "GB".
                    if ((show && showCountry.equals("all")) || (show && showCountry.contains(AE.UserCountry))) {
                        mNavItems.add(new ListviewDrawer_Item(title_f, subtitle_f, url, external, icon));
                    }
                }

                if (jsonObject.getBoolean("showMoreApps") && !isAmazonFire) {
                    menu_more_stores.setVisible(true);
                }
                // The amalink entry needs both the remote flag and a country from the list checked
                // in onCreate.
                if (jsonObject.getBoolean("showAmaLink") && isAmazonCountry) {
                    menu_amalink.setVisible(true);
                }
                if (jsonObject.getBoolean("showBangDeals")) {
                    menu_bangdeals.setVisible(true);
                }
                if (jsonObject.getBoolean("showSuperDeals")) {
                    menu_superdeals.setVisible(true);
                }
                System.gc();
            }

        } catch (Exception e) {
            regexItem = "(/item/|storeHome.htm)";
            appVersionOnline = 0;
            openItemWithCode = false;
        } finally {
            // Runs even when the fetch failed: the list gets its adapter and height, and is hidden
            // when no items were added.
            try {
                final ListView socialButtonsList = navigationView.getHeaderView(0).findViewById(R.id.listview_json_items);
                final Adapter_ListviewDrawer adapter = new Adapter_ListviewDrawer(this, mNavItems);
                socialButtonsList.setAdapter(adapter);
                setListViewHeightBasedOnChildren(socialButtonsList);
                if (mNavItems.isEmpty()) {
                    socialButtonsList.setVisibility(View.GONE);
                }
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The update check waits 5 s.
        handler.postDelayed(() -> SnackbarUpdate(webView), 5000);
    }

    /**
     * Shows a 20 s update snackbar with a yellow store action, only when the running version is
     * below the remote one.
     */
    public void SnackbarUpdate(View view) {
        if (currAppVersion < appVersionOnline) {
            final Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.txt_update_available), 20000);
            snackbar.setAction(R.string.txt_update, new openStore());
            snackbar.setActionTextColor(Color.YELLOW);
            View snackBarView = snackbar.getView();
            snackBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_animation));
            StartBgAnimation(snackBarView);
            snackbar.show();
        }
    }

    /**
     * Snackbar action that opens the app's store page.
     */
    static class openStore implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AE.goToMarket();
        }
    }

    /**
     * From API 23, storage write and camera must both be granted. If either is missing, both are
     * requested with code 1 and false is returned; on earlier levels it returns true.
     */
    public boolean file_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(HomeActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(HomeActivity.this,
                        android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * createTempFile adds a unique part to the timestamped name in the app's external pictures
     * folder. If getExternalFilesDir returns null, the system temp folder is used.
     */
    private File create_image() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Video files go to the same pictures folder, with a .3gp suffix.
     */
    private File create_video() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "video_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(videoFileName, ".3gp", storageDir);
    }

    /**
     * Each call starts a wait dialog. On the second call since SnackbarLogin, waiting on the
     * hidden view is dropped and urlLogin loads in the main view.
     */
    private void waitForSocialLogin() {
        intentsOfLogin++;
        startNavigationFromDrawer();

        if (intentsOfLogin >= 2) {
            removeLoginWebview();
            webView.loadUrl(urlLogin);
        }

        new WaitForLogin().execute();
    }

    /**
     * The wait dialog is shown in onPreExecute and closed after 3.5 s, or earlier when the poll
     * sees a login.
     */
    private class WaitForLogin extends AsyncTask<String, String, String> {

        ProgressDialog dialogWait;

        @Override
        protected String doInBackground(String... arg0) {
            // The poll goes through handler, rescheduling itself every second until
            // userLoggedThisSession is true, then dismisses the dialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!userLoggedThisSession) {
                        handler.postDelayed(this, 1000);
                    } else {
                        dialogWait.dismiss();
                    }
                }
            }, 1000);
            return "nope";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("yep")) {
                dialogWait.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            dialogWait = ProgressDialog.show(HomeActivity.this, getResources().getString(R.string.txt_general_please_wait), getResources().getString(R.string.snackbar_autologin) + ": " + loginTypeName);
            handler.postDelayed(() -> dialogWait.dismiss(), 3500);
        }
    }

    /**
     * Shared ending for drawer actions: closes the drawer and shows the progress bar for up to 5 s
     * unless a page finishes first.
     */
    private void startNavigationFromDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
    }

    /**
     * Clears the WebView cache including disk files, plus form data and history, only when cache
     * clearing is switched on.
     */
    private void deleteAppCache() {
        if (switchClearCacheExit) {
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
        }
    }
}
