import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Jobs 6, 7, 8 and 14: entering a planet's minigame, the four games, gifts, ending a game. */
public class MinigameTest extends ServerHarness {

    /** A planet of each game type, spawning planets until every type stands; fresh ones only if asked. */
    static Map<Integer, String> planetOfEachType(boolean fresh) {
        PlanetManager manager = planets();
        Map<Integer, String> byType = new HashMap<Integer, String>();
        for (String name : fresh ? new String[0] : manager.getPlanetNames())
            byType.putIfAbsent(manager.getPlanet(name).getType(), name);
        for (int i = 0; i < 100 && byType.size() < 4; i++) {
            String name = manager.spawnPlanet();
            if (name != null)
                byType.putIfAbsent(manager.getPlanet(name).getType(), name);
        }
        return byType;
    }

    static void enterGame(String name, String planet) {
        host.send(name, WORLD, "EPR" + planet);
        host.send(name, WORLD, "EMG");
    }

    @Test
    public void enteringAPlanetsMinigame() {
        Host.Session ann = login("ann");
        String planet = planets().getPlanetNames()[0];
        enterGame("ann", planet);
        assertEquals("PWR", last(ann));
        assertNotNull(ann.channel("Game Channel" + (Integer.parseInt(planetsShown(ann).get(planet)[3]) + 1)));
    }

    @Test
    public void chatAndExitInEachGame() {
        Map<Integer, String> planets = planetOfEachType(false);
        Host.Session bob = login("bob");
        String[] exits = {"XMGFootRace", "XMGx", "XMGPocketfulStar", "XMGWhacAMole"};
        for (int type = 0; type < 4; type++) {
            enterGame("bob", planets.get(type));
            String channel = "Game Channel" + (type + 1);
            bob.received.clear();
            host.send("bob", channel, "Chi");
            host.send("bob", channel, "ERx");
            if (type == 2)
                assertEquals(Arrays.asList(exits[type]), bob.received);
            else
                assertEquals(Arrays.asList(channel + ": C" + (char)3 + "bobhi", channel + ": " + exits[type]), bob.received);
        }
    }

    @Test
    public void pocketfulStarGiftsByScore() {
        Host.Session cy = login("cy");
        enterGame("cy", planetOfEachType(false).get(2));
        cy.received.clear();
        host.send("cy", "Game Channel3", "PRS45");
        host.send("cy", "Game Channel3", "PRSlots");
        host.send("cy", "Game Channel3", "PRS100");
        assertEquals(Arrays.asList("PRSSilver Star"), cy.received);
    }

    @Test
    public void endedGamesLeaveTheirClustersSoPiratesCanRazeTheirPlanets() {
        Host.Session dan = login("dan");
        PlanetManager manager = planets();
        Map<Integer, String> planets = planetOfEachType(true);
        List<Minigame> games = new ArrayList<Minigame>();
        for (int type = 0; type < 4; type++) {
            enterGame("dan", planets.get(type));
            games.add((Minigame) dan.channel("Game Channel" + (type + 1)).listener);
            pirates().attackPlanet(planets.get(type));
        }
        host.advance(60000);
        for (String planet : planets.values()) {
            assertEquals(0, manager.getPlanet(planet).getPopulation());
            assertNotNull(manager.getPlanet(planet));
        }

        for (Minigame game : games)
            game.endGame();
        for (int type = 0; type < 4; type++)
            assertNull(dan.channel("Game Channel" + (type + 1)));
        host.advance(2000);
        for (String planet : planets.values())
            assertNull(manager.getPlanet(planet));
    }
}
