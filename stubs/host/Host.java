/*
 * Stand-in for the server platform: an in-memory host behind the com.sun.sgs.app API. It keeps
 * bindings and references, runs tasks one at a time on a clock that the caller moves, keeps
 * channels and client sessions, and plays the clients' part for the console and the tests.
 */

package host;

import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.AppListener;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.NameNotBoundException;
import com.sun.sgs.app.ObjectNotFoundException;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;
import com.sun.sgs.app.TaskManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps every binding, reference, task, channel and session in memory on one thread, and passes
 * each call into the application through call, which logs and drops what it throws. Tasks wait in
 * a queue ordered by due time and then by creation order, and they run only when advance moves the
 * clock, so scheduled work does nothing until the console or a test calls advance.
 */
public class Host implements DataManager, ChannelManager, TaskManager {

    private static final Logger logger = Logger.getLogger(Host.class.getName());

    /** Where the console's lines go, or null for none. */
    private final PrintStream out;

    private final Map<String, Object> bindings = new HashMap<String, Object>();
    private final Set<Object> removed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final PriorityQueue<Scheduled> tasks = new PriorityQueue<Scheduled>();
    private long now = 0;
    private long order = 0;
    private AppListener listener;

    public Host(PrintStream out) {
        this.out = out;
        AppContext.install(this, this, this);
    }

    /** Starts the listener that the properties file names, as the platform does. */
    public void boot(String propertiesFile) throws IOException, ReflectiveOperationException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(propertiesFile)) {
            props.load(reader);
        }
        listener = (AppListener) Class.forName(props.getProperty("com.sun.sgs.app.listener"))
                .getDeclaredConstructor().newInstance();
        call(() -> listener.initialize(props));
    }

    //******************** Clients ********************//

    public Session connect(String name) {
        Session session = new Session(name);
        sessions.put(name, session);
        call(() -> session.listener = listener.loggedIn(session));
        return session;
    }

    /** The client sends text on its session. */
    public void send(String name, String text) {
        Session session = connected(name);
        if (session != null)
            call(() -> session.listener.receivedMessage(encode(text)));
    }

    /** The client sends text on the channel of that name that it joined last. */
    public void send(String name, String channelName, String text) {
        Session session = connected(name);
        Chan channel = session == null ? null : session.channel(channelName);
        if (channel == null)
            logger.log(Level.WARNING, "{0} is not in {1}", new Object[] {name, channelName});
        else
            call(() -> channel.listener.receivedMessage(channel, session, encode(text)));
    }

    public void disconnect(String name) {
        Session session = connected(name);
        if (session != null) {
            call(() -> session.listener.disconnected(true));
            drop(session);
        }
    }

    private Session connected(String name) {
        Session session = sessions.get(name);
        if (session != null && session.connected)
            return session;
        logger.log(Level.WARNING, "{0} is not connected", name);
        return null;
    }

    private void drop(Session session) {
        session.connected = false;
        removed.add(session);
        for (Chan channel : new ArrayList<Chan>(session.channels))
            channel.leave(session);
        print(session.name + " disconnected");
    }

    //******************** Clock ********************//

    /** Runs every task due within the next ms milliseconds, in time order. */
    public void advance(long ms) {
        long until = now + ms;
        while (!tasks.isEmpty() && tasks.peek().due <= until) {
            Scheduled next = tasks.poll();
            if (next.cancelled)
                continue;
            now = next.due;
            call(next.task);
            if (next.period > 0 && !next.cancelled) {
                next.due += next.period;
                next.order = order++;
                tasks.add(next);
            }
        }
        now = until;
    }

    /** Each call into the application runs alone; what it throws is logged and dropped. */
    private void call(Task task) {
        try {
            task.run();
        } catch (Exception e) {
            logger.log(Level.WARNING, "The application threw", e);
        }
    }

    @Override
    public void scheduleTask(Task task, long delay) {
        tasks.add(new Scheduled(task, now + delay, 0));
    }

    @Override
    public PeriodicTaskHandle schedulePeriodicTask(Task task, long delay, long period) {
        Scheduled scheduled = new Scheduled(task, now + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    private final class Scheduled implements PeriodicTaskHandle, Comparable<Scheduled> {
        private final Task task;
        private final long period;
        private long due;
        private long order = Host.this.order++;
        private boolean cancelled = false;

        Scheduled(Task task, long due, long period) {
            this.task = task;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int compareTo(Scheduled other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }

    //******************** Data ********************//

    @Override
    public void setBinding(String name, Object object) {
        // Any object is bound here, while the platform accepts only managed objects that are
        // serializable.
        bindings.put(name, object);
    }

    @Override
    public Object getBinding(String name) {
        if (!bindings.containsKey(name))
            throw new NameNotBoundException(name);
        return bindings.get(name);
    }

    @Override
    public void removeBinding(String name) {
        // An unbound name is ignored here, unlike the platform, which throws
        // NameNotBoundException.
        bindings.remove(name);
    }

    @Override
    public void removeObject(Object object) {
        removed.add(object);
        if (object instanceof Session && ((Session) object).connected) {
            Session session = (Session) object;
            drop(session);
            scheduleTask(() -> session.listener.disconnected(false), 0);
        }
    }

    /**
     * This body is empty because objects stay in memory and there is nothing to write back, unlike
     * the platform, which stores the object's changes when the task commits.
     */
    @Override
    public void markForUpdate(Object object) {
    }

    @Override
    public <T> ManagedReference<T> createReference(T object) {
        // Only null is refused here, while the platform also refuses an object that is not a
        // managed object.
        if (object == null)
            throw new NullPointerException("null reference");
        return new Ref<T>(object);
    }

    private final class Ref<T> implements ManagedReference<T> {
        private final T object;

        Ref(T object) {
            this.object = object;
        }

        @Override
        public T get() {
            if (removed.contains(object))
                throw new ObjectNotFoundException(object.toString());
            return object;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Ref && ((Ref<?>) other).object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }

    //******************** Channels and sessions ********************//

    @Override
    public Channel createChannel(String name, ChannelListener channelListener, Delivery delivery) {
        // The delivery argument is ignored, and each call makes a new channel even when the name
        // is already in use, unlike the platform, which refuses a name that already exists.
        return new Chan(name, channelListener);
    }

    public final class Chan implements Channel {
        public final String name;
        public final ChannelListener listener;
        private final Set<Session> members = new LinkedHashSet<Session>();

        Chan(String name, ChannelListener listener) {
            this.name = name;
            this.listener = listener;
        }

        @Override
        public void join(ClientSession session) {
            Session member = (Session) session;
            if (member.connected && members.add(member)) {
                member.channels.add(this);
                print(member.name + " joined " + name);
            }
        }

        @Override
        public void leave(ClientSession session) {
            if (members.remove(session)) {
                ((Session) session).channels.remove(this);
                print(((Session) session).name + " left " + name);
            }
        }

        @Override
        public void leaveAll() {
            for (Session member : new ArrayList<Session>(members))
                leave(member);
        }

        @Override
        public void send(ClientSession sender, ByteBuffer message) {
            String text = decode(message);
            for (Session member : new ArrayList<Session>(members))
                member.receive(name + ": " + text);
        }
    }

    public final class Session implements ClientSession {
        private final String name;
        private ClientSessionListener listener;
        private boolean connected = true;
        private final List<Chan> channels = new ArrayList<Chan>();
        /** What the client got: TEXT from its session, CHANNEL: TEXT from a channel. */
        public final List<String> received = new ArrayList<String>();

        Session(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void send(ByteBuffer message) {
            receive(decode(message));
        }

        private void receive(String line) {
            if (connected) {
                received.add(line);
                print(name + " <- " + line);
            }
        }

        /** The channel of that name that this client joined last, or null. */
        public Chan channel(String channelName) {
            for (int i = channels.size() - 1; i >= 0; i--)
                if (channels.get(i).name.equals(channelName))
                    return channels.get(i);
            return null;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public String toString() {
            return "Session[" + name + "]";
        }
    }

    private void print(String line) {
        if (out != null)
            out.println(line);
    }

    private static ByteBuffer encode(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(ByteBuffer message) {
        return StandardCharsets.UTF_8.decode(message.duplicate()).toString();
    }
}
