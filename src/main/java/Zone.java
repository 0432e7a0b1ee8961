/*
 * Keeps one area of a shared world: a reliable channel, the players and objects in it, and the
 * zones whose contents it can see, starting with itself. Movement goes through movePlayerHere and
 * moveObjectHere, which compare the old and new zones' visibility lists so that only zones that
 * drop out of or come into view send leave or join messages. A message on the channel is handed to
 * every object and player in the zone and, if any of them asks for it, repeated once to each other
 * visible zone. ZoneManager creates zones and calls these methods by zone name.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>Title: Game Zones</p>
 * A zone with its own channel, its players, objects and the zones visible from it.
 */
public class Zone implements ManagedObject, Serializable, ChannelListener
  {
  private static final long serialVersionUID = 1L;

  /** The character set used to convert Strings to byte buffers and back.
   * The UTF-8 character set will be used, which should be supported on
   * all Java runtime platforms.
   */
  public static final String MESSAGE_CHARSET = "UTF-8";

  /** Prefix used for zone channel names. */
  public static final String PREFIX = "Zone.";

  /** This Zones's ID **/
  private int zoneID = -1;

  /** This zone's name */
  private final String zoneName;
  
  /** The ArrayLists of players and objects in this zone and of zones visible from it **/
  private final ArrayList<ManagedReference<ZonedPlayer>> zonePlayers;
  private final ArrayList<ManagedReference<ZonedObject>> zoneObjects;
  private final ArrayList<ManagedReference<Zone>>        visibleZones;  

  /** Zone's channel */
  protected ManagedReference<Channel> channelRef = null;

  public Zone(String zName)
    {
    zonePlayers  = new ArrayList<ManagedReference<ZonedPlayer>>();
    zoneObjects  = new ArrayList<ManagedReference<ZonedObject>>();
    visibleZones = new ArrayList<ManagedReference<Zone>>();
    
    zoneName = zName;

    DataManager dataManager = AppContext.getDataManager();

    ChannelManager channelMgr = AppContext.getChannelManager();
    Channel channel = channelMgr.createChannel(PREFIX + zoneName + "Channel", this, Delivery.RELIABLE);
    channelRef = dataManager.createReference(channel);
    
    // The zone lists itself as visible, so the loops over visibleZones for join, leave, reconnect
    // and visibility checks also cover this zone's own players and objects, and visionCollision
    // treats the old and new zone like any other entry.
    visibleZones.add(dataManager.createReference(this));
    }

  @Override
  public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message)
    {
    // repeater becomes true as soon as any receiver returns true; it then decides whether the
    // message is forwarded to the other visible zones.
    boolean repeater = false;
    String msg = decodeString(message);
    
    // The call is written before || so it still runs for every object after repeater is already
    // true.
    for(ManagedReference<ZonedObject> objectRef : zoneObjects) 
      repeater = objectRef.get().receiveZoneMsg(channel, sender, msg) || repeater;
    
    // Every player gets the message; once repeater is true, the results of later players are no
    // longer read.
    for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
      if(repeater)
        playerRef.get().receiveZoneMsg(channel, sender, msg);
      else
        repeater = playerRef.get().receiveZoneMsg(channel, sender, msg);
    
    // Forwarding goes one step only: repeaterReceive delivers to the other zone's objects and
    // players and ignores their results, so the message spreads no further. This zone is skipped
    // because it already delivered above.
    if(repeater)
      for(ManagedReference<Zone> zoneRef : visibleZones)
        if(!zoneRef.get().equals(this))
          zoneRef.get().repeaterReceive(channel, sender, msg);
    }
  
  private void repeaterReceive(Channel channel, ClientSession sender, String msg)
    {
    for(ManagedReference<ZonedObject> objectRef : zoneObjects) 
      objectRef.get().receiveZoneMsg(channel, sender, msg);
    
    for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
      playerRef.get().receiveZoneMsg(channel, sender, msg);
    }
  
  /*******************Managed Objects************************/
  
  protected boolean movePlayerHere(ZonedPlayer player, Zone lastZone)
    {
    // A player already here is neither moved nor announced again, and the caller gets false.
    if(isPlayerInZone(player))
      return false;
    if(lastZone != null)
      {
      // If the player is not in lastZone the move is refused before any message is sent, though
      // removePlayer has already taken its session off lastZone's channel. Removing first also
      // keeps lastZone's leave loop from pairing the player with itself.
      if(!lastZone.removePlayer(player))
        return false;
      
      // Example: if lastZone sees {L, B} and this zone sees {T, B}, the leave set here is {L} and
      // the join set below is {T}; B stays in view, so the player gets nothing from B.
      ArrayList<ManagedReference<Zone>> vision = lastZone.visionCollision(visibleZones);
      for(ManagedReference<Zone> zone : vision)
        zone.get().onZonePlayerLeave(player);

      vision = visionCollision(lastZone.visibleZones);
      for(ManagedReference<Zone> zone : vision)
        zone.get().onZonePlayerJoin(player);
      }
    else
      //TODO add version of onZonePlayerJoin that only checks this room
      for(ManagedReference<Zone> zone : visibleZones)
        zone.get().onZonePlayerJoin(player);
    
    // The player is stored and joins the channel only after the join messages, so this zone's join
    // loop does not pair the player with itself.
    addPlayer(player);
    return true;
    }
  
  /**
   * Same steps as movePlayerHere for an object: a duplicate, or an object missing from lastZone,
   * gives false; only zones that change visibility send messages, and the object is stored last.
   */
  protected boolean moveObjectHere(ZonedObject zo, Zone lastZone)
    {
    if(isObjectInZone(zo))
      return false;
    if(lastZone != null)
      {
      if(!lastZone.removeObject(zo))
        return false;
      
      ArrayList<ManagedReference<Zone>> vision = lastZone.visionCollision(visibleZones);
      for(ManagedReference<Zone> zone : vision)
        zone.get().onZoneObjectLeave(zo);

      vision = visionCollision(lastZone.visibleZones);
      for(ManagedReference<Zone> zone : vision)
        zone.get().onZoneObjectJoin(zo);
      }
    else      
      //TODO add version of onZoneObjectJoin that only checks this room
      for(ManagedReference<Zone> zone : visibleZones)
        zone.get().onZoneObjectJoin(zo);
    
    addObject(zo);
    return true;
    }
  
  /**
   * Only stores the object, as addPlayer does: moveObjectHere has already shown it. A duplicate
   * returns false.
   */
  protected boolean addObject(ZonedObject zo)
    {
    ManagedReference<ZonedObject> ref = AppContext.getDataManager().createReference(zo);
    if(!zoneObjects.contains(ref))
      return zoneObjects.add(ref);
    return false;
    }

  protected boolean removeObject(ZonedObject zo)
    {
    ManagedReference<ZonedObject> ref = AppContext.getDataManager().createReference(zo);
    if(!zoneObjects.contains(ref))
      return false;
    
    return zoneObjects.remove(ref);
    }

  /**
   * The session leaves this zone's channel even when the player is not listed, in which case the
   * result is false.
   */
  protected boolean removePlayer(ZonedPlayer player)
    {
    DataManager dataManager = AppContext.getDataManager();
    
    channelRef.get().leave(player.getSession());
    if(zonePlayers.contains(dataManager.createReference(player)))
      return zonePlayers.remove(dataManager.createReference(player));
    
    return false;
    }
  
  /**
   * Adds z to this zone's own visibleZones, so this zone's join, leave and repeat loops start to
   * include z; it works one way only, and a z already present gives false.
   */
  protected boolean showZoneTo(Zone z)
    {
    ManagedReference<Zone> ref = AppContext.getDataManager().createReference(z);
    if(!visibleZones.contains(ref))
      return visibleZones.add(ref);
    
    return false;
    }

  /**
   * The self entry made in the constructor is an ordinary list entry, so it can be removed here
   * too.
   */
  protected boolean hideZoneFrom(Zone z)
    {
    ManagedReference<Zone> ref = AppContext.getDataManager().createReference(z);
    if(!visibleZones.contains(ref))
      return false;
    
    return visibleZones.remove(ref);
    }
  
  /**
   * For pseudo persistent players, resend all visible information to player
   */
  protected void reconnectZonedPlayer(ZonedPlayer player)
    {
    // Each visible zone, this one included, sends the player the join messages of its objects and
    // players; a player listed in one of these zones also gets its own onZoneJoin result.
    for(ManagedReference<Zone> zoneRef : visibleZones)
      {
      for(ManagedReference<ZonedObject> objectRef : zoneRef.get().zoneObjects)
        zoneSend(player.getSession(), objectRef.get().onZoneJoin(player));

      for(ManagedReference<ZonedPlayer> playerRef : zoneRef.get().zonePlayers)
        zoneSend(player.getSession(), playerRef.get().onZoneJoin(player));
      }
    }
  
  private boolean addPlayer(ZonedPlayer player)
    {
    ManagedReference<ZonedPlayer> ref = AppContext.getDataManager().createReference(player);
    // The session joins the channel even when the reference is already listed; that case returns
    // false.
    channelRef.get().join(player.getSession());
    
    if(zonePlayers.contains(ref))
      return false;
    
    return zonePlayers.add(ref);
    }
  
  /**
   * Messages go both ways: the moving player gets each object's and player's leave message, and
   * each player here gets the moving player's leave message about them.
   */
  private void onZonePlayerLeave(ZonedPlayer player)
    {
    for(ManagedReference<ZonedObject> objectRef : zoneObjects)
      zoneSend(player.getSession(), objectRef.get().onZoneLeave(player));
    
    for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
      {
      zoneSend(player.getSession(), playerRef.get().onZoneLeave(player));
      zoneSend(playerRef.get().getSession(), player.onZoneLeave(playerRef.get()));
      }
    }
  
  /**
   * Mirrors onZonePlayerLeave with join messages, again in both directions between the mover and
   * each player here.
   */
  private void onZonePlayerJoin(ZonedPlayer player)
    {
    for(ManagedReference<ZonedObject> objectRef : zoneObjects)
      zoneSend(player.getSession(), objectRef.get().onZoneJoin(player));
    
    for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
      {
      zoneSend(player.getSession(), playerRef.get().onZoneJoin(player));
      zoneSend(playerRef.get().getSession(), player.onZoneJoin(playerRef.get()));
      }
    }
  
  /**
   * Only players are told; the zone's other objects get no message about the moving object.
   */
  private void onZoneObjectLeave(ZonedObject zo)
    {
    for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
      zoneSend(playerRef.get().getSession(), zo.onZoneLeave(playerRef.get()));
    }
  
  private void onZoneObjectJoin(ZonedObject zo)
    {
    for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
      zoneSend(playerRef.get().getSession(), zo.onZoneJoin(playerRef.get()));
    }

  /*******************Other Private************************/
  
  /** Returns this zone's elements of visibleZones not found in collider **/
  private ArrayList<ManagedReference<Zone>> visionCollision(ArrayList<ManagedReference<Zone>> collider)
    {
    ArrayList<ManagedReference<Zone>> list = new ArrayList<ManagedReference<Zone>>();
    
    for(ManagedReference<Zone> zone : visibleZones)
      if(!collider.contains(zone))
        list.add(zone);
    
    return list;
    }
  
  private void zoneSend(ClientSession cs, ByteBuffer[] msgs)
    {
    try
      {
      for(int i = 0; i < msgs.length; i++)
        cs.send(msgs[i]);
      }
    catch(NullPointerException e)
      {
      //Objects should be capable of sending null signals in the event that nothing needs sending
      }
    }
  
  /*******************Simple/Info************************/
  
  public boolean isPlayerInZone(ZonedPlayer player)
    {
    return zonePlayers.contains(AppContext.getDataManager().createReference(player));
    }

  public boolean isPlayerVisibleFromZone(ZonedPlayer player)
    {
    // The loop reaches this zone again through its self entry, so this first check only returns
    // early.
    if(isPlayerInZone(player))
      return true;
    
    for(ManagedReference<Zone> zone : visibleZones)
      if(zone.get().isPlayerInZone(player))
        return true;
    
    return false;
    }
  
  public boolean isObjectInZone(ZonedObject zo)
    {
    return zoneObjects.contains(AppContext.getDataManager().createReference(zo));
    }
  
  public boolean isObjectVisibleFromZone(ZonedObject zo)
    {
    if(isObjectInZone(zo))
      return true;
    
    for(ManagedReference<Zone> zone : visibleZones)
      if(zone.get().isObjectInZone(zo))
        return true;
    
    return false;
    }

  public int getZoneID()
    {
    return zoneID;
    }
  
  protected boolean setZoneID(int id)
    {
    // An ID can be set once, and -1 means unset, so it cannot be assigned. Example: a new zone
    // given 3 returns true; a later call with 5 returns false and the ID stays 3.
    if(zoneID == -1 && id != -1)
      {
      zoneID = id; 
      return true;
      }
    return false;
    }
  
  public String getZoneName()
    {
    return zoneName;
    }

  /*******************Statics************************/
 
  /** Utility function to translate a {@code String} into a byte buffer.*/
  protected static ByteBuffer encodeString(String s)
    {
    try
      {
      return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
      }
    catch (UnsupportedEncodingException e)
      {
      // All Java runtime environments must support UTF-8
      throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
      }
    }

  /** Utility function to translate a byte buffer into a {@code String}.*/
  protected static String decodeString(ByteBuffer message)
    {
    try
      {
      // All remaining bytes are read, so the buffer's position ends at its limit.
      byte[] bytes = new byte[message.remaining()];
      message.get(bytes);
      return new String(bytes, MESSAGE_CHARSET);
      }
    catch (UnsupportedEncodingException e)
      {
      // All Java runtime environments must support UTF-8
      throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
      }
    }
  }
