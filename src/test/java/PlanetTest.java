import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;

/** Job 12: planets grow every 5 s, spawn a child past 1000, and grow slowly once space-locked. */
public class PlanetTest extends ServerHarness {

    @Test
    public void crowdedPlanetSpawnsAChildAndALockedOneGrowsSlowly() {
        Host.Session ann = login("ann");
        PlanetManager manager = planets();
        Planet parent = manager.getPlanet("Spawn #4");
        parent.handleMinigameResult(100);
        host.advance(5000);
        assertEquals(6, manager.getNumPlanets());
        assertNotNull(manager.getPlanet("Spawn #5"));
        assertEquals(1, got(ann, "CPSpawn #5" + SEP).size());
        assertTrue(parent.getPopulation() < 1000);

        Planet spawn = manager.getPlanet("Spawn #0");
        for (int i = 0; i < 100 && manager.spawnPlanet("Spawn #0") != null; i++);
        assertTrue(spawn.isSpaceLocked());
        spawn.handleMinigameResult(100);
        int before = spawn.getPopulation();
        host.advance(15000);
        assertTrue(spawn.getPopulation() - before <= 6);
    }
}
