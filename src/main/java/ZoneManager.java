/*
 * Keeps a registry, bound in the data store under BINDING, that maps zone names to zone references
 * and hands out zone IDs. Each public method looks the named zones up through getZone and calls
 * the matching Zone method; getZone returns null for an unknown name, and the NullPointerException
 * that follows is caught and logged at INFO level, except in reconnectPlayer. Callers reach the
 * registry through get() once the constructor has bound it.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.ObjectNotFoundException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZoneManager implements ManagedObject, Serializable
  {
  private static final long serialVersionUID = 1L;
  
  private static final Logger logger = Logger.getLogger(ZoneManager.class.getName());
  
  public static final String BINDING = "ZoneManager";


  /**
   * The flag is static, so only the first construction in a JVM creates the map and the binding; a
   * later instance in the same JVM keeps a null zoneMap.
   */
  private static boolean initialized = false;
  private HashMap<String, ManagedReference<Zone>> zoneMap;
  /** The next zone's ID; an ID is never given twice. */
  private int nextZoneID = 0;
  
  /** Constructs a new ZoneManager and register it in the DataStore */
  ZoneManager()
    {
    if(!initialized)
      {
      initialized = true;
      
      zoneMap = new HashMap<String, ManagedReference<Zone>>();
      AppContext.getDataManager().setBinding(BINDING, this);
      }
    }
  
  public void newZone(String name)
    {
    addZone(new Zone(name));
    }
  
  /**
   * @return true if added
   */
  public boolean addZone(Zone new_zone)
    {
    // Names are unique keys: a second zone with a taken name is rejected, logged, and gets no ID.
    if(zoneMap.containsKey(new_zone.getZoneName()))
      {
      logger.log(Level.WARNING, "Zone '" + new_zone.getZoneName() + "' already found in ZoneManager");
      return false;
      }
    
    // IDs count up from 0: 0, 1 and 2 for the first three. A removed zone's ID is not given again.
    new_zone.setZoneID(generateZoneID());
    // setZoneID above keeps an ID the zone already had, yet the counter value is still used up.
    zoneMap.put(new_zone.getZoneName(), AppContext.getDataManager().createReference(new_zone));
    logger.log(Level.INFO, "Zone '" + new_zone.getZoneName() + "' added to ZoneManager");
    return true;
    }
  
  public ManagedReference<Zone> removeZone(String zName)
    {
    // Only the map entry goes; the Zone, its channel and its players stay as they are. An unknown
    // name returns null.
    return zoneMap.remove(zName);
    }
  
  //******************** Objects ********************//

  public void addObjectToZone(String zName, ZonedObject zo)
    {
    try
      {
      getZone(zName).moveObjectHere(zo, null);
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in addObjectToZone");
      }
    }
  
  public void moveObjectBetweenZones(String from, String to, ZonedObject zo)
    {
    try
      {
      // getZone(to) runs first; an unknown from yields null as lastZone, so the call then acts
      // like addObjectToZone on to.
      getZone(to).moveObjectHere(zo, getZone(from));
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in moveObjectBetweenZones");
      }
    }

  public void removeObjectFromZone(String zName, ZonedObject zo)
    {
    try
      {
      getZone(zName).removeObject(zo);
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in removeObjectFromZone");
      }
    }

  //******************** Players ********************//

  public void addPlayerToZone(String zName, ZonedPlayer player)
    {
    try
      {
      getZone(zName).movePlayerHere(player, null);
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in addPlayerToZone");
      }
    }

  public void movePlayerBetweenZones(String from, String to, ZonedPlayer player)
    {
    try
      {
      // Moves between the same name are skipped. A null from throws here and is logged; an unknown
      // from makes the move act like addPlayerToZone on to.
      if(from.compareTo(to) != 0)
        getZone(to).movePlayerHere(player, getZone(from));
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in movePlayerBetweenZones");
      }
    }
  
  public void reconnectPlayer(String zone, ZonedPlayer player)
    {
    // No catch here: an unknown zone name raises NullPointerException to the caller.
    getZone(zone).reconnectZonedPlayer(player);
    }

  public void removePlayerFromZone(String zName, ZonedPlayer player)
    {
    try
      {
      getZone(zName).removePlayer(player);
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in removePlayerFromZone");
      }
    }
  
  //******************** Zones ********************//
  
  private void showZoneOneWay(String visible, String from)
    {
    try
      {
      // A false result, logged as a warning, means from was already in the visibleZones list of
      // visible.
      if(!getZone(visible).showZoneTo(getZone(from)))
        logger.log(Level.WARNING, "Failed to show Zone: " + visible + ", to Zone: " + from);
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in showZoneOneWay");
      }
    }
  
  public void showZones(String zone1, String zone2)
    {
    // Both directions are added, so each zone ends up in the other's visibleZones list.
    showZoneOneWay(zone1, zone2);
    showZoneOneWay(zone2, zone1);
    }
  
  private void hideZoneOneWay(String hide, String from)
    {
    try
      {
      if(!getZone(hide).hideZoneFrom(getZone(from)))
        logger.log(Level.WARNING, "Failed to hide Zone: " + hide + ", to Zone: " + from);
      }
    catch(NullPointerException e)
      {
      logger.log(Level.INFO, "Null Pointer Exception in hideZoneOneWay");
      }
    }
  
  public void hideZones(String zone1, String zone2)
    {
    hideZoneOneWay(zone1, zone2);
    hideZoneOneWay(zone2, zone1);
    }
  
  protected Zone getZone(String zName)
    {
    // Null comes back for an unknown name, or for a stored reference whose object is no longer in
    // the data store.
    if(!zoneMap.containsKey(zName))
      {
      logger.log(Level.INFO, "Zone: {0} not found", new Object[]{zName});
      return null;
      }
    
    try
      {
      return zoneMap.get(zName).get();
      }
    catch(ObjectNotFoundException e)
      {
      logger.log(Level.INFO, "Zone: {0} not found in ManagedObject database", new Object[]{zName});
      return null;
      }
    }

  private int generateZoneID()
    {
    // Post-increment hands out the current value and then advances it: 0 first, then 1.
    return nextZoneID++;
    }
      
  /**
   * Get a reference to the Zone manager.
   * 
   * @return the Zone Manager bound in the data store
   */
  public static ZoneManager get()
    {
    return (ZoneManager)AppContext.getDataManager().getBinding(BINDING);
    }
  }
