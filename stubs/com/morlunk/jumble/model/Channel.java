/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): the channel model the
 * service keeps from the server's ChannelState messages.
 */
package com.morlunk.jumble.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Channel implements IChannel {
    private final int mId;
    private Channel mParent;
    private String mName;
    private String mDescription;
    private final List<IChannel> mSubchannels = new ArrayList<>();

    public Channel(int id) {
        mId = id;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** Moves this channel under another parent, keeping each parent's list ordered by id. */
    public void setParent(Channel parent) {
        if (mParent != null) {
            mParent.mSubchannels.remove(this);
        }
        mParent = parent;
        if (parent != null) {
            parent.mSubchannels.add(this);
            Collections.sort(parent.mSubchannels, Comparator.comparingInt(IChannel::getId));
        }
    }

    @Override
    public List<IChannel> getSubchannels() {
        return new ArrayList<>(mSubchannels);
    }
}
