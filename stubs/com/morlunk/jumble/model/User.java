/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): the user model the service
 * keeps from the server's UserState messages.
 */
package com.morlunk.jumble.model;

public class User implements IUser {
    private final int mSession;
    private IChannel mChannel;
    private boolean mSelfDeafened;

    public User(int session) {
        mSession = session;
    }

    @Override
    public int getSession() {
        return mSession;
    }

    @Override
    public IChannel getChannel() {
        return mChannel;
    }

    public void setChannel(IChannel channel) {
        mChannel = channel;
    }

    @Override
    public boolean isSelfDeafened() {
        return mSelfDeafened;
    }

    public void setSelfDeafened(boolean selfDeafened) {
        mSelfDeafened = selfDeafened;
    }
}
