/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): only the members this app
 * calls.
 */
package com.morlunk.jumble.util;

import com.morlunk.jumble.model.IChannel;
import com.morlunk.jumble.model.IUser;

import java.security.cert.X509Certificate;

/**
 * Connection and model events, always called on the main thread. Override what you need.
 */
public class JumbleObserver {
    public void onConnecting() {
    }

    public void onConnected() {
    }

    public void onDisconnected(JumbleException e) {
    }

    public void onTLSHandshakeFailed(X509Certificate[] chain) {
    }

    public void onChannelAdded(IChannel channel) {
    }

    public void onChannelStateUpdated(IChannel channel) {
    }

    public void onChannelRemoved(IChannel channel) {
    }

    public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) {
    }
}
