/*
 * Holds one row of the language list: the id, label and flag code passed at construction, plus a
 * flag drawable and an active mark that start as null and false and are set later.
 */
package com.quavitro.adventisttranslator;

import android.graphics.drawable.Drawable;

/**
 * One language row: a channel of the server. The channel's description is its flag code.
 */
class MainLanguageItem {
    /**
     * id and flag are fixed once built; only language, imageFlag and active have setters.
     */
    private int id;
    private String language;
    private String flag;
    private Drawable imageFlag;
    private boolean active = false;

    public MainLanguageItem(int id, String language, String flag) {
        this.id = id;
        this.language = language;
        this.flag = flag;
    }

    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getFlag() {
        return flag;
    }

    public Drawable getImageFlag() {
        return imageFlag;
    }

    public void setImageFlag(Drawable imageFlag) {
        this.imageFlag = imageFlag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
