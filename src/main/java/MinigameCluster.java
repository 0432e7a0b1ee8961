import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that manages all the minigames in a single cluster.
 * There should be one cluster per planet.
 *
 */
public class MinigameCluster implements ManagedObject, Serializable, Task {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = 
		Logger.getLogger(MinigameCluster.class.getName());
	
	private final HashMap<Integer, ManagedReference<Minigame>> gameMap;
	private final ArrayList<Integer> toRemove;
	private ManagedReference<Planet> planetRef;
	private Integer id;
	
	/**
	 * Constructor for a minigame cluster. 
	 * @param p The planet that the minigame cluster is located on.
	 */
	public MinigameCluster(Planet p) {
		gameMap = new HashMap<Integer, ManagedReference<Minigame>>();
		planetRef = AppContext.getDataManager().createReference(p);
		
		toRemove = new ArrayList<Integer>();
		id = 0;
	}

	/**
	 * Removes the top game in the queue
	 */
	@Override
	public void run() throws Exception {
		// Each scheduleRemoval queues one ID and one task run, so each run handles the oldest
		// pending ID. The queue is first in, first out.
		Integer i = toRemove.get(0);
		if(gameMap.containsKey(i)) {
			// The result is reported to the planet before the game object is removed, while get(i)
			// can still load it.
			planetRef.get().handleMinigameResult(get(i).getResult());
			AppContext.getDataManager().removeObject(get(i));
			gameMap.remove(i);
		}
		// The ID is dequeued even if the game was already gone, so the queue and task runs stay in
		// step.
		toRemove.remove(0);
	}

	/**
	 * Gets the number of minigames present.
	 * @return The number of minigames present in the cluster.
	 */
	protected int getNumMinigames() {
		return gameMap.size();
	}
	
	/**
	 * Gets a particular minigame from the cluster.
	 * @param i The ID of the minigame to get.
	 * @return The minigame object.
	 */
	protected Minigame getMinigame(Integer i) {
		if(gameMap.containsKey(i)) {
			return get(i);
		} else {
			logger.log(Level.WARNING, "Invalid Room Number: {0}", i);
			return null;
		}
	}
	
	/**
	 * Adds a minigame to the cluster
	 * @param game The game object.
	 * @return The minigame object (this object should be discarded).
	 */
	protected Minigame addMinigame(Minigame game) {
		//advance to the next unused ID
		while (gameMap.containsKey(++id % Integer.MAX_VALUE)) {}
		// IDs start at 1. With an empty map, the first call moves id from 0 to 1 and stores the
		// game under 1.
		gameMap.put(id, AppContext.getDataManager().createReference(game));
		// The ID is set before the cluster link, so the game can call endGame with a valid ID.
		game.setGameID(id);
		game.setCluster(this);
		return game;
	}
	
	/**
	 * Schedule the removal of a minigame after one second.
	 * This removes any public reference to this minigame.
	 * @param i The ID of the minigame to remove.
	 */
	protected void scheduleRemoval(Integer i) {
		toRemove.add(i);
		// The delay is in milliseconds, so removal happens one second later in its own task.
		AppContext.getTaskManager().scheduleTask(this, 1000L);
	}
	
	private Minigame get(int i) {
		if(gameMap.containsKey(i)) return gameMap.get(i).get();
		return null;
	}
}
