/*
 * Checks planet growth ticks. A planet pushed past 1000 spawns one child that every client is
 * shown, and a space-locked planet grows by at most 6 over three five-second ticks. A log handler
 * also collects any growth message naming a planet the manager no longer has, and there must be
 * none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** Planets grow every 5 s, spawn a child past 1000, and grow slowly once space-locked. */
public class PlanetTest extends ServerHarness {

    @Test
    public void crowdedPlanetSpawnsAChildAndALockedOneGrowsSlowly() {
        Host.Session ann = login("ann");
        PlanetManager manager = planets();
        Planet parent = manager.getPlanet("Spawn #4");
        // The score of 100 should lift Spawn #4 past 1000, so the next tick adds Spawn #5 and
        // brings the parent back under 1000.
        parent.handleMinigameResult(100);
        host.advance(5000);
        assertEquals(6, manager.getNumPlanets());
        assertNotNull(manager.getPlanet("Spawn #5"));
        assertEquals(1, got(ann, "CPSpawn #5" + SEP).size());
        assertTrue(parent.getPopulation() < 1000);

        Planet spawn = manager.getPlanet("Spawn #0");
        // Spawns children of Spawn #0, at most 100, until spawnPlanet returns null, to fill its
        // space.
        for (int i = 0; i < 100 && manager.spawnPlanet("Spawn #0") != null; i++);
        assertTrue(spawn.isSpaceLocked());
        spawn.handleMinigameResult(100);
        int before = spawn.getPopulation();
        List<String> orphansGrown = new ArrayList<String>();
        Logger log = Logger.getLogger(Planet.class.getName());
        log.setLevel(Level.INFO);
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Pulls the planet name out of a growth line. A message that does not match is
                // left unchanged and ignored.
                String grown = record.getMessage().replaceFirst("^Population of planet (.*) is now: -?\\d+$", "$1");
                if (!grown.equals(record.getMessage()) && manager.getPlanet(grown) == null)
                    orphansGrown.add(grown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        host.advance(15000);
        assertTrue(spawn.getPopulation() - before <= 6);
        assertEquals(new ArrayList<String>(), orphansGrown);
    }
}
