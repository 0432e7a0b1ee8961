import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedReference;

import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.BeforeClass;

/**
 * Boots DarkspaceServer on the stand-in host, as the console does, once for each test class: each
 * class runs in a JVM of its own, because ZoneManager keeps a static flag.
 */
public abstract class ServerHarness {

    static final String SEP = Character.toString((char)1);

    static final String WORLD = "Zone.Galaxy 1Channel";

    static Host host;

    @BeforeClass
    public static void boot() throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);
        host = new Host(null);
        host.boot("server.properties");
    }

    static Host.Session login(String name) {
        Host.Session session = host.connect(name);
        host.send(name, "LGN" + name);
        return session;
    }

    static List<String> got(Host.Session session, String prefix) {
        List<String> lines = new ArrayList<String>();
        for (String line : session.received)
            if (line.startsWith(prefix))
                lines.add(line);
        return lines;
    }

    static String last(Host.Session session) {
        return session.received.get(session.received.size() - 1);
    }

    /** Each planet that the client was shown, by name, with its fields name, x, y and type. */
    static Map<String, String[]> planetsShown(Host.Session session) {
        Map<String, String[]> planets = new HashMap<String, String[]>();
        for (String line : got(session, "CP")) {
            String[] fields = line.substring(2).split(SEP);
            planets.put(fields[0], fields);
        }
        return planets;
    }

    static DSPlayer player(String name) {
        return (DSPlayer) AppContext.getDataManager().getBinding(DSPlayer.PLAYER_BIND_PREFIX + name);
    }

    static DSWorld world() {
        return (DSWorld) ZoneManager.get().getZone("Galaxy 1");
    }

    static PlanetManager planets() {
        return managed(world(), "planetManagerRef");
    }

    static PirateManager pirates() {
        return managed(world(), "pirateManagerRef");
    }

    /** The world keeps its managers in private references. */
    @SuppressWarnings("unchecked")
    private static <T> T managed(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return ((ManagedReference<T>) f.get(owner)).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
