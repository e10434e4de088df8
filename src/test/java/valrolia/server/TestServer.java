package valrolia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valrolia.server.ServerRun.Client;

/**
 * The jobs a client does over the socket, against the server started as users start it.
 */
public class TestServer {

    @Test
    public void testLoggingFalseThenSeedAndPort() throws Exception {
        try (ServerRun server = new ServerRun("2", "false", "-s", "5")) {
            server.connect();
            String output = server.output();
            assertTrue(output, output.contains("Seed set to 5.") && output.contains("Port set to " + server.port + "."));
        }
    }
}
