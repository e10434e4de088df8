/*
 * Defines the message vocabulary shared by a game server and its clients for a train route card
 * game. It holds enums for message kinds, turn kinds, errors, card and player colors and cities,
 * plus plain data classes for requests and replies. Requests extend TurnReq, which marks itself as
 * MessageType.Request and carries the acting player and a TurnType tag. Replies extend TurnResp,
 * marked Info, carrying a success flag and, on failure, an ErrorCode. Many classes build a
 * semicolon-separated "key:value" string in toString, each appending its own fields after its
 * parent's. DestinationTicket and Route are value types embedded in several replies.
 */
package valrolia.server;

import java.util.Arrays;
import java.util.Objects;

/**
 * Serves only as a namespace: every type is nested and static, so callers write
 * Protocol.ClaimRoute and similar, and no Protocol instance is needed.
 */
public class Protocol {

    /**
     * Message defaults to Info. Only the TurnReq constructors switch to Request, and every reply
     * class here passes Info to its parent.
     */
    public enum MessageType {
        Request,
        Info
    }

    public enum ClientType {
        Player,
        Observer
    }

    /**
     * Both TurnReq and TurnResp start with Unknown until a constructor sets this tag, so a
     * receiver can tell what a message is about without inspecting its class. FinalScore is used
     * by PlayerScore.
     */
    public enum TurnType {
        Join, // Used for player registration (like login)
        DrawPassengerCars, // Player draws passenger cards
        DrawDestinationTickets, // Player draws destination tickets
        ClaimDestinationTickets, // Player decides which tickets to keep
        ClaimRoute, // Player claims a route
        BoardState, // Fetch current board state
        ListAllRoutes, // Fetch all possible routes
        Turn,
        FinalScore,
        Unknown
    }

    public enum PlayerState {
        Turn, //normal move
        FirstPassengerCarDraw, //First Draw for player
        ClaimDestinationTicket //Only Draw DestinationTicket
    }

    /**
     * Only the failure constructor of TurnResp sets one of these, and TurnResp.toString prints it
     * only when success is false.
     */
    public enum ErrorCode {
        DoubleRouteClaimed,
        NoCardLeft,
        CannotDrawCard,
        RuleViolation,
        NotPlayersTurn,
        InternalError,
        WrongTurnFormat
    }

    /**
     * Used both for the colors of cards in hand or face up and for route colors (Route.color,
     * ClaimRoute.color, ClaimRouteResp.routeColor).
     */
    public enum PassengerCarColor {
        Purple, White, Blue, Yellow, Orange, Black, Red, Green, Rainbow
    }

    public enum PlayerColor {
        Blue, Red, Green, Yellow, Black
    }

    /**
     * Route compares these constants with ==, which is correct for enum values since each constant
     * is a single instance.
     */
    public enum Destination {
        Chicago, LosAngeles, Montreal, Atlanta, Calgary, Denver, ElPaso, Houston, LasVegas, NewOrleans,
        OklahomaCity, Phoenix, Portland, SaintLouis, SaultStMarie, Washington, SanFrancisco, Toronto,
        Boston, Charleston, Dallas, Duluth, Helena, KansasCity, LittleRock, Miami, Nashville, NewYork, Omaha,
        Pittsburgh, Raleigh, SaltLakeCity, SantaFe, Seattle, Vancouver, Winnipeg
    }


    /**
     * The no-argument constructor keeps the Info default, so subclasses whose no-argument
     * constructors do not call super with a type, such as TurnResp(), end up as Info.
     */
    public static class Message {
        public MessageType type = MessageType.Info;

        public Message() {

        }

        public Message(MessageType type) {
            this.type = type;
        }

        /**
         * Prints only the type name, for example "Request". Subclasses call super.toString()
         * first, so a TurnReq renders as "Request;turnType:Join;...".
         */
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(this.type);
            return s.toString();
        }
    }

    /**
     * Its toString prints only the text, with no type prefix, and a null text prints as "null".
     */
    public static class TextResp extends Message {
        public String text;

        public TextResp(String text) {
            super(MessageType.Info);
            this.text = text;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(this.text);
            return s.toString();
        }
    }

    public static class TurnResp extends Message {

        public TurnType turnType = TurnType.Unknown;
        public boolean success;
        public PlayerColor player;
        public ErrorCode errorCode;

        /**
         * Leaves turnType Unknown, success false and errorCode null, while type stays Info through
         * the implicit Message() call.
         */
        public TurnResp() {

        }

        /**
         * errorCode stays null here even if success is passed as false, which then prints as
         * "errorCode:null".
         */
        public TurnResp(boolean success, PlayerColor player, TurnType type) {
            super(MessageType.Info);
            this.turnType = type;
            this.success = success;
            this.player = player;
        }

        /**
         * Always a failure: success is forced to false so the error code is shown by toString.
         */
        public TurnResp(ErrorCode errorCode, PlayerColor player, TurnType type) {
            super(MessageType.Info);
            this.turnType = type;
            this.success = false;
            this.errorCode = errorCode;
            this.player = player;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";turnType:" + turnType);
            s.append(";player:" + player);
            s.append(";success:" + success);

            // Example: new TurnResp(ErrorCode.NotPlayersTurn, PlayerColor.Red,
            // TurnType.ClaimRoute) prints
            // "Info;turnType:ClaimRoute;player:Red;success:false;errorCode:NotPlayersTurn".
            if(!success) {
                s.append(";errorCode:" + errorCode);
            }

            return s.toString();
        }
    }

    public static class TurnReq extends Message {

        public TurnType turnType = TurnType.Unknown;
        public PlayerColor player;

        /**
         * Stays false unless the three-argument constructor is used. No subclass shown here passes
         * it.
         */
        public boolean finalTurn;

        public TurnReq() {
            super(MessageType.Request);
        }

        public TurnReq(PlayerColor playerColor, TurnType moveType) {
            super(MessageType.Request);
            this.turnType = moveType;
            this.player = playerColor;
        }

        public TurnReq(PlayerColor playerColor, TurnType moveType, boolean finalTurn) {
            // Chaining to the two-argument constructor keeps the type, turnType and player
            // assignments in one place.
            this(playerColor, moveType);
            this.finalTurn = finalTurn;
        }


        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";turnType:" + turnType);
            // A null player is left out rather than printed. A bare new TurnReq() prints
            // "Request;turnType:Unknown;finalTurn:false".
            if(player != null) {
                s.append(";player:" + player);
            }
            s.append(";finalTurn:" + finalTurn);
            return s.toString();
        }
    }

    /**
     * Carries only the asking player. The reply class BoardStateResp uses the same
     * TurnType.BoardState tag.
     */
    public static class BoardState extends TurnReq {

        public BoardState(PlayerColor color) {
            super(color, TurnType.BoardState);
        }
    }

    /**
     * Carries only the asking player. ListAllRoutesResp answers it with the same tag.
     */
    public static class ListAllRoutes extends TurnReq {

        public ListAllRoutes(PlayerColor color) {
            super(color, TurnType.ListAllRoutes);
        }
    }

    public static class Join extends TurnReq {

        public String playerName;
        public ClientType clientType;

        public Join(PlayerColor color, String name, ClientType joinType) {
            super(color, TurnType.Join);
            this.playerName = name;
            this.clientType = joinType;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            // playerName is skipped when null, but clientType is always appended, so a null value
            // prints as "clientType:null".
            if(playerName != null) {
                s.append(";playerName:" + this.playerName);
            }
            s.append(";clientType:" + this.clientType);
            return s.toString();
        }
    }

    /**
     * There is no toString override, so hiddenDeck and passengerCarColor never show up in the
     * printed form, only the TurnReq fields.
     */
    public static class DrawPassengerCards extends TurnReq {

        public boolean hiddenDeck;
        public PassengerCarColor passengerCarColor;

        public DrawPassengerCards(PlayerColor color, boolean hidden, PassengerCarColor passengerCarColor) {

            super(color, TurnType.DrawPassengerCars);

            this.hiddenDeck = hidden;
            this.passengerCarColor = passengerCarColor;

        }
    }

    /**
     * Package-private, unlike its siblings, so it can be built only inside valrolia.server.
     */
    static class DrawDestinationTickets extends TurnReq {

        public DrawDestinationTickets(PlayerColor color) {
            super(color, TurnType.DrawDestinationTickets);
        }
    }

    /**
     * Takes one of two shapes: a keep flag array or an array of tickets. Each constructor leaves
     * the other field null. The no-argument constructor runs TurnReq(), so type is Request but
     * turnType stays Unknown.
     */
    public static class ClaimDestinationTickets extends TurnReq {

        public boolean[] keep;
        public DestinationTicket[] activeDestinationTickets;

        public ClaimDestinationTickets()  {

        }
        /**
         * Through varargs, ClaimDestinationTickets(Red, true, false, true) stores a keep array of
         * length 3. Passing no flags stores an empty array, not null.
         */
        public ClaimDestinationTickets(PlayerColor color, boolean... keep) {
            super(color, TurnType.ClaimDestinationTickets);
            this.keep = keep;
        }

        public ClaimDestinationTickets(PlayerColor color, DestinationTicket[] activeDestinationTickets) {
            super(color, TurnType.ClaimDestinationTickets);
            this.activeDestinationTickets = activeDestinationTickets;
        }
    }

    /**
     * d1 and d2 are kept in the order given. Route offers an order-insensitive equals(Destination,
     * Destination) for comparing such endpoints.
     */
    public static class ClaimRoute extends TurnReq {


        public Protocol.Destination d1;
        public Protocol.Destination d2;
        public PassengerCarColor color;


        public ClaimRoute(PlayerColor playerColor, Destination d1, Destination d2, PassengerCarColor color) {

            super(playerColor, TurnType.ClaimRoute);

            this.d1 = d1;
            this.d2 = d2;
            this.color = color;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";d1:" + d1);
            s.append(";d2:" + d2);
            s.append(";color:" + color);
            return s.toString();
        }
    }


    /**
     * Always built as a success. Arrays.toString prints each Route through Route.toString, and a
     * null array as "null".
     */
    public static class ListAllRoutesResp extends TurnResp {
        public Protocol.Route[] routes;

        public ListAllRoutesResp(PlayerColor player, Protocol.Route[] allRoutes) {
            super(true, player, TurnType.ListAllRoutes);
            this.routes = allRoutes;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";routes:" + Arrays.toString(this.routes));
            return s.toString();
        }
    }

    /**
     * Echoes the joined name and client type. With no toString override, only the TurnResp fields
     * appear when printed.
     */
    public static class JoinResp extends TurnResp {

        public String playerName;
        public ClientType clientType;

        public JoinResp() {

        }

        public JoinResp(PlayerColor playerColor, String name, ClientType joinType) {
            super(true, playerColor, TurnType.Join);
            this.playerName = name;
            this.clientType = joinType;
        }
    }

    /**
     * Field names differ from the constructor's parameter names and from the toString labels.
     * drawnPassengerCars is filled from passengerCarsHand and printed as ownPassengerCards.
     * drawnDestinationTickets comes from ownDestinationTickets. toBeClaimedDestinationTickets
     * comes from activeDestinationTickets. finalTurn is printed as lastTurn.
     */
    public static class BoardStateResp extends TurnResp {
        public PassengerCarColor[] faceUpPassengerCarDeck;
        public int topdownPassengerCarDeckCount;
        public int destinationTicketsCount;
        public int[] drawnPassengerCars;
        public int leftPassengerCars;
        public DestinationTicket[] drawnDestinationTickets;
        public DestinationTicket[] toBeClaimedDestinationTickets;
        public Route[] ownRoutes;
        public boolean finalTurn;
        public int activePlayers;

        public BoardStateResp() {

        }

        /**
         * player is the fourth argument, and the argument order differs from the field order. The
         * two DestinationTicket arrays or the several int counts can be swapped without a compile
         * error, so callers must follow this exact order.
         */
        public BoardStateResp(PassengerCarColor[] faceUpPassengerCarDeck,
                              int topdownPassengerCarDeckCount,
                              int destinationTicketsCount,
                              PlayerColor player,
                              int[] passengerCarsHand,
                              DestinationTicket[] ownDestinationTickets,
                              DestinationTicket[] activeDestinationTickets,
                              Route[] ownRoutes,
                              int leftPassengerCars,
                              int activePlayers,
                              boolean finalTurn
        ) {
            super(true, player, TurnType.BoardState);
            this.faceUpPassengerCarDeck = faceUpPassengerCarDeck;
            this.topdownPassengerCarDeckCount = topdownPassengerCarDeckCount;
            this.destinationTicketsCount = destinationTicketsCount;
            this.drawnDestinationTickets = ownDestinationTickets;
            this.toBeClaimedDestinationTickets = activeDestinationTickets;
            this.drawnPassengerCars = passengerCarsHand;
            this.ownRoutes = ownRoutes;
            this.leftPassengerCars = leftPassengerCars;
            this.activePlayers = activePlayers;
            this.finalTurn = finalTurn;
        }

        @Override
        public String toString() {
            // Arrays are printed with Arrays.toString, so the int[] hand appears as a bracketed
            // list of counts and a null array as "null".
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";faceUpPassengerCarDeck:" + Arrays.toString(faceUpPassengerCarDeck));
            s.append(";topdownPassengerCarDeckCount:" + topdownPassengerCarDeckCount);
            s.append(";destinationTicketsCount:" + destinationTicketsCount);
            s.append(";ownPassengerCards:" + Arrays.toString(drawnPassengerCars));
            s.append(";ownDestinationTickets:" + Arrays.toString(drawnDestinationTickets));
            s.append(";activeDestinationTickets:" + Arrays.toString(toBeClaimedDestinationTickets));
            s.append(";ownRoutes:" + Arrays.toString(ownRoutes));
            s.append(";leftPassengerCars:" + leftPassengerCars);
            s.append(";activePlayers:" + activePlayers);
            s.append(";lastTurn:" + finalTurn);
            return s.toString();
        }
    }

    /**
     * hiddenDeck records which source the drawn card came from, and faceUpPassengerCarDeck carries
     * the face-up row sent back with this draw.
     */
    public static class DrawPassengerCarsResp extends TurnResp {

        public Protocol.PassengerCarColor drawnCard;
        public PassengerCarColor[] faceUpPassengerCarDeck;
        public boolean hiddenDeck;

        public DrawPassengerCarsResp() {

        }

        public DrawPassengerCarsResp(PlayerColor currentPlayer, PassengerCarColor drawnCard, boolean hidden, PassengerCarColor[] open) {
            super(true, currentPlayer, TurnType.DrawPassengerCars);

            this.drawnCard = drawnCard;
            this.faceUpPassengerCarDeck = open;
            this.hiddenDeck = hidden;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";drawnCard:" + drawnCard);
            s.append(";hiddenDeck:" + hiddenDeck);
            s.append(";faceUpPassengerCarDeck:" + Arrays.toString(this.faceUpPassengerCarDeck));
            return s.toString();
        }

    }

    /**
     * Keeps the route's own color in routeColor, separate from the array of card colors passed in.
     */
    public static class ClaimRouteResp extends TurnResp {

        public Destination d1;
        public Destination d2;
        public PassengerCarColor routeColor;
        public PassengerCarColor[] passengerCarColors;

        public ClaimRouteResp() {

        }

        public ClaimRouteResp(PlayerColor player, Destination d1, Destination d2, PassengerCarColor routeColor, PassengerCarColor[] passengerCarColor) {
            super(true, player, TurnType.ClaimRoute);
            this.d1 = d1;
            this.d2 = d2;
            this.routeColor = routeColor;
            this.passengerCarColors = passengerCarColor;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";d1:" + d1);
            s.append(";d2:" + d2);
            s.append(";routeColor:" + routeColor);
            s.append(";passengerCarColors:" + Arrays.toString(passengerCarColors));
            return s.toString();
        }
    }

    public static class DrawDestinationTicketsResp extends TurnResp {

        public Protocol.DestinationTicket[] drawnCards;

        public DrawDestinationTicketsResp() {

        }

        public DrawDestinationTicketsResp(PlayerColor player, Protocol.DestinationTicket[] drawnCards) {
            super(true, player, TurnType.DrawDestinationTickets);
            this.drawnCards = drawnCards;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";drawnCards:" + Arrays.toString(drawnCards));
            return s.toString();
        }
    }

    /**
     * drawnCardsCount is derived once from the array length.
     */
    public static class ClaimDestinationTicketsResp extends TurnResp {

        public Protocol.DestinationTicket[] drawnCards;
        public int drawnCardsCount;

        public ClaimDestinationTicketsResp() {

        }

        public ClaimDestinationTicketsResp(PlayerColor player, Protocol.DestinationTicket[] drawnCards) {
            super(true, player, TurnType.ClaimDestinationTickets);
            this.drawnCards = drawnCards;
            // Example: two tickets give drawnCardsCount 2. A null array throws
            // NullPointerException here, and later reassigning drawnCards does not update the
            // count.
            this.drawnCardsCount = drawnCards.length;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            s.append(";drawnCards:" + Arrays.toString(drawnCards));
            s.append(";drawnCardsCount:" + drawnCardsCount);
            return s.toString();
        }
    }

    /**
     * Always a success tagged FinalScore. playerName, scorePassengerCars and the three arrays are
     * final, while the total, longest-route data, winner flag and turn count can still be changed
     * after construction.
     */
    public static class PlayerScore extends TurnResp {

        public final String playerName;
        public int totalScore;
        public final int scorePassengerCars;
        public int longestRouteLength;
        public boolean winner;
        public boolean longestRoute;
        public long turns;

        public final DestinationTicket[] claimedTickets;
        public final DestinationTicket[] nonClaimedTickets;
        public final int[] leftPassengerCards;

        /**
         * Parameters longestRoute and winner are adjacent booleans, and the constructor assigns
         * each by name. Swapping them at a call site compiles but flips the meaning.
         */
        public PlayerScore(PlayerColor color, String name, int totalScore, int scorePassengerCars,
                           int longestRouteLength, boolean longestRoute, boolean winner, long turns, DestinationTicket[] claimedTickets, DestinationTicket[] nonClaimedTickets, int[] leftPassengerCards) {
            super(true, color, TurnType.FinalScore);
            this.playerName = name;
            this.longestRouteLength = longestRouteLength;
            this.longestRoute = longestRoute;
            this.totalScore = totalScore;
            this.scorePassengerCars = scorePassengerCars;
            this.winner = winner;
            this.claimedTickets = claimedTickets;
            this.nonClaimedTickets = nonClaimedTickets;
            this.turns = turns;
            this.leftPassengerCards = leftPassengerCards;
        }

        @Override
        public String toString() {

            // Builds a multi-line table instead of the semicolon format, and never calls
            // super.toString(), so the Info type and success flag do not appear.
            StringBuffer buffer = new StringBuffer();
            buffer.append("---------------------------\n");
            buffer.append("Final Score\n");
            buffer.append("---------------------------\n");
            buffer.append("Player:              \t " + this.playerName + "\n");
            buffer.append("Player Color:        \t " + this.player + "\n");
            buffer.append("Played Turns:        \t " + this.turns + "\n");
            buffer.append("Total Score:         \t" + this.totalScore + "\n");
            buffer.append("Passenger Cars:      \t+" + this.scorePassengerCars + "\n");
            // The ticket count is the sum of both arrays, so 3 claimed and 1 not claimed prints 4.
            // Either array being null throws NullPointerException here.
            buffer.append("#Tickets:            \t" + (this.claimedTickets.length + this.nonClaimedTickets.length) + "\n");
            // The "+" and "-" are printed literally before the whole array text. They are not
            // applied to any value.
            buffer.append("Claimed Tickets:     \t+" + Arrays.toString(this.claimedTickets) + "\n");
            buffer.append("Not Claimed Tickets: \t-" + Arrays.toString(this.nonClaimedTickets) + "\n");
            buffer.append("Left Passenger Cards:\t " + Arrays.toString(this.leftPassengerCards) + "\n");
            buffer.append("Longest Route:       \t" + longestRoute + "\n");
            buffer.append("Longest Route Length:\t" + longestRouteLength + "\n");
            buffer.append("---------------------------\n");
            buffer.append("Winner:              \t" + winner + "\n");

            return buffer.toString();
        }
    }

    /**
     * No equals or hashCode override, so two tickets with the same cities and points compare by
     * identity.
     */
    public static class DestinationTicket {

        public Destination city1;
        public Destination city2;
        public int points;

        public DestinationTicket(){

        }

        public DestinationTicket(Destination city1, Destination city2,
                                 int points) {
            this.city1 = city1;
            this.city2 = city2;
            this.points = points;
        }
        public String toString(){
            StringBuilder s = new StringBuilder();
            s.append("city1:" + city1);
            s.append(";city2:" + city2);
            s.append(";points:" + points);
            return s.toString();
        }
    }

    /**
     * claimedBy is outside equals and hashCode. A claimed and an unclaimed copy of the same route
     * compare equal, and calling setClaimedBy on a route held in a HashSet does not change its
     * hash.
     */
    public static class Route {
        public Protocol.Destination d1;
        public Protocol.Destination d2;
        public int cost;
        public PassengerCarColor color;
        public PlayerColor claimedBy;

        public Route() {

        }

        public Route(Destination d1, Destination d2, int cost, PassengerCarColor color) {
            this.d1 = d1;
            this.d2 = d2;
            this.cost = cost;
            this.color = color;

        this.claimedBy = null;
    }

        public void setClaimedBy(PlayerColor claimedBy) {
            this.claimedBy = claimedBy;
        }

        /**
         * Maps cost 1 to 6 onto points 1, 2, 4, 7, 10 and 15. For example, a cost 4 route scores
         * 7. Any other cost, including 0, negatives or 7 and above, returns 0.
         */
        public int calcScore() {
            if(cost == 1) {
                return 1;
            } else if(cost == 2) {
                return 2;
            } else if(cost == 3) {
                return 4;
            } else if(cost == 4) {
                return 7;
            } else if(cost == 5) {
                return 10;
            } else if(cost == 6) {
                return 15;
            }
            return 0;
        }


        public String toString(){
            StringBuilder s = new StringBuilder();
            s.append("d1:" + d1);
            s.append(";d2:" + d2);
            s.append(";cost:" + cost);
            s.append(";color:" + color);
            s.append(";claimedBy:" + claimedBy);
            return s.toString();
        }
        @Override
        public boolean equals(Object o) {
            // Compares cost, d1, d2 and color with d1 and d2 in stored order. Route(A, B, ...) is
            // therefore not equal to Route(B, A, ...) here, although equals(Destination,
            // Destination) matches both.
            Route route = (Route) o;


            return this.cost == route.cost && this.d1 == route.d1 && this.d2 == route.d2 && this.color == route.color;
        }

        /**
         * An overload, not an override, so collections never call it. It ignores cost and color,
         * so two parallel routes between the same cities in different colors both match. For
         * example, a route stored as (Denver, Omaha) matches the call (Omaha, Denver).
         */
        public boolean equals(Destination d1, Destination d2) {
            return this.d1 == d1 && this.d2 == d2 || (this.d2 == d1 && this.d1 == d2);
        }

        /**
         * Hashes the same four fields that equals(Object) compares, so routes that are equal there
         * get equal hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(d1, d2, cost, color);
        }
    }
    
}
