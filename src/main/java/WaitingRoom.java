import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Seats players until their game is set, then hands them to it and starts it.
 */
public class WaitingRoom implements ManagedObject, Serializable {

    private static final long serialVersionUID = 1L;

    private final String gameType;

    private final ManagedReference<WaitingRoomCluster> clusterRef;

    private final ArrayList<ManagedReference<DSPlayer>> seats = new ArrayList<ManagedReference<DSPlayer>>();

    public WaitingRoom(String gameType, WaitingRoomCluster cluster) {
        this.gameType = gameType;
        clusterRef = AppContext.getDataManager().createReference(cluster);
    }

    public void addPlayer(DSPlayer player) {
        ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
        if (!seats.contains(ref))
            seats.add(ref);
    }

    /**
     * Each seated player joins the game, which then starts.
     */
    public void setGame(Minigame game) {
        for (ManagedReference<DSPlayer> seat : seats)
            game.addPlayer(seat.get());
        game.startGame();
    }
}
