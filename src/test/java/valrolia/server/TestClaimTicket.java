/*
 * Checks the model's destination ticket rules for one player on a seeded model, with shared
 * invariants on hand, car supply and score run after each test.
 */
package valrolia.server;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestClaimTicket {

    Model m;

    Model.Player p;

    Protocol.Route route;

    @Before
    public void init() {
        // A fixed seed makes the deck order, and so the drawn tickets, the same on every run.
        m = new Model(new Random(1));
        m.passengerCarDeck = m.new PassengerCarDeck();
        m.passengerCarDeck.topUpFaceUpPassengerCarDeck();
        this.p = m.new Player("A");

        p.color = Protocol.PlayerColor.Blue;
        // Cost 5 is worth 10 points, so a claim must leave 40 cars.
        this.route =new Protocol.Route(Protocol.Destination.Vancouver,
                Protocol.Destination.Calgary, 5, Protocol.PassengerCarColor.Blue);
    }

    @After
    public void after() {


        // Whatever a test did, no hand count and no car supply may go negative.
        for (int hc : p.passengerCarsHand) {
            Assert.assertTrue(hc >= 0);
        }
        Assert.assertTrue(p.passengerCars >= 0);

        // A player starting with 45 cars who claims the route must lose exactly its cost and score
        // exactly its value.
        if(route.claimedBy == p.color) {
            Assert.assertTrue(p.passengerCars == 45 - route.cost);
            Assert.assertTrue(p.score == route.calcScore());
        }
    }

    /**
     * At the start two of the drawn tickets must be kept and later one is enough; the ones not kept
     * go back under the ticket deck.
     */
    @Test
    public void testClaimDestinationTickets() throws Model.GameException {
        m.initDestinationTicketDeck();
        Protocol.DestinationTicket[] drawn = m.drawDestinationTicket(p);
        boolean[] keepFirst = {true, false, false};
        boolean refused = false;
        try {
            // Passing true marks the opening choice, where one kept ticket is too few, so the
            // model must throw.
            m.claimDestinationTickets(p, keepFirst, true);
        } catch (Model.GameException e) {
            refused = true;
        }
        Assert.assertTrue(refused);
        Assert.assertArrayEquals(new Protocol.DestinationTicket[] {drawn[0]}, m.claimDestinationTickets(p, keepFirst, false));
        Assert.assertEquals(Arrays.asList(drawn[0]), p.destinationTickets);
        // Indices 27 and 28 of a 29-long deck are its last two, so the returned tickets sit at the
        // end in draw order.
        Assert.assertEquals(Arrays.asList(drawn[1], drawn[2]), m.destinationTicketDeck.subList(27, 29));
        Assert.assertEquals(29, m.destinationTicketDeck.size());
    }



}
