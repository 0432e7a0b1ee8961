/*
 * Takes ZoneManager through zone creation, visibility between zones, player moves and
 * reconnection, checking the N and D lines clients get as players come into or go out of sight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;

/** ZoneManager's zones, their visibility, moves between them and reconnection. */
public class ZoneTest extends ServerHarness {

    @Test
    public void zoneManagerMovesShowsHidesAndReconnects() {
        ZoneManager zones = ZoneManager.get();
        Host.Session ann = login("ann");
        Host.Session bob = login("bob");
        Host.Session cy = login("cy");
        zones.newZone("Hall");
        zones.newZone("Gate");
        // A zone whose name is already taken is refused.
        assertFalse(zones.addZone(new Zone("Hall")));
        zones.showZones("Hall", "Gate");

        zones.movePlayerBetweenZones("Galaxy 1", "Hall", player("ann"));
        // Moving ann out of Galaxy 1 hides her from bob and bob from her, and moves her to the
        // Hall channel.
        assertTrue(bob.received.contains("Dann"));
        assertTrue(ann.received.contains("Dbob"));
        assertNotNull(ann.channel("Zone.HallChannel"));
        assertNull(ann.channel(WORLD));

        ann.received.clear();
        zones.movePlayerBetweenZones("Galaxy 1", "Gate", player("bob"));
        // Gate is visible from Hall, so bob's arrival is shown to ann. After hideZones the same
        // move sends her nothing.
        assertTrue(ann.received.contains("Nbob"));
        assertTrue(bob.received.contains("Nann"));

        ann.received.clear();
        zones.movePlayerBetweenZones("Gate", "Galaxy 1", player("bob"));
        assertTrue(ann.received.contains("Dbob"));

        zones.hideZones("Hall", "Gate");
        ann.received.clear();
        zones.movePlayerBetweenZones("Galaxy 1", "Gate", player("bob"));
        assertTrue(ann.received.isEmpty());

        cy.received.clear();
        zones.reconnectPlayer("Galaxy 1", player("cy"));
        assertEquals(5, got(cy, "CP").size());
        // Reconnecting resends cy's view: nine lines, five of them planets.
        assertEquals(9, cy.received.size());

        assertNotNull(zones.removeZone("Gate"));
        Zone gate = new Zone("Gate");
        assertTrue(zones.addZone(gate));
        zones.removeZone("Hall");
        zones.newZone("Dock");
        // A zone created after removals must not reuse gate's ID.
        assertNotEquals(gate.getZoneID(), zones.getZone("Dock").getZoneID());

        Planet planet = planets().getPlanet("Spawn #0");
        zones.showZones("Gate", "Dock");
        zones.addObjectToZone("Dock", planet);
        // Once Gate and Dock see each other, an object in Dock counts as visible from Gate.
        assertTrue(gate.isObjectVisibleFromZone(planet));
    }
}
