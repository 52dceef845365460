/*
 * Stand-in for the Jumble Mumble client library (com.morlunk.jumble): only the members this app
 * calls.
 */
package com.morlunk.jumble.model;

import java.util.List;

public interface IChannel {
    int getId();

    String getName();

    String getDescription();

    List<IChannel> getSubchannels();
}
