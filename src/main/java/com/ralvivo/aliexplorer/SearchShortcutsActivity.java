/*
 * Lets the user search by typing a term or tapping a recent-search chip. The term goes either to
 * HomeActivity through its static urlFromDeeplink or to SplashActivity as a deep link, and then
 * the screen closes. Typed terms are appended to a comma-separated RecentSearches preference,
 * which populateRecentSearches splits into chips and clearRecents removes. An intent whose
 * EXTRA_TEXT is SHARE runs the share flow instead and finishes at once. Because the screen also
 * finishes whenever it is paused or stopped, it never stays in the back stack.
 */
package com.ralvivo.aliexplorer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvivo.aliexplorer.utils.AE;
import com.google.android.flexbox.FlexboxLayout;

public class SearchShortcutsActivity extends BaseActivity {
    /**
     * Static; holds the term last typed or tapped, which SearchFunction encodes into the search
     * URL.
     */
    private static String search_term;
    private FlexboxLayout list_recentSearches;
    private TextView btn_clearSearches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcuts);

        HandleIntent();

        EditText edtSearch = findViewById(R.id.search_editext);
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {

            // Every editor action copies the text into AE.SearchInputText and search_term, but
            // only the search action runs the search. The saved text is put back into the field on
            // the next onCreate.
            AE.SearchInputText = search_term = edtSearch.getText().toString();
            System.out.println("DBG " + AE.SearchInputText);
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                SearchFunctionFromInput();
                return true;
            }
            return false;
        });

        edtSearch.setText(AE.SearchInputText);

        edtSearch.requestFocus();
        // The soft keyboard is forced visible only if the field takes focus.
        if (edtSearch.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }


        ImageButton btnSearch = findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(v -> {
            search_term = edtSearch.getText().toString();
            SearchFunctionFromInput();
        });


        //RECENT SEARCHES
        list_recentSearches = findViewById(R.id.list_recentSearches);
        btn_clearSearches = findViewById(R.id.btn_clearSearches);

        // The chips are filled 100 ms after onCreate through the activity's handler.
        handler.postDelayed(this::populateRecentSearches, 100);
        btn_clearSearches.setOnClickListener(v -> clearRecents());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        HandleIntent();
    }

    /**
     * SHARE
     **/
    private void HandleIntent() {
        try {
            final Bundle extra = getIntent().getExtras();
            final String sharedString = extra.getString(Intent.EXTRA_TEXT);
            // Missing extras or missing text throw here and are only logged, so a normal launch
            // carries on to the search screen.
            if (sharedString.equals("SHARE")) {

                shareAppFunction();
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        finish();
        super.onPause();
    }

    @Override
    public void onStop() {
        finish();
        super.onStop();
    }

    private void populateRecentSearches() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        params.setMargins(0, 0, 15, 15);

        String devicename = Build.MANUFACTURER + " " + Build.MODEL;
        // This default list is used until a search is saved. It puts the device maker and model
        // into two terms, e.g. a device X Y gives "X Y case" and "X Y tempered glass". The clear
        // button stays hidden while the stored value equals this default.
        String initialsearches = devicename + " case,Android tablet,bluetooth earphones," + devicename + " tempered glass,vacuum robot,Xiaomi Airdots,Windows laptop";
        String recentsearches = AE.sett.getString("RecentSearches", initialsearches);

        if (recentsearches.equals(initialsearches)) {
            btn_clearSearches.setVisibility(View.GONE);
        }

        String[] searches = recentsearches.split(",");


        TextView textView;
        for (String search : searches) {
            textView = new TextView(this);
            textView.setText(search);
            textView.setPadding(20, 8, 20, 10);
            textView.setLayoutParams(params);
            // A chip shows the saved text, but its tag holds the lower-case form, and a tap
            // searches for the tag.
            textView.setTag(search.toLowerCase());

            textView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            textView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_corner_radius_rectangle_4dp));

            textView.setOnClickListener(v -> {
                search_term = v.getTag().toString();
                SearchFunction();
            });
            list_recentSearches.addView(textView);
        }

    }

    private void SearchFunctionFromInput() {

        // "--" means no list is saved yet, so the first term is stored alone and later terms are
        // appended after a comma. Commas inside a term become spaces so that the split later keeps
        // it as one chip, e.g. "a,b" then "c" stores "a b,c". A term typed twice is stored twice.
        String recentSearches = AE.sett.getString("RecentSearches", "--");

        if (recentSearches.equals("--")) {
            AE.setted.putString("RecentSearches", search_term.replace(",", " ")).apply();
        } else {
            AE.setted.putString("RecentSearches", recentSearches + "," + search_term.replace(",", " ")).apply();
        }

        SearchFunction();
    }

    private void SearchFunction() {
        // From home, the search URL uses the m. host, or m.<language>. when DefaultLanguage isn't
        // en, and is left in HomeActivity.urlFromDeeplink. Otherwise SplashActivity is started
        // with a deep link that carries the encoded term.
        if (AE.searchFromHome) {
            HomeActivity.urlFromDeeplink = "https://m.aliexpress.com/search.htm?keywords=" + Uri.encode(search_term);
            if (!AE.DefaultLanguage.equals("en")) {
                HomeActivity.urlFromDeeplink = "https://m." + AE.DefaultLanguage + ".aliexpress.com/search.htm?keywords=" + Uri.encode(search_term);
            }
        } else {
            startActivity(new Intent(this, SplashActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("aliexplorer://http://s.click.aliexpress.com/deep_link.htm?dl_target_url=https%3A%2F%2Fm.aliexpress.com%2Fsearch.htm&aff_short_key=YOUR_AFF_SHORT_KEY&keywords=" + Uri.encode(search_term))));
        }

        finish();
    }

    private void clearRecents() {
        try {
            AE.setted.remove("RecentSearches").apply();
            list_recentSearches.removeAllViews();
            // With the preference removed, repopulating shows the default list again.
            populateRecentSearches();
            btn_clearSearches.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
