/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

public interface ChannelManager {
    /** Makes a new channel on each call; names need not be unique. */
    Channel createChannel(String name, ChannelListener listener, Delivery delivery);
}
