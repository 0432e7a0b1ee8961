import com.sun.sgs.app.ClientSession;

/**
 * A ZonedObject with a client, which is sent what it sees in its zone.
 */
public interface ZonedPlayer extends ZonedObject {

    ClientSession getSession();
}
