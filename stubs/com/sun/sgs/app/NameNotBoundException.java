/* Stand-in for the server platform: its application API, written from the calls in src/main/java. */

package com.sun.sgs.app;

public class NameNotBoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameNotBoundException(String message) {
        super(message);
    }
}
