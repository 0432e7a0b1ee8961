/*
 * Follows the first pirate attack, which lands on a planet with no game. It is announced once as a
 * PI line carrying target and strength, drains that much population each second, and razes the
 * emptied planet, so later clients see neither the planet nor its attack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** Pirates attack every 10 s, drain a planet, and raze it once it is empty. */
public class PirateTest extends ServerHarness {

    @Test
    public void pirateIsShownDrainsAndRazesAPlanetWithoutGames() {
        Host.Session ann = login("ann");
        PlanetManager manager = planets();
        host.advance(10000);
        String shown = got(ann, "PI").get(0);
        assertEquals(1, Collections.frequency(ann.received, shown));
        String[] attack = shown.substring(2).split(SEP);
        String target = attack[0];
        Planet planet = manager.getPlanet(target);
        assertTrue(planet.isUnderAttack());

        int before = planet.getPopulation();
        host.advance(1000);
        // Population stops at zero, so a drain larger than what is left gives 0.
        assertEquals(Math.max(0, before - Integer.parseInt(attack[1])), planet.getPopulation());

        // Waits up to sixty seconds for the raze.
        for (int i = 0; i < 60 && manager.getPlanet(target) != null; i++)
            host.advance(1000);
        assertNull(manager.getPlanet(target));

        Host.Session bob = login("bob");
        assertEquals("START", bob.received.get(0));
        assertTrue(bob.received.contains("Nann"));
        assertEquals(new HashSet<String>(Arrays.asList(manager.getPlanetNames())), planetsShown(bob).keySet());
        assertFalse(String.join("\n", got(bob, "PI")).contains("PI" + target + SEP));
    }
}
