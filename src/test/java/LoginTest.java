/*
 * Checks the login path from first message onward: the START greeting, the world channel and
 * planet list, clients learning of each other, refusal of a bad first message, world chat,
 * movement broadcasts and function packets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.NameNotBoundException;

import host.Host;

import java.util.Arrays;

import org.junit.Test;

/** Start, login, a refused login, world chat, moving and turning, packets. */
public class LoginTest extends ServerHarness {

    @Test
    public void startShowsTheWorldChannelAndFivePlanets() {
        Host.Session ann = login("ann");
        assertEquals("START", ann.received.get(0));
        assertNotNull(ann.channel(WORLD));
        // Five CP lines are expected, and planetsShown must key them by five distinct names.
        assertEquals(5, got(ann, "CP").size());
        assertEquals(5, planetsShown(ann).size());
        assertTrue(planetsShown(ann).containsKey("Spawn #0"));
    }

    @Test
    public void loginExchangesPlayersAndSendsTheInventory() {
        Host.Session dan = login("dan");
        Host.Session eve = login("eve");
        // Each client gets the other's name plus X, Y and heading, all zero. The last line eve
        // gets is the All group packet.
        assertTrue(eve.received.containsAll(Arrays.asList("Ndan", "Xdan" + SEP + "0.0", "Ydan" + SEP + "0.0", "Hdan" + SEP + "0.0")));
        assertTrue(dan.received.containsAll(Arrays.asList("Neve", "Xeve" + SEP + "0.0", "Yeve" + SEP + "0.0", "Heve" + SEP + "0.0")));
        assertEquals("FNC" + SEP + "inventory" + SEP + "InventoryAddGroup" + SEP + "1" + SEP + "All", last(eve));
    }

    @Test
    public void refusedLoginDropsTheClientAndItsRecord() {
        Host.Session fay = host.connect("fay");
        host.send("fay", "HELLO");
        // A first message other than LGN drops the client and must unbind its DSPlayer, so after
        // host.advance(0) the same name logs in afresh.
        assertFalse(fay.isConnected());
        try {
            AppContext.getDataManager().getBinding("DSPlayer.fay");
            fail("the refused player's binding stays");
        } catch (NameNotBoundException expected) {
        }
        host.advance(0);
        assertEquals("START", login("fay").received.get(0));
    }

    @Test
    public void worldChatReachesEveryone() {
        Host.Session gus = login("gus");
        Host.Session hal = login("hal");
        host.send("gus", WORLD, "CThi");
        // World chat goes back to the sender as well, prefixed with the channel and the sender's
        // name.
        assertEquals(WORLD + ": CTgus" + SEP + "hi", last(gus));
        assertEquals(WORLD + ": CTgus" + SEP + "hi", last(hal));
    }

    @Test
    public void moveAndTurnAreBroadcastAndShownToLaterPlayers() {
        Host.Session ivy = login("ivy");
        Host.Session jon = login("jon");
        host.send("ivy", WORLD, "SPH90");
        host.send("ivy", WORLD, "POS" + SEP + "3" + SEP + "4");
        for (Host.Session session : Arrays.asList(ivy, jon))
            assertEquals(Arrays.asList(WORLD + ": Hivy" + SEP + "90", WORLD + ": POSivy" + SEP + "3" + SEP + "4"),
                    session.received.subList(session.received.size() - 2, session.received.size()));
        // Heading and position are the last two lines both clients get. A later player receives
        // them as floats.
        Host.Session kim = login("kim");
        assertTrue(kim.received.containsAll(Arrays.asList("Xivy" + SEP + "3.0", "Yivy" + SEP + "4.0", "Hivy" + SEP + "90.0")));
    }

    @Test
    public void functionPacketCallsThePlayersMethod() {
        Host.Session lou = login("lou");
        // A FNC packet naming relaySend with one string argument should echo that string to the
        // sender.
        host.send("lou", "FNC" + SEP + "player" + SEP + "relaySend" + SEP + "1" + SEP + "echo me");
        assertEquals("echo me", last(lou));
    }
}
