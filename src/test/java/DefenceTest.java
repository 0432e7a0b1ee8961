/*
 * Takes one planet through a pirate attack and checks two things: each minigame score lowers the
 * pirate's per-second drain by that score, and a score equal to the remaining strength ends the
 * attack and adds ten population per point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A planet's defence: won minigames weaken the attacking pirate, and its defeat pays the planet. */
public class DefenceTest extends ServerHarness {

    @Test
    public void wonGamesWeakenAndDefeatThePirate() {
        login("ann");
        Planet planet = planets().getPlanet("Spawn #0");
        planet.handleMinigameResult(100);
        assertTrue(pirates().attackPlanet("Spawn #0"));
        int before = planet.getPopulation();
        host.advance(1000);
        // The population lost over one second is taken as the pirate's strength, which a newly
        // logged-in client must see in its PI line.
        int strength = before - planet.getPopulation();
        assertTrue(login("bob").received.contains("PISpawn #0" + SEP + strength));

        // A score of 1 should cut the next second's drain by exactly one.
        planet.handleMinigameResult(1);
        before = planet.getPopulation();
        host.advance(1000);
        assertEquals(strength - 1, before - planet.getPopulation());

        before = planet.getPopulation();
        planet.handleMinigameResult(strength);
        assertFalse(planet.isUnderAttack());
        assertEquals(before + strength * 10, planet.getPopulation());
        assertFalse(login("cy").received.contains("PISpawn #0" + SEP + strength));
    }
}
