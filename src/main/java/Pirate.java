import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing a pirate. This class runs as a periodic task.
 * 
 */
public class Pirate implements ZonedObject, Serializable, Task {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(Pirate.class.getName());
	private static final int ACTIVATION_RATE = 1000;
	
	public static final String MESSAGE_CHARSET = "UTF-8";
	
	/*Attack props*/
	private int strength;
	private ManagedReference<Planet> target;
	private int damageDone;
	private boolean isAttacking;
	private int maxStrength;
	private PeriodicTaskHandle handle;	
	
	/*String of planet that has been captured, if winning*/
	private String win;
	
	/**
	 * Default constructor. 
	 * All pirates should contain this information
	 */
	Pirate() {
		strength = 1;
		maxStrength = 10;
		damageDone = 0;
		isAttacking = false;
		
		win = null;
		
		// The pirate runs every ACTIVATION_RATE ms, with the first run after one full interval.
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, ACTIVATION_RATE, ACTIVATION_RATE);
	}
	
	/**
	 * Constructor. 
	 * All pirates should contain this information
	 * @param ms The max strength that the pirate should have
	 */
	Pirate(int ms) {
		strength = 1;
		damageDone = 0;
		isAttacking = false;
		win = null;
		
		// A value of 1 or less falls back to 10. For example, 0 from integer halving gives a
		// pirate of strength 10.
		if(ms > 1) {
			maxStrength = ms;
		} else {
			maxStrength = 10;
		}
		
		
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, ACTIVATION_RATE, ACTIVATION_RATE);
	}
	
	/**
	 * Delivers an attack on the current target every second, and
	 * destroys the pirate once the target planet has been razed.
	 */
	@Override
	public void run() throws Exception {
		if(isAttacking) {
			Planet p = getTarget();
			// damageDone adds up what attackPopulation reports on each tick.
			damageDone += p.attackPopulation(strength);
			
			if(p.getPopulation() == 0) {
				// The pirate is destroyed only when razePlanet succeeds. Otherwise it keeps
				// attacking an empty planet.
				if(p.razePlanet()) {
					win = p.getName();
					logger.log(Level.INFO, "A pirate has successfully destroyed the planet " + win);
					destroyPirate();
				}
			}
		}
	}

	/**
	 * Returns the strength of the pirate.
	 * @return strength
	 */
	public int getStrength() {
		return strength;
	}
	
	/**
	 * Gets if the pirate is attacking a planet.
	 * @return true if the pirate is attacking a planet
	 */
	public boolean isAttacking() {
		return isAttacking;
	}
	
	/**
	 * Returns the target planet, if any.
	 * @return The target planet, or null if none exists
	 */
	public Planet getTarget() {
		if (target != null) {
			return target.get();
		}
		return null;
	}
	
	/**
	 * Called by a target when it has successfully defended itself. 
	 * This reduces the strength of the pirate.
	 * @param power The defense power of the planet
	 */
	protected void planetDefended(int power) {
		// Callers must only call this while a target is set, since getTarget() is dereferenced.
		logger.log(Level.INFO, "Planet " + getTarget().getName() +
				" reduced a pirate's effectiveness by " + Integer.toString(power));
		// Strength never drops below 0. For example, strength 3 against power 5 gives 0 and ends
		// the attack.
		strength = Math.max(strength - power, 0);
		
		//If strength is 0, the attack has failed. Reset the planet.
		if(strength == 0) {
			isAttacking = false;
			// The planet is told the full maxStrength, not the strength left, which is 0 here.
			getTarget().attackersDefeated(maxStrength);
			destroyPirate();
		}
	}
	
	/**
	 * Send an attack message to a planet.
	 * Will fail if the planet is already under attack or the pirate is already attacking a planet.
	 * @param p The target of the attack
	 * @return true if the attack was successfully launched, false otherwise
	 */
	protected boolean beginAttack(Planet p) {
		// One pirate attacks one planet, and one planet has at most one attacker.
		if(isAttacking || p.isUnderAttack()) {
			return false;
		}
		
		//Give the planet a reference
		p.comeUnderAttack(this);
		target = AppContext.getDataManager().createReference(p);
		
		// Each attack starts at full strength, whatever is left from before.
		strength = maxStrength;
		isAttacking = true;
		ZoneManager.get().addObjectToZone("Galaxy 1", this);
		
		logger.log(Level.INFO, "Pirate is now attacking planet " + p.getName());
		return true;
	}
	
	/**
	 * Pirate's death function.
	 * This will remove all references to the pirate, as well as any tasks
	 * associated with them.
	 */
	private void destroyPirate() {
		logger.log(Level.INFO, "A pirate has been destroyed");
		ZoneManager.get().removeObjectFromZone("Galaxy 1", this);
		AppContext.getDataManager().removeObject(this);
		// The periodic task is cancelled here so run() is not called again for this removed
		// object.
		handle.cancel();
	}
	
	@Override
	public ByteBuffer[] onZoneJoin(ZonedObject zo) {
		/*Should inject the name of the planet*/
		return new ByteBuffer[] {
			encodeString("PI" + getTarget().getName() + (char) 1 + Integer.toString(maxStrength))
		};
	}

	@Override
	public ByteBuffer[] onZoneLeave(ZonedObject zo) {
		if(win != null) {
			// "DP" plus the planet name is sent only after a win. Otherwise there is nothing to
			// send.
			return new ByteBuffer[] { encodeString("DP" + win) };
		}
		
		return null;
	}

	@Override
	public boolean receiveZoneMsg(Channel channel, ClientSession sender,
			String msg) {
		return false;
	}
	
	/**
	 * Encodes a string into a ByteBuffer, using the prefered channel method
	 * @param s The string to encode
	 * @return A ByteBuffer representing the result
	 */
	protected static ByteBuffer encodeString(String s) {
		try {
			return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
		} catch (UnsupportedEncodingException e) {
			// The Java platform always supports UTF-8, so this branch should not be reached.
			throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
		}
	}
	
}
