/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

import java.nio.ByteBuffer;

public interface Channel {
    void join(ClientSession session);

    void leave(ClientSession session);

    void leaveAll();

    /** Delivers the message to every member, the sender included. */
    void send(ClientSession sender, ByteBuffer message);
}
