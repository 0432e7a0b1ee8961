/*
 * Application entry point: initialize sets up the channel and zone managers and registers the
 * world Galaxy 1, and loggedIn loads or creates the session's player, points it at that world and
 * returns it as the session listener.
 */
import com.sun.sgs.app.AppListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;

import java.io.Serializable;
import java.util.Properties;

/**
 * The server class for the Darkspace game!
 *
 */
public class DarkspaceServer implements AppListener, Serializable {

    private static final long serialVersionUID = 1L;

    public void initialize(Properties props) {
        // create the channel manager
        new ClientChannelManager();
        new ZoneManager();
        ZoneManager.get().addZone(new DSWorld("Galaxy 1"));
    }

    public ClientSessionListener loggedIn(ClientSession session) {
        DSPlayer player = DSPlayer.loggedIn(session);
        player.setWorldReference(
                (DSWorld) ZoneManager.get().getZone("Galaxy 1"));

        return player;
    }

}
