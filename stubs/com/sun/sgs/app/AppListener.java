/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

import java.util.Properties;

public interface AppListener {
    void initialize(Properties props);

    ClientSessionListener loggedIn(ClientSession session);
}
