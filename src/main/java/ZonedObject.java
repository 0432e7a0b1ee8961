import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ManagedObject;

import java.nio.ByteBuffer;

/**
 * Anything that can stand in a Zone. The join and leave messages are what a player who gains or
 * loses sight of it is sent; null means nothing to send.
 */
public interface ZonedObject extends ManagedObject {

    ByteBuffer[] onZoneJoin(ZonedObject zo);

    ByteBuffer[] onZoneLeave(ZonedObject zo);

    /**
     * @return true if the zone should repeat the message to its visible zones
     */
    boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg);
}
