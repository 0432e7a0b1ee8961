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

/** StarCollector minigame
 */

public class StarCollector extends Minigame implements ChannelListener {
	
	/**
     * The version of the serialized form of this class. 
     */		
	private static final long serialVersionUID = 1;
	
	/**
     * The character encoding used for messages.
     */
	public static final String MESSAGE_CHARSET = "UTF-8";

	/**
     * The name prefix of this class.
     */
	public static final String PREFIX = "StarCollector.";
	/**
     * ManagedReference for the Channel for this game
     */
	private ManagedReference<Channel> channelRef = null;
	
    /** 
     * The StarCollector players of the game
     */
	private final ArrayList<ManagedReference<DSPlayer>> gamePlayers = new ArrayList<ManagedReference<DSPlayer>>();

	/**
	 * Constructor in here
	 */
	public StarCollector(String name) {
		super(name);
		
		DataManager dataManager = AppContext.getDataManager();
		// Marks this game as changed within the current transaction.
		dataManager.markForUpdate(this);
		ChannelManager channelMgr = AppContext.getChannelManager();
		
		// This game receives its own channel's messages through receivedMessage.
		Channel channel = channelMgr.createChannel("Game Channel2", this,Delivery.RELIABLE);
		
		channelRef = dataManager.createReference(channel);
		
	}

	/**
	 * Handles all events that occurred in the game
	 */
	public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) 
	{
		String cmd = decodeString(message);
		// Relayed messages carry the sender's name length as one char, then the name, then the
		// payload. Sender "Ann" with "C12" becomes "C", (char)3, "Ann", "12". Receivers use the
		// length to split the name from the payload.
		if(cmd.length() > 0 && cmd.charAt(0) == 'C') //StarCollector, forward to all players
                {
                    // The length is cast to char, so a name longer than 65535 characters would
                    // wrap.
                    channel.send(sender, encodeString("C" + (char)sender.getName().length()
                        + sender.getName() + cmd.substring(1)));
                    
                  
                }
		else    //Player wants to exit
                {
                    System.out.printf("--->>> here to exit the game!\n");
                    // Only messages that start with "ER" and have a third character count as an
                    // exit; any other non-C message is ignored.
                    if(cmd.length() > 2 && cmd.charAt(0)=='E' && cmd.charAt(1)=='R')
                    {
                        // The third character is echoed back to the sender alone, so "ERx" becomes
                        // "XMGx".
                        sender.send(encodeString("XMG" + cmd.charAt(2)));
                    }
                }
	}

	/**
	 * Start the game. Currently does nothing.
	 */
	@Override
	public void startGame() 
	{
	}

	/**
	 * End the game: empties and removes the channel; its cluster then removes the game
	 */
        @Override
	public void endGame() 
        {
            super.endGame();
            // Every session leaves the channel; the cluster removes this game a second later.
            channelRef.get().leaveAll();                               //Reset channel
            AppContext.getDataManager().removeObject(channelRef.get());  //Remove the channel
	}

	/**
	 * Add a new player to the game.
	 * parameters player
	 */
	@Override
	public void addPlayer(DSPlayer player) {
		ManagedReference<DSPlayer> ref=AppContext.getDataManager().createReference(player);
                // The session joins the channel on every call. The player list stays free of
                // duplicates.
                channelRef.get().join(player.getSession());
                
                System.out.printf("--->>> [Player:%s] enter [Game:%s]\n", player.getName(), getGameType());
		if(gamePlayers.contains(ref))
			return;
		gamePlayers.add(ref);
	}
	
	/**
	 * Remove a player from the game
	 * parameters player
	 */
	@Override
	public void removePlayer(DSPlayer player) {
		// The session leaves the channel, and the list entry is dropped.
		ManagedReference<DSPlayer> ref=AppContext.getDataManager().createReference(player);
		channelRef.get().leave(player.getSession());
		if(!gamePlayers.contains(ref))
			return;
		gamePlayers.remove(ref);
	}

	/**
    * Encodes string into UTF-8
    */
   protected static ByteBuffer encodeString(String s)
   {
       try 
       {
           return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
       } 
       catch (UnsupportedEncodingException e) 
       {
           throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
       }
   }
   
   /**
    * Decodes a ByteBuffer into UTF-8
    */
   protected static String decodeString(ByteBuffer message)
   {
       try 
       {
           // Reads all remaining bytes, which advances the buffer's position.
           byte[] bytes = new byte[message.remaining()];
           message.get(bytes);

           return new String(bytes, MESSAGE_CHARSET);
       } 
       catch (UnsupportedEncodingException e) 
       {
           throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
       }
   }
}
