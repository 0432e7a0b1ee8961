/*
 * Per-player session listener and persistent player state: the server hands each client session
 * one of these, and each incoming message is decoded from UTF-8 and routed by login state. Until
 * the login validator accepts the player, messages go to it. Once it does, finishLogin either
 * enters the world and replays the stored inventory to the client, or resumes a pending disconnect
 * timeout. While in the world, three-letter commands edit the inventory held by a referenced
 * InventoryManager, and other commands go to the panda listener. The session and world references
 * are replaced only after the object is marked for update.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.NameNotBoundException;
import com.sun.sgs.app.ObjectNotFoundException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a Player.
 */
public class DSPlayer implements ClientSessionListener, Serializable, ZonedPlayer {

    private static final long serialVersionUID = 1L;

    public static final String MESSAGE_CHARSET = "UTF-8";
    
    private static final Logger logger =
            Logger.getLogger(DSPlayer.class.getName());

    /**
     * Reference to the timeout object returned by the world when the player left; null when none
     * was produced or no world was reachable, and read only through getDCT.
     */
    private ManagedReference<DisconnectedTimeout> dct = null;
    
    /**
     * Holds login state; its isLoggedIn result decides whether receivedMessage parses a login
     * message or a game command.
     */
    protected LoginValidation logVal = new LoginValidation();
    
    private PandaListener pandaListener = new PandaListener();
    
    /**
     * Start of a player's data-manager binding name, followed by the session name, e.g.
     * DSPlayer.alice; DSWorld reads players back with the same prefix.
     */
    protected static final String PLAYER_BIND_PREFIX = "DSPlayer.";

    /**
     * Reference to the ClientSession.
     */
    private ManagedReference<ClientSession> currentSessionRef = null;

    private ManagedReference<DSWorld> worldRef = null;
    
    private ManagedReference<Planet> currentPlanetRef = null;

    /**
     * Packet builder shared by all inventory packets; each packet runs start, arguments, end
     * before the next one begins.
     */
    private PandaCommander general = new PandaCommander();
    
    /**
     * Choose the message-handling branch: inWorld is tested before inGame, and both are cleared on
     * disconnect.
     */
    private boolean inGame = false, inWorld = false;
    
    private String playerName;
    
    /**
     * Position and heading; DSWorld's POS and SPH handlers write them, and onZoneJoin sends them
     * to other zone members.
     */
    public float x, y, h;
    
    public ManagedReference<InventoryManager> invManager;

    /**
     * Creates a player at the origin with a new inventory manager of the same name, marking this
     * object for update first.
     */
    public DSPlayer(String pName) {
        AppContext.getDataManager().markForUpdate(this);
        playerName = pName;
        x = 0;
        y = 0;
        h = 0;
        invManager = AppContext.getDataManager().createReference(new InventoryManager(pName));
    }

    @Override
    public void receivedMessage(ByteBuffer message) {
        // Decoding consumes all remaining bytes of the buffer.
        String command = decodeString(message);
        
         if (!logVal.isLoggedIn()) {
            logVal.parseMessage(command);
            // A rejected login removes the session object and the player's binding; the binding
            // name is built first because it comes from the session, which is cleared last.
            if (logVal.needsDisconnected()) {
                logVal.logout();
                String playerBinding = PLAYER_BIND_PREFIX + getSession().getName();
                AppContext.getDataManager().removeObject(getSession());
                AppContext.getDataManager().removeBinding(playerBinding);
                setSession(null);
            } else if (logVal.isLoggedIn()) {
                finishLogin();
            }
        }else if ( inWorld ) {
            // In the world the first three characters pick the command, so a command must be at
            // least three characters long.
            logger.log(Level.INFO, "received command: {0}", command.substring(0, 3));
            
            if ( command.substring(0,3).equals("ANG") ) {  //Create Tag
                String tagName = command.substring(3);
                invManager.get().CreateTag(tagName);
                System.out.print("--->>> create an new group: " + tagName + ".\n");
                
            }
            else if ( command.substring(0,3).equals("ANI") ) {  //Create Item
                DataManager dataMgr = AppContext.getDataManager();
                dataMgr.markForUpdate(this);
                
                // the digit after the command gives the tag name length
                int tagEnd = 3+1+Integer.parseInt(Character.toString(command.charAt(3))) ;
                String tagName = command.substring(4,tagEnd);
                String itemName = command.substring(tagEnd+1,command.length()-1);
                invManager.get().AddItemWithTag(itemName,1,tagName);
                
            }
            else if ( command.substring(0,3).equals("GET") ) {  //Get Item
                DataManager dataMgr = AppContext.getDataManager();
                dataMgr.markForUpdate(this);
                
                // Same layout as ANI; the tag length only locates where the item name starts, and
                // the tag sent back is the one stored on the item.
                int tagEnd = 3+1+Integer.parseInt(Character.toString(command.charAt(3))) ;
                String itemName = command.substring(tagEnd+1,command.length()-1);
                InventoryItem item = invManager.get().GetItem(itemName);
                sendInventoryItem(item.belongTo, item);
                
            }
            else if ( command.substring(0,3).equals("DLG") ) {  //Delete Tag
                DataManager dataMgr = AppContext.getDataManager();
                dataMgr.markForUpdate(this);
                
                String tagName = command.substring(3);
                // A missing tag is printed and ignored, so the handler carries on.
                try {
                    invManager.get().DeleteTag(tagName);
                }catch (NameNotBoundException error) {
                    System.out.print("There is no such tag...");
                }
                
            }
            else if ( command.substring(0,3).equals("MVI") ) {  //Move Item to Tags
                DataManager dataMgr = AppContext.getDataManager();
                dataMgr.markForUpdate(this);
                
                // One character after MVI is skipped and the rest is item;tag@tag, e.g. MVI
                // sword;a@b sets tag a and then tag b on sword.
                String[] itemAndTags = (command.substring(4)).split(";"),tagNames;
                tagNames = itemAndTags[1].split("@");
                for (int i=0;i<tagNames.length;i++){
                    invManager.get().ItemSetTag(itemAndTags[0], tagNames[i]);
                }
                return;
            }
            else if ( pandaListener.ParseMessage(this,this.getClass(), command) ) {
                    System.out.print("ParseMessage 1\n");
                    return;
            }
        }
        else if ( inGame ) {
            if ( pandaListener.ParseMessage(this, this.getClass(), command) ) {
                System.out.print("ParseMessage 2\n");
                return;
            }
        }
    }
    
    /**
     * Clears state and logs out, then asks the world to remove this player and keeps a reference
     * to the returned timeout; a NullPointerException from a missing world reference leaves dct
     * null.
     */
    public void disconnected(boolean graceful) {
        inWorld = false;
        inGame = false;
        logVal.logout();
        
        try {
            dct = AppContext.getDataManager().createReference(worldRef.get().removePlayer(this, graceful));
        }catch ( NullPointerException error) {
                dct = null;
        }       
        
        setSession(null);
        logger.log(Level.INFO, "Disconnected: {0}", this);
    }
    
    /**
     * Sends only while a session is attached, so messages to a disconnected player are dropped.
     */
    public void relaySend(String msg) {
        if (getSession() != null)
            getSession().send(encodeString(msg));
    }
    
    public String getName() {
        return playerName;
    }
    
    public ClientSession getSession() {
        if (currentSessionRef == null)
            return null;
        else
            return currentSessionRef.get();
    }

    /**
     * Marks this object for update before replacing the reference; null detaches the player from
     * any session.
     */
    protected void setSession(ClientSession session) {
        DataManager dataMgr = AppContext.getDataManager();
        dataMgr.markForUpdate(this);

        if (session != null) {
            currentSessionRef = dataMgr.createReference(session);
        } else {
            currentSessionRef = null;
        }
        
        logger.log( Level.INFO, "Set session for {0} to {1}", new Object[] {
            this, session
        });
    }
    
    /**
     * Needs worldRef, which DarkspaceServer.loggedIn sets before the session listener receives any
     * message.
     */
    public void enterWorld() {
        worldRef.get().addPlayerToWorld(this);
        inWorld = true;
    }
    
    /**
     * Only records the planet; enterGame then adds the player to that planet's game.
     */
    public void enterPlanet(Planet planet) {
        currentPlanetRef = AppContext.getDataManager().createReference(planet);
    }
    
    /**
     * enterPlanet must run first, as currentPlanetRef starts null.
     */
    public void enterGame() {
        currentPlanetRef.get().addPlayerToGame(this);
    }

    /**
     * Four messages give a joining zone member this player's name and then x, y and h, each as
     * name, the character with code 1, and the float text, e.g. X, alice, separator, 0.0.
     */
    public ByteBuffer[] onZoneJoin(ZonedObject zo) {
        ByteBuffer[] commands = new ByteBuffer[4];
        String name = logVal.getName();
        commands[0] = encodeString("N" + name);
        commands[1] = encodeString("X" + name + Character.toString((char)1) + Float.toString(x));
        commands[2] = encodeString("Y" + name + Character.toString((char)1) + Float.toString(y));
        commands[3] = encodeString("H" + name + Character.toString((char)1) + Float.toString(h));
        return commands;
    }

    /**
     * Tells other zone members to drop this player by name.
     */
    public ByteBuffer[] onZoneLeave(ZonedObject zo) {
        ByteBuffer[] commands = new ByteBuffer[1];
        commands[0] = encodeString("D" + logVal.getName());
        return commands;
    }

    /**
     * Zone messages are never handled here; false is always returned.
     */
    public boolean receiveZoneMsg(Channel c, ClientSession cs, String msg) {
        return false;
    }
    
    /**
     * Marks this object for update first; null clears the world reference.
     */
    protected void setWorldReference(DSWorld world) {
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);

        if (world == null)
            worldRef = null;
        else
            worldRef = dataManager.createReference(world);
    }
    
    /**
     * START is sent before any world or inventory work.
     */
    private void finishLogin() {
        getSession().send(encodeString("START"));

        //execute if player disconnected, but didn't logout, and reconnects, and the world is ready.
        if (getDCT() == null || getDCT().isExpired() || getDCT().getWorld() == null) {
            enterWorld();
            InventoryInitialize();
        }else {
            System.out.print("--->>> finishLogin(): is else\n");
            // Resuming an unexpired timeout: stop its timer, send START a second time, point this
            // player at the world the timeout saved, and let that world restore the player.
            getDCT().cancelTimeout(); //stop timer
            
            getSession().send(encodeString("START"));
            setWorldReference(getDCT().getWorld());
            
            worldRef.get().DisconnectedReconnect(this);
        }
    }
    
    /**
     * Replays the stored inventory: for each tag, one InventoryAddGroup packet and then one
     * InventoryAddItem packet per item in that tag, so the client sees a group before its items.
     */
    private void InventoryInitialize() {
        System.out.print("------>>> This is initialize of inventory\n");
        Set<String> tagSet = invManager.get().GetAllTags();
        Iterator<String> tagsItr = tagSet.iterator();
        while ( tagsItr.hasNext() ) {
            String tagName = tagsItr.next();
            general.StartFunctionPacket("inventory", "InventoryAddGroup");
            general.PrepareArg((short)1, tagName);
            this.relaySend(general.EndFunctionPacket());
            
            Set<ManagedReference<InventoryItem>> itemSet = invManager.get().GetAllItemsInTag(tagName);
            Iterator<ManagedReference<InventoryItem>> itemItr = itemSet.iterator();
            while ( itemItr.hasNext() ) {
                
                InventoryItem item = itemItr.next().get();
                sendInventoryItem(tagName, item);
            }
        }
    
    }
    
    /**
     * Sends the item to the client as an InventoryAddItem packet: tag, name and count.
     */
    private void sendInventoryItem(String tagName, InventoryItem item) {
        general.StartFunctionPacket("inventory", "InventoryAddItem");
        general.PrepareArg((short)1, tagName );
        general.PrepareArg((short)1, item.name );
        general.PrepareArg((short)2, Integer.toString(item.number));
        
        relaySend(general.EndFunctionPacket());
    }
    
    /**
     * Returns null when there is no reference or when the referenced timeout object has been
     * removed from the data store.
     */
    private DisconnectedTimeout getDCT() {
        if (dct == null) {
            return null;
        }

        try {
            return dct.get();
        } catch (ObjectNotFoundException ex) {
            return null;
        }
    }
    
    /**
     * Handles player connect to login the player.
     * <p>
     * If the player has logged in before, then their player file is used,
     * if not, then a new player file is created.
     */
    public static DSPlayer loggedIn(ClientSession session) {
        String playerBinding =
                PLAYER_BIND_PREFIX + session.getName();
        DataManager dataMgr = AppContext.getDataManager();

        DSPlayer player;
        // An existing binding means a returning player; otherwise a new player is created and
        // bound, so the next login with the same name finds it.
        try {
            // get the player and update the session
            player = (DSPlayer) dataMgr.getBinding(playerBinding);
        } catch (NameNotBoundException ex) {
            // need to create a new player file
            player = new DSPlayer(session.getName());
            logger.log(Level.INFO, "New player created: {0}", player);
            dataMgr.setBinding(playerBinding, player);
        }
        // The session is attached on both paths, replacing any reference left from an earlier
        // connection.
        player.setSession(session);
        return player;
    }

    /**
     * Converts the given string into {@code ByteBuffer} using the character
     * set represented by the {@code MESSAGE_CHARSET} constant.
     */
    protected static ByteBuffer encodeString(String s) {
        try {
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET +
                    " not found", e);
        }
    }

    /**
     * Converts the given ByteBuffer into a string using the character set
     * represented by the {@code MESSAGE_CHARSET} constant.
     */
    protected static String decodeString(ByteBuffer message) {
        try {
            // Copies from the buffer's position to its limit, leaving the buffer fully read.
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET +
                    " not found", e);
        }
    }
}
