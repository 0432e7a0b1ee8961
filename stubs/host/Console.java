/*
 * Stand-in for the server platform: the console start. It boots the listener that the properties
 * file names on the in-memory host, reads one line of standard input for each client action, and
 * writes one line for each delivery to a client. Tasks follow the real clock between lines.
 *
 *   connect NAME  |  NAME: TEXT  |  NAME@CHANNEL: TEXT  |  disconnect NAME
 */

package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(System.out);
        host.boot(args.length > 0 ? args[0] : "server.properties");

        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        String end = new String("end of input"); // compared by identity, so no input line matches it
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(end);
        });
        reader.setDaemon(true);
        reader.start();

        long start = System.currentTimeMillis();
        long clock = 0;
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            long elapsed = System.currentTimeMillis() - start;
            host.advance(elapsed - clock);
            clock = elapsed;
            if (line == end)
                break;
            if (line != null)
                command(host, line);
        }
        System.out.flush();
    }

    private static void command(Host host, String line) {
        int colon = line.indexOf(": ");
        if (line.startsWith("connect "))
            host.connect(line.substring(8).trim());
        else if (line.startsWith("disconnect "))
            host.disconnect(line.substring(11).trim());
        else if (colon < 0)
            System.err.println("Unknown line: " + line);
        else {
            String who = line.substring(0, colon);
            String text = line.substring(colon + 2);
            int at = who.indexOf('@');
            if (at < 0)
                host.send(who, text);
            else
                host.send(who.substring(0, at), who.substring(at + 1), text);
        }
    }
}
