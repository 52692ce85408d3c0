/*
 * Covers SearchShortcutsActivity: typed searches are saved to RecentSearches and opened,
 * recent-search chips search again, and clearing them restores a default set. It also checks that
 * the home screen widget opens this screen and that a SHARE shortcut shares the app. type() sets
 * the text and fires IME_ACTION_SEARCH, the action a keyboard's search key sends.
 * AE.searchFromHome picks the route: when it is unset the results go out as an ACTION_VIEW intent
 * to SplashActivity, and when it is set the search URL goes straight into
 * HomeActivity.urlFromDeeplink.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.ralvivo.aliexplorer.utils.AE;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Search, recent searches and the widget; the SHARE shortcut. */
public class SearchTest extends AppTest {

    private SearchShortcutsActivity search() {
        SearchShortcutsActivity search = Robolectric.buildActivity(SearchShortcutsActivity.class).setup().get();
        idle(100);
        return search;
    }

    private static void type(SearchShortcutsActivity search, String text) {
        EditText input = search.findViewById(R.id.search_editext);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void typedSearchIsSavedAndOpensTheResults() {
        SearchShortcutsActivity search = search();
        type(search, "usb cable");
        // The first search is stored alone. Later ones are appended after a comma, as the second
        // search shows with usb cable,lamp.
        assertEquals("usb cable", AE.sett.getString("RecentSearches", ""));
        Intent results = nextActivity();
        assertEquals(SplashActivity.class.getName(), target(results));
        assertEquals(Intent.ACTION_VIEW, results.getAction());
        // The space is percent-encoded, so usb cable ends the data URL as keywords=usb%20cable.
        assertTrue(results.getDataString().endsWith("&keywords=usb%20cable"));
        assertTrue(search.isFinishing());

        AE.searchFromHome = true;
        type(search(), "lamp");
        assertEquals("usb cable,lamp", AE.sett.getString("RecentSearches", ""));
        assertEquals("https://m.aliexpress.com/search.htm?keywords=lamp", HomeActivity.urlFromDeeplink);
    }

    @Test
    public void recentSearchesSearchAgainAndClearRestoresTheDefaults() {
        AE.setted.putString("RecentSearches", "Phone Case,lamp").apply();
        SearchShortcutsActivity search = search();
        FlexboxLayout recents = search.findViewById(R.id.list_recentSearches);
        assertEquals(2, recents.getChildCount());
        TextView clear = search.findViewById(R.id.btn_clearSearches);
        clear.performClick();
        // Two saved entries make two chips. After clearing, seven default chips replace them and
        // the clear button hides.
        assertEquals(7, recents.getChildCount());
        assertEquals(View.GONE, clear.getVisibility());

        AE.searchFromHome = true;
        recents.getChildAt(1).performClick();
        // Chip 1 of the defaults searches for android tablet, with its space encoded as %20.
        assertEquals("https://m.aliexpress.com/search.htm?keywords=android%20tablet", HomeActivity.urlFromDeeplink);
    }

    @Test
    public void widgetOpensTheSearchScreen() {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SearchWidget.class, R.layout.search_widget);
        // The widget is created through the shadow AppWidgetManager and its search view is
        // clicked, which fires its click intent into the search screen.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_search).performClick();
        assertEquals(SearchShortcutsActivity.class.getName(), target(nextActivity()));
    }

    @Test
    public void shareShortcutSharesTheApp() {
        // An EXTRA_TEXT of SHARE turns the start into a share of the download text plus
        // AE.downloadURL, joined by one space. The screen then finishes without offering a search.
        Intent shortcut = new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "SHARE");
        SearchShortcutsActivity search = Robolectric.buildActivity(SearchShortcutsActivity.class, shortcut).setup().get();
        assertEquals(app.getString(R.string.txt_share_download_app) + " " + AE.downloadURL, sharedText());
        assertTrue(search.isFinishing());
    }
}
