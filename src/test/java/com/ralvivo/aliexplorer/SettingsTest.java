/*
 * Drives SettingsActivity, SettingsAboutActivity and the rate dialog opened from HomeActivity's
 * drawer. home() stores a sign-in before building HomeActivity and keeps its controller, so tests
 * can pause and resume it and drawer() can route menu items through onNavigationItemSelected.
 * settings() builds SettingsActivity from an optional intent and returns the
 * PreferenceFragmentCompat, whose preferences are clicked or set directly. The qualifier tests
 * rebuild settings to see how screen width and the computer-mode switch change the AE device flags
 * and which preferences are visible.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.ralvivo.aliexplorer.utils.AE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Settings, About and the rate dialog. */
public class SettingsTest extends AppTest {

    /**
     * Set by home() and read by drawer() and the tests that pause and resume, so home() must run
     * before either.
     */
    private ActivityController<HomeActivity> home;

    private HomeActivity home() {
        // A sign-in value is written first so HomeActivity starts as it does for a signed-in user.
        AE.setted.putString("userLogged", "gg").apply();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get();
    }

    private void drawer(int item) {
        home.get().onNavigationItemSelected(((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    private PreferenceFragmentCompat settings(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment is looked up in android.R.id.content, where SettingsActivity
        // holds it.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void chosenCurrencyAndLanguageReachHome() {
        home();
        drawer(R.id.nav_settings);
        PreferenceFragmentCompat settings = settings(nextActivity());
        // Home is paused while the settings change, as when SettingsActivity covers it, so the new
        // currency is taken up on resume.
        home.pause();
        ((ListPreference) settings.findPreference("preference_list_currency")).setValue("EUR");
        ((ListPreference) settings.findPreference("preference_list_language")).setValue("de");
        assertEquals("de", AE.sett.getString("AppLanguage", ""));
        // Choosing de stores AppLanguage and points HomeActivity at the German home page, with lan
        // and lang both set to de.
        assertEquals("https://m.de.aliexpress.com/?lan=de&lang=de", HomeActivity.urlFromDeeplink);

        ((SettingsActivity) settings.requireActivity()).onSupportNavigateUp();
        home.resume();
        assertEquals("0.9214", BaseActivity.currencyVal);
        // On resume, home requests the rate file named from USD plus the chosen code, USDEUR.js,
        // and keeps its value 0.9214 in currencyVal.
        assertTrue(Stubs.requests().contains("store-host.example/_src-app/currency/USDEUR.js"));
        idle(500);
        // After the wait, the home WebView has loaded the German page and AE.DefaultLanguage
        // follows the choice.
        assertEquals("https://m.de.aliexpress.com/?lan=de&lang=de", shadowOf(HomeActivity.webView).getLastLoadedUrl());
        assertEquals("de", AE.DefaultLanguage);
    }

    @Test
    public void settingsActions() {
        home();
        PreferenceFragmentCompat settings = settings(null);
        // The summary is the version label, a space, then the version name and the code in
        // brackets: 3.5.5 (108).
        assertEquals(app.getString(R.string.txt_version) + " 3.5.5 (108)", settings.findPreference("app_version").getSummary().toString());
        settings.findPreference("app_about").performClick();
        assertEquals(SettingsAboutActivity.class.getName(), target(nextActivity()));
        settings.findPreference("app_rate").performClick();
        assertEquals("market://details?id=com.ralvivo.aliexplorer", nextActivity().getDataString());
        settings.findPreference("app_privacy").performClick();
        // The privacy page opens inside the app through the Item extra, with the version code 108
        // as its v parameter.
        assertEquals("https://shop-helper.example/privacy/?v=108", nextActivity().getStringExtra("Item"));
        settings.findPreference("app_install_firefox").performClick();
        assertEquals("https://addons.mozilla.org/addon/aliexplorer-shopping-assistant/", nextActivity().getDataString());
        // Following the extension link also writes 1 to hideMenuBrowserExt.
        assertEquals(1, AE.sett.getInt("hideMenuBrowserExt", 0));
        settings.findPreference("app_cache").performClick();
        assertTrue(shadowOf(HomeActivity.webView).wasClearCacheCalled());
        settings.findPreference("reset_app").performClick();
        assertTrue(shows(latestDialog().getWindow().getDecorView(), app.getString(R.string.txt_dialog_reset_app)));

        // Logging out writes no to both userLogged and AE_SettingsSaved and returns to
        // LoginActivity with FLAG_ACTIVITY_CLEAR_TOP. That flag clears the activities above it in
        // the task.
        settings.findPreference("app_logout").performClick();
        assertEquals("no", AE.sett.getString("userLogged", ""));
        assertEquals("no", AE.sett.getString("AE_SettingsSaved", ""));
        Intent login = nextActivity();
        assertEquals(LoginActivity.class.getName(), target(login));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void largeTabletOffersComputerMode() {
        // sw720dp counts as a large tablet, so the device is mobile, tablet and large tablet but
        // not desktop until the switch is set.
        PreferenceFragmentCompat settings = settings(null);
        assertTrue(AE.isMobile && AE.isTablet && AE.isTabletLarge && !AE.isDesktop);
        AE.defaultPref.edit().putBoolean("preference_switch_computer_mode", true).apply();
        // Rebuilding after turning preference_switch_computer_mode on flips the flags to desktop.
        // The next build hides preference_list and preference_startpage.
        settings = settings(null);
        assertTrue(settings.findPreference("preference_computer_mode").isVisible());
        assertTrue(AE.isDesktop && !AE.isMobile && !AE.isTablet);
        settings = settings(null);
        assertFalse(settings.findPreference("preference_list").isVisible());
        assertFalse(settings.findPreference("preference_startpage").isVisible());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHasNoComputerMode() {
        // sw600dp is a tablet but not a large one, so computer mode is not offered.
        PreferenceFragmentCompat settings = settings(null);
        assertTrue(AE.isMobile && AE.isTablet && !AE.isTabletLarge);
        assertFalse(settings.findPreference("preference_computer_mode").isVisible());
    }

    @Test
    public void aboutShowsVersionChangelogAndLinks() {
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        // The version line reads Version, then the name and the code. The changelog holds three
        // child rows, and row 1 is the 3.5.4 entry.
        assertEquals("Version 3.5.5 (108)", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        LinearLayout changelog = about.findViewById(R.id.changelog);
        assertEquals(3, changelog.getChildCount());
        assertEquals("3.5.4 - Search from the home screen widget", ((TextView) changelog.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.ttl_changelog).getVisibility());

        about.findViewById(R.id.cc).performClick();
        assertEquals("https://creativecommons.org/licenses/by/3.0", nextActivity().getDataString());
        about.findViewById(R.id.instagram).performClick();
        // This link is checked by its target package rather than by a data URL.
        assertEquals("com.instagram.android", nextActivity().getPackage());
        about.findViewById(R.id.twitter).performClick();
        assertEquals("https://twitter.com/sampleuser", nextActivity().getDataString());
    }

    @Test
    public void aboutWithoutTheServerHidesTheChangelogTitle() {
        // With the servers stopped no changelog arrives, and its title becomes INVISIBLE, which
        // keeps its space, rather than GONE.
        Stubs.stop();
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        assertEquals(View.INVISIBLE, about.findViewById(R.id.ttl_changelog).getVisibility());
    }

    /**
     * Opens the rate dialog from the drawer, sets the stars on its RatingBar and presses its rate
     * button. home() must already have built the activity.
     */
    private void rate(int stars) {
        drawer(R.id.nav_rate);
        ((RatingBar) latestDialog().findViewById(R.id.rating_bar)).setRating(stars);
        latestDialog().findViewById(R.id.btn_rate).performClick();
    }

    @Test
    public void rateDialogStoresTheStarsAndHighRatingsOpenTheStore() {
        home();
        // Five stars are stored in starRating along with the version code 108 in
        // rateAppVersionClicked. They also open the store listing and close the dialog.
        rate(5);
        assertEquals(5, AE.sett.getInt("starRating", 0));
        assertEquals(108, AE.sett.getInt("rateAppVersionClicked", 0));
        assertEquals("market://details?id=com.ralvivo.aliexplorer", nextActivity().getDataString());
        assertFalse(latestDialog().isShowing());

        // Two stars are stored too, but they start no activity, so nextActivity returns null.
        rate(2);
        assertEquals(2, AE.sett.getInt("starRating", 0));
        assertNull(nextActivity());
    }

    @Test
    public void rateDialogComesAfterFiveViews() {
        // Setup resumes home once and the loop four more times, which makes five resumes with no
        // dialog. The sixth resume below shows it.
        AE.setted.putString("AE_SettingsSaved", "yes").apply();
        home();
        for (int view = 1; view < 5; view++) {
            home.pause().resume();
        }
        assertNull(latestDialog());
        home.pause().resume();
        assertTrue(latestDialog().isShowing());
    }
}
