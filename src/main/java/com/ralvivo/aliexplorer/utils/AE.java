/*
 * Application subclass that, when the process starts, fills static fields that other classes read
 * directly: preferences, user-agent strings, image transformations, notification objects, language
 * and country, and cached installed-app flags. Its static helpers open external screens (store
 * pages, a social profile, browser extension pages, companion apps), show or hide the soft
 * keyboard, inject asset scripts or styles into a WebView, open notification settings, limit
 * track-code checks to one per clock hour and wipe WebView data. Every helper depends on onCreate
 * having run first, because they call getAppContext(), use sett/setted or read the cached flags.
 */
package com.ralvivo.aliexplorer.utils;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ralvivo.aliexplorer.R;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AE extends Application {

    /**
     * App-private preference file opened in onCreate; setted is its single shared editor, and the
     * helpers write through it with apply().
     */
    public static SharedPreferences sett;
    public static SharedPreferences.Editor setted;
    /**
     * Default preference file; onCreate reads the language choice from it.
     */
    public static SharedPreferences defaultPref;

    /**
     * Flags shared with other classes; of these, this file assigns only isMobile and isAmazonFire,
     * both in onCreate.
     */
    public static boolean refreshTrackList = false;
    public static boolean userChangedLang = false;
    public static boolean appIsOpen = false;
    public static boolean closeAllStoreChildren = false;
    public static boolean isMobile = false;
    public static boolean isTablet = false;
    public static boolean isTabletLarge = false;
    public static boolean isDesktop = false;
    public static boolean searchFromHome = false;
    public static boolean appRelaunch = false;
    public static boolean isAmazonFire = false;
    public static String userAgentMobile;
    public static String userAgentDesktop;
    public static String SearchInputText;
    public static String UserCountry;
    public static String AppLanguage;
    public static String DefaultLanguage;
    public static String SystemLang;
    /**
     * Application context assigned in onCreate; it stays null until then, so every helper that
     * starts an activity needs onCreate to have run.
     */
    private static Context context;
    public static String onesignalUserID;
    public static Uri soundUri;
    public static PendingIntent not_pendingIntent;
    public static NotificationManager notificationManager;
    public static String downloadURL;
    public static Transformation picasso_round;
    public static Transformation picasso_border;
    public static int not_id;
    public static String CHANNEL_ID_TRACK;
    public static String CHANNEL_ID_MSG;
    public static InputMethodManager inputManager;
    public static DateFormat dateFormat;
    /**
     * Installed-app flags filled once in onCreate; an app installed or removed later is not
     * reflected until the process restarts.
     */
    private static boolean isChromeInstalled;
    private static boolean isFirefoxInstalled;
    private static boolean isAmaLinkInstalled;
    private static boolean isBangDealsInstalled;
    private static boolean isSuperDealsInstalled;


    /**
     * Returns null if called before onCreate has assigned the context.
     */
    public static Context getAppContext() {
        return AE.context;
    }


    //============================================================================
    //  OPEN PLAYSTORE
    //============================================================================
    public static void goToMarket() {
        // The market: URI needs a store app; if none can handle it, startActivity throws
        // ActivityNotFoundException and the catch opens downloadURL in any viewer instead.
        try {
            Uri uri = Uri.parse("market://details?id=com.ralvivo.aliexplorer");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity; NO_HISTORY keeps the store page off the back stack.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            getAppContext().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setData(Uri.parse(downloadURL));
            getAppContext().startActivity(goToMarket);
        }
    }

    //============================================================================
    //  OPEN INSTAGRAM >> AE
    //============================================================================
    public static void followInstagram() {
        String uri = "https://instagram.com/_u/example_user";
        try {
            Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            instagram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricting the intent to the app's package makes startActivity throw when that app
            // is absent, which sends control to the catch.
            instagram.setPackage("com.instagram.android");
            getAppContext().startActivity(instagram);
        } catch (ActivityNotFoundException e) {
            // The same URL without a package lets any installed browser handle it.
            Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/example_user"));
            instagram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(instagram);
        }
    }


    //============================================================================
    //  OPEN CHROME
    //============================================================================
    public static void extensionChrome() {
        // The menu flag is written before launching, so it is stored even if the launch below
        // throws.
        setted.putInt("hideMenuBrowserExt", 1).apply();
        // With the browser installed, its own URL scheme is used with the extension page passed as
        // the url parameter; otherwise the plain https link goes to whatever handles it.
        if(isChromeInstalled) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("googlechrome://navigate?url=" + "https://chrome.google.com/webstore/detail/aliexplorer-aliexpress-sh/lapplaccfgkiogonfiegngjmffjongbh"));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(goToMarket);
        } else {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chrome.google.com/webstore/detail/aliexplorer-aliexpress-sh/lapplaccfgkiogonfiegngjmffjongbh"));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(goToMarket);
        }
    }


    //============================================================================
    //  OPEN FIREFOX
    //============================================================================
    public static void extensionFirefox() {
        setted.putInt("hideMenuBrowserExt", 1).apply();
        // Same page in both branches; the installed case only pins the intent to that browser's
        // package.
        if(isFirefoxInstalled) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://addons.mozilla.org/addon/aliexplorer-shopping-assistant/"));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setPackage("org.mozilla.firefox");
            getAppContext().startActivity(goToMarket);
        } else {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://addons.mozilla.org/addon/aliexplorer-shopping-assistant/"));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(goToMarket);
        }
    }


    //============================================================================
    //  OPEN AMAZON APP
    //============================================================================
    public static void openAmaLink() {
        // Follows the same three-step pattern as openBangDeals and openSuperDeals: the app's own
        // URI scheme when the cached flag is true, otherwise the market: store page, and the web
        // store page if no store app exists.
        if(isAmaLinkInstalled) {
            Uri uri = Uri.parse("amzn://");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=com.example.amalink");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.amalink");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            }
        }
    }
    /**
     * Same pattern as openAmaLink, with this app's scheme and package.
     */
    public static void openBangDeals() {
        if(isBangDealsInstalled) {
            Uri uri = Uri.parse("bangdeals://");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=com.dealsfromchina.bangdeals");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dealsfromchina.bangdeals");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            }
        }
    }
    /**
     * Same pattern as openAmaLink, with this app's scheme and package.
     */
    public static void openSuperDeals() {
        if(isSuperDealsInstalled) {
            Uri uri = Uri.parse("superdeals://");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=com.example.superdeals");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.superdeals");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            }
        }
    }

    //============================================================================
    //  OPEN/DISMISS KEYBOARD
    //============================================================================
    public static void showKeyboard(View view) {
        // A null view is ignored; flag 0 requests the keyboard without extra show options.
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }
    public static void dismissKeyboard(View view) {
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding works through the window token of the window the view is attached to.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    //============================================================================
    //  INJECT JS/CSS FILE FROM ASSETS
    //============================================================================
    public static void injectJsCssFile(WebView mWebview, String file, String type) {
        try {
            //read from asset
            InputStream inputStream = AE.getAppContext().getAssets().open(file);
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            // NO_WRAP keeps the Base64 text on one line so it fits inside the single-quoted
            // JavaScript string, and atob decodes it in the page, so quotes or newlines in the
            // file cannot break the javascript: URL.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            // For example, ("style.css", "css") appends a style element to the page head. A type
            // other than "js" or "css" reads the file but injects nothing.
            if (type.equals("js")) {
                mWebview.loadUrl(
                        "javascript:(function(){"
                                + "script=document.createElement('script'),"
                                + "script.type='text/javascript',"
                                + "script.innerHTML=window.atob('" + encoded + "'),"
                                + "document.getElementsByTagName('head')[0].appendChild(script);})()");
            }
            if (type.equals("css")) {
                mWebview.loadUrl(
                        "javascript:(function(){"
                                + "style=document.createElement('style');"
                                + "style.innerHTML=window.atob('" + encoded + "'),"
                                + "document.getElementsByTagName('head')[0].appendChild(style);})()");
            }
        } catch (IOException e) {
            // A missing or unreadable asset is only logged, and nothing is injected.
            e.printStackTrace();
        }
    }


    //============================================================================
    //  ENABLE NOTIFICATIONS
    //============================================================================
    public static void enableNotifications(Context context) {
        try {
            Intent intent = new Intent();
            // API 26 and later use the documented package extra. API 21–25 pass the package name
            // and uid under plain string keys. Older versions open the app-details screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no activity for the intent, is logged rather than thrown.
            e.printStackTrace();
        }
    }

    //============================================================================
    //  CHECK AND UPDATE TRACK CODE
    //============================================================================
    public static void checkTrackCodesOnUserPresent() {
        //force track check max once / hour
        try {
            //get time
            Calendar c = Calendar.getInstance();
            // Only the hour of the day is compared. For example, calls at 14:05 and 14:40 store
            // "14" and run the check once, while a call at 15:02 differs and runs it again. The
            // "--" default never equals a two-digit hour, so the first call always runs.
            SimpleDateFormat df = new SimpleDateFormat("HH", Locale.ENGLISH);
            Date curDate = c.getTime();
            String this_hour = df.format(curDate);
            if(!sett.getString("trackLastCheckedByUserPresent","--").equals(this_hour)) {
                // The hour is stored before getCodes is called, so an exception thrown by getCodes
                // does not cause another run within the same hour.
                setted.putString("trackLastCheckedByUserPresent", this_hour).apply();
                BG_Function_TrackOrders.getCodes();
            }
        } catch (Exception e) {
            System.out.println("LOG - ERROR "+e.getMessage());
        }
    }


    //========================================================================================================
    //  LOGOUT
    //========================================================================================================
    public static void clearWebviewAndLogout(WebView mWebView) {
        // Marks settings as not saved, then deletes all web storage, removes all cookies without a
        // completion callback, and clears the cache including disk files (true).
        setted.putString("AE_SettingsSaved","no").apply();
        //clear webview data
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        mWebView.clearCache(true);
    }



    //============================================================================
    //  CHECK IF AN APP IS INSTALLED
    //============================================================================
    private boolean appInstalledOrNot(String uri) {
        // getPackageInfo throws NameNotFoundException for an absent package, which turns into
        // false. Because this is an instance method, it is called only from onCreate.
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("LOG - FAIL: "+uri+" NOT INSTALLED");
        }
        return false;
    }





    //============================================================================
    //      ON CREATE APPLICATION
    //============================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the later lines and every static helper reach resources and services
        // through getAppContext().
        AE.context = getApplicationContext();
        defaultPref = PreferenceManager.getDefaultSharedPreferences(AE.this);
        sett  = getSharedPreferences("com.aliexpressapp.aliexplorer.PREF", MODE_PRIVATE);
        setted= sett.edit();
        isMobile = true;
        AE.SearchInputText = "";
        // Fallback target used by goToMarket when no store app can open the market: link.
        downloadURL = "https://download.example/go/";

        //create user agents strings
        userAgentMobile = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE+ "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.111 Mobile Safari/537.36";
        userAgentDesktop= "Mozilla/5.0 (X11; CrOS aarch64 12739.105.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36";

        //create date formatter
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // A 128dp corner radius rounds small images into circles, with a 1dp white border.
        // Adapter_Notifications applies it to notification icons.
        picasso_round = new RoundedTransformationBuilder()
                .borderWidthDp(1f)
                .borderColor(Color.rgb(255,255,255))
                .cornerRadiusDp(128)
                .oval(false)
                .build();

        // Rounds corners by 6dp with the same border. Adapter_Notifications applies it to large
        // notification images.
        picasso_border = new RoundedTransformationBuilder()
                .borderWidthDp(1f)
                .borderColor(Color.rgb(255,255,255))
                .cornerRadiusDp(6)
                .oval(false)
                .build();

        not_id = 8594;
        CHANNEL_ID_TRACK = "AE_TRACK";
        CHANNEL_ID_MSG   = "AE_MSG";
        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //get country
        UserCountry = getAppContext().getResources().getConfiguration().locale.getCountry();

        //get app language
        AppLanguage   = sett.getString("AppLanguage", "none");
        // AppLanguage falls back to "none" when it was never stored. SystemLang is the default
        // locale's language code, used only for the fallback below.
        SystemLang    = Locale.getDefault().getLanguage();
        //supported languages fall back to the system language, others to English
        if (!(SystemLang.matches("ru|pt|es|de|it|fr|nl|pl|tr|ja|th|ko|id|vi|ar"))) {
            // The fallback applies only while preference_list_language is unset. For example, with
            // system "sv" the regex (a whole-string match) fails and the default is "en"; with
            // system "de" it would be "de".
            DefaultLanguage = defaultPref.getString("preference_list_language","en");
        } else {
            DefaultLanguage = defaultPref.getString("preference_list_language",SystemLang);
        }


        // Empty string when no ID has been stored yet.
        onesignalUserID = sett.getString("onesignalUserID","");

        //get notification sound and manager
        soundUri     = Uri.parse("android.resource://" + getAppContext().getPackageName() + "/" + R.raw.notification);
        notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        //create intent
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("aliexplorer://"));
        not_pendingIntent = PendingIntent.getActivity(AE.getAppContext(), 0, intent, 0);

        // Each check runs once here and fills the flags read by the open/extension helpers.
        isChromeInstalled = appInstalledOrNot("com.android.chrome");
        isFirefoxInstalled = appInstalledOrNot("org.mozilla.firefox");
        isAmaLinkInstalled = appInstalledOrNot("com.example.amalink");
        isBangDealsInstalled = appInstalledOrNot("com.dealsfromchina.bangdeals");
        isSuperDealsInstalled = appInstalledOrNot("com.example.superdeals");
        // True only when a package with exactly this name is installed.
        isAmazonFire = appInstalledOrNot("amazon.fireos");

    }




}
