/*
 * Shows one store product page in a WebView built in code, and decides where each navigation from
 * that page goes. Links to another product open a new child instance of this activity, some
 * outside links go to other apps, and cart links close every product screen and leave a cart URL
 * in HomeActivity. 404 pages load a fallback item URL instead. While a page loads, the first store
 * script it fetches triggers injection of local and remote scripts and styles, and onPageFinished
 * then adds mobile or desktop files and an optional currency converter. Static flags make each of
 * these steps run once per page load.
 */
package com.ralvivo.aliexplorer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.ralvivo.aliexplorer.utils.AE;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductActivity extends BaseActivity {
    private WebView prodWebView;
    private ProgressBar progressBar;
    private String currentURL, lastPartOfUrl;
    /**
     * These flags are static, so parent and child product screens share them. resourceLoaded lets
     * onLoadResource inject only once per page, and onFinished lets onPageFinished inject only
     * once until it is cleared. openChildAfterSeconds blocks child product launches until one
     * second after resume or after the page's scripts start loading.
     */
    private static boolean resourceLoaded, openChildAfterSeconds, onFinished;
    /**
     * Set after the first 404 redirect, so a later 404.html URL loads normally instead of looping
     * back to itemUrl.
     */
    private boolean redirected404 = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        AE.appIsOpen = true;
        // Cleared so that links followed during the first moments of a new page don't start a
        // child; onResume sets it back to true after 1000 ms.
        openChildAfterSeconds = false;
        // Cleared so that an earlier cart or home request doesn't make onResume finish this new
        // screen at once.
        AE.closeAllStoreChildren = false;
        Intent myIntent = getIntent();
        // Holds the product URL to show. shouldOverrideUrlLoading launches with isChild set to
        // true, so this screen then acts as a child.
        currentURL = myIntent.getStringExtra("Item");

        boolean isChild = myIntent.getBooleanExtra("isChild", false);

        String[] itemUrlSplit;
        try {
            itemUrlSplit = new URI(currentURL.split("[?]")[0]).getPath().split("/");
            lastPartOfUrl = itemUrlSplit[itemUrlSplit.length - 1];
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Large tablets in computer mode, and desktops, are locked to landscape and marked as
        // neither mobile nor tablet. That later selects the desktop user agent and the desktop
        // injected files.
        if ((AE.isTabletLarge && switchComputerMode) || AE.isDesktop) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            AE.isMobile = false;
            AE.isTablet = false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the title; requireNonNull throws if no action bar has been set.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        try {
            if (getResources().getString(R.string.screen_type).equals("desktop") || switchComputerMode) {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                // The height is a fixed 36 pixels, used for desktop screen resources or computer
                // mode. Any exception here is only logged.
                params.height = 36;
                toolbar.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        ImageButton btn_back = findViewById(R.id.toolbar_back_button);
        ImageButton btn_home = findViewById(R.id.toolbar_home_button);

        // A root screen hides the back button, and its home button just closes it. A child shows
        // the back button, and its home button sets closeAllStoreChildren so that each parent
        // product screen finishes in onResume as the stack unwinds.
        if (!isChild) {
            btn_back.setVisibility(View.GONE);
            btn_home.setOnClickListener(v -> finish());
        } else {
            btn_back.setVisibility(View.VISIBLE);
            btn_back.setOnClickListener(v -> onBackPressed());
            btn_home.setOnClickListener(v -> {
                AE.closeAllStoreChildren = true;
                finish();
            });
        }

        // The WebView and a centered spinner are stacked in a RelativeLayout built in code, which
        // is then added to the contentProduct container.
        RelativeLayout rLayout = new RelativeLayout(this);
        prodWebView = new WebView(this);

        WebSettings prodWebSettings = prodWebView.getSettings();
        prodWebSettings.setAppCacheEnabled(true);
        prodWebSettings.setDomStorageEnabled(true);
        // JavaScript must be on for the injected snippets, which all run as javascript: URLs
        // through loadUrl.
        prodWebSettings.setJavaScriptEnabled(true);
        prodWebSettings.setAllowFileAccess(true);
        prodWebSettings.setAllowFileAccessFromFileURLs(true);
        prodWebSettings.setAllowUniversalAccessFromFileURLs(true);
        prodWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


        // Uses the same condition as the orientation choice, so the site gets the desktop user
        // agent exactly when the screen is locked to landscape.
        if ((AE.isTabletLarge && switchComputerMode) || AE.isDesktop) {
            prodWebSettings.setUserAgentString(AE.userAgentDesktop);
        } else {
            prodWebSettings.setUserAgentString(AE.userAgentMobile);
        }

        RelativeLayout.LayoutParams loadParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        prodWebView.setLayoutParams(loadParams);
        rLayout.addView(prodWebView);

        // Installs the client and starts loading currentURL. progressBar is created after this
        // call, but WebView callbacks only arrive once onCreate has returned.
        WebViewNavigation();


        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        rLayout.addView(progressBar);


        RelativeLayout contentProd = findViewById(R.id.contentProduct);
        contentProd.addView(rLayout);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prodWebView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When a child's home or cart action has set the flag, each resumed product screen
        // finishes in turn until the stack is gone. Otherwise child launches are allowed again one
        // second after returning.
        if (AE.closeAllStoreChildren) {
            finish();
        } else {
            handler.postDelayed(() -> openChildAfterSeconds = true, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing resourceLoaded lets the previous page get its scripts again as it loads. The
        // spinner is hidden after 5 seconds, or earlier by onPageFinished.
        resourceLoaded = false;
        if (prodWebView.canGoBack()) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
            prodWebView.goBack();
        } else {
            // With no history left, leaving this screen must not close its parents, so the flag is
            // cleared.
            AE.closeAllStoreChildren = false;
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cart) {
            goToCart();
            return true;
        }

        if (id == R.id.action_refresh) {
            // A refresh resets all three flags, so the reloaded page is injected again and child
            // launches wait for the new load.
            openChildAfterSeconds = false;
            resourceLoaded = false;
            onFinished = false;
            progressBar.setVisibility(View.VISIBLE);
            prodWebView.reload();
        }

        if (id == R.id.action_share) {
            shareWebviewFunction(prodWebView);
        }

        // Refresh and share fall through to the superclass after acting; only the cart returns
        // early.
        return super.onOptionsItemSelected(item);
    }

    private void goToCart() {
        // Sets the flag so every product screen in the stack finishes as it resumes, and stores a
        // cart link chosen by mobile or desktop mode in HomeActivity's static urlFromDeeplink.
        AE.closeAllStoreChildren = true;

        if (AE.isMobile) {
            HomeActivity.urlFromDeeplink = "http://s.click.aliexpress.com/e/_d64ACGY";
        } else {
            HomeActivity.urlFromDeeplink = "http://s.click.aliexpress.com/e/_dZV9Lx2";
        }
        finish();
    }

    public void WebViewNavigation() {

        prodWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each new navigation re-arms the one-time script injection. URLs containing # are
                // treated as jumps within the page and show no spinner.
                resourceLoaded = false;
                if (!url.contains("#")) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                try {
                    // If the new url is another product, open it in a child product activity
                    Pattern pattern = Pattern.compile(regexItem.toLowerCase());
                    Matcher matcher = pattern.matcher(url.toLowerCase());

                    // A child opens only when launches are allowed, the URL matches regexItem
                    // (both compared in lower case), and the URL lacks the current product's last
                    // path segment. For example, with 123.html current, a link to .../456.html
                    // opens a child, while .../123.html?sku=2 stays here.
                    if (openChildAfterSeconds && matcher.find()) {
                        if (!url.contains(lastPartOfUrl)) {
                            Intent myIntent = new Intent(ProductActivity.this, ProductActivity.class);
                            myIntent.putExtra("Item", url);
                            myIntent.putExtra("isChild", true);
                            startActivity(myIntent);
                            progressBar.setVisibility(View.GONE);

                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Open these links outside the WebView
                if (url.contains("is.gd") || url.contains("youtube.com/watch?v=") || url.toLowerCase().contains("youtube.com/user/samplechannel") || (url.contains("facebook") && url.contains("sharer.php"))) {
                    // Short links, video pages, one channel page and share-dialog links are handed
                    // to whatever app handles ACTION_VIEW, and the WebView does not load them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    return true;
                }
                // If the user clicks the cart button on a product page
                if (url.contains("/shopcart/")) {
                    goToCart();
                    return true;
                }
                // On a 404 page or the known redirect link, load the item url instead
                if ((url.contains("best.al") && url.contains("_dTdXUr1")) || (url.contains("/404.html") && !redirected404)) {
                    // The fallback itemUrl is loaded both for one specific short redirect link and
                    // for the first 404 page.
                    redirected404 = true;
                    prodWebView.loadUrl(itemUrl);
                    return true;
                }
                // Returning false lets the WebView load the URL itself. The spinner is hidden
                // after 5 seconds even if onPageFinished never runs.
                handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // Injection starts on the first .js resource that doesn't contain the app's own
                // name and has the store domain within its first 30 characters, so the domain is
                // matched in the host rather than deep in a query. After that, resourceLoaded
                // skips this block for the page's later scripts, and clearing onFinished lets
                // onPageFinished inject again.
                if (!resourceLoaded && url.contains(".js") && !url.contains("aliexplorer")) {
                    if (url.indexOf("aliexpress") >= 0 && url.indexOf("aliexpress") < 30) {

                        resourceLoaded = true;
                        onFinished = false;

                        handler.postDelayed(() -> openChildAfterSeconds = true, 1000);

                        // The local app_functions.js goes in before any of the remote files.
                        AE.injectJsCssFile(prodWebView, "js/app_functions.js", "js");
                        // Sets the page globals hd, appVersion, userCountry and urlPage, then
                        // appends a remote loading script versioned by currAppVersion. The style
                        // snippets below append to the global hd, so this snippet must run first.
                        view.loadUrl("javascript:(function(){" +
                                "hd=document.getElementsByTagName('head')[0];" +
                                "appVersion='" + currAppVersion + "';" +
                                "userCountry='" + AE.UserCountry + "';" +
                                "urlPage='" + url + "';" +
                                "js=document.createElement('script')," +
                                "js.async=!0,js.src='https://assets.example/_src-app/android/on_loading.js?v=" + currAppVersion + "',hd.appendChild(js);" +
                                "})()");

                        if (AE.isMobile) {
                            // Mobile mode adds the local mobile.css and then the remote mobile
                            // stylesheet.
                            AE.injectJsCssFile(prodWebView, "css/mobile.css", "css");
                            view.loadUrl("javascript:(function(){" +
                                    "css=document.createElement('link')," +
                                    "css.rel='stylesheet',css.href='https://assets.example/_src-app/android/_mobile.css?v=" + currAppVersion + "',hd.appendChild(css);" +
                                    "})()");
                        } else {
                            // Desktop mode hides the site's header and banner elements with an
                            // inline style, then adds the remote desktop stylesheet.
                            view.loadUrl("javascript:(function(){" +
                                    "css='#header,.top-banner-container,.top-lighthouse,.site-download-header{display:none!important}',style=document.createElement('style'),hd.appendChild(style),style.appendChild(document.createTextNode(css));" +
                                    "css=document.createElement('link')," +
                                    "css.rel='stylesheet',css.href='https://assets.example/_src-app/android/_desktop.css?v=" + currAppVersion + "',hd.appendChild(css);" +
                                    "})()");
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // URLs containing AEUser are skipped. onFinished stops repeated runs for the same
                // page until onLoadResource or a refresh clears it.
                if (!url.contains("AEUser") && !onFinished) {
                    try {

                        // Stores the body element in the page global bd, which the following
                        // snippets append to.
                        view.loadUrl("javascript:(function(){" +
                                "bd=document.getElementsByTagName('body')[0];" +
                                "})()");

                        if (AE.isMobile) {

                            view.loadUrl("javascript:(function(){" +
                                    "js=document.createElement('script')," +
                                    "js.async=!0,js.src='https://assets.example/_src-app/android/_mobile.js?v=" + currAppVersion + "',bd.appendChild(js);" +
                                    "css=document.createElement('link')," +
                                    "css.rel='stylesheet',css.href='https://assets.example/_src-app/android/_mobile.css?v=" + currAppVersion + "',bd.appendChild(css);" +
                                    "})()");

                        } else {
                            view.loadUrl("javascript:(function(){" +
                                    "js=document.createElement('script')," +
                                    "js.async=!0,js.src='https://assets.example/_src-app/android/_desktop.js?v=" + currAppVersion + "',bd.appendChild(js);" +
                                    "css=document.createElement('link')," +
                                    "css.rel='stylesheet',css.href='https://assets.example/_src-app/android/_desktop.css?v=" + currAppVersion + "',bd.appendChild(css);" +
                                    "})()");
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The converter is added only in mobile mode, and only when the rate isn't
                        // 0.00 and the currency isn't USD. It receives both values as the page
                        // globals Moeda and LocalRate.
                        if (AE.isMobile && !currencyVal.equals("0.00") && !currencyCode.equals("USD")) {
                            view.loadUrl("javascript:(function(){" +
                                    "Moeda='" + currencyCode + "';" +
                                    "LocalRate='" + currencyVal + "';" +
                                    "js=document.createElement('script')," +
                                    "js.async=!0,js.src='https://assets.example/_src-app/currency/_app-currency-converter.js',bd.appendChild(js);" +
                                    "})()");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Because && binds tighter than ||, this is true for a payment result URL that has
                // both cashier parameters, or for any URL containing AEUserSuccess.
                if (url.contains("payresult.htm") && url.contains("cashierRequestNo") && url.contains("cashierRequestToken") || (url.contains("AEUserSuccess"))) {
                    showShareAfterBuy(ProductActivity.this);
                }
                // The spinner is hidden and onFinished is set for every finished page, including
                // the skipped AEUser ones.
                progressBar.setVisibility(View.GONE);
                onFinished = true;
                System.gc();
            }
        });

        prodWebView.loadUrl(currentURL);
    }

}
