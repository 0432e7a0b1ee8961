import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the lifecycle of all the pirates in the game.
 * 
 */
public class PirateManager implements ManagedObject, Serializable, Task {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PirateManager.class.getName());
	private static final int CHECK_INTERVAL = 10000;
	private ManagedReference<PlanetManager> planetManagerRef;
	private PeriodicTaskHandle handle;
	private Random r;
	private int ships;
	
	/**
	 * Constructs a pirate manager with the given planet manager
	 * and schedules checks
	 * @param pmr A reference to the planet manager for this game
	 */
	public PirateManager(ManagedReference<PlanetManager> pmr) {
		planetManagerRef = pmr;
		handle = null;
		r = new Random();
		ships = 0;
		// Checks begin as soon as the manager is built, every CHECK_INTERVAL ms.
		startPirates();
	}
	
	/**
	 * Periodically checks the number of deaths since last iteration
	 * If different than expected, spawn more pirates.
	 */
	@Override
	public void run() throws Exception {
		PlanetManager pm = planetManagerRef.get();
		int deaths = pm.getPirateDeaths();
		int kills = pm.getPirateKills();
		
		logger.log(Level.INFO, "Pirate K/D over past interval: " + Integer.toString(kills) +
		" / " + Integer.toString(deaths));
		
		//Reset the number of pirates
		ships -= (deaths + kills);
		
		// The target is one pirate per four planets, rounded down. For example, 10 planets gives 2
		// and 3 planets gives 0.
		int shipTarget = (pm.getNumPlanets() / 4);
		logger.log(Level.INFO, "Current pirate ship / planet ratio: " + Integer.toString(ships) +
		" / " + Integer.toString(shipTarget));
		
		if(ships < shipTarget) {
			String[] targets = planetManagerRef.get().getPlanetNames();
			while(ships < shipTarget) {
				// Random planets are drawn until the count is reached. A refused attack does not
				// count, so another planet is drawn.
				if(attackPlanet(targets[r.nextInt(targets.length)])) {
					++ships;
				}
			}
		}
	}
	
	/**
	 * Stops the pirate from spawning.
	 * @return true if a pirate was stopped, false if one was already stopped
	 */
	protected boolean stopPirates() {
		if(handle == null) {
			return false;
		}
		handle.cancel();
		// The handle is cleared so that startPirates can schedule again.
		handle = null;
		return true;
	}
	
	/**
	 * Starts spawning the pirates.
	 * @return true if a pirate was started, false if one was already started
	 */
	protected boolean startPirates() {
		if(handle != null) {
			return false;
		}
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, CHECK_INTERVAL, CHECK_INTERVAL);
		return true;
	}
	
	public boolean attackPlanet(String pName) {
		Pirate pirate;
		PlanetManager pm = planetManagerRef.get();
		Planet p;
		
		if((p = pm.getPlanet(pName)) == null) {
			logger.log(Level.WARNING, "Attempted to attack non-existant planet: " + pName);
			return false;
		} else if(p.isUnderAttack()) {
			logger.log(Level.WARNING, "Attempted to attack planet " + pName +
				"that is already under attack");
			return false;
		}
		
		// The base strength is 1 to 10.
		int attackStrength = r.nextInt(10) + 1;
		
		if(p.isSpaceLocked()) {
			// On a space-locked planet, there is a 10% chance of double strength (2 to 20).
			// Otherwise strength is halved (0 to 5). Halves below 2 become 10 in the Pirate
			// constructor; for example, 3 / 2 = 1 becomes 10.
			if(r.nextFloat() < 0.1) {
				pirate = new Pirate(attackStrength * 2);
			} else {
				pirate = new Pirate(attackStrength / 2);
			}
		} else {
			pirate = new Pirate(attackStrength);
		}
		
		// The Pirate is constructed and scheduled before this check, even when the attack is
		// refused.
		if(pirate.beginAttack(p)) {
			logger.log(Level.INFO, "New pirate ship now attacking planet " + pName);
			return true;
		}
		
		return false;
	}
}
