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
 * This is the PocketfulStar class. It tracks data for PocketfulStar
 */

public class PocketfulStar extends Minigame implements ChannelListener {
	
	private static final long serialVersionUID = 1;

	public static final String MESSAGE_CHARSET = "UTF-8";
	
	public static final String BINDING = "Game.PocketfulStar";
	
	/**
	 * ManagedReference for the Channel for this game
	 */
	private ManagedReference<Channel> channelRef = null;
	/**
	 * PRS replies index this list by score level. Levels outside its bounds get no reply.
	 */
	private ArrayList<String> giftTable = new ArrayList<String>();
	private final ArrayList<ManagedReference<DSPlayer>> gamePlayers = new ArrayList<ManagedReference<DSPlayer>>();
	/**
	 * Constructor in here
	 */
	public PocketfulStar(String name) {
		super(name);
		
		DataManager dataManager = AppContext.getDataManager();
		// Marks this game as changed within the current transaction.
		dataManager.markForUpdate(this);
		ChannelManager channelMgr = AppContext.getChannelManager();
		
		Channel channel = channelMgr.createChannel("Game Channel3", this,Delivery.RELIABLE);
		
		channelRef = dataManager.createReference(channel);
		
		// Gifts by level, from level 0 upward
		giftTable.add("Stardust");
		giftTable.add("Bronze Star");
		giftTable.add("Silver Star");
		giftTable.add("Gold Star");
	}

	/**
	 * The function that handles all events that occurred in the game
	 */
	public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
		String cmd = decodeString(message);
		
		if( cmd.startsWith("PRS") ) //player ready set
		{
			//for confirmation
			int score;
			try
			{
				score = Integer.parseInt(cmd.substring(3));
			}
			catch (NumberFormatException e)
			{
				// Text after "PRS" that is not an integer is ignored without a reply.
				return;
			}
			
			// The level is the score divided by 30, rounded up. Scores 30, 45 and 0 give 1, 2 and
			// 0; -31 gives -1 and is rejected.
			int level = (int)Math.ceil(score/30.0);
			if(level < 0 || level >= giftTable.size())
				return;
			String giftName = giftTable.get(level);
			
			// The reply goes only to the player who sent the score.
			sender.send(encodeString("PRS" + giftName));
		}
		else if(cmd.startsWith("ER"))    //on exit
		{
			System.out.printf("--->>> here to exit the game!\n");
                        // The exit is acknowledged to the sender alone.
                        sender.send(encodeString("XMG" + getGameType()));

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
	public void endGame() {

            super.endGame();
            
            // Every session leaves the channel; the cluster removes this game a second later.
            channelRef.get().leaveAll();                               //Reset channel
            AppContext.getDataManager().removeObject(channelRef.get());  //Remove the channel

	}

	/**
	 * Add a new player to the game.
	 * when player enter one new game, join the game channel
	 * parameters player
	 */
	@Override
	public void addPlayer(DSPlayer player) {
		ManagedReference<DSPlayer> ref=AppContext.getDataManager().createReference(player);
		// The session joins the channel on every call. The player list stays free of duplicates.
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
