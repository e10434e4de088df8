/*
 * Exercises the passenger-car deck of a seeded Model: drawing the hidden deck dry, paying cards to
 * the discard pile and drawing them back, refilling the face-up row, and the rule on taking a
 * face-up rainbow card. Each test starts from a fresh Model on Random(1) with its face-up row
 * filled and a Blue player. Afterwards no count may be negative, and if the test left the sample
 * route claimed by the player, the player's cars and score must match that claim.
 */
package valrolia.server;

import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDrawCards {
    Model m;
    Model.Player p;
    Protocol.Route route;

    @Before
    public void init() {
        m = new Model(new Random(1));
        m.passengerCarDeck = m.new PassengerCarDeck();
        m.passengerCarDeck.topUpFaceUpPassengerCarDeck();

        p = m.new Player("A");
        p.color = Protocol.PlayerColor.Blue;
        // A 5-cost Blue route between Vancouver and Calgary, used for paying cards and for the
        // after-test check.
        route = new Protocol.Route(Protocol.Destination.Vancouver, Protocol.Destination.Calgary, 5, Protocol.PassengerCarColor.Blue);
    }

    @After
    public void after() {
        for (int hc : p.passengerCarsHand) {
            Assert.assertTrue(hc >= 0);
        }
        Assert.assertTrue(p.passengerCars >= 0);
        if (route.claimedBy == p.color) {
            // The check assumes a player starts with 45 cars, so a claimed 5-cost route leaves 40.
            Assert.assertTrue(p.passengerCars == 45 - route.cost);
            Assert.assertTrue(p.score == route.calcScore());
        }
    }

    @Test
    public void testDrawAllCards() {
        // The size is taken after the face-up row was filled, so it counts only the cards still
        // hidden.
        int elements = m.passengerCarDeck.passengerCarDeck.size();
        //Draw all cards from the hidden deck
        while (!m.passengerCarDeck.isEmpty()) {
            try {
                m.drawHiddenPassengerCarDeck(p);
            } catch (Model.GameException e) {
                e.printStackTrace();
                Assert.assertFalse(true);
            }
        }

        //Check that all cards were properly drawn into the player's hand
        Assert.assertEquals(m.passengerCarDeck.discardPile.size(), 0);
        Assert.assertEquals(m.passengerCarDeck.passengerCarDeck.size(), 0);
        int cards = 0;
        for (int c : p.passengerCarsHand) {
            cards += c;
        }
        // No card may be lost or duplicated: every hidden card must end up in the hand.
        Assert.assertTrue(cards == elements);
    }

    @Test
    public void testDrawAndDiscardCards() {
        int elements = m.passengerCarDeck.passengerCarDeck.size();
        //Draw all cards from the hidden deck
        while (!m.passengerCarDeck.isEmpty()) {
            try {
                m.drawHiddenPassengerCarDeck(p);
            } catch (Model.GameException e) {
                Assert.assertFalse(true);
            }
        }

        //Check that all cards were properly drawn into the player's hand
        Assert.assertEquals(m.passengerCarDeck.discardPile.size(), 0);
        Assert.assertEquals(m.passengerCarDeck.passengerCarDeck.size(), 0);
        try {
            // Pays for the 5-cost Blue route out of a hand that holds the whole hidden deck.
            p.payPassengerCards(Protocol.PassengerCarColor.Blue, route);
        } catch (Model.GameException e) {
            e.printStackTrace();
            Assert.assertFalse(true);
        }

        //Check that the cards were properly discarded to the discard pile
        Assert.assertEquals(m.passengerCarDeck.discardPile.size(), route.cost);
        int cards = 0;
        for (int c : p.passengerCarsHand) {
            cards += c;
        }
        Assert.assertEquals(cards, elements - route.cost);

        //Draw the discarded cards again
        for (int reDraw = 0; reDraw < route.cost; reDraw++) {
            try {
                m.drawHiddenPassengerCarDeck(p);
            } catch (Model.GameException e) {
                e.printStackTrace();
                Assert.assertFalse(true);
            }
        }
        Assert.assertEquals(m.passengerCarDeck.discardPile.size(), 0);
    }

    @Test
    public void testDrawFaceUpCards() {
        // Each pass draws every face-up slot once, and the loop stops when fewer than five hidden
        // cards remain at the start of a pass.
        while (m.passengerCarDeck.passengerCarDeck.size() >= 5) {
            for (int pos = 0; pos < m.passengerCarDeck.faceUpPassengerCarDeck.length; pos++) {
                try {
                    // The true flag lets a face-up rainbow be taken, as testDrawRainbow shows.
                    m.drawFaceUpPassengerCarDeck(p, m.passengerCarDeck.faceUpPassengerCarDeck[pos], true);
                } catch (Model.GameException e) {
                    e.printStackTrace();
                    Assert.assertFalse(true);
                }

                // Every draw must leave its slot refilled.
                Assert.assertTrue(m.passengerCarDeck.faceUpPassengerCarDeck[pos] != null);
            }
        }
    }

    @Test
    public void testDrawRainbow() {
        m.passengerCarDeck.faceUpPassengerCarDeck[1] = Protocol.PassengerCarColor.Rainbow;
        boolean exception = false;
        try {
            // With the flag false, taking the face-up rainbow placed in slot 1 must raise
            // GameException.
            m.drawFaceUpPassengerCarDeck(p, Protocol.PassengerCarColor.Rainbow, false);
        } catch (Model.GameException e) {
            //good
            exception = true;
        }
        Assert.assertTrue(exception);

        exception = false;
        try {
            m.drawFaceUpPassengerCarDeck(p, Protocol.PassengerCarColor.Rainbow, true);
        } catch (Model.GameException e) {
            //bad
            exception = true;
        }
        Assert.assertFalse(exception);
    }

    @Test
    public void testDrawFaceUpCardsWithDiscard() {
        // Moving the whole hidden deck to the discard pile forces every refill of the face-up row
        // to come from discarded cards.
        m.passengerCarDeck.discardPile.addAll(m.passengerCarDeck.passengerCarDeck);
        m.passengerCarDeck.passengerCarDeck.clear();

        // Both piles are counted, so drawing continues while discarded cards remain.
        while (m.passengerCarDeck.passengerCarDeck.size() + m.passengerCarDeck.discardPile.size() >= 5) {
            for (int pos = 0; pos < m.passengerCarDeck.faceUpPassengerCarDeck.length; pos++) {
                try {
                    m.drawFaceUpPassengerCarDeck(p, m.passengerCarDeck.faceUpPassengerCarDeck[pos], true);
                } catch (Model.GameException e) {
                    e.printStackTrace();
                    Assert.assertFalse(true);
                }

                Assert.assertTrue(m.passengerCarDeck.faceUpPassengerCarDeck[pos] != null);
            }
        }
    }
}
