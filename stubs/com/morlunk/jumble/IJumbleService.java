/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble), which no registry serves:
 * only the members this app calls. The project's README names it.
 */
package com.morlunk.jumble;

import com.morlunk.jumble.model.Server;
import com.morlunk.jumble.util.JumbleObserver;

/**
 * What bound clients may ask of the Mumble client service.
 */
public interface IJumbleService {
    enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, CONNECTION_LOST
    }

    ConnectionState getConnectionState();

    boolean isConnected();

    void disconnect();

    Server getTargetServer();

    IJumbleSession getSession();

    void registerObserver(JumbleObserver observer);

    void unregisterObserver(JumbleObserver observer);
}
