/*
 * Checks ProductActivity, which shows one item page in a WebView. The tests cover which links stay
 * in the page and which open a child product screen, the share, refresh, cart and home actions,
 * the currency values injected when a page finishes, and the dialog shown on a pay result page.
 * product() sets BaseActivity.regexItem before building, since link handling matches item links
 * against it, and passes the URL and the isChild flag as extras. Parent and child screens share
 * the AE.closeAllStoreChildren flag, which makes a paused parent finish when it resumes.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvivo.aliexplorer.utils.AE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The product screen; the currency reaching its pages and the pay result. */
public class ProductTest extends AppTest {

    private static final String ITEM = "https://m.aliexpress.com/item/1005.html";

    private ProductActivity product(String item, boolean child) {
        // The pattern is a static shared by every screen, so it is set here before each build.
        BaseActivity.regexItem = "(/item/|storeHome.htm)";
        Intent intent = new Intent().putExtra("Item", item).putExtra("isChild", child);
        return Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
    }

    private static WebView webView(ProductActivity product) {
        ViewGroup content = product.findViewById(R.id.contentProduct);
        // The WebView sits two levels down: contentProduct holds a container whose first child is
        // the page.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void loadsTheItemAndOpensOtherItemsAsChildren() {
        ProductActivity product = product(ITEM, false);
        WebView web = webView(product);
        assertEquals(ITEM, shadowOf(web).getLastLoadedUrl());

        idle(1000);
        // A fragment on the same item stays in the page and returns false. Another item link is
        // consumed and opens a new ProductActivity marked as a child.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ITEM + "#reviews"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.aliexpress.com/item/2007.html"));
        Intent child = nextActivity();
        assertEquals("https://m.aliexpress.com/item/2007.html", child.getStringExtra("Item"));
        assertTrue(child.getBooleanExtra("isChild", false));

        shadowOf(product).clickMenuItem(R.id.action_share);
        // The shared text carries the item URL in its Uri.encode form.
        assertTrue(sharedText().contains(Uri.encode(ITEM)));
        shadowOf(product).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        product.onBackPressed();
        assertTrue(product.isFinishing());
    }

    @Test
    public void cartAndHomeCloseTheProductScreens() {
        ProductActivity product = product(ITEM, false);
        shadowOf(product).clickMenuItem(R.id.action_cart);
        assertEquals("http://s.click.aliexpress.com/e/_d64ACGY", HomeActivity.urlFromDeeplink);
        assertTrue(AE.closeAllStoreChildren && product.isFinishing());

        // The parent is built and then paused so it stands behind the child. Once the child's home
        // button sets closeAllStoreChildren, resuming the parent makes it finish as well.
        ActivityController<ProductActivity> parent = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("Item", ITEM)).setup().pause();
        ProductActivity child = product("https://m.aliexpress.com/item/2007.html", true);
        child.findViewById(R.id.toolbar_home_button).performClick();
        assertTrue(AE.closeAllStoreChildren && child.isFinishing());
        assertTrue(parent.resume().get().isFinishing());
    }

    @Test
    public void pagesGetTheRateAndThePayResultOffersSharing() {
        BaseActivity.currencyCode = "EUR";
        BaseActivity.currencyVal = "0.9214";
        ProductActivity product = product(ITEM, false);
        WebView web = webView(product);
        // Finishing a page loads a URL that assigns the currency code and rate, so the last loaded
        // URL holds both values, EUR and 0.9214 here.
        shadowOf(web).getWebViewClient().onPageFinished(web, ITEM);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("Moeda='EUR';LocalRate='0.9214'"));

        // A finished payresult page with cashier request parameters opens the success dialog. Its
        // neutral button leads to the app's store listing.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.aliexpress.com/payresult.htm?cashierRequestNo=1&cashierRequestToken=2");
        assertTrue(shows(latestDialog().getWindow().getDecorView(), app.getString(R.string.txt_success_order)));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.ralvivo.aliexplorer", nextActivity().getDataString());
    }
}
