/*
 * Minigame whose players share one reliable channel that the constructor creates, with this game
 * as the channel's listener. addPlayer joins a player to the channel and removePlayer takes them
 * off it, and a list of references tracks membership. endGame empties the channel and deletes it.
 * Messages starting with C are relayed as chat tagged with the sender's name; any other message is
 * treated as an exit request.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedReference;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A Minigame using a Channel.
 */
public class Game extends Minigame implements ChannelListener {
    private static final long serialVersionUID = 1L;

    public static final String MESSAGE_CHARSET = "UTF-8";
    
    public static final String PREFIX = "Game.";
    
    private ManagedReference<Channel> channelRef = null;
    
    private final ArrayList<ManagedReference<DSPlayer>> gamePlayers = 
                new ArrayList<ManagedReference<DSPlayer>>();

    public Game(String name) {
        super(name);
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        ChannelManager channelMgr = AppContext.getChannelManager();
        // Every Game uses the same channel name and registers itself as listener, so channel
        // messages reach receivedMessage below.
        Channel channel = channelMgr.createChannel("Game Channel1", this, Delivery.RELIABLE);
        channelRef = dataManager.createReference(channel); 
    }

    @Override
    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
        
        String cmd = decodeString(message);
        if ( cmd.charAt(0) == 'C' )
        {
            // The name length goes as one character ahead of the name, e.g. bob gives C, the
            // character with code 3, bob, then the text after C.
            channel.send(sender, encodeString("C"+(char)sender.getName().length()+sender.getName()+cmd.substring(1)));
        }
        else {
            System.out.printf("--->>> here to exit the game!\n");
            // Only ER gets a reply, XMG followed by the game type; other non-chat messages are
            // only printed.
            if ( cmd.charAt(0) == 'E' && cmd.charAt(1) == 'R' )
            {
                sender.send(encodeString("XMG"+getGameType()));
            }
        }
        
    }
    
    @Override
    public void startGame() {     
    
    }
    
    @Override
    public void endGame() {
        super.endGame();
        // All sessions leave before the channel object is removed from the data store.
        channelRef.get().leaveAll();
        AppContext.getDataManager().removeObject(channelRef.get());
    }
    
    @Override
    public void addPlayer(DSPlayer player) {
        ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
        channelRef.get().join(player.getSession());
        System.out.printf("--->>> [Player:%s] enter [Game:%s]\n", player.getName(), getGameType());
        // Duplicates are skipped, so adding a player twice keeps one entry.
        if (!gamePlayers.contains(ref))
            gamePlayers.add(ref);
    }
    
    
    @Override
    public void removePlayer(DSPlayer player) {
        ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
        channelRef.get().leave(player.getSession());
        if (gamePlayers.contains(ref))
            gamePlayers.remove(ref);
    }

    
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
