/*
 * Tests the inventory two ways: through client commands, by checking the FNC packets a client is
 * sent when it logs in again, and through InventoryManager directly. group and item build the
 * exact expected packets, so results can be compared as strings or as sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.sgs.app.AppContext;

import host.Host;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The inventory commands, InventoryManager's rules, logging out and back in. */
public class InventoryTest extends ServerHarness {

    static String group(String tag) {
        return "FNC" + SEP + "inventory" + SEP + "InventoryAddGroup" + SEP + "1" + SEP + tag;
    }

    /**
     * Arguments follow PandaCommander's order: tag and name typed 1 for string, count typed 2 for
     * integer.
     */
    static String item(String tag, String name, int count) {
        return "FNC" + SEP + "inventory" + SEP + "InventoryAddItem" + SEP + "1" + SEP + tag + SEP + "1" + SEP + name + SEP + "2" + SEP + count;
    }

    static Host.Session relogin(String name) {
        host.disconnect(name);
        return login(name);
    }

    @Test
    public void inventoryCommandsOfASecondPlayer() {
        login("ann");
        login("bob");
        host.send("bob", "ANGbag");
        host.send("bob", "ANGbox");
        host.send("bob", "ANI3bag:gem:");
        host.send("bob", "MVI:gem;bag@box");
        host.send("bob", "ANI3bag:orb:");
        host.send("bob", "ANI3box:orb:");
        // The packets are compared as sets, so replay order does not matter. gem, moved from bag,
        // and a single orb are both expected under box, and none under bag.
        Host.Session bob = relogin("bob");
        assertEquals(new HashSet<String>(Arrays.asList(group("All"), group("bag"), group("box"), item("box", "gem", 1), item("box", "orb", 1))),
                new HashSet<String>(got(bob, "FNC")));

        host.send("bob", "GET3box:gem:");
        assertEquals(item("box", "gem", 1), last(bob));
        // Deleting All or an unknown group should change nothing. Deleting box should move gem
        // under All, which a GET naming box then reports.
        host.send("bob", "DLGAll");
        host.send("bob", "DLGnone");
        host.send("bob", "DLGbox");
        host.send("bob", "GET3box:gem:");
        assertEquals(item("All", "gem", 1), last(bob));

        // After the relogin, the box group is gone and orb has also moved to All.
        bob = relogin("bob");
        assertEquals(new HashSet<String>(Arrays.asList(group("All"), group("bag"), item("All", "gem", 1), item("All", "orb", 1))),
                new HashSet<String>(got(bob, "FNC")));
    }

    @Test
    public void logoutLeavesTheWorldAndLoginRestoresTheInventory() {
        login("cat");
        host.send("cat", "ANGkit");
        host.disconnect("cat");
        Host.Session dot = login("dot");
        // Once cat disconnects it has left the world, so dot is not told of it until cat returns
        // and both see each other.
        assertFalse(dot.received.contains("Ncat"));

        Host.Session cat = login("cat");
        assertTrue(cat.received.contains(group("kit")));
        assertTrue(cat.received.contains("Ndot"));
        assertTrue(dot.received.contains("Ncat"));
    }

    @Test
    public void inventoryManagerRules() {
        InventoryManager inventory = new InventoryManager("eve");
        // Repeated adds stack to 2, and each use spends one until the third use fails. An item
        // used up is expected to be gone from All.
        inventory.AddItem("potion", 1);
        inventory.AddItem("potion", 1);
        assertEquals(2, inventory.GetItem("potion").number);
        assertTrue(inventory.UseItem("potion"));
        assertTrue(inventory.UseItem("potion"));
        assertFalse(inventory.UseItem("potion"));
        assertTrue(inventory.GetAllItemsInTag("All").isEmpty());

        // Setting a total or a tag fails for a missing item or an unknown tag, and a failed retag
        // leaves map in All.
        assertFalse(inventory.SetItemTotal("potion", 5));
        inventory.AddItem("map", 1);
        assertTrue(inventory.SetItemTotal("map", 7));
        assertEquals(7, inventory.GetItem("map").number);
        assertFalse(inventory.ItemSetTag("map", "nowhere"));
        assertFalse(inventory.ItemSetTag("potion", "All"));
        assertEquals("All", inventory.GetItem("map").belongTo);

        // After zed is bound under BIND_PREFIX, the lookup returns that very object, while another
        // name gives a different one.
        InventoryManager zed = InventoryManager.getInventoryManager("zed");
        AppContext.getDataManager().setBinding(InventoryManager.BIND_PREFIX + "zed", zed);
        assertSame(zed, InventoryManager.getInventoryManager("zed"));
        assertNotSame(zed, InventoryManager.getInventoryManager("amy"));
    }
}
