/*
 * Turns the command line into a client count, a log-export flag, an optional seed and a port, then
 * listens on that port. When the count fits the number of player colors, one Game is built, that
 * many connections are accepted in order and handed to it, and the game is started. The socket
 * closes once startGame returns.
 */
package valrolia.server;

import java.net.ServerSocket;

/**
 * Server driver.
 * Reads the command-line options, waits for the clients and starts a Game instance.
 */
public class ValroLiaServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args[0].equals("-h")) {
            printUsage();
            System.exit(0);
        }

        System.out.println("d:\tValroLia Server is Running");

        //Read in client count, logging flag, seed and port from the command line
        if (args.length > 0) {
            // The first argument must parse as a whole number; otherwise the usage is printed and
            // the process exits with status 0.
            Long clientsCount = getLongArgument(0, args);
            if (clientsCount == null) {
                printUsage();
                System.exit(0);
            }

            int id = 1;
            // Boolean.valueOf yields false for anything but "true" in any case. A true or false
            // value uses position 1; otherwise the options are read starting at position 1.
            Boolean exportLogFile = getBooleanArgument(id, args);

            Long seed = null;
            Integer port = 8080;
            // A true flag consumes position 1, so options start at 2. For example, "3 true -s 2 -p
            // 8080" reads "-s 2", then "-p 8080".
            if (exportLogFile != null && exportLogFile) {
                id++;
                System.out.println("d:\tExporting log file to " + exportLogFile + ".");
            } else {
                if (exportLogFile != null && args[id].equalsIgnoreCase("false")) {
                    id++;
                }
                System.out.println("d:\tDo not export log.");
                exportLogFile = false;
            }

            for (int i = id; i < args.length; i += 2) {
                // A missing or non-numeric value skips the pair and leaves seed and port
                // unchanged, so a trailing "-p" keeps port 8080.
                Long value = getLongArgument(i + 1, args);
                if (value != null) {
                    if (args[i].equals("-s")) {
                        seed = value;
                        System.out.println("d:\tSeed set to " + seed + ".");
                    } else if (args[i].equals("-p")) {
                        port = value.intValue();
                        System.out.println("d:\tPort set to " + port + ".");
                    } else {
                        // An unknown flag with a numeric value prints the usage, but parsing goes
                        // on with the next pair.
                        printUsage();
                    }
                }
            }


            try (ServerSocket listener = new ServerSocket(port)) {
                // A count of zero, a negative count or more clients than player colors opens and
                // closes the socket without building a game.
                if (clientsCount >= 1 && clientsCount <= Protocol.PlayerColor.values().length) {
                    Game game = new Game(seed);
                    System.out.println("d:\tWaiting for " + clientsCount + " clients(s)");

                    for (int i = 0; i < clientsCount; i++) {
                        game.addPlayer(listener.accept());
                    }

                    game.startGame(exportLogFile);
                }
            }
        }
    }

    private static void printUsage() {
        System.out.println("usage: ttr-server.jar number-of-clients [use_logging] [-s seed] [-p port]");
        System.out.println("sample usage: ttr-server.jar 3 true -s 2 -p 8080");
    }

    /**
     * Returns null past the end of args; otherwise true only for "true" in any letter case, and
     * false for any other text.
     */
    private static Boolean getBooleanArgument(int position, String[] args) {
        if (position >= args.length) {
            return null;
        } else {
            try {
                return Boolean.valueOf(args[position]);
            } catch (Exception e) {
                System.err.println("d:\t" + args[position] + " is not a boolean value.");
                return false;
            }

        }
    }

    /**
     * Returns null past the end of args, and also, after printing an error line, for text that
     * Long.valueOf rejects.
     */
    private static Long getLongArgument(int position, String[] args) {
        if (position >= args.length) {
            return null;
        } else {
            try {
                return Long.valueOf(args[position]);
            } catch (Exception e) {
                System.err.println("d:\t" + args[position] + " is not an integer value.");
                return null;
            }
        }
    }
}
