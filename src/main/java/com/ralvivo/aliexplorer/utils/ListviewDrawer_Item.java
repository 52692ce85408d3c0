/*
 * Holds one drawer list entry: title, subtitle, URL, icon string and an external flag, all
 * package-private.
 */
package com.ralvivo.aliexplorer.utils;

public class ListviewDrawer_Item {
    String mTitle, mSubtitle, mUrl, mIcon;
    boolean mExternal;

    public ListviewDrawer_Item(String title, String subtitle, String url, boolean external, String icon) {
        mTitle = title;
        mSubtitle = subtitle;
        mUrl = url;
        mIcon = icon;
        mExternal = external;
    }
}
