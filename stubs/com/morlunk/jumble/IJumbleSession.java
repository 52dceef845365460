/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): only the members this app
 * calls.
 */
package com.morlunk.jumble;

import com.morlunk.jumble.model.IChannel;
import com.morlunk.jumble.model.IUser;

/**
 * The synchronized session: this client's user, the channel tree and the requests it can send.
 */
public interface IJumbleSession {
    int getSessionId();

    IUser getSessionUser();

    IChannel getSessionChannel();

    IChannel getChannel(int id);

    void joinChannel(int id);

    void setSelfMuteDeafState(boolean mute, boolean deaf);
}
