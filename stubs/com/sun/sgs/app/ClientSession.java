/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

import java.nio.ByteBuffer;

public interface ClientSession {
    String getName();

    void send(ByteBuffer message);
}
