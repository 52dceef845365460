/*
 * Declares what bound clients may call on the translator service beyond the Jumble service:
 * headset, Wi-Fi and foreground state, listener registration, and connection and synchronization
 * checks.
 */
package com.quavitro.adventisttranslator.services;

import com.morlunk.jumble.IJumbleService;
import com.morlunk.jumble.net.JumbleConnection;

public interface IAdventistTranslatorService extends IJumbleService {
    boolean isFixed();
    boolean isHeadsetPlug();
    boolean isWifiConnected();
    void setServiceConfigListener(ServiceConfigListener serviceConfigListener);
    JumbleConnection getConnection();
    boolean isConnectionEstablished();
    boolean isSynchronized();
}
