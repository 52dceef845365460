/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): only the members this app
 * calls.
 */
package com.morlunk.jumble.model;

public interface IUser {
    int getSession();

    IChannel getChannel();

    boolean isSelfDeafened();
}
