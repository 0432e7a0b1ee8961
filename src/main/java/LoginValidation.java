import java.io.Serializable;

/**
 * Checks a client's messages until it has logged in with LGN followed by its name.
 */
public class LoginValidation implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String LOGIN = "LGN";

    private String name = null;

    private boolean disconnect = false;

    /**
     * LGN with a non-empty name logs the client in; any other message asks for its disconnection.
     */
    public void parseMessage(String msg) {
        if (msg.startsWith(LOGIN) && msg.length() > LOGIN.length())
            name = msg.substring(LOGIN.length());
        else
            disconnect = true;
    }

    public boolean isLoggedIn() {
        return name != null;
    }

    public boolean needsDisconnected() {
        return disconnect;
    }

    public void logout() {
        name = null;
        disconnect = false;
    }

    public String getName() {
        return name;
    }
}
