/*
 * Checks a player's route search against the destination tickets of a seeded model. Each test
 * starts from a fresh Model on Random(1) with a filled face-up row and a ticket deck, and a Blue
 * player holding no cards. After each test no hand count or car count may be negative. The tests
 * compare summed route costs with ticket points, see how claimed routes change the player's
 * shortest routes, and check that a card-limited search finds nothing.
 */
package valrolia.server;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDestinationTickets {
    Model m;
    Model.Player p;

    @Before
    public void init() {
        m = new Model(new Random(1));
        m.passengerCarDeck = m.new PassengerCarDeck();
        m.passengerCarDeck.topUpFaceUpPassengerCarDeck();
        m.initDestinationTicketDeck();

        p = m.new Player("A");
        p.color = Protocol.PlayerColor.Blue;
        // Every color count is zeroed so each test sets exactly the cards it needs.
        Arrays.fill(p.passengerCarsHand, 0);
    }

    @After
    public void after() {
        for (int hc : p.passengerCarsHand) {
            Assert.assertTrue(hc >= 0);
        }
        Assert.assertTrue(p.passengerCars >= 0);
    }

    @Test
    public void testCost() { //Tests each DestinationTicket Cost
        p.destinationTickets.clear();
        // The whole deck is given to the player, and then each ticket's shortest route is measured
        // separately.
        p.destinationTickets.addAll(m.destinationTicketDeck);
        for (Protocol.DestinationTicket d : m.destinationTicketDeck) {
            Set<Protocol.Route> routes = p.getShortestRoute(d.city1, d.city2, new HashSet<Protocol.Route>());
            int cost = 0;
            for (Protocol.Route r : routes) {
                cost += r.cost;
                System.out.println(r.d1 + " " + r.d2 + " " + r.cost);
            }
            System.out.println(d.city1 + " " + d.city2 + " " + d.points + " " + cost);
            // Ticket points are expected to equal the summed cost of the shortest route. These
            // four pairs may differ by up to 1, and Seattle to NewYork by up to 2, through the
            // float-delta form of assertEquals.
            if ((d.city1 == Protocol.Destination.SaultStMarie && d.city2 == Protocol.Destination.OklahomaCity) ||
                    (d.city1 == Protocol.Destination.LosAngeles && d.city2 == Protocol.Destination.Chicago) ||
                    (d.city1 == Protocol.Destination.LosAngeles && d.city2 == Protocol.Destination.Miami) ||
                    (d.city1 == Protocol.Destination.LosAngeles && d.city2 == Protocol.Destination.NewYork)) {
                Assert.assertEquals(cost, d.points, 1.0f);
            } else if(d.city1 == Protocol.Destination.Seattle && d.city2 == Protocol.Destination.NewYork) {
                Assert.assertEquals(cost, d.points, 2.0f);
            } else {
                Assert.assertEquals(cost, d.points);
            }
        }
    }

    @Test
    public void testCost2() {
        p.destinationTickets.clear();
        // Only the ticket at index 11 is held, so the shortest routes serve that ticket alone.
        p.destinationTickets.add(m.destinationTicketDeck.get(11));
        Protocol.DestinationTicket dest = m.destinationTicketDeck.get(11);

        Collection<Protocol.Route> routes = p.getMyShortestRoutes();
        int cost = 0;
        for (Protocol.Route r : routes) {
            cost += r.cost;
            System.out.println("Route : " + r.d1 + " " + r.d2 + " " + r.cost + " " + r.claimedBy);
        }
        System.out.println("Ticket " + dest.city1 + " " + dest.city2 + " " + dest.points + " " + cost);

        //Own route claimed: the cheapest one without a parallel track in the result, so the
        // pick does not depend on hash order
        Protocol.Route route = null;
        // r2.equals(r.d1, r.d2) also matches r itself, so tracks == 1 means r has no parallel
        // track in the result.
        for (Protocol.Route r : routes) {
            int tracks = 0;
            for (Protocol.Route r2 : routes) {
                if (r2.equals(r.d1, r.d2)) tracks++;
            }
            if (tracks == 1 && (route == null || r.cost < route.cost)) route = r;
        }
        route.claimedBy = p.color;
        routes = p.getMyShortestRoutes();
        int cost2 = 0;
        for (Protocol.Route r : routes) {
            if (r.claimedBy != p.color)
                cost2 += r.cost;
            System.out.println("Route : " + r.d1 + " " + r.d2 + " " + r.cost + " " + r.claimedBy);
        }
        System.out.println("Ticket " + dest.city1 + " " + dest.city2 + " " + dest.points + " " + cost2);
        // The sum skips routes the player owns, so a first total of 10 with a claimed route
        // costing 3 must now come to 7.
        Assert.assertEquals(cost2 + route.cost, cost);

        //Route claimed by another player
        route.claimedBy = Protocol.PlayerColor.Red;
        routes = p.getMyShortestRoutes();
        int cost3 = 0;
        for (Protocol.Route r : routes) {
            if(r.claimedBy != p.color)
                 cost3 += r.cost;
            System.out.println("Route : " + r.d1 + " " + r.d2 + " " + r.cost + " " + r.claimedBy);
        }
        System.out.println("Ticket " + dest.city1 + " " + dest.city2 + " " + dest.points + " " + cost3);
        // A route owned by another color is expected to be routed around, so the unclaimed total
        // plus that route's cost no longer matches the first total.
        Assert.assertNotEquals(cost3 + route.cost, cost);

        //All routes of the shortest path claimed by the player
        route.claimedBy = null;
        // The Red claim is undone first, so the path found here is the unblocked one again.
        routes = p.getMyShortestRoutes();
        for (Protocol.Route r : routes) {
            r.claimedBy = p.color;
        }

        // Once every route of that path is owned, nothing may be left to pay: the result holds
        // either nothing or only the player's own routes.
        routes = p.getMyShortestRoutes();
        int cost4 = 0;
        for (Protocol.Route r : routes) {
            if(r.claimedBy != p.color)
                cost4 += r.cost;
            System.out.println("Route : " + r.d1 + " " + r.d2 + " " + r.cost + " " + r.claimedBy);
        }
        if(routes.isEmpty())
            System.out.println("Everything is built");
        System.out.println("Ticket " + dest.city1 + " " + dest.city2 + " " + dest.points + " " + cost4);
        Assert.assertEquals(cost4, 0);

    }

    public void claimRoute(Protocol.Destination d1, Protocol.Destination d2, Protocol.PlayerColor color) {
        // Every route at d1 whose other end is d2 is claimed, whichever end it is stored on, so
        // parallel tracks are taken together.
        for (Protocol.Route r : m.routesMap.get(d1)) {
            if (r.d2 == d2 || r.d1 == d2) {
                r.claimedBy = color;
            }
        }
    }

    /**
     * Four Blue cards pay KansasCity-SaintLouis but not SaintLouis-Chicago (Green or White), nor
     * Omaha-Chicago (Blue, 4) after KansasCity-Omaha, so no path can be paid.
     */
    @Test
    public void testPathPaidByHandOnly() {
        // These four Blue cards are the whole hand, since init zeroed every other count.
        p.passengerCarsHand[Protocol.PassengerCarColor.Blue.ordinal()] = 4;
        Set<Protocol.Route> path = p.dfsByPassengerCards(Protocol.Destination.KansasCity, Protocol.Destination.Chicago,
                new HashSet<Protocol.Route>(), p.passengerCarsHand, p.passengerCars, 0);
        Assert.assertEquals(new HashSet<Protocol.Route>(), path);
    }

    @Test
    public void testShortestRoute() {
        p.destinationTickets.clear();
        p.destinationTickets.add(m.destinationTicketDeck.get(1));

        Protocol.DestinationTicket dest = m.destinationTicketDeck.get(1);
        // Three routes touching Houston go to Red, including every parallel track, because
        // claimRoute matches all tracks between a pair.
        claimRoute(Protocol.Destination.Dallas, Protocol.Destination.Houston, Protocol.PlayerColor.Red);
        claimRoute(Protocol.Destination.Houston, Protocol.Destination.NewOrleans, Protocol.PlayerColor.Red);
        claimRoute(Protocol.Destination.Houston, Protocol.Destination.ElPaso, Protocol.PlayerColor.Red);

        Collection<Protocol.Route> routes = p.getMyShortestRoutes();
        int cost = 0;
        for (Protocol.Route r : routes) {
            cost += r.cost;
            System.out.println("Route : " + r.d1 + " " + r.d2 + " " + r.cost + " " + r.claimedBy);
        }

        System.out.println("Ticket " + dest.city1 + " " + dest.city2 + " " + dest.points + " " + cost);
        // With those routes taken, the search is expected to return no routes at all rather than a
        // path through Red's routes.
        Assert.assertEquals(routes.size(), 0);
    }
}
