import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;

/**
 * Holds a disconnected player's world until it expires. Nothing creates one yet:
 * DSWorld.removePlayer returns null.
 */
public class DisconnectedTimeout implements ManagedObject, Serializable {

    private static final long serialVersionUID = 1L;

    private ManagedReference<DSWorld> worldRef = null;

    private boolean expired = false;

    public boolean isExpired() {
        return expired;
    }

    public DSWorld getWorld() {
        return worldRef == null ? null : worldRef.get();
    }

    /** A cancelled timeout is spent. */
    public void cancelTimeout() {
        expired = true;
    }
}
