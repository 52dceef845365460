/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): only the members this app
 * calls.
 */
package com.morlunk.jumble.util;

/**
 * Why a connection ended: the server rejected us, removed (kicked) us, or the connection failed.
 */
public class JumbleException extends Exception {
    public enum JumbleDisconnectReason {
        REJECT, USER_REMOVE, CONNECTION_ERROR
    }

    private final JumbleDisconnectReason mReason;

    public JumbleException(String message, JumbleDisconnectReason reason) {
        super(message);
        mReason = reason;
    }

    public JumbleDisconnectReason getReason() {
        return mReason;
    }
}
