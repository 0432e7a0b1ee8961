/*
 * Covers how a player enters a planet's minigame and what each of the four game types does with
 * chat, exits, scores and teardown. planetOfEachType collects one planet for each type 0 to 3, and
 * enterGame picks a planet with EPR and then enters with EMG. A game's channel is named Game
 * Channel plus its type plus one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ObjectNotFoundException;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Entering a planet's minigame, the four games, gifts, ending a game. */
public class MinigameTest extends ServerHarness {

    /** A planet of each game type, spawning planets until every type stands; fresh ones only if asked. */
    static Map<Integer, String> planetOfEachType(boolean fresh) {
        PlanetManager manager = planets();
        Map<Integer, String> byType = new HashMap<Integer, String>();
        // When fresh is set, existing planets are skipped. The first planet found of each type is
        // kept.
        for (String name : fresh ? new String[0] : manager.getPlanetNames())
            byType.putIfAbsent(manager.getPlanet(name).getType(), name);
        // Stops after 100 tries or once four types are found. A null from spawnPlanet is skipped.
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
        // The fourth CP field is the type, so type 0 maps to Game Channel1.
        assertNotNull(ann.channel("Game Channel" + (Integer.parseInt(planetsShown(ann).get(planet)[3]) + 1)));
    }

    @Test
    public void chatAndExitInEachGame() {
        Map<Integer, String> planets = planetOfEachType(false);
        Host.Session bob = login("bob");
        Host.Session amy = login("amy");
        String[] exits = {"XMGFootRace", "XMGx", "XMGPocketfulStar", "XMGWhacAMole"};
        for (int type = 0; type < 4; type++) {
            enterGame("bob", planets.get(type));
            String channel = "Game Channel" + (type + 1);
            // The channel's listener is the game itself, so amy is added directly instead of
            // through her client.
            Minigame game = (Minigame) bob.channel(channel).listener;
            game.addPlayer(player("amy"));
            bob.received.clear();
            amy.received.clear();
            host.send("bob", channel, "Chi");
            host.send("bob", channel, "ERx");
            // Type 2 is expected to relay no chat. The other types send C, char 3 and the sender's
            // name to every player, and after ERx only bob gets the game's XMG line.
            List<String> chat = type == 2 ? Arrays.<String>asList() : Arrays.asList(channel + ": C" + (char)3 + "bobhi");
            assertEquals(chat, amy.received);
            List<String> toBob = new ArrayList<String>(chat);
            toBob.add(exits[type]);
            assertEquals(toBob, bob.received);

            // Removing amy must also take her off the game channel.
            game.removePlayer(player("amy"));
            assertNull(amy.channel(channel));
        }
    }

    @Test
    public void pocketfulStarGiftsByScore() {
        Host.Session cy = login("cy");
        enterGame("cy", planetOfEachType(false).get(2));
        cy.received.clear();
        // Only the score 100 yields a gift. Neither 45 nor a non-number sends anything.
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
        List<Host.Chan> channels = new ArrayList<Host.Chan>();
        for (int type = 0; type < 4; type++) {
            enterGame("dan", planets.get(type));
            channels.add(dan.channel("Game Channel" + (type + 1)));
            pirates().attackPlanet(planets.get(type));
        }
        // Sixty seconds of drain bring all four planets to zero, but a planet with a running game
        // is expected to stay.
        host.advance(60000);
        for (String planet : planets.values()) {
            assertEquals(0, manager.getPlanet(planet).getPopulation());
            assertNotNull(manager.getPlanet(planet));
        }

        // Ending each game must close its channel for dan and delete the channel object from the
        // data store. After that, the emptied planets are razed within two seconds.
        for (Host.Chan channel : channels)
            ((Minigame) channel.listener).endGame();
        for (int type = 0; type < 4; type++)
            assertNull(dan.channel("Game Channel" + (type + 1)));
        for (Host.Chan channel : channels)
            try {
                AppContext.getDataManager().createReference(channel).get();
                fail(channel.name + " stays in the data store");
            } catch (ObjectNotFoundException expected) {
            }
        host.advance(2000);
        for (String planet : planets.values())
            assertNull(manager.getPlanet(planet));
    }
}
