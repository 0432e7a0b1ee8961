/*
 * Zone for one game world: it tracks its players by name, owns the planet and pirate managers, and
 * listens on the zone channel for player messages. DSPlayer.enterWorld adds a player, who joins
 * the channel, is recorded and is registered with the ZoneManager zone named Galaxy 1. Removal
 * goes through finishRemovePlayer, which drops the player from the zone and then from the map.
 * receivedMessage relays chat and position updates to the channel and forwards planet and minigame
 * entry to the planet manager and the player.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a world in the Darkspace game.
 */
public class DSWorld extends Zone implements Serializable, ManagedObject, ChannelListener {

    private static final long serialVersionUID = 1L;

    public static final String MESSAGE_CHARSET = "UTF-8";
    
    private static final Logger logger =
            Logger.getLogger(DSWorld.class.getName());

    /**
     * Players keyed by session name; EPR and EMG look the sender up here, so those commands need
     * the sender to have entered the world.
     */
    private final HashMap<String, ManagedReference<DSPlayer>> players =
            new HashMap<String, ManagedReference<DSPlayer>>();
    
    private ManagedReference<PlanetManager> planetManagerRef;
    
    private ManagedReference<PirateManager> pirateManagerRef;

    /**
     * Creates a new world with a spawn planet and four spawned planets.
     */
    DSWorld(String name) {
        super(name);
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        PlanetManager planetManager = new PlanetManager();
        planetManagerRef = dataManager.createReference(planetManager);
        // The pirate manager is given the planet manager's reference, so that reference is created
        // first.
        pirateManagerRef = dataManager.createReference(new PirateManager(planetManagerRef));
        // One named spawn planet, then four calls to spawnPlanet.
        planetManager.addPlanet("Spawn #0");
        planetManager.spawnPlanet();
        planetManager.spawnPlanet();
        planetManager.spawnPlanet();
        planetManager.spawnPlanet();
        // This world is not yet in ZoneManager, so its planets enter its zone here
        for (String planetName : planetManager.getPlanetNames())
            moveObjectHere(planetManager.getPlanet(planetName), null);
    }

    @Override
    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
        DataManager dataManager = AppContext.getDataManager();
        String cmd = decodeString(message);
        // ThreeChar copes with short commands, but the CT test below still needs at least two
        // characters.
        String ThreeChar = cmd.substring(0, Math.min(3, cmd.length()));
        System.out.printf("--->>> Cmd: [%s]\n", cmd);
        // Not chained to the tests below: a CT message is relayed with the sender's name and the
        // code 1 separator in front of the text, and is then still tested against the other
        // commands.
        if ( cmd.substring(0,2).compareTo("CT") == 0 )
        {
            channel.send(sender, encodeString("CT"+sender.getName() + Character.toString((char)1) + cmd.substring(2) ) );
        }
        if (ThreeChar.compareTo("EPR") == 0) // Enter Planet
        {
            String planetName = cmd.substring(3);
            // The sender must already be in players.
            DSPlayer player = players.get(sender.getName()).get();
            planetManagerRef.get().AddPlayerToPlanet(player, planetName);
        }
        else if (ThreeChar.compareTo("EMG") == 0) // Enter Minigame
        {
            DSPlayer player = players.get(sender.getName()).get();
            // After entering the planet's game, the sender is told PWR.
            player.enterGame();
            sender.send(encodeString("PWR"));
        }
        else if (ThreeChar.compareTo("SPH") == 0) // set player's H value
        {
            // The player is loaded by its binding rather than from players, so this works for any
            // sender with a stored player.
            DSPlayer player = (DSPlayer)dataManager.getBinding( (DSPlayer.PLAYER_BIND_PREFIX) + sender.getName() );
            player.h = Float.valueOf(cmd.substring(3));
            channel.send(sender,encodeString("H"+sender.getName() + Character.toString((char)1) + cmd.substring(3)));
        }
                else if (ThreeChar.compareTo("POS") == 0) // set player's POS value
        {
            DSPlayer player = (DSPlayer)dataManager.getBinding( (DSPlayer.PLAYER_BIND_PREFIX) + sender.getName() );
            // Fields are split on the code 1 character: for POS, separator, 1.5, separator, 2.0
            // the parts are POS, 1.5 and 2.0, giving x 1.5 and y 2.0; the text after POS is
            // relayed unchanged behind the sender's name.
            String[] breaks = cmd.split(Character.toString((char)1));
            player.x = Float.valueOf(breaks[1]); player.y = Float.valueOf(breaks[2]);
            channel.send(sender,encodeString("POS"+sender.getName() + cmd.substring(3)));
        }
    }

    /**
     * Add a new player
     */
    public boolean addPlayerToWorld(DSPlayer newPlayer) {
        // The channel join comes before the reference is stored, so the player must already have a
        // session.
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        logger.log(Level.INFO, "{0} enters {1}", new Object[] {
            newPlayer, this
        });

        // join the Channel first
        channelRef.get().join(newPlayer.getSession());

        // Add the player
        players.put(newPlayer.getName(),
                dataManager.createReference(newPlayer));
        // Registers with the zone named Galaxy 1 whatever this world's name is; true is returned
        // on every path.
        ZoneManager.get().addPlayerToZone("Galaxy 1", newPlayer);
        return true;
    }
    
    public int getNumPlayers() {
        return players.size();
    }

    public boolean addPlayerToPlanet(DSPlayer player, Planet targetPlanet) {
        return targetPlanet.addPlayer(player);
    }
    
    /**
     * Removes the player at once and returns null, so this world creates no disconnect timeout;
     * the logout flag is not read.
     */
    public DisconnectedTimeout removePlayer(DSPlayer player, boolean logout) {
        finishRemovePlayer(player);
        
        return null;
    }
    
    /**
     * Called by DSPlayer.finishLogin on reconnect; it does nothing in this class.
     */
    protected void DisconnectedReconnect(DSPlayer player) {
    }
    
    protected void finishRemovePlayer(DSPlayer player) {
        logger.log(Level.INFO, "{0} leaves {1}", new Object[] {
            player, this
        });

        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);

        // The zone removal happens before the name is dropped from players.
        super.removePlayer(player);

        // Remove the player
        players.remove(player.getName());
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
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET +
                    " not found", e);
        }
    }
}
