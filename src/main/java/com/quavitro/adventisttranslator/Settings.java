/*
 * Reads connection and user settings from the default SharedPreferences, using the class constants
 * as fallbacks. Numeric values are stored as strings and parsed on each call. The audio DEFAULT_
 * constants are not read by any method here.
 */
package com.quavitro.adventisttranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 
 * A wrapper class for setting all the settings
 *
 */
public final class Settings {
    private final Context mContext;
    private final SharedPreferences mPreference;

    /**
     * Fallbacks returned when the matching preference key has never been written.
     */
    public static final boolean FORCE_TCP = false;
    public static final boolean USE_TOR = false;
    public static final boolean OPUS_CODEC = true;

    public static final boolean RECONNECT = true;
    public static final int RECONNECT_DELAY = 10000;
    public static final String HOST_NAME = "android.localnet";
    public static final int HOST_PORT = 64738;

    public static final int DEFAULT_RATE = 48000;
    public static final int DEFAULT_FRAMES_PER_PACKET = 2;
    public static final int DEFAULT_INPUT_QUALITY = 40000;
    public static final float DEFAULT_AMPLITUDE_BOOST = 100;
    public static final boolean DEFAULT_PREPROCESSOR_ENABLED = true;
    public static final float DEFAULT_THRESHOLD = 50;
    public static final boolean DEFAULT_HALF_DUPLEX = false;

    public Settings(Context ctx) {
        this.mContext = ctx;
        this.mPreference = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    }

    public boolean isReconnect() {
        return this.mPreference.getBoolean("reconect", RECONNECT);
    }

    public int getReconnectDelay() {
        // The value is stored as a string; a non-numeric entry makes parseInt throw
        // NumberFormatException.
        String time = this.mPreference.getString("reconect_delay", String.valueOf(RECONNECT_DELAY));
        return Integer.parseInt(time);
    }

    public String getHostName() {
        return this.mPreference.getString("ip", HOST_NAME);
    }

    public int getHostPort() {
        // Parsed the same way as the delay, with "64738" as the default string.
        String port = this.mPreference.getString("ip_port", String.valueOf(HOST_PORT));
        return Integer.parseInt(port);
    }

    public boolean isOpusCodec() {
        return this.mPreference.getBoolean("use_opus", OPUS_CODEC);
    }

    public boolean isForceTcp() {
        return this.mPreference.getBoolean("force_tcp", FORCE_TCP);
    }

    public boolean isUseTor() {
        return this.mPreference.getBoolean("use_thor", USE_TOR);
    }

    public String getUserName(String androidId) {
        String userName = this.mPreference.getString("user_name", mContext.getString(R.string.user));

        // An unset name, or one saved as exactly the localized default text, becomes "droid-" plus
        // the id, e.g. "droid-abc123".
        if(userName.equals(mContext.getString(R.string.user))) {
            userName = "droid-" + androidId;
        }

        return userName;
    }
}
