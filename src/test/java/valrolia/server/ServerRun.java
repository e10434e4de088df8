package valrolia.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;

/**
 * Runs the server as users do: a child java process from the test class path, in a new temporary
 * working folder, with its output in server.out there. It must be a child, as the server calls
 * System.exit when a client leaves or the game ends.
 */
class ServerRun implements AutoCloseable {
    static final Jsonb jsonb = JsonbBuilder.create();
    final Path dir = Files.createTempDirectory("server");
    final int port;
    final Process process;

    /** The arguments are the client count and options; -p and a free loopback port are added. */
    ServerRun(String... args) throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ValroLiaServer.class.getName()));
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-p", String.valueOf(port)));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("server.out").toFile()).start();
    }

    String output() throws IOException {
        return Files.readString(dir.resolve("server.out"));
    }

    /** Connects once the server listens and waits for its welcome, so clients join in this order. */
    Client connect() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                Client client = new Client(new Socket(InetAddress.getLoopbackAddress(), port));
                client.next();
                return client;
            } catch (ConnectException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The client that is sent the next request, without reading its messages. */
    static Client asked(List<Client> clients) throws InterruptedException {
        for (int tries = 0; tries < 1000; tries++) {
            for (Client c : clients) {
                if (c.lines.stream().anyMatch(m -> "Request".equals(m.get("type")))) return c;
            }
            Thread.sleep(20);
        }
        fail("no client is asked");
        return null;
    }

    /** Two clients connect; returns them in turn order. */
    Client[] connected() throws Exception {
        List<Client> clients = Arrays.asList(connect(), connect());
        Client first = asked(clients);
        return new Client[] {first, clients.get(0) == first ? clients.get(1) : clients.get(0)};
    }

    /** Two clients connect and join as players; returns them in turn order. */
    Client[] joined() throws Exception {
        Client[] players = connected();
        Client first = players[0], second = players[1];
        first.request();
        first.send("Join first Player");
        second.request();
        second.send("Join second Player");
        return players;
    }

    /** As joined, and both keep their starting tickets, so the first is asked for a turn. */
    Client[] playing() throws Exception {
        Client[] players = joined();
        for (Client p : players) {
            p.request();
            p.send("ClaimDestinationTickets true true true");
        }
        asked(Arrays.asList(players[0]));
        return players;
    }

    static int number(Object value) {
        return ((Number) value).intValue();
    }

    @Override
    public void close() throws IOException {
        process.destroyForcibly();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /** A plain socket client; its JSON lines are read in the background. */
    static class Client {
        final PrintWriter out;
        final BlockingQueue<Map<String, Object>> lines = new LinkedBlockingQueue<>();

        @SuppressWarnings("unchecked")
        Client(Socket socket) throws IOException {
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(jsonb.fromJson(line, Map.class));
                    }
                } catch (IOException e) {
                    // the server closed the connection
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String command) {
            out.println(command);
        }

        Map<String, Object> next() throws InterruptedException {
            Map<String, Object> message = lines.poll(20, TimeUnit.SECONDS);
            assertNotNull("no message from the server", message);
            return message;
        }

        /** Skips to the next message that matches. */
        Map<String, Object> next(Predicate<Map<String, Object>> wanted) throws InterruptedException {
            Map<String, Object> message = next();
            while (!wanted.test(message)) message = next();
            return message;
        }

        Map<String, Object> request() throws InterruptedException {
            return next(m -> "Request".equals(m.get("type")));
        }

        /** The next answer or notice of that turn type, a success or an error. */
        Map<String, Object> reply(String turnType) throws InterruptedException {
            return next(m -> "Info".equals(m.get("type")) && turnType.equals(m.get("turnType")));
        }
    }
}
