/*
 * Builds the app's settings screen from the preferences XML resource and keeps static state in
 * line with what the user picks. onCreatePreferences inflates the screen, shows or hides entries
 * by the device-type flags, and fills the start-page list with two or three choices. It also
 * attaches click handlers that open activities, clear the WebView cache, ask before a data reset
 * or log the user out. updateSummary copies the chosen language, currency and start page into
 * static fields and labels, then recomputes the device-type flags from the computer-mode switch
 * and the screen_type resource. It runs once at creation and again on every preference change
 * while the fragment is resumed, because the change listener is registered in onResume and removed
 * in onPause.
 */
package com.ralvivo.aliexplorer.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ralvivo.aliexplorer.BuildConfig;
import com.ralvivo.aliexplorer.HomeActivity;
import com.ralvivo.aliexplorer.LoginActivity;
import com.ralvivo.aliexplorer.ProductActivity;
import com.ralvivo.aliexplorer.R;
import com.ralvivo.aliexplorer.SettingsAboutActivity;

import java.util.Objects;

public class Fragment_Settings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /// SETTINGS VALUES
    public static String settingsLanguage, settingsCurrency;
    /**
     * Cached copy of the computer-mode switch; it is read at creation and read again on each
     * updateSummary call.
     */
    private static boolean switchComputerMode;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        ///// SET SAVED VALUES
        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);

        ///// CHANGE PREFERENCES VISIBILITY
        if (!AE.isMobile && !AE.isTablet) {
            // The flags tested here are the ones left by an earlier updateSummary run or by other
            // code. The call at the end of this method recomputes them only after visibility has
            // been decided.
            Preference screenMode = findPreference("preference_list");
            Objects.requireNonNull(screenMode).setVisible(false);
            Preference startpageApp = findPreference("preference_startpage");
            Objects.requireNonNull(startpageApp).setVisible(false);
        }
        Preference screenModeComputer = findPreference("preference_computer_mode");
        assert screenModeComputer != null;
        // Only large tablets see the computer-mode entry. Every other device type has it hidden.
        if(AE.isTabletLarge){
            screenModeComputer.setVisible(true);
        } else{
            screenModeComputer.setVisible(false);
        }

        ///// CHANGE PREFERENCES
        ///// STARTPAGE LIST
        ListPreference changeStartpageList = findPreference("preference_list_startpage");
        assert changeStartpageList != null;
        // Entries and entry values must keep the same length and order, because ListPreference
        // maps a value's index to its label, so "tmall" at index 2 shows the third title. If a
        // stored "tmall" is missing from the two-item list, getEntry returns null and
        // updateSummary leaves the start page's title and icon alone.
        if(AE.UserCountry.equals("RU") || AE.AppLanguage.equals("ru")) {
            ///// ALIEXPRESS + FLASHDEALS + TMALL
            changeStartpageList.setEntries(new String[] {getResources().getString(R.string.ttl_aliexpress), getResources().getString(R.string.btn_flashdeals), getResources().getString(R.string.ttl_tmall_russia)});
            changeStartpageList.setEntryValues(new String[] {"aliexpress", "flashdeals", "tmall"});
        } else {
            /// ALIEXPRESS + FLASHDEALS
            changeStartpageList.setEntries(new String[] {getResources().getString(R.string.ttl_aliexpress), getResources().getString(R.string.btn_flashdeals)});
            changeStartpageList.setEntryValues(new String[] {"aliexpress", "flashdeals"});
        }

        ///// ABOUT PAGE
        Preference settingsAbout = findPreference("app_about");
        Objects.requireNonNull(settingsAbout).setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), SettingsAboutActivity.class));
            return true;
        });


        ///// APP VERSION (OPENS STORE PAGE)
        Preference settingsVersion = findPreference("app_version");
        assert settingsVersion != null;
        // With VERSION_NAME "2.3" and VERSION_CODE 45, the summary reads as the txt_version text
        // followed by " 2.3 (45)".
        settingsVersion.setSummary(getResources().getText(R.string.txt_version) + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        settingsVersion.setOnPreferenceClickListener(preference -> {
            AE.goToMarket();
            return true;
        });

        ///// RATE US PAGE
        Preference settingsRateUs = findPreference("app_rate");
        assert settingsRateUs != null;
        settingsRateUs.setOnPreferenceClickListener(preference -> {
            AE.goToMarket();
            return true;
        });

        ///// PRIVACY PAGE
        Preference settingsPrivacy = findPreference("app_privacy");
        assert settingsPrivacy != null;
        settingsPrivacy.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), ProductActivity.class);
            // The page address goes to ProductActivity under the "Item" extra, with the build's
            // version code appended as the v query parameter.
            intent.putExtra("Item", "https://shop-helper.example/privacy/?v=" + BuildConfig.VERSION_CODE);
            startActivity(intent);
            return true;
        });

        ///// CLEAR CACHE
        Preference settingsClearWebkitCache = findPreference("app_cache");
        assert settingsClearWebkitCache != null;
        settingsClearWebkitCache.setOnPreferenceClickListener(preference -> {
            // Uses HomeActivity's static webView. Passing true also removes cached files on disk,
            // and the check icon stays until the screen is rebuilt.
            HomeActivity.webView.clearCache(true);
            settingsClearWebkitCache.setIcon(R.drawable.ic_check);
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_clear_cache) + ": " + getResources().getString(R.string.txt_done), Toast.LENGTH_LONG).show();
            return true;
        });

        ///// RESET APP
        Preference settingsResetApp = findPreference("reset_app");
        assert settingsResetApp != null;
        settingsResetApp.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder resetApp = new AlertDialog.Builder(requireContext());
            resetApp.setTitle(requireContext().getResources().getString(R.string.ttl_dialog_confirmation));
            resetApp.setMessage(requireContext().getResources().getString(R.string.txt_dialog_reset_app));
            // Only the positive button acts. clearApplicationUserData erases the app's stored
            // data, and any exception is printed rather than thrown, so a failure leaves the app
            // running.
            resetApp.setPositiveButton(requireContext().getResources().getString(R.string.txt_general_yes), (dialog, which) -> {
                try {
                    ((ActivityManager) Objects.requireNonNull(requireActivity().getBaseContext().getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The negative button does nothing beyond closing the dialog.
            resetApp.setNegativeButton(requireContext().getResources().getString(R.string.txt_general_no), (dialog, which) -> {});
            resetApp.show();
            return true;
        });

        ///// INSTALL FOR CHROME BROWSER
        Preference settingsInstallExtensionChrome = findPreference("app_install_chrome");
        // These three preferences are used without a null check, so the XML must define each key
        // or setting the listener throws a NullPointerException.
        settingsInstallExtensionChrome.setOnPreferenceClickListener(preference -> {
            AE.extensionChrome();
            // Records that a browser-extension option was used by storing 1 under
            // hideMenuBrowserExt.
            AE.setted.putInt("hideMenuBrowserExt", 1).apply();
            return true;
        });

        ///// INSTALL FOR YANDEX BROWSER
        Preference settingsInstallExtensionYandex = findPreference("app_install_yandex");
        settingsInstallExtensionYandex.setOnPreferenceClickListener(preference -> {
            AE.extensionChrome();
            AE.setted.putInt("hideMenuBrowserExt", 1).apply();
            return true;
        });

        ///// INSTALL FOR FIREFOX BROWSER
        Preference settingsInstallExtensionFirefox = findPreference("app_install_firefox");
        settingsInstallExtensionFirefox.setOnPreferenceClickListener(preference -> {
            AE.extensionFirefox();
            AE.setted.putInt("hideMenuBrowserExt", 1).apply();
            return true;
        });

        ///// USER LOGOUT
        Preference settingsLogoutUser = findPreference("app_logout");
        assert settingsLogoutUser != null;
        settingsLogoutUser.setOnPreferenceClickListener(preference -> {
            AE.clearWebviewAndLogout(HomeActivity.webView);
            // Resets the saved-settings flag to "no"; onResume sets it back to "yes" the next time
            // the settings screen is shown.
            AE.setted.putString("userLogged", "no").apply();
            AE.setted.putString("AE_SettingsSaved", "no").apply();
            Intent intent = new Intent(getContext(), LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing LoginActivity in
            // the task instead of stacking a new one over them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        });

        // Applies the stored values once, before onResume registers the change listener.
        updateSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any key and comes first, so AE.AppLanguage already holds the newly chosen
        // language when it is compared below.
        updateSummary();

        if("preference_list_language".equals(key)) {
            if(!AE.AppLanguage.equals(AE.SystemLang) || !AE.AppLanguage.equals(AE.DefaultLanguage)){
                if(AE.AppLanguage.equals("en")) {
                    HomeActivity.urlFromDeeplink = "https://m.aliexpress.com/?site=glo&lan=en&lang=en";
                } else {
                    HomeActivity.urlFromDeeplink = "https://m." + AE.AppLanguage + ".aliexpress.com/?lan=" + AE.AppLanguage + "&lang=" + AE.AppLanguage;
                }
            }
            // Set whenever the language key changes, even if the address above was not rewritten.
            AE.userChangedLang = true;
        }
    }


    private void updateSummary() {
        /// APP LANGUAGE
        ListPreference prefList = findPreference("preference_list_language");
        // "none" means nothing has been chosen yet, so the list falls back to DefaultLanguage
        // before its entry is read.
        if(AE.AppLanguage.equals("none")) {
            prefList.setValue(AE.DefaultLanguage);
        }
        CharSequence entry = prefList.getEntry();
        // getEntry is null when the value matches no entry value. In that case the language
        // fields, the stored copy and the summary all keep their previous state.
        if (entry != null) {
            String prefValue = prefList.getValue();
            AE.AppLanguage = prefValue;
            settingsLanguage = prefValue;
            // Also saved under its own "AppLanguage" key, apart from the list preference's key.
            AE.setted.putString("AppLanguage", prefValue).apply();
            prefList.setSummary(entry);
        }

        /// APP CURRENCY
        ListPreference prefListCurrency = findPreference("preference_list_currency");
        // The currency list is not null-checked, so its key must exist in the XML.
        settingsCurrency = prefListCurrency.getValue();
        prefListCurrency.setSummary(prefListCurrency.getEntry());

        /// START PAGE
        ListPreference prefStartPage = findPreference("preference_list_startpage");
        CharSequence entryList = prefStartPage.getEntry();

        if (entryList != null) {
            String prefValue = prefStartPage.getValue();
            // The start page shows its choice in the title, not the summary. A value other than
            // the three known ones keeps whatever icon was already set.
            prefStartPage.setTitle(entryList);

            if(prefValue.equals("aliexpress")){
                prefStartPage.setIcon(getResources().getDrawable(R.drawable.smile_logo));
            }
            if(prefValue.equals("flashdeals")){
                prefStartPage.setIcon(getResources().getDrawable(R.drawable.ic_flashdeals));
            }
            if(prefValue.equals("tmall")){
                prefStartPage.setIcon(getResources().getDrawable(R.drawable.ic_tmall));
            }
        }

        /// SWITCH TO COMPUTER MODE
        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);

        // Computer mode forces desktop and clears the mobile and tablet flags but leaves
        // isTabletLarge as it was.
        if (switchComputerMode) {
            AE.isMobile = false;
            AE.isTablet = false;
            AE.isDesktop = true;
        } else {
            // Starts from phone defaults and then applies screen_type. "tablet" gives mobile and
            // tablet, "tablet_large" adds isTabletLarge, "desktop" clears everything but
            // isDesktop, and an unknown value leaves only isMobile set.
            AE.isMobile = true;
            AE.isTablet = false;
            AE.isTabletLarge = false;
            AE.isDesktop = false;
            String screen_type = getResources().getString(R.string.screen_type);
            if (screen_type.equals("phone") || screen_type.equals("tablet")) {
                AE.isMobile = true;
            }
            if (screen_type.equals("tablet") || screen_type.equals("tablet_large")) {
                AE.isTablet = true;
            }
            if (screen_type.equals("tablet_large")) {
                AE.isTabletLarge = true;
            }
            if (screen_type.equals("desktop")) {
                AE.isDesktop = true;
                AE.isMobile = false;
                AE.isTablet = false;
                AE.isTabletLarge = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the settings as saved each time the screen resumes.
        AE.setted.putString("AE_SettingsSaved", "yes").apply();
        // Paired with the unregister in onPause, so changes are handled only while the fragment is
        // resumed and the listener is never added twice.
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
