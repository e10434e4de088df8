/*
 * Starts the server as a child process for each test through ServerRun, with a fixed seed so deals
 * repeat. It drives the server through plain socket clients that send text commands and read JSON
 * maps. The helpers connected, joined and playing bring the clients to a given stage and return
 * them in turn order, so p[0] is always the one asked first. Answers are found with
 * reply(turnType), which skips unrelated messages, and the checks read fields such as errorCode,
 * player or drawnCards.
 */
package valrolia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valrolia.server.ServerRun.number;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import valrolia.server.ServerRun.Client;

/**
 * The jobs a client does over the socket, against the server started as users start it.
 */
public class TestServer {

    @Test
    public void testLoggingFalseThenSeedAndPort() throws Exception {
        // The arguments are the client count, the logging flag false and seed 5. server.out is
        // read only after connect() got the welcome, so the seed and port lines must already be
        // written by the time the server greets its first client.
        try (ServerRun server = new ServerRun("2", "false", "-s", "5")) {
            server.connect();
            String output = server.output();
            assertTrue(output, output.contains("Seed set to 5.") && output.contains("Port set to " + server.port + "."));
        }
    }

    /**
     * The first player to join picks Red. The second is refused as an Observer in a two-client
     * game, then refused again as Red because Red is taken; a plain Player then gets Blue. After a
     * refusal the command is sent again without reading another Request. Both players then receive
     * the same non-empty route list.
     */
    @Test
    public void testJoin() throws Exception {
        try (ServerRun server = new ServerRun("2", "-s", "1")) {
            Client[] players = server.connected();
            Client first = players[0], second = players[1];
            first.request();
            first.send("Join alice Player Red");
            assertEquals("Red", first.reply("Join").get("player"));
            assertEquals("alice", second.reply("Join").get("playerName"));
            second.request();
            second.send("Join bob Observer");
            assertEquals("RuleViolation", second.reply("Join").get("errorCode"));
            second.send("Join bob Player Red");
            assertEquals("RuleViolation", second.reply("Join").get("errorCode"));
            second.send("Join bob Player");
            assertEquals("Blue", second.reply("Join").get("player"));
            assertEquals("Blue", first.reply("Join").get("player"));
            List<?> routes = (List<?>) first.reply("ListAllRoutes").get("routes");
            assertFalse(routes.isEmpty());
            assertEquals(routes, second.reply("ListAllRoutes").get("routes"));
        }
    }

    @Test
    public void testStartingTickets() throws Exception {
        try (ServerRun server = new ServerRun("2", "-s", "1")) {
            Client[] p = server.joined();
            p[0].request();
            // Keeping one starting ticket of three is a RuleViolation, while keeping two is
            // accepted. The other player learns only drawnCardsCount, 2 here, and drawnCards is
            // absent, so the tickets stay hidden.
            p[0].send("ClaimDestinationTickets true false false");
            assertEquals("RuleViolation", p[0].reply("ClaimDestinationTickets").get("errorCode"));
            p[0].send("ClaimDestinationTickets true true false");
            assertEquals(2, ((List<?>) p[0].reply("ClaimDestinationTickets").get("drawnCards")).size());
            Map<String, Object> told = p[1].reply("ClaimDestinationTickets");
            assertEquals(2, number(told.get("drawnCardsCount")));
            assertNull(told.get("drawnCards"));
        }
    }

    /** Seed 7 deals a face-up row that holds a Rainbow and a White. */
    @Test
    public void testDrawCards() throws Exception {
        try (ServerRun server = new ServerRun("2", "-s", "7")) {
            Client[] p = server.playing();
            p[0].send("DrawPassengerCars true");
            Map<String, Object> hidden = p[0].reply("DrawPassengerCars");
            assertTrue((List<?>) hidden.get("faceUpPassengerCarDeck") + "", ((List<?>) hidden.get("faceUpPassengerCarDeck")).containsAll(Arrays.asList("Rainbow", "White")));
            // A Request whose turnType is DrawPassengerCars asks for the second card of the same
            // turn. Taking the face-up Rainbow then is refused, while White is accepted and shown
            // to both players, and only after that is p[1] given a Turn.
            assertEquals("DrawPassengerCars", p[0].request().get("turnType"));
            p[0].send("DrawPassengerCars false Rainbow");
            assertEquals("RuleViolation", p[0].reply("DrawPassengerCars").get("errorCode"));
            p[0].send("DrawPassengerCars false White");
            assertEquals("White", p[0].reply("DrawPassengerCars").get("drawnCard"));
            assertEquals("White", p[1].reply("DrawPassengerCars").get("drawnCard"));
            assertEquals("Turn", p[1].request().get("turnType"));
        }
    }

    /**
     * Drawing tickets mid-game gives three. Keeping none is refused, keeping one is accepted and
     * reported as a count of 1, and then the turn passes.
     */
    @Test
    public void testDrawTicketsMidGame() throws Exception {
        try (ServerRun server = new ServerRun("2", "-s", "1")) {
            Client[] p = server.playing();
            p[0].send("DrawDestinationTickets");
            assertEquals(3, ((List<?>) p[0].reply("DrawDestinationTickets").get("drawnCards")).size());
            p[0].send("ClaimDestinationTickets false false false");
            assertEquals("RuleViolation", p[0].reply("ClaimDestinationTickets").get("errorCode"));
            p[0].send("ClaimDestinationTickets true false false");
            assertEquals(1, number(p[0].reply("ClaimDestinationTickets").get("drawnCardsCount")));
            assertEquals("Turn", p[1].request().get("turnType"));
        }
    }

    @Test
    public void testClaimRoute() throws Exception {
        try (ServerRun server = new ServerRun("2", "-s", "1")) {
            Client[] p = server.playing();
            p[0].send("BoardState");
            List<?> hand = (List<?>) p[0].reply("BoardState").get("drawnPassengerCars");
            // drawnPassengerCars holds one count per color in PassengerCarColor order, so the
            // index of the first nonzero count names a color the hand holds. This relies on seed 1
            // dealing p[0] at least one card.
            int color = 0;
            while (number(hand.get(color)) == 0) color++;
            String colorName = Protocol.PassengerCarColor.values()[color].name();
            // Vancouver to Seattle is paid with a single card, as the 44 cars left of 45 and the
            // color count that drops by one show.
            p[0].send("ClaimRoute Vancouver Seattle " + colorName);
            assertEquals(Arrays.asList(colorName), p[0].reply("ClaimRoute").get("passengerCarColors"));
            assertEquals("Seattle", p[1].reply("ClaimRoute").get("d2"));
            p[0].send("BoardState");
            Map<String, Object> state = p[0].reply("BoardState");
            assertEquals(44, number(state.get("leftPassengerCars")));
            assertEquals(number(hand.get(color)) - 1, number(((List<?>) state.get("drawnPassengerCars")).get(color)));
            // p[1] is on turn by now, so the refusal comes from the claim on the same two cities
            // in reverse order and not from NotPlayersTurn.
            p[1].send("ClaimRoute Seattle Vancouver " + colorName);
            assertEquals("DoubleRouteClaimed", p[1].reply("ClaimRoute").get("errorCode"));
        }
    }

    @Test
    public void testQueriesAndErrors() throws Exception {
        try (ServerRun server = new ServerRun("2", "-s", "1")) {
            Client[] p = server.playing();
            // Queries are answered for the player who is off turn, while an action from that
            // player gets NotPlayersTurn.
            p[1].send("BoardState");
            assertEquals(true, p[1].reply("BoardState").get("success"));
            p[1].send("ListAllRoutes");
            assertFalse(((List<?>) p[1].reply("ListAllRoutes").get("routes")).isEmpty());
            p[1].send("DrawPassengerCars true");
            assertEquals("NotPlayersTurn", p[1].reply("DrawPassengerCars").get("errorCode"));
            // Each unknown command is answered with turnType Unknown and WrongTurnFormat. After
            // the third one, the next DrawPassengerCars notice must be a hidden draw and p[1] must
            // be asked next; reply() skips any answer to the DrawDestinationTickets command.
            for (int error = 0; error < 3; error++) {
                p[0].send("Hello");
                assertEquals("WrongTurnFormat", p[0].reply("Unknown").get("errorCode"));
            }
            p[0].send("DrawDestinationTickets");
            assertEquals(true, p[0].reply("DrawPassengerCars").get("hiddenDeck"));
            assertEquals("Turn", p[1].request().get("turnType"));
            p[1].send("DrawPassengerCars true");
            p[1].reply("DrawPassengerCars");
            // The same limit is checked during the second draw of a turn: p[1] has already drawn
            // once, and after three errors its hidden draw ends the turn.
            for (int error = 0; error < 3; error++) {
                p[1].send("Hello");
                assertEquals("WrongTurnFormat", p[1].reply("Unknown").get("errorCode"));
            }
            p[1].send("DrawPassengerCars true");
            assertEquals(true, p[1].reply("DrawPassengerCars").get("hiddenDeck"));
            assertEquals("Turn", p[0].request().get("turnType"));
        }
    }

    @Test
    public void testObserver() throws Exception {
        try (ServerRun server = new ServerRun("3", "-s", "1")) {
            List<Client> clients = new ArrayList<>(Arrays.asList(server.connect(), server.connect(), server.connect()));
            // With three clients, whichever one is asked first joins as the Observer, and the
            // other two join as players in the order they are asked.
            Client observer = ServerRun.asked(clients);
            clients.remove(observer);
            observer.request();
            observer.send("Join watcher Observer");
            for (List<Client> waiting = new ArrayList<>(clients); !waiting.isEmpty(); ) {
                Client c = ServerRun.asked(waiting);
                waiting.remove(c);
                c.request();
                c.send("Join player Player");
            }
            Client first = ServerRun.asked(clients);
            first.request();
            first.send("ClaimDestinationTickets true true true");
            Map<String, Object> result = first.reply("ClaimDestinationTickets");
            // The observer gets a ticket result equal to the player's own, drawn cards included,
            // unlike the opponent in testStartingTickets, which sees only a count.
            assertEquals(result, observer.reply("ClaimDestinationTickets"));
        }
    }

    /**
     * Two clients claim a route they can pay, else draw from the hidden deck, until the game ends.
     */
    @Test(timeout = 120000)
    public void testWholeGame() throws Exception {
        // Logging is on here, so the match logs checked at the end get written.
        try (ServerRun server = new ServerRun("2", "true", "-s", "3")) {
            Client[] p = server.playing();
            p[1].send("ListAllRoutes");
            List<?> routes = (List<?>) p[1].reply("ListAllRoutes").get("routes");
            Set<String> claimed = new HashSet<>();
            List<Integer> totals = new ArrayList<>();
            Map<?, ?>[] boards = new Map<?, ?>[2];
            boolean finalRound = false, winner = false;
            // Polls each client for 10 ms in turn until both have seen Game over. Turn requests
            // are answered with move(), and any other request, such as the second card of a draw,
            // gets a hidden draw. boards[i] keeps the last BoardState message that client
            // received, which move() reads.
            for (int over = 0; over < 2; ) {
                for (int i = 0; i < 2; i++) {
                    Map<String, Object> m = p[i].lines.poll(10, TimeUnit.MILLISECONDS);
                    if (m == null) continue;
                    finalRound |= "Final Round".equals(m.get("text"));
                    over += "Game over".equals(m.get("text")) ? 1 : 0;
                    if ("BoardState".equals(m.get("turnType"))) boards[i] = m;
                    if ("FinalScore".equals(m.get("turnType"))) {
                        totals.add(number(m.get("totalScore")));
                        winner |= (Boolean) m.get("winner");
                    }
                    if ("Request".equals(m.get("type"))) p[i].send("Turn".equals(m.get("turnType")) ? move(boards[i], routes, claimed) : "DrawPassengerCars true");
                }
            }
            // The game must have reached the final round and named at least one winner.
            assertTrue(finalRound && winner);
            // The server must exit on its own once the game is over.
            assertTrue(server.process.waitFor(20, TimeUnit.SECONDS));
            List<Integer> printed = new ArrayList<>();
            for (Matcher m = Pattern.compile("Total Score:\\s*(-?\\d+)").matcher(server.output()); m.find(); ) {
                printed.add(Integer.valueOf(m.group(1)));
            }
            // Both lists are sorted because scores can be printed and received in different
            // orders; only the set of totals must match.
            totals.sort(null);
            printed.sort(null);
            assertEquals(printed, totals);
            List<Path> logs;
            try (Stream<Path> files = Files.list(server.dir)) {
                // Only last_match.log and log_<number>.log count, and exactly two are expected.
                // Each one starts with the seed line written as a bare message by LogFormatter and
                // then holds one JSON object per line, the last one a FinalScore.
                logs = files.filter(f -> f.getFileName().toString().matches("last_match\\.log|log_\\d+\\.log")).collect(Collectors.toList());
            }
            assertEquals(2, logs.size());
            for (Path log : logs) {
                List<String> lines = Files.readAllLines(log);
                assertEquals("d:\tGame Server Seed:\t3", lines.get(0));
                // fromJson throws on a line that is not JSON, which fails the test.
                for (String line : lines.subList(1, lines.size())) ServerRun.jsonb.fromJson(line, Map.class);
                assertTrue(lines.get(lines.size() - 1).contains("\"FinalScore\""));
            }
        }
    }

    /** The first route left that the hand pays with one colour, else a hidden draw. */
    static String move(Map<?, ?> board, List<?> routes, Set<String> claimed) {
        // One count per color in PassengerCarColor order, so the index color names the card color.
        List<?> hand = (List<?>) board.get("drawnPassengerCars");
        for (Object o : routes) {
            Map<?, ?> r = (Map<?, ?>) o;
            int cost = number(r.get("cost"));
            for (int color = 0; color < hand.size(); color++) {
                String name = Protocol.PassengerCarColor.values()[color].name();
                // A route of color Rainbow accepts any single color. claimed.add runs last, so a
                // route is marked only when the hand and cars can pay for it. It returns false for
                // a route either player already chose, because both share the set, and each key
                // keeps d1 and d2 in list order. Example: 3 Blue cards, 45 cars and an unmarked
                // Blue route of cost 3 give "ClaimRoute d1 d2 Blue".
                if ((name.equals(r.get("color")) || "Rainbow".equals(r.get("color"))) && number(hand.get(color)) >= cost
                        && number(board.get("leftPassengerCars")) >= cost && claimed.add(r.get("d1") + " " + r.get("d2"))) {
                    return "ClaimRoute " + r.get("d1") + " " + r.get("d2") + " " + name;
                }
            }
        }
        // When no affordable route is left, take one card from the hidden deck.
        return "DrawPassengerCars true";
    }
}
