/*
 * One child row's data for GroupListAdapter: a title, a description and a drawable resource id,
 * which stays 0 until setIconRes is called.
 */
package com.calletor.gpsmapcamera.adapter;

public class PromoteItem {
    String title;
    String description;
    int iconRes;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int icon) {
        iconRes = icon;
    }
}
