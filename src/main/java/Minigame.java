import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;

/**
 * Standard template for minigames. All minigames should instantiate this class.
 *
 */
public class Minigame implements ManagedObject, Serializable {
    private static final long serialVersionUID = 1L;
    
    private ManagedReference<MinigameCluster> clusterRef;
    private String gameType;
    private int gameID;
    
    /**
     * Default constructor, should be overridden for your minigame
     * @param name The type of minigame.
     */
    public Minigame(String name) {
    	// -1 marks "no ID yet" so that setGameID accepts its first value.
    	clusterRef = null;
    	gameID = -1;
    	
    	gameType = name;
    }
    
    /**
     * Add a player to your minigame.
     * @param p The player to add to the game.
     */
    protected void addPlayer(DSPlayer p) {
    	//To be implemented by minigame developers
    }
    
    /**
     * Optional method to allow users to quit games.
     * @param p The player to remove from the game.
     */
    protected void removePlayer(DSPlayer p) {
    	//To be implemented by minigame developers
    }
    
    /**
     * Starts the minigame.
     */
    protected void startGame() {
    	//To be implemented by minigame developers
    }
    
    /**
     * Ends the minigame.
     * Calling this function schedules the minigame for removal from its cluster.
     */
    protected void endGame() {
    	// setCluster must have been called first, or clusterRef is null here.
    	clusterRef.get().scheduleRemoval(gameID);
    }
    
    /**
     * Set the cluster for this minigame.
     * @param m Parent cluster
     */
    protected void setCluster(MinigameCluster m) {
    	// The cluster is held through a managed reference so it is loaded on demand.
    	clusterRef = AppContext.getDataManager().createReference(m);
    }
    
    /**
     * Get the type of the minigame.
     * @return The minigame type.
     */
    protected String getGameType() {
    	return gameType;
    }
    
    /**
     * Get the ID of the minigame instance.
     * @return The minigame ID number.
     */
    protected int getGameID() {
    	return gameID;
    }
    
    /**
     * Set the ID of the minigame instance.
     * @param i The new ID of the minigame instance.
     */
    protected void setGameID(int i) {
    	// The ID can be set only once, and only to a value of 0 or more. Later calls are ignored.
    	if(gameID == -1 && i > -1) {
    		gameID = i;
    	}
    }
    
    /**
     * Get the results of the minigame.
     * @return The result of the minigame. Should be 1 if the player won, 0 otherwise.
     */
    protected int getResult() {
    	// This default counts every game as lost unless a subclass overrides it.
    	return 0;
    }
}
