/*
 * Service callback for headset changes and Wi-Fi network type, or -1.
 */
package com.quavitro.adventisttranslator.services;

public interface ServiceConfigListener {
    void onChangeHeadsetPlug(boolean connected, String name, boolean microphone);
    void onChangeWifi(int type);
}
