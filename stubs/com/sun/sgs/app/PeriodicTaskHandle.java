/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

public interface PeriodicTaskHandle {
    void cancel();
}
