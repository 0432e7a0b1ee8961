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
 * A minigame whose players share one reliable channel; this object is the channel's listener, so
 * every message sent on it arrives in receivedMessage.
 */
public class WhacAMole extends Minigame implements ChannelListener{
    private static final long serialVersionUID = 1L;

    public static final String MESSAGE_CHARSET = "UTF-8";
    
    public static final String PREFIX = "Game.";
    
    /** Channel reference for all players **/
    private ManagedReference<Channel> channelRef = null;
    
    private final ArrayList<ManagedReference<DSPlayer>> gamePlayers = new ArrayList<ManagedReference<DSPlayer>>();
    
    public WhacAMole(String name)
      {
      super(name);
      // get a reference to the data manager
      DataManager dataMgr = AppContext.getDataManager();
      // mark this instance as modified in the data store
      dataMgr.markForUpdate(this);
      
      ChannelManager channelMgr = AppContext.getChannelManager();
      // Because this object is passed as the listener, all traffic on the game channel is handled
      // here rather than by the sessions.
      Channel channel = channelMgr.createChannel("Game Channel4", this,
          Delivery.RELIABLE);
      channelRef = dataMgr.createReference(channel);
      }
    
    @Override
    public void receivedMessage(Channel channel, ClientSession sender,
        ByteBuffer message)
      {      	
      String cmd = decodeString(message);
    	// The first character selects the command, so an empty message throws here. A chat is
    	// echoed as 'C', then the sender name's length as one char, then the name, then the text.
    	// For example, "Chi" from "bob" becomes "C" + (char)3 + "bob" + "hi".
    	if(cmd.charAt(0) == 'C')	//User chat
    	  channel.send(sender, encodeString("C"+(char)sender.getName().length()+sender.getName()+cmd.substring(1)));
    	else
      	{
      	System.out.printf("--->>> here to exit the game!\n");
      	
      	// charAt(1) is only read when the first character is 'E', so a lone "E" throws, while
      	// other one-letter commands pass through.
      	if(cmd.charAt(0) == 'E' && cmd.charAt(1) == 'R')  // 'ER' Means Exit Room!!
          {
          // The reply to exit-room is "XMG" followed by the game type, sent to the sender alone.
          sender.send(encodeString("XMG"+getGameType()));
          }
      	}
      }

		@Override
		public void startGame()
		  {
		  }
		
		/**
		 * Sessions leave the channel, and the channel is removed, before this object is removed,
		 * because the channel reference is read from this object's own state.
		 */
		@Override
		public void endGame()
		  {
      // reflect our status change back to the parent
		  super.endGame();
      // remove all sessions from the game channel
      channelRef.get().leaveAll();
      // remove the game channel from the data store
      AppContext.getDataManager().removeObject(channelRef.get());
		  }

		@Override
		public void addPlayer(DSPlayer player)
		  {
      // get the player reference
			ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
			// join players into game channel
	    Channel channel = channelRef.get();
	    channel.join(player.getSession());
      // add player to the gamePlayers list
      System.out.printf("--->>> [Player:%s] enter [Game:%s]\n",player.getName(),getGameType());
      // Relies on references to the same player comparing equal, which keeps gamePlayers free of
      // duplicates. The session joins the channel even when the player is already listed.
      if(!gamePlayers.contains(ref))
        gamePlayers.add(ref);
		  }

		/**
		 * The session leaves the game channel, and the player leaves the list.
		 */
		@Override
		public void removePlayer(DSPlayer player)
		  {
      // get the player reference
      ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
      // the session leaves the game channel
      channelRef.get().leave(player.getSession());
      // remove the player from the gamePlayers list
      if(gamePlayers.contains(ref))
        gamePlayers.remove(ref);
		  }
		  
    /**
     * Utility function to translate a {@code String} into a byte 
     * buffer.
     */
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
    
    /**
     * Utility function to translate a byte buffer into a {@code String}.
     */
    protected static String decodeString(ByteBuffer message)
	    {
    	try
    	  {
        // Reads every remaining byte, so the buffer's position ends at its limit.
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
