package com.zoho.livechat.android.models;

/**
 * One option of the attach menu: its title and icon; the icon tells the options apart.
 */
public class MenuOption {

    private final String title;

    private final int iconRes;

    public MenuOption(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

}
