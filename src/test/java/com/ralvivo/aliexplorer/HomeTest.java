/*
 * Drives HomeActivity under Robolectric with Stubs running. The tests check which URLs its WebView
 * loads, which activities and choosers it starts, which dialogs it shows and what it writes to
 * AE's stored settings. Most tests build an activity with home and then call the WebViewClient or
 * WebChromeClient directly instead of loading real pages. loaded and client read the static
 * HomeActivity.webView, so they refer to whichever activity last set it. Delayed behaviour is
 * reached by idling the main looper for fixed spans of simulated time.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.ralvivo.aliexplorer.utils.AE;
import com.ralvivo.aliexplorer.utils.CustomDialogClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;


/** HomeActivity: browsing, the drawer, remote settings, prompts, sign-in, uploads. */
public class HomeTest extends AppTest {

    /**
     * The sign-in type is stored before building, and setup() runs create, start and resume, so
     * the value is in place for all three.
     */
    private HomeActivity home(String userLogged) {
        AE.setted.putString("userLogged", userLogged).apply();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Returns the URL of the latest loadUrl call, javascript: URLs included, so a script injection
     * replaces an earlier page load as the answer.
     */
    private static String loaded() {
        return shadowOf(HomeActivity.webView).getLastLoadedUrl();
    }

    private static WebViewClient client() {
        return shadowOf(HomeActivity.webView).getWebViewClient();
    }

    private static Menu drawer(Activity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Calls the navigation listener directly with the item, as a tap would, without opening the
     * drawer.
     */
    private static void select(HomeActivity home, int item) {
        home.onNavigationItemSelected(drawer(home).findItem(item));
    }

    @Test
    public void startPageFollowsSettingsLanguageAndDeviceMode() {
        home("gg");
        assertEquals("http://s.click.aliexpress.com/e/_dU9BuSM", loaded());

        // The start page lives in the default shared preferences, not in AE.sett. Each home call
        // builds a new activity that reads it again.
        AE.defaultPref.edit().putString("preference_list_startpage", "flashdeals").apply();
        home("gg");
        assertEquals("http://s.click.aliexpress.com/e/_d65hX8G", loaded());

        AE.defaultPref.edit().putString("preference_list_startpage", "aliexpress").apply();
        // With the aliexpress start page, the language picks the mobile host's language subdomain.
        AE.DefaultLanguage = "de";
        home("gg");
        assertTrue(loaded().contains("m.de.aliexpress.com"));

        // Desktop mode changes both the start page and the user agent string.
        AE.isDesktop = true;
        home("gg");
        assertEquals("http://s.click.aliexpress.com/e/_d6acDG4", loaded());
        assertEquals(AE.userAgentDesktop, HomeActivity.webView.getSettings().getUserAgentString());
    }

    @Test
    public void currencyRateFromTheRateServer() {
        AE.defaultPref.edit().putString("preference_list_currency", "EUR").apply();
        home("gg");
        // EUR gets the rate that Stubs serves, kept as a string in the static currencyVal.
        assertEquals("0.9214", BaseActivity.currencyVal);

        AE.defaultPref.edit().putString("preference_list_currency", "RUB").apply();
        // For RUB the rate server is still queried with moeda=RUB, yet currencyVal ends at 0.00.
        home("gg");
        assertEquals("0.00", BaseActivity.currencyVal);
        assertTrue(Stubs.requests().contains("store-host.example/_src-app/currency/_currency.php?moeda=RUB"));

        AE.defaultPref.edit().putString("preference_list_currency", "GBP").apply();
        // With the servers down, the failed request also ends at 0.00.
        Stubs.stop();
        home("gg");
        assertEquals("0.00", BaseActivity.currencyVal);
    }

    @Test
    public void toolbarAndMenuDriveTheWebView() {
        HomeActivity home = home("gg");
        // The toolbar's home button loads the start page again.
        home.findViewById(R.id.toolbar_home_button).performClick();
        assertEquals("http://s.click.aliexpress.com/e/_dU9BuSM", loaded());

        shadowOf(home).clickMenuItem(R.id.action_cart);
        assertEquals("http://s.click.aliexpress.com/e/_d64ACGY", loaded());
        // The progress bar is visible right after the menu load, with no idling needed.
        assertEquals(View.VISIBLE, home.progressBar.getVisibility());

        shadowOf(home).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(HomeActivity.webView).getReloadInvocations());

        // When the WebView has history, back steps the page back instead of finishing the
        // activity.
        shadowOf(HomeActivity.webView).setCanGoBack(true);
        home.onBackPressed();
        assertEquals(1, shadowOf(HomeActivity.webView).getGoBackInvocations());
        assertFalse(home.isFinishing());

        // Search sets AE.searchFromHome before it opens the shortcuts screen.
        shadowOf(home).clickMenuItem(R.id.action_search);
        assertTrue(AE.searchFromHome);
        assertEquals(SearchShortcutsActivity.class.getName(), target(nextActivity()));

        shadowOf(home).clickMenuItem(R.id.action_share);
        String shared = sharedText();
        // The shared text puts the current page, the cart URL loaded above, URL-encoded into a
        // deep-link URL. It ends with the download line.
        assertTrue(shared, shared.startsWith("AliExpress\nhttp://s.click.aliexpress.com/deep_link.htm?dl_target_url="
                + Uri.encode("http://s.click.aliexpress.com/e/_d64ACGY")));
        assertTrue(shared.endsWith(app.getString(R.string.txt_share_download_app) + " " + AE.downloadURL));
    }

    @Test
    public void storeLinksOpenProductAndTrackingScreens() {
        home("gg");
        // Returning true means the WebView doesn't load the URL itself. Item links go to
        // ProductActivity with the full URL, query included, in the Item extra.
        assertTrue(client().shouldOverrideUrlLoading(HomeActivity.webView, "https://m.aliexpress.com/item/1005.html?spm=1"));
        Intent product = nextActivity();
        assertEquals(ProductActivity.class.getName(), target(product));
        assertEquals("https://m.aliexpress.com/item/1005.html?spm=1", product.getStringExtra("Item"));

        // Tracking links reach TrackAddActivity through the static navigateToPage rather than
        // through an extra.
        assertTrue(client().shouldOverrideUrlLoading(HomeActivity.webView, "https://track.aliexpress.com/logistics.html?orderId=8"));
        assertEquals(TrackAddActivity.class.getName(), target(nextActivity()));
        assertEquals("https://track.aliexpress.com/logistics.html?orderId=8", TrackAddActivity.navigateToPage);

        // Other store pages stay in the WebView. The null check confirms that no start was queued.
        assertFalse(client().shouldOverrideUrlLoading(HomeActivity.webView, "https://m.aliexpress.com/coupon.html"));
        assertNull(nextActivity());
    }

    @Test
    public void urlRoutingRules() {
        HomeActivity home = home("gg");
        WebView web = HomeActivity.webView;
        // A third-party login URL is allowed to load, and its type value, fb here, becomes the
        // stored sign-in type.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://thirdparty.aliexpress.com/login.htm?type=fb"));
        assertEquals("fb", AE.sett.getString("userLogged", ""));

        // Some links are rewritten inside the same WebView: this one loads the cart, and close.htm
        // loads the account home.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://best.aliexpress.com/?e=_d64ACGY"));
        assertEquals("https://m.aliexpress.com/shopcart/list.html", loaded());
        assertTrue(client().shouldOverrideUrlLoading(web, "https://m.aliexpress.com/close.htm"));
        assertEquals("https://home.aliexpress.com/", loaded());

        assertTrue(client().shouldOverrideUrlLoading(web, "https://m.aliexpress.com/p4p/ping?productId=42"));
        assertEquals("https://www.aliexpress.com/item/42.html", nextActivity().getStringExtra("Item"));
        // Outside sites open through ACTION_VIEW, and Play store links become market: URIs.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://youtube.com/watch?v=1"));
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
        assertTrue(client().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.ralvivo.aliexplorer"));
        assertEquals("market://details?id=com.ralvivo.aliexplorer", nextActivity().getDataString());
        // A link that carries AEUserMsg is consumed: true is returned and nothing starts.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://x.aliexpress.com/?AEUserMsg=1"));
        assertNull(nextActivity());

        // An item link from a notification or a search: the start page first, then the item.
        HomeActivity.urlFromDeeplink = "https://m.aliexpress.com/item/77.html";
        home.onNewIntent(new Intent());
        assertEquals("http://s.click.aliexpress.com/e/_dU9BuSM", loaded());
        // The item start is delayed, so it only appears after 3.5 seconds of simulated time.
        idle(3500);
        assertEquals("https://m.aliexpress.com/item/77.html", nextActivity().getStringExtra("Item"));
    }

    @Test
    public void drawerItemsDoWhatTheySay() {
        HomeActivity.fromLoginScreen = true;
        HomeActivity home = home("gg");
        select(home, R.id.nav_track);
        assertEquals(TrackListActivity.class.getName(), target(nextActivity()));
        select(home, R.id.nav_notifications);
        assertEquals(NotificationActivity.class.getName(), target(nextActivity()));
        select(home, R.id.nav_settings);
        Intent settings = nextActivity();
        assertEquals(SettingsActivity.class.getName(), target(settings));
        // Settings opens with FLAG_ACTIVITY_NO_HISTORY, so it isn't kept on the back stack once
        // left.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        select(home, R.id.nav_myorders);
        // My orders and help load in the main WebView, while categories open in ProductActivity
        // through the Item extra.
        assertEquals("https://m.aliexpress.com/orderlist.html", loaded());
        select(home, R.id.nav_categories);
        assertEquals("https://m.aliexpress.com/category.html", nextActivity().getStringExtra("Item"));
        select(home, R.id.nav_help);
        assertEquals("https://m.aliexpress.com/helpcenter/index.htm", loaded());

        select(home, R.id.nav_share);
        assertTrue(sharedText().endsWith(AE.downloadURL));
        select(home, R.id.nav_rate);
        assertTrue(latestDialog() instanceof CustomDialogClass);

        // The browser-extension link also hides its menu group and stores 1 under
        // hideMenuBrowserExt.
        select(home, R.id.nav_chrome);
        assertTrue(nextActivity().getDataString().startsWith("https://chrome.google.com/webstore/"));
        assertFalse(drawer(home).findItem(R.id.menu_browser_ext).isVisible());
        assertEquals(1, AE.sett.getInt("hideMenuBrowserExt", 0));
        select(home, R.id.nav_bangdeals);
        assertEquals("market://details?id=com.dealsfromchina.bangdeals", nextActivity().getDataString());

        select(home, R.id.nav_exit);
        assertTrue(home.isFinishing());
    }

    @Test
    public void pagesThatNeedSignInWaitForIt() {
        HomeActivity home = home("gg");
        String before = loaded();
        // While only the background sign-in has run, wishlist shows a progress dialog and loads
        // nothing yet.
        select(home, R.id.nav_wishlist);
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertEquals(before, loaded());
    }

    @Test
    public void remoteSettingsFillTheDrawerAndOfferTheUpdate() {
        HomeActivity home = home("gg");
        ListView buttons = home.findViewById(R.id.listview_json_items);
        // The button count, labels, regex and visible store entries all come from the remote
        // settings that Stubs serves. Changing that data changes these expectations.
        assertEquals(2, buttons.getAdapter().getCount());
        assertTrue(shows(buttons.getAdapter().getView(0, null, buttons), "Coupons"));
        assertTrue(shows(buttons.getAdapter().getView(1, null, buttons), "Partner shop"));
        assertEquals("(/item/|/i/|storeHome.htm)", BaseActivity.regexItem);
        Menu drawer = drawer(home);
        assertTrue(drawer.findItem(R.id.menu_more_stores).isVisible());
        assertTrue(drawer.findItem(R.id.nav_amalink).isVisible());
        assertTrue(drawer.findItem(R.id.nav_bangdeals).isVisible());
        assertFalse(drawer.findItem(R.id.nav_superdeals).isVisible());

        // Clicking a button's row loads its link in the main WebView.
        buttons.getAdapter().getView(0, null, buttons).findViewById(R.id.listview_drawer_item).performClick();
        assertEquals("https://m.aliexpress.com/coupon.html", loaded());

        // The update offer appears after a delay, hence the 5 seconds of idling before the window
        // text is checked.
        idle(5000);
        assertTrue(shows(home, app.getString(R.string.txt_update_available)));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void drawerButtonsInTheSystemLanguageForTheCountry() {
        HomeActivity home = home("gg");
        ListView buttons = home.findViewById(R.id.listview_json_items);
        // Under a German locale, the served data gives one button for that country, labelled in
        // the system language.
        assertEquals(1, buttons.getAdapter().getCount());
        assertTrue(shows(buttons.getAdapter().getView(0, null, buttons), "Gutscheine"));
    }

    @Test
    public void remoteSettingsDownGiveTheDefaults() {
        Stubs.stop();
        HomeActivity home = home("gg");
        // With Stubs down, the item regex falls back to the built-in one, the button list is gone
        // and optional stores hide. No update offer appears after the same wait.
        assertEquals("(/item/|storeHome.htm)", BaseActivity.regexItem);
        assertEquals(View.GONE, home.findViewById(R.id.listview_json_items).getVisibility());
        assertFalse(drawer(home).findItem(R.id.nav_bangdeals).isVisible());
        idle(5000);
        assertFalse(shows(home, app.getString(R.string.txt_update_available)));
    }

    @Test
    public void enableNotificationsDialogUntilNo() {
        // Robolectric's notification manager reports notifications as off, so the prompt appears
        // after the delay.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        home("gg");
        idle(3000);
        assertTrue(latestDialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Answering no stores a value that the next launch checks, and the second activity then
        // shows no prompt after the same wait.
        assertEquals(108, AE.sett.getInt("enableNotifications", 0));

        home("gg");
        idle(3000);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void pageScriptsReportAccountDataToTheDrawer() {
        HomeActivity home = home("gg");
        WebView web = HomeActivity.webView;
        // Page scripts report back by appending data after #. AEUserData carries a URL-encoded
        // name and an avatar URL, separated by a pipe.
        client().onPageFinished(web, "https://m.aliexpress.com/account.html#AEUserData=Jane%20Doe|https://appfiles.example/img/partner.png");
        assertEquals("https://appfiles.example/img/partner.png", AE.sett.getString("userAvatar", ""));
        // AEUserMsg carries the message count, which the notifications title shows in parentheses
        // after three spaces.
        client().onPageFinished(web, "https://m.aliexpress.com/#AEUserMsg=3");
        assertEquals(3, AE.sett.getInt("AEUserMsg", 0));
        assertEquals("Jane Doe", ((TextView) home.findViewById(R.id.userName)).getText().toString());
        assertEquals(app.getString(R.string.ttl_settings_notifications) + "   (3)",
                drawer(home).findItem(R.id.nav_notifications).getTitle().toString());
        // A finished page also gets a script injected, so the last load is a javascript: URL.
        assertTrue(loaded().startsWith("javascript:"));
    }

    @Test
    public void backgroundSignInFollowsTheStoredType() {
        // With vk stored, the separate sign-in WebView loads that type's login link after a
        // second.
        HomeActivity home = home("vk");
        idle(1000);
        WebView login = home.findViewById(R.id.loginWebView);
        assertEquals("http://s.click.aliexpress.com/e/_BfZPcMyC", shadowOf(login).getLastLoadedUrl());
        // Reaching the account home page ends the background sign-in and removes its WebView from
        // the layout.
        shadowOf(login).getWebViewClient().onPageFinished(login, "https://home.aliexpress.com/");
        assertNull(login.getParent());
    }

    @Test
    public void stuckSignInPageShowsTheErrorBar() {
        HomeActivity home = home("gg");
        idle(1000);
        WebView login = home.findViewById(R.id.loginWebView);
        // A sign-in page that never reaches the account home gives up within 20 seconds of
        // simulated time, then shows the social buttons and the error text.
        shadowOf(login).getWebViewClient().onPageFinished(login, "https://accounts.google.com/signin");
        idle(20000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_social_buttons).getVisibility());
        assertTrue(shows(home, app.getString(R.string.txt_error)));
    }

    @Test
    public void appScriptsGoIntoStorePagesOnly() {
        HomeActivity home = home("gg");
        home.findViewById(R.id.toolbar_home_button).performClick();
        // A script from a non-store host injects nothing, so the start page stays the last load. A
        // store-hosted script triggers the injection.
        client().onLoadResource(HomeActivity.webView, "https://accounts.google.com/gsi/client.js");
        assertEquals("http://s.click.aliexpress.com/e/_dU9BuSM", loaded());
        client().onLoadResource(HomeActivity.webView, "https://assets.aliexpress.com/app.js");
        assertTrue(loaded().startsWith("javascript:"));
    }

    /**
     * Builds the smallest FileChooserParams that accepts one MIME type; the other members return
     * neutral values.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileUploadAsksPermissionsThenOffersAChooser() throws Exception {
        HomeActivity home = home("gg");
        WebChromeClient chrome = shadowOf(HomeActivity.webView).getWebChromeClient();
        // The one-slot array lets the lambda keep the callback's result for later checks.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebChromeClient.FileChooserParams images = accepting("image/*");

        // Without camera and storage permissions, no chooser starts: false is returned and a
        // permission request is made instead.
        assertFalse(chrome.onShowFileChooser(HomeActivity.webView, callback, images));
        assertNotNull(shadowOf(home).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permissions are granted, the same call returns true and starts a chooser that
        // wraps ACTION_GET_CONTENT.
        assertTrue(chrome.onShowFileChooser(HomeActivity.webView, callback, images));
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        Uri photo = Uri.parse("content://media/photo/1");
        // Feeding the chooser's result back hands the picked URI to the WebView callback.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0][0]);

        // Any file: the camera is offered for a photo and a video, takes a photo and returns no intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        assertTrue(chrome.onShowFileChooser(HomeActivity.webView, callback, accepting("*/*")));
        chooser = nextActivity();
        Parcelable[] captures = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, captures.length);
        // The first capture intent names an output file in EXTRA_OUTPUT. The test writes one byte
        // there, as a camera would.
        Uri photoFile = ((Intent) captures[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(photoFile.getPath()), new byte[]{1});
        // With a null result intent, the app answers the callback with that photo file instead.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photoFile.getPath(), chosen[0][0].getPath());
    }

    @Test
    public void payResultPageOffersShareAndRate() {
        home("gg");
        // A payresult URL with both cashier parameters brings up the success dialog, and its
        // positive button shares the app.
        client().onPageFinished(HomeActivity.webView, "https://m.aliexpress.com/payresult.htm?cashierRequestNo=1&cashierRequestToken=2");
        Dialog dialog = latestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), app.getString(R.string.txt_success_order)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sharedText().endsWith(AE.downloadURL));
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void largeTabletIsOfferedHighResolutionOnce() {
        // Building SplashActivity on an sw720dp configuration sets AE.isTabletLarge, which the
        // later home screen reads.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(AE.isTabletLarge);
        home("gg");
        // The first start-page finish offers high resolution. Accepting opens settings and stores
        // "1" under showHighResolution.
        client().onPageFinished(HomeActivity.webView, "http://s.click.aliexpress.com/e/_dU9BuSM");
        Dialog dialog = latestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), target(nextActivity()));
        assertEquals("1", AE.sett.getString("showHighResolution", "0"));

        // A second finish shows no new dialog, since the latest dialog is still the first one.
        client().onPageFinished(HomeActivity.webView, "http://s.click.aliexpress.com/e/_dU9BuSM");
        assertEquals(dialog, latestDialog());
    }
}
