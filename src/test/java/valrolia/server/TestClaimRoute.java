/*
 * Checks how a player pays passenger car cards for a route by calling payPassengerCards directly
 * on a model built with a fixed seed. Each test fills the hand with addPassengerCarCard and tries
 * one payment. It then expects either a Model.GameException with the route left as it was, or the
 * route claimed by the player's color. after() then checks the counts that every outcome must
 * keep.
 */
package valrolia.server;

import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestClaimRoute {

    Model m;

    Model.Player p;

    /**
     * Replaced in testClaimGray and testTooLong; after() checks whichever route the field holds
     * when the test ends.
     */
    Protocol.Route route;

    /**
     * A fixed seed keeps the deck order the same on every run. after() reads the discard pile of
     * the deck set here.
     */
    @Before
    public void init() {
        m = new Model(new Random(1));
        m.passengerCarDeck = m.new PassengerCarDeck();
        this.p = m.new Player("A");

        // The color must be set: if claimedBy and color were both null, after() would take every
        // unclaimed route for a claim by p and fail on the discard pile.
        p.color = Protocol.PlayerColor.Blue;
        // Cost 3 is worth 4 points, so a good claim leaves 42 cars and a score of 4.
        this.route =new Protocol.Route(Protocol.Destination.Vancouver,
                Protocol.Destination.Calgary, 3, Protocol.PassengerCarColor.Blue);
    }

    /**
     * Runs after every test. Hand counts and cars must never go negative, even after a rejected
     * payment. A claim by p must leave exactly cost cards discarded, 45 - cost cars and calcScore
     * points.
     */
    @After
    public void after() {


        for (int hc : p.passengerCarsHand) {
            Assert.assertTrue(hc >= 0);
        }
        Assert.assertTrue(p.passengerCars >= 0);

        if(route.claimedBy == p.color) {
            // These sums hold because each test makes at most one claim and init gives each test a
            // fresh deck, so the pile starts empty.
            Assert.assertTrue(m.passengerCarDeck.discardPile.size() == route.cost);
            Assert.assertTrue(p.passengerCars == 45 - (route.cost));
            Assert.assertTrue(p.score == route.calcScore());
        }
    }

    /**
     * Cards of a color other than the route's must be refused, and the route stays unclaimed.
     */
    @Test
    public void testWrongClaim() {
        // Exactly cost cards are added, so the hand is big enough and only the wrong color can
        // cause the refusal.
        for(int i = 0; i < route.cost; ++i) {
            p.addPassengerCarCard(Protocol.PassengerCarColor.Green);
        }
        boolean raised = false;
        try {
            p.payPassengerCards(Protocol.PassengerCarColor.Green, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertTrue(raised);
        Assert.assertTrue(route.claimedBy == null);
    }

    /**
     * With an empty hand, a Blue route of cost 3 cannot be paid. after() then checks that no hand
     * count went negative.
     */
    @Test
    public void testWrongClaimNotEnough() {

        boolean raised = false;
        try {
            p.payPassengerCards(Protocol.PassengerCarColor.Blue, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertTrue(raised);
        Assert.assertTrue(route.claimedBy == null);
    }

    @Test
    public void testDoubleClaim() {
        for(int i = 0; i < route.cost; ++i) {
            p.addPassengerCarCard(route.color);
        }
        // The route is already owned by Black while p is Blue, so after() skips its claim checks.
        // The hand could pay, so only the existing owner causes the refusal, and ownership must
        // stay with Black.
        route.claimedBy = Protocol.PlayerColor.Black;
        boolean raised = false;
        try {
            p.payPassengerCards(Protocol.PassengerCarColor.Blue, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertTrue(raised);
        Assert.assertTrue(route.claimedBy == Protocol.PlayerColor.Black);

    }

    /**
     * The plain case: three Blue cards for the Blue route of cost 3, after which after() checks
     * the cars, discard pile and score.
     */
    @Test
    public void testCorrectClaim() {
        for(int i = 0; i < route.cost; ++i) {
            p.addPassengerCarCard(route.color);
        }

        boolean raised = false;
        try {
            p.payPassengerCards(route.color, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertFalse(raised);
        Assert.assertTrue(route.claimedBy == p.color);
        Assert.assertTrue(m.passengerCarDeck.discardPile.size() == route.cost);

    }

    /**
     * Rainbow cards pay for a colored route even when the hand holds none of the route's color;
     * the color passed is still the route's, Blue.
     */
    @Test
    public void testClaimRainbow() {
        for(int i = 0; i < route.cost; ++i) {
            p.addPassengerCarCard(Protocol.PassengerCarColor.Rainbow);
        }

        boolean raised = false;
        try {
            p.payPassengerCards(route.color, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertFalse(raised);
        Assert.assertTrue(route.claimedBy == p.color);

    }

    /**
     * Two Blue cards and one Rainbow make up the cost of 3, so Rainbow also fills a shortfall in
     * the route's color.
     */
    @Test
    public void testClaimMixedWithRainbow() {
        for(int i = 0; i < route.cost-1; ++i) {
            p.addPassengerCarCard(route.color);
        }
        p.addPassengerCarCard(Protocol.PassengerCarColor.Rainbow);

        boolean raised = false;
        try {
            p.payPassengerCards(route.color, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertFalse(raised);
        Assert.assertTrue(route.claimedBy == p.color);

    }

    @Test
    public void testPayByHalveRainbow() {
        // cost/2 is 1 by integer division, so one Rainbow card is offered for a cost of 3 and the
        // payment must be refused.
        for(int i = 0; i < route.cost/2+0; ++i) {
            p.addPassengerCarCard(Protocol.PassengerCarColor.Rainbow);
        }

        boolean raised = false;
        try {
            p.payPassengerCards(Protocol.PassengerCarColor.Rainbow, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertTrue(raised);
        Assert.assertTrue(route.claimedBy == null);

    }

    @Test
    public void testClaimGray() {

        // A route whose color is Rainbow takes cards of any single color, here three Blue.
        this.route =new Protocol.Route(Protocol.Destination.Vancouver,
                Protocol.Destination.Calgary, 3, Protocol.PassengerCarColor.Rainbow);

        for(int i = 0; i < route.cost; ++i) {
            p.addPassengerCarCard(Protocol.PassengerCarColor.Blue);
        }

        boolean raised = false;
        try {
            p.payPassengerCards(Protocol.PassengerCarColor.Blue, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertFalse(raised);
        Assert.assertTrue(route.claimedBy == p.color);

    }

    @Test
    public void testTooLong() {

        // The cost is one more than the player's cars: 46 against the 45 that p starts with. The
        // hand gets 46 Blue cards, so only the lack of cars can cause the refusal.
        this.route =new Protocol.Route(Protocol.Destination.Vancouver,
                Protocol.Destination.Calgary, p.passengerCars+1, Protocol.PassengerCarColor.Blue);

        for(int i = 0; i < route.cost; ++i) {
            p.addPassengerCarCard(route.color);
        }

        boolean raised = false;
        try {
            p.payPassengerCards(route.color, route);
        } catch (Model.GameException e) {
            raised = true;
        }
        Assert.assertTrue(raised);
        Assert.assertTrue(route.claimedBy == null);

    }


}
