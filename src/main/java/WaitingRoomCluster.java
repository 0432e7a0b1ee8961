import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the waiting rooms of one game type on a planet.
 */
public class WaitingRoomCluster implements ManagedObject, Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<ManagedReference<WaitingRoom>> rooms = new ArrayList<ManagedReference<WaitingRoom>>();

    /**
     * @return the room added
     */
    public WaitingRoom addRoom(WaitingRoom room) {
        rooms.add(AppContext.getDataManager().createReference(room));
        return room;
    }
}
