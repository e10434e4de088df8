/*
 * Tests that give one player a set of claimed routes and check the length that
 * Player.getLongestRoute reports, plus one test of end-of-game scoring in
 * Model.computeFinalScores. Each test starts from a new Model built with a seeded Random and its
 * route table, and a Blue player "A". The length tests change only that player's claimedRoutes
 * list. Routes come either from findRoute, which looks up the board route between two neighbouring
 * cities, or from JSON board-state and claim messages decoded with JSON-B into the Protocol
 * response types. After every test, the player's card and car counts are checked not to have gone
 * negative.
 */
package valrolia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;
import javax.json.bind.JsonbConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valrolia.server.Model.Player;
import valrolia.server.Protocol.Destination;
import valrolia.server.Protocol.Route;

public class TestLongestRoute {
  /**
   * Rebuilt before each test. Player and PassengerCarDeck are inner classes, so they are created
   * through this instance with m.new and belong to it.
   */
  Model m;
  Player p;
  /**
   * Decoder for the JSON board-state and claim messages used by the later tests.
   */
  Jsonb jsonb;

  @Before
  public void init() {
    // A fixed seed makes any random choices the model makes the same on every run.
    m = new Model(new Random(1));
    m.passengerCarDeck = m.new PassengerCarDeck();
    m.initRoutes();
    // The player's colour later keys it in m.players in testFinalScores.
    p = m.new Player("A");
    p.color = Protocol.PlayerColor.Blue;
    // Compact output that leaves out null fields. The tests only decode JSON, so these options
    // would matter only if jsonb were used to write.
    JsonbConfig config = new JsonbConfig().withFormatting(false).withNullValues(false);
    JsonbConfig config2 = new JsonbConfig().withFormatting(true).withNullValues(false);

      jsonb = JsonbBuilder.create(config);
  }

  @After
  public void after() {
    // Runs after every test: no entry in the hand and no remaining car count may be negative.
    for (int hc : p.passengerCarsHand) {
      assertTrue(hc >= 0);
    }
    assertTrue(p.passengerCars >= 0);
  }

  /**
   * Scans source's list in routesMap and returns the first route whose other end is target. Both
   * d1 and d2 are checked because a route may list the two cities in either order. Where two
   * parallel routes join the same pair, only the first in the list is returned. The result is null
   * when no route joins the cities.
   */
  public Route findRoute(Destination source, Destination target) {
    List<Route> routes = m.routesMap.get(source);
    for (Route r: routes) {
      if (r.d2 == target || r.d1 == target) {
        return r;
      }
    }
    return null;
  }

  @Test
  public void testLongestRoute() {
    // Eight cities visited in order form one simple path of seven routes, so the longest route
    // must equal the sum of all their costs.
    Destination[] map = {
        Destination.Houston,
        Destination.Dallas,
        Destination.OklahomaCity,
        Destination.KansasCity,
        Destination.Omaha,
        Destination.Duluth,
        Destination.SaultStMarie,
        Destination.Toronto,
    };
    List<Route> rs = new ArrayList<Route>();
    int length = 0;
    // Stops at length - 1 because each step takes the route between city i and city i+1.
    for (int i = 0; i < map.length - 1; i++) {
      Route r = findRoute(map[i], map[i+1]);
      rs.add(r);
      length += r.cost;
    }
    p.claimedRoutes.addAll(rs);
    int routeLength = p.getLongestRoute();
    // Expected value first: the hand-summed total of the chain.
    assertEquals(length, routeLength);
    System.out.println("Length " + length + " " + routeLength);
  }

  @Test
  public void testLongestRouteDisjoint() {
    Destination[] map = {
        Destination.Houston,
        Destination.Dallas,
        Destination.OklahomaCity,
        Destination.KansasCity,
        Destination.Omaha,
        Destination.Duluth,
        Destination.SaultStMarie,
        Destination.Toronto,
    };
    // A second chain that shares no city with the first. Its costs are not added to length, so the
    // test checks that the longest route is measured within one connected group and not summed
    // across groups.
    Destination[] map2 = {
        Destination.Pittsburgh,
        Destination.Washington,
        Destination.Raleigh,
    };
    List<Route> rs = new ArrayList<Route>();
    int length = 0;
    for (int i = 0; i < map.length - 1; i++) {
      Route r = findRoute(map[i], map[i+1]);
      rs.add(r);
      length += r.cost;
    }
    // Only collects the routes. The first chain alone sets the expected value.
    for (int i = 0; i < map2.length - 1; i++) {
      Route r = findRoute(map2[i], map2[i+1]);
      rs.add(r);
    }
    p.claimedRoutes.addAll(rs);
    int routeLength = p.getLongestRoute();
    assertEquals(length, routeLength);
    System.out.println("Length " + length + " " + routeLength);
  }

  @Test
  public void testLongestRouteCycle() {
    // After Toronto the path runs through Chicago back to Omaha, then to Denver and back to
    // KansasCity, closing two loops. Every step still uses a different route, so the whole
    // eleven-route trail from Houston to KansasCity counts, and the expected value is the sum of
    // all eleven costs. A search that forbade revisiting a city would report less.
    Destination[] map = {
        Destination.Houston,
        Destination.Dallas,
        Destination.OklahomaCity,
        Destination.KansasCity,
        Destination.Omaha,
        Destination.Duluth,
        Destination.SaultStMarie,
        Destination.Toronto,
        Destination.Chicago,
        Destination.Omaha,
        Destination.Denver,
        Destination.KansasCity,
    };
    // The same detached chain as in the disjoint test, again left out of length.
    Destination[] map2 = {
        Destination.Pittsburgh,
        Destination.Washington,
        Destination.Raleigh,
    };
    List<Route> rs = new ArrayList<Route>();
    int length = 0;
    for (int i = 0; i < map.length - 1; i++) {
      Route r = findRoute(map[i], map[i+1]);
      rs.add(r);
      length += r.cost;
    }
    for (int i = 0; i < map2.length - 1; i++) {
      Route r = findRoute(map2[i], map2[i+1]);
      rs.add(r);
    }
    p.claimedRoutes.addAll(rs);
    int routeLength = p.getLongestRoute();
    assertEquals(length, routeLength);
    System.out.println("Length " + length + " " + routeLength);
  }

  @Test
  public void testLongestRouteCycle2()
  {
    String boardState = "{\"type\":\"Info\",\"player\":\"Blue\",\"success\":true,\"turnType\":\"BoardState\",\"destinationTicketsCount\":18,\"drawnDestinationTickets\":[{\"city1\":\"Calgary\",\"city2\":\"Phoenix\",\"points\":13},{\"city1\":\"NewYork\",\"city2\":\"Atlanta\",\"points\":6},{\"city1\":\"Denver\",\"city2\":\"ElPaso\",\"points\":4},{\"city1\":\"Montreal\",\"city2\":\"NewOrleans\",\"points\":13},{\"city1\":\"Toronto\",\"city2\":\"Miami\",\"points\":10},{\"city1\":\"Dallas\",\"city2\":\"NewYork\",\"points\":11}],\"drawnPassengerCars\":[5,1,2,0,3,7,6,1,0],\"faceUpPassengerCarDeck\":[\"Purple\",\"Orange\",\"Orange\",\"White\",\"Purple\"],\"finalTurn\":true,\"leftPassengerCars\":1,\"ownRoutes\":[{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":4,\"d1\":\"Calgary\",\"d2\":\"Helena\"},{\"claimedBy\":\"Blue\",\"color\":\"Green\",\"cost\":4,\"d1\":\"Helena\",\"d2\":\"Denver\"},{\"claimedBy\":\"Blue\",\"color\":\"White\",\"cost\":5,\"d1\":\"Phoenix\",\"d2\":\"Denver\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Raleigh\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Pittsburgh\",\"d2\":\"Raleigh\"},{\"claimedBy\":\"Blue\",\"color\":\"White\",\"cost\":2,\"d1\":\"Pittsburgh\",\"d2\":\"NewYork\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"Phoenix\",\"d2\":\"ElPaso\"},{\"claimedBy\":\"Blue\",\"color\":\"Yellow\",\"cost\":4,\"d1\":\"NewOrleans\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Blue\",\"color\":\"Blue\",\"cost\":3,\"d1\":\"Montreal\",\"d2\":\"NewYork\"},{\"claimedBy\":\"Blue\",\"color\":\"Orange\",\"cost\":3,\"d1\":\"Chicago\",\"d2\":\"Pittsburgh\"},{\"claimedBy\":\"Blue\",\"color\":\"White\",\"cost\":4,\"d1\":\"Chicago\",\"d2\":\"Toronto\"},{\"claimedBy\":\"Blue\",\"color\":\"Blue\",\"cost\":5,\"d1\":\"Atlanta\",\"d2\":\"Miami\"},{\"claimedBy\":\"Blue\",\"color\":\"Green\",\"cost\":3,\"d1\":\"LittleRock\",\"d2\":\"NewOrleans\"}],\"toBeClaimedDestinationTickets\":[],\"topdownPassengerCarDeckCount\":41}";

    // JSON-B maps the message onto BoardStateResp; only ownRoutes is used below.
    Protocol.BoardStateResp state = jsonb.fromJson(boardState, Protocol.BoardStateResp.class);
    // Cleared first so that the decoded routes replace anything the player already holds.
    p.claimedRoutes.clear();
    p.claimedRoutes.addAll(Arrays.asList(state.ownRoutes));
    int length = p.getLongestRoute();
    System.out.println("Length " + length);
    // 18 is the eastern group Toronto–Chicago–Pittsburgh–Raleigh–Atlanta–NewOrleans–LittleRock,
    // 4+3+2+2+4+3. At Pittsburgh the NewYork–Montreal spur (5) loses to Chicago–Toronto (7), and
    // at Atlanta the Miami spur (5) loses to NewOrleans–LittleRock (7). The western chain
    // Calgary–Helena–Denver–Phoenix–ElPaso gives only 4+4+5+3 = 16.
    assertEquals(length,18);
  }

  @Test
  public void testLongestRouteCycle3()
  {
    String boardState = "{\"type\":\"Info\",\"player\":\"Green\",\"success\":true,\"turnType\":\"BoardState\",\"destinationTicketsCount\":14,\"drawnDestinationTickets\":[{\"city1\":\"Helena\",\"city2\":\"LosAngeles\",\"points\":8},{\"city1\":\"Denver\",\"city2\":\"Pittsburgh\",\"points\":11},{\"city1\":\"Seattle\",\"city2\":\"NewYork\",\"points\":22},{\"city1\":\"Winnipeg\",\"city2\":\"Houston\",\"points\":12}],\"drawnPassengerCars\":[2,2,2,1,3,2,5,5,0],\"faceUpPassengerCarDeck\":[\"Rainbow\",\"Green\",\"Yellow\",\"Green\",\"Purple\"],\"finalTurn\":true,\"leftPassengerCars\":2,\"ownRoutes\":[{\"claimedBy\":\"Green\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"LosAngeles\",\"d2\":\"LasVegas\"},{\"claimedBy\":\"Green\",\"color\":\"Orange\",\"cost\":3,\"d1\":\"SaltLakeCity\",\"d2\":\"LasVegas\"},{\"claimedBy\":\"Green\",\"color\":\"Purple\",\"cost\":3,\"d1\":\"SaltLakeCity\",\"d2\":\"Helena\"},{\"claimedBy\":\"Green\",\"color\":\"Orange\",\"cost\":3,\"d1\":\"Chicago\",\"d2\":\"Pittsburgh\"},{\"claimedBy\":\"Green\",\"color\":\"Blue\",\"cost\":4,\"d1\":\"Omaha\",\"d2\":\"Chicago\"},{\"claimedBy\":\"Green\",\"color\":\"Purple\",\"cost\":4,\"d1\":\"Denver\",\"d2\":\"Omaha\"},{\"claimedBy\":\"Green\",\"color\":\"White\",\"cost\":2,\"d1\":\"Pittsburgh\",\"d2\":\"NewYork\"},{\"claimedBy\":\"Green\",\"color\":\"Green\",\"cost\":4,\"d1\":\"Helena\",\"d2\":\"Denver\"},{\"claimedBy\":\"Green\",\"color\":\"Yellow\",\"cost\":6,\"d1\":\"Seattle\",\"d2\":\"Helena\"},{\"claimedBy\":\"Green\",\"color\":\"Blue\",\"cost\":4,\"d1\":\"Winnipeg\",\"d2\":\"Helena\"},{\"claimedBy\":\"Green\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"Phoenix\",\"d2\":\"ElPaso\"},{\"claimedBy\":\"Green\",\"color\":\"White\",\"cost\":5,\"d1\":\"Phoenix\",\"d2\":\"Denver\"}],\"toBeClaimedDestinationTickets\":[],\"topdownPassengerCarDeckCount\":14}";

    Protocol.BoardStateResp state = jsonb.fromJson(boardState, Protocol.BoardStateResp.class);
    p.claimedRoutes.clear();
    p.claimedRoutes.addAll(Arrays.asList(state.ownRoutes));
    int length = p.getLongestRoute();
    System.out.println("Length " + length);
    // 25 runs LosAngeles–LasVegas–SaltLakeCity–Helena–Denver–Omaha–Chicago–Pittsburgh–NewYork,
    // 2+3+3+4+4+4+3+2. At Helena the Seattle (6) and Winnipeg (4) spurs lose to the 8 of
    // SaltLakeCity–LasVegas–LosAngeles. At Denver the Phoenix–ElPaso branch (8) loses to the 12
    // through Helena.
    assertEquals(length,25);
  }

  @Test
  public void testLongestRouteCycle4()
  {
    // A board state followed by a claim message for one more route, which the test turns into a
    // Route itself.
    String[] commands = {
        "{\"type\":\"Info\",\"player\":\"Blue\",\"success\":true,\"turnType\":\"BoardState\",\"destinationTicketsCount\":14,\"drawnDestinationTickets\":[{\"city1\":\"Portland\",\"city2\":\"Nashville\",\"points\":17},{\"city1\":\"Denver\",\"city2\":\"ElPaso\",\"points\":4},{\"city1\":\"Chicago\",\"city2\":\"NewOrleans\",\"points\":7},{\"city1\":\"Duluth\",\"city2\":\"Houston\",\"points\":8},{\"city1\":\"LosAngeles\",\"city2\":\"Chicago\",\"points\":16},{\"city1\":\"Calgary\",\"city2\":\"Phoenix\",\"points\":13}],\"drawnPassengerCars\":[3,2,3,2,3,0,0,1,0],\"faceUpPassengerCarDeck\":[\"Rainbow\",\"Green\",\"Yellow\",\"Green\",\"Purple\"],\"finalTurn\":true,\"leftPassengerCars\":5,\"ownRoutes\":[{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"SaintLouis\",\"d2\":\"Nashville\"},{\"claimedBy\":\"Blue\",\"color\":\"Blue\",\"cost\":2,\"d1\":\"KansasCity\",\"d2\":\"SaintLouis\"},{\"claimedBy\":\"Blue\",\"color\":\"Black\",\"cost\":4,\"d1\":\"Denver\",\"d2\":\"KansasCity\"},{\"claimedBy\":\"Blue\",\"color\":\"Red\",\"cost\":3,\"d1\":\"SaltLakeCity\",\"d2\":\"Denver\"},{\"claimedBy\":\"Blue\",\"color\":\"Blue\",\"cost\":6,\"d1\":\"Portland\",\"d2\":\"SaltLakeCity\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"SantaFe\",\"d2\":\"ElPaso\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"SantaFe\",\"d2\":\"Denver\"},{\"claimedBy\":\"Blue\",\"color\":\"Yellow\",\"cost\":4,\"d1\":\"NewOrleans\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Nashville\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"KansasCity\",\"d2\":\"Omaha\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Duluth\",\"d2\":\"Omaha\"},{\"claimedBy\":\"Blue\",\"color\":\"Red\",\"cost\":3,\"d1\":\"Duluth\",\"d2\":\"Chicago\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Houston\",\"d2\":\"NewOrleans\"},{\"claimedBy\":\"Blue\",\"color\":\"Black\",\"cost\":6,\"d1\":\"LosAngeles\",\"d2\":\"ElPaso\"}],\"toBeClaimedDestinationTickets\":[],\"topdownPassengerCarDeckCount\":14}",
        "{\"type\":\"Info\",\"player\":\"Blue\",\"success\":true,\"turnType\":\"ClaimRoute\",\"d1\":\"Vancouver\",\"d2\":\"Calgary\",\"passengerCarColors\":[\"Purple\",\"Purple\",\"Purple\"],\"routeColor\":\"Rainbow\"}"
    };

    Protocol.BoardStateResp state = jsonb.fromJson(commands[0], Protocol.BoardStateResp.class);
    Protocol.ClaimRouteResp route = jsonb.fromJson(commands[1], Protocol.ClaimRouteResp.class);
    p.claimedRoutes.clear();
    p.claimedRoutes.addAll(Arrays.asList(state.ownRoutes));
    // The claim message carries no cost, so the number of cards paid is used as the route's cost:
    // 3 for Vancouver–Calgary here.
    p.claimedRoutes.add(new Route(route.d1,route.d2,route.passengerCarColors.length,route.routeColor));
    int length = p.getLongestRoute();
    System.out.println("Length " + length);
    // Vancouver–Calgary touches none of the other routes, so the result stays at 25:
    // LosAngeles–ElPaso–SantaFe–Denver–KansasCity–SaintLouis–Nashville–Atlanta–NewOrleans–Houston,
    // 6+2+2+4+2+2+1+4+2. From Denver the LosAngeles branch (10) beats Portland–SaltLakeCity (9).
    // From KansasCity the SaintLouis side (11) beats Omaha–Duluth–Chicago (6).
    assertEquals(length,25);
  }

  @Test
  public void testLongestRouteCycle5()
  {
    String[] commands = {
        "{\"type\":\"Info\",\"player\":\"Red\",\"success\":true,\"turnType\":\"BoardState\",\"destinationTicketsCount\":14,\"drawnDestinationTickets\":[{\"city1\":\"Portland\",\"city2\":\"Phoenix\",\"points\":11},{\"city1\":\"Chicago\",\"city2\":\"SantaFe\",\"points\":9},{\"city1\":\"Vancouver\",\"city2\":\"SantaFe\",\"points\":13},{\"city1\":\"KansasCity\",\"city2\":\"Houston\",\"points\":5},{\"city1\":\"SaultStMarie\",\"city2\":\"OklahomaCity\",\"points\":9},{\"city1\":\"SanFrancisco\",\"city2\":\"Atlanta\",\"points\":17}],\"drawnPassengerCars\":[2,0,0,2,5,2,2,2,0],\"faceUpPassengerCarDeck\":[\"Rainbow\",\"Green\",\"Yellow\",\"Green\",\"Purple\"],\"finalTurn\":true,\"leftPassengerCars\":9,\"ownRoutes\":[{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"LosAngeles\",\"d2\":\"Phoenix\"},{\"claimedBy\":\"Red\",\"color\":\"Purple\",\"cost\":3,\"d1\":\"SanFrancisco\",\"d2\":\"LosAngeles\"},{\"claimedBy\":\"Red\",\"color\":\"Purple\",\"cost\":5,\"d1\":\"Portland\",\"d2\":\"SanFrancisco\"},{\"claimedBy\":\"Red\",\"color\":\"Blue\",\"cost\":3,\"d1\":\"SantaFe\",\"d2\":\"OklahomaCity\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"OklahomaCity\",\"d2\":\"LittleRock\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"LittleRock\",\"d2\":\"SaintLouis\"},{\"claimedBy\":\"Red\",\"color\":\"Green\",\"cost\":2,\"d1\":\"SaintLouis\",\"d2\":\"Chicago\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"Phoenix\",\"d2\":\"SantaFe\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Seattle\",\"d2\":\"Portland\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Vancouver\",\"d2\":\"Seattle\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Dallas\",\"d2\":\"Houston\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"OklahomaCity\",\"d2\":\"Dallas\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"OklahomaCity\",\"d2\":\"KansasCity\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"SaultStMarie\",\"d2\":\"Toronto\"},{\"claimedBy\":\"Red\",\"color\":\"White\",\"cost\":4,\"d1\":\"Chicago\",\"d2\":\"Toronto\"}],\"toBeClaimedDestinationTickets\":[],\"topdownPassengerCarDeckCount\":14}\n",
        "{\"type\":\"Info\",\"player\":\"Red\",\"success\":true,\"turnType\":\"ClaimRoute\",\"d1\":\"Raleigh\",\"d2\":\"Atlanta\",\"passengerCarColors\":[\"Orange\",\"Orange\"],\"routeColor\":\"Rainbow\"}"
    };

    Protocol.BoardStateResp state = jsonb.fromJson(commands[0], Protocol.BoardStateResp.class);
    Protocol.ClaimRouteResp route = jsonb.fromJson(commands[1], Protocol.ClaimRouteResp.class);
    p.claimedRoutes.clear();
    p.claimedRoutes.addAll(Arrays.asList(state.ownRoutes));
    // Raleigh–Atlanta, cost 2 from the two cards paid, is likewise detached from Red's other
    // routes.
    p.claimedRoutes.add(new Route(route.d1,route.d2,route.passengerCarColors.length,route.routeColor));
    int length = p.getLongestRoute();
    System.out.println("Length " + length);
    // 31 is
    // Vancouver–Seattle–Portland–SanFrancisco–LosAngeles–Phoenix–SantaFe–OklahomaCity–LittleRock–SaintLouis–Chicago–Toronto–SaultStMarie,
    // 1+1+5+3+3+3+3+2+2+2+4+2. OklahomaCity's spurs to Dallas–Houston (3) and KansasCity (2) are
    // shorter than the LittleRock branch (12).
    assertEquals(length,31);
  }

  @Test
  public void testLongestRouteCycle6()
  {
    // Two players' messages in order, each board state followed by one other message. Both
    // follow-ups here are card draws, so no route gets added.
    String[] commands = {
        "{\"type\":\"Info\",\"player\":\"Red\",\"success\":true,\"turnType\":\"BoardState\",\"destinationTicketsCount\":18,\"drawnDestinationTickets\":[{\"city1\":\"Seattle\",\"city2\":\"LosAngeles\",\"points\":9},{\"city1\":\"Montreal\",\"city2\":\"Atlanta\",\"points\":9},{\"city1\":\"Vancouver\",\"city2\":\"SantaFe\",\"points\":13},{\"city1\":\"KansasCity\",\"city2\":\"Houston\",\"points\":5},{\"city1\":\"Helena\",\"city2\":\"LosAngeles\",\"points\":8},{\"city1\":\"SanFrancisco\",\"city2\":\"Atlanta\",\"points\":17}],\"drawnPassengerCars\":[2,5,0,0,3,2,3,2,3],\"faceUpPassengerCarDeck\":[\"Rainbow\",\"Orange\",\"Orange\",\"White\",\"Purple\"],\"finalTurn\":true,\"leftPassengerCars\":4,\"ownRoutes\":[{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Seattle\",\"d2\":\"Portland\"},{\"claimedBy\":\"Red\",\"color\":\"Purple\",\"cost\":3,\"d1\":\"SanFrancisco\",\"d2\":\"LosAngeles\"},{\"claimedBy\":\"Red\",\"color\":\"Purple\",\"cost\":5,\"d1\":\"Portland\",\"d2\":\"SanFrancisco\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Nashville\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Red\",\"color\":\"Yellow\",\"cost\":4,\"d1\":\"Pittsburgh\",\"d2\":\"Nashville\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Toronto\",\"d2\":\"Pittsburgh\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"Montreal\",\"d2\":\"Toronto\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"Phoenix\",\"d2\":\"SantaFe\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"LosAngeles\",\"d2\":\"Phoenix\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Vancouver\",\"d2\":\"Seattle\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":1,\"d1\":\"Dallas\",\"d2\":\"Houston\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"OklahomaCity\",\"d2\":\"Dallas\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"OklahomaCity\",\"d2\":\"KansasCity\"},{\"claimedBy\":\"Red\",\"color\":\"Yellow\",\"cost\":6,\"d1\":\"Seattle\",\"d2\":\"Helena\"},{\"claimedBy\":\"Red\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"SaintLouis\",\"d2\":\"Nashville\"},{\"claimedBy\":\"Red\",\"color\":\"Blue\",\"cost\":2,\"d1\":\"KansasCity\",\"d2\":\"SaintLouis\"}],\"toBeClaimedDestinationTickets\":[],\"topdownPassengerCarDeckCount\":42}",
        "{\"type\":\"Info\",\"player\":\"Red\",\"success\":true,\"turnType\":\"DrawPassengerCars\",\"drawnCard\":\"Rainbow\",\"faceUpPassengerCarDeck\":[\"Purple\",\"Orange\",\"Orange\",\"White\",\"Purple\"],\"hiddenDeck\":false}",
        "{\"type\":\"Info\",\"player\":\"Blue\",\"success\":true,\"turnType\":\"BoardState\",\"destinationTicketsCount\":18,\"drawnDestinationTickets\":[{\"city1\":\"Calgary\",\"city2\":\"Phoenix\",\"points\":13},{\"city1\":\"NewYork\",\"city2\":\"Atlanta\",\"points\":6},{\"city1\":\"Denver\",\"city2\":\"ElPaso\",\"points\":4},{\"city1\":\"Montreal\",\"city2\":\"NewOrleans\",\"points\":13},{\"city1\":\"Toronto\",\"city2\":\"Miami\",\"points\":10},{\"city1\":\"Dallas\",\"city2\":\"NewYork\",\"points\":11}],\"drawnPassengerCars\":[5,1,2,0,3,7,6,1,0],\"faceUpPassengerCarDeck\":[\"Purple\",\"Orange\",\"Orange\",\"White\",\"Purple\"],\"finalTurn\":true,\"leftPassengerCars\":1,\"ownRoutes\":[{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":4,\"d1\":\"Calgary\",\"d2\":\"Helena\"},{\"claimedBy\":\"Blue\",\"color\":\"Green\",\"cost\":4,\"d1\":\"Helena\",\"d2\":\"Denver\"},{\"claimedBy\":\"Blue\",\"color\":\"White\",\"cost\":5,\"d1\":\"Phoenix\",\"d2\":\"Denver\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Raleigh\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":2,\"d1\":\"Pittsburgh\",\"d2\":\"Raleigh\"},{\"claimedBy\":\"Blue\",\"color\":\"White\",\"cost\":2,\"d1\":\"Pittsburgh\",\"d2\":\"NewYork\"},{\"claimedBy\":\"Blue\",\"color\":\"Rainbow\",\"cost\":3,\"d1\":\"Phoenix\",\"d2\":\"ElPaso\"},{\"claimedBy\":\"Blue\",\"color\":\"Yellow\",\"cost\":4,\"d1\":\"NewOrleans\",\"d2\":\"Atlanta\"},{\"claimedBy\":\"Blue\",\"color\":\"Blue\",\"cost\":3,\"d1\":\"Montreal\",\"d2\":\"NewYork\"},{\"claimedBy\":\"Blue\",\"color\":\"Orange\",\"cost\":3,\"d1\":\"Chicago\",\"d2\":\"Pittsburgh\"},{\"claimedBy\":\"Blue\",\"color\":\"White\",\"cost\":4,\"d1\":\"Chicago\",\"d2\":\"Toronto\"},{\"claimedBy\":\"Blue\",\"color\":\"Blue\",\"cost\":5,\"d1\":\"Atlanta\",\"d2\":\"Miami\"},{\"claimedBy\":\"Blue\",\"color\":\"Green\",\"cost\":3,\"d1\":\"LittleRock\",\"d2\":\"NewOrleans\"}],\"toBeClaimedDestinationTickets\":[],\"topdownPassengerCarDeckCount\":41}",
        "{\"type\":\"Info\",\"player\":\"Blue\",\"success\":true,\"turnType\":\"DrawPassengerCars\",\"drawnCard\":\"Purple\",\"faceUpPassengerCarDeck\":[\"Purple\",\"Orange\",\"Orange\",\"White\",\"Purple\"],\"hiddenDeck\":true}"
    };

    // Each pair replaces the claimed routes entirely, so one player's snapshot never leaks into
    // the next. The longest route is 21 for Red and 18 for Blue.
    for (int i = 0; i < commands.length; i+=2)
    {
      Protocol.BoardStateResp state = jsonb.fromJson(commands[i], Protocol.BoardStateResp.class);
      p.claimedRoutes.clear();
      p.claimedRoutes.addAll(Arrays.asList(state.ownRoutes));
      // Only a ClaimRoute follow-up adds a route; any other message is left unparsed. The loop
      // reads commands[i+1], so the array must hold complete pairs.
      if (commands[i+1].contains("ClaimRoute"))
      {
        Protocol.ClaimRouteResp route = jsonb.fromJson(commands[i+1], Protocol.ClaimRouteResp.class);
        p.claimedRoutes.add(new Route(route.d1,route.d2,route.passengerCarColors.length,route.routeColor));
      }
      int length = p.getLongestRoute();
      System.out.println(state.player + " longest length " + length);
      // Red's 21 is Helena–Seattle–Portland–SanFrancisco–LosAngeles–Phoenix–SantaFe, 6+1+5+3+3+3.
      // That beats its eastern group's 18 from Montreal through Toronto, Pittsburgh, Nashville,
      // SaintLouis, KansasCity, OklahomaCity and Dallas to Houston. Blue's state is the one from
      // testLongestRouteCycle2, and any player other than Red is held to 18.
      assertEquals(state.player == Protocol.PlayerColor.Red ? 21 : 18, length);
    }

  }

  /**
   * Connected tickets add their points and the others subtract theirs; every player tied on the
   * longest route gets 10 more, and every player tied on the top total wins.
   */
  @Test
  public void testFinalScores() {
    // Two more players, so the scoring sees a tie for the longest route and a third player who
    // gets neither bonus.
    Player q = m.new Player("B"), r = m.new Player("C");
    q.color = Protocol.PlayerColor.Red;
    r.color = Protocol.PlayerColor.Green;
    p.claimedRoutes.add(findRoute(Destination.Seattle, Destination.Portland));
    p.claimedRoutes.add(findRoute(Destination.Portland, Destination.SanFrancisco));
    // Seattle and SanFrancisco are joined through Portland by Blue's two routes, so this ticket is
    // connected.
    p.destinationTickets.add(new Protocol.DestinationTicket(Destination.Seattle, Destination.SanFrancisco, 8));
    // Blue owns no route at Denver or ElPaso, so this ticket is unconnected.
    p.destinationTickets.add(new Protocol.DestinationTicket(Destination.Denver, Destination.ElPaso, 4));
    // Red's single route is its whole network, so its longest route is just this route's cost.
    q.claimedRoutes.add(findRoute(Destination.Calgary, Destination.Winnipeg));
    // Green's one route is the shortest network here, and Green holds no tickets, so its total is
    // its route score alone.
    r.claimedRoutes.add(findRoute(Destination.Dallas, Destination.Houston));
    for (Player x : Arrays.asList(p, q, r)) {
      // Each player's route score is stored in score before the player is registered and
      // computeFinalScores runs.
      x.score = x.computeScore(x.claimedRoutes);
      m.players.put(x.color, x);
    }
    // Read by index below: s[0] and s[1] are the two players tied at 25, and s[2] is the one left
    // at 1.
    Protocol.PlayerScore[] s = m.computeFinalScores(9);
    // Blue: 11 for its routes, +8 and -4 for its tickets, +10 for the longest route (6, as Red's)
    assertEquals(25, s[0].totalScore);
    assertEquals(25, s[1].totalScore);
    assertEquals(1, s[2].totalScore);
    // Both players tied for the longest route get the flag, and both tied on the top total are
    // winners; a tie does not pick a single player.
    assertTrue(s[0].longestRoute && s[1].longestRoute && !s[2].longestRoute);
    assertTrue(s[0].winner && s[1].winner && !s[2].winner);
  }
}
