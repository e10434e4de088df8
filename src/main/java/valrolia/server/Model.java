/*
 * Holds the server-side state of a route-building card game: the passenger car deck with its
 * discard pile and five face-up slots, the route graph indexed by city, the destination ticket
 * deck, and the players in insertion order. The constructor only builds the route graph, so
 * initBoard must run before any drawing; it creates the car deck, fills and shuffles both decks,
 * deals four cards and up to three tickets to each player, and fills the face-up row. Turns then
 * go through drawHiddenPassengerCarDeck, drawFaceUpPassengerCarDeck, claimRoute, and
 * drawDestinationTicket followed by claimDestinationTickets, each moving cards between the shared
 * decks and a Player. computeFinalScores combines per-player scores with the longest-route bonus
 * and winner flags, and Player also offers path searches over unclaimed routes.
 */
package valrolia.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

import valrolia.server.Protocol.ClaimRouteResp;
import valrolia.server.Protocol.Destination;
import valrolia.server.Protocol.DestinationTicket;
import valrolia.server.Protocol.ErrorCode;
import valrolia.server.Protocol.PassengerCarColor;
import valrolia.server.Protocol.PlayerColor;
import valrolia.server.Protocol.PlayerScore;
import valrolia.server.Protocol.Route;
import valrolia.server.Protocol.TurnType;

public class Model {
	/**
	 * Used by every shuffleDeck call, so a seeded Random gives the same card and ticket order on
	 * each run.
	 */
	private Random rand;

	/**
	 * passengerCarDeck stays null until initBoard, so isPassengerCarDeckEmpty and any draw before
	 * initBoard throws NullPointerException.
	 */
	public Model(Random rand) {
		this.rand = rand;
		initRoutes();
	}

	/**
	 * Cards move from passengerCarDeck into hands or the five face-up slots, paid and wiped cards
	 * go to discardPile, and discardPile is shuffled back in when the deck runs dry. A null
	 * face-up slot means that slot is empty.
	 */
	public class PassengerCarDeck {
		/**
		 * The front of the list is the top card; removeFirst draws from it.
		 */
		public LinkedList<PassengerCarColor> passengerCarDeck = new LinkedList<>();
		public LinkedList<PassengerCarColor> discardPile = new LinkedList<>();
		public PassengerCarColor[] faceUpPassengerCarDeck = new PassengerCarColor[5];	
	
		/**
		 * The deck is built unshuffled with 12 cards of each colour and 14 Rainbow; the 110 check
		 * matches eight ordinary colours plus Rainbow and only logs a mismatch. initBoard does the
		 * shuffling.
		 */
		public PassengerCarDeck() {
			for (int i = 0; i < PassengerCarColor.values().length; i++) {
				int count = PassengerCarColor.Rainbow != PassengerCarColor.values()[i] ? 12 : 14;
				for(int j = 0;j < count; j++) passengerCarDeck.add(PassengerCarColor.values()[i]);
			}
			if(passengerCarDeck.size() != 110) System.err.println("Not enough cards");
			
		}
		
		/**
		 * Cards lying in the face-up row are not counted, so this can be true while face-up cards
		 * remain.
		 */
		public boolean isEmpty() {
			if(passengerCarDeck.isEmpty() && discardPile.isEmpty()) return true;
			return false;
		}
		
		/**
		 * An empty draw pile is refilled by shuffling the whole discard pile into it first.
		 * NoCardLeft is thrown only when both piles are empty.
		 */
		public PassengerCarColor drawFromPassengerCarDeck() throws GameException {
			if(passengerCarDeck.isEmpty() && !discardPile.isEmpty()) {
				shuffleDeck(discardPile);
				passengerCarDeck.addAll(discardPile);
				discardPile.clear();
			}
			if(!passengerCarDeck.isEmpty()) return passengerCarDeck.removeFirst();
			throw new GameException(ErrorCode.NoCardLeft, TurnType.DrawPassengerCars);
		}
		
		public void topUpFaceUpPassengerCarDeck() {
			topUpFaceUpPassengerCarDeck(0);
		}
		
		/**
		 * count is the number of Rainbow wipes already done in this refill chain. If the deck and
		 * discard run out partway, the GameException is swallowed, the remaining slots stay null,
		 * and the Rainbow check is skipped. With three or more Rainbows showing, all five cards
		 * are discarded and the row is dealt again. Wipes happen at count 0 to 3, so at most four;
		 * on the fifth deal (count 4) the row is kept even with three Rainbows.
		 */
		public void topUpFaceUpPassengerCarDeck(int count) {
			try {
				for(int i = 0;i < faceUpPassengerCarDeck.length;i++) {
					if(faceUpPassengerCarDeck[i] == null) {
						PassengerCarColor color = drawFromPassengerCarDeck();
						faceUpPassengerCarDeck[i] = color;
					}
				}
			} catch (GameException e) {
				return;
			}
			int rainbowCount = 0;
			for(int i = 0;i < faceUpPassengerCarDeck.length;i++) {
				if(faceUpPassengerCarDeck[i] == PassengerCarColor.Rainbow) rainbowCount++;
			}
			// The loop above has filled every slot by this point, so no null is discarded here.
			// The wiped cards go to discardPile and can come back during the refill if the deck
			// empties.
			if(rainbowCount >= 3 && count <= 3) {
				for(int i = 0;i < faceUpPassengerCarDeck.length;i++) {
					addToDiscardPile(faceUpPassengerCarDeck[i]);
					faceUpPassengerCarDeck[i] = null;
				}
				topUpFaceUpPassengerCarDeck(count + 1);
			}
		}
		
		/**
		 * Takes the first slot showing the requested colour. A face-up Rainbow may only be taken
		 * as the first draw of a turn, and a colour not on display is a RuleViolation.
		 */
		public PassengerCarColor drawFaceUpPassengerCarDeck(PassengerCarColor passengerCarColor, boolean firstDraw) throws GameException {
			int id = -1;
			for(int i = 0;i < faceUpPassengerCarDeck.length;i++) {
				if(faceUpPassengerCarDeck[i] == passengerCarColor){
					id = i;
					break;
				}
			}
			if(id < 0 || faceUpPassengerCarDeck[id] == null || (passengerCarColor == PassengerCarColor.Rainbow && !firstDraw))
				throw new GameException(ErrorCode.RuleViolation, TurnType.DrawPassengerCars);
			PassengerCarColor color = faceUpPassengerCarDeck[id];
			if(color == null) throw new GameException(ErrorCode.RuleViolation, TurnType.DrawPassengerCars);
			faceUpPassengerCarDeck[id] = null;
			// Refilling straight away keeps the row full and reapplies the three-Rainbow wipe
			// before the next draw.
			topUpFaceUpPassengerCarDeck(0);
			return color;
		}
		
		public void addToDiscardPile(PassengerCarColor color) {
			this.discardPile.addLast(color);
		}
	}

	/**
	 * Hand cards are stored as counts per colour, not as card objects. Claimed routes drive the
	 * ticket and longest-route checks, and the planning methods search the shared route graph of
	 * the enclosing Model.
	 */
	public class Player {
		public PlayerColor color;
		public String playerName;
		
		/**
		 * Dijkstra node for one city. previous and route record how the best-known distance was
		 * reached, so the path can be walked back from the target.
		 */
		class DestinationDistance implements Comparable<DestinationDistance>{
			Destination d;
			DestinationDistance previous = null;
			Route route = null;
			int[] availableColors = null;
			double distance = Double.MAX_VALUE;
			public DestinationDistance(Destination d, double distance, int[] colors) {
				this.d = d;
				this.distance = distance;
				this.availableColors = colors;
			}
			
			@Override
			public int compareTo(DestinationDistance dd) {
				// Orders the priority queue so the closest unsettled city is polled first.
				return Double.compare(distance, dd.distance);
			}

			/**
			 * Equality and hash use only the city, so queue.remove in getShortestRoute finds a
			 * node by city to reinsert it with a new distance.
			 */
			@Override
			public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DestinationDistance that = (DestinationDistance) o;
			if(d == that.d) return true;
			return false;
			}

			@Override
			public int hashCode() {
				return Objects.hash(d);
			}
		}
		
	    /**
	     * Trains left to place; claiming subtracts the route cost, and lastRound triggers once any
	     * player has two or fewer.
	     */
	    public int passengerCars = 45;
	    /**
	     * Points from claimed routes only; ticket points are added in getFinalScore.
	     */
	    int score = 0;
	    /**
	     * Count of cards per colour, indexed by PassengerCarColor ordinal.
	     */
	    public final int[] passengerCarsHand = new int[PassengerCarColor.values().length];
	    public final ArrayList<DestinationTicket> destinationTickets = new ArrayList<>();
	    /**
	     * Tickets offered by drawDestinationTicket that are still waiting for
	     * keepDestinationTickets; null before the first offer.
	     */
	    DestinationTicket[] activeDestinationTickets;
	    public final List<Route> claimedRoutes = new ArrayList<>();
	    
	    /**
	     * Cached by getFinalScore, so the score is computed once.
	     */
	    PlayerScore finalScore = null;

		public Player(String playerName) {
			this.playerName = playerName;
		}
		
		/**
		 * The card colour must match the route, or either the card or the route must be Rainbow.
		 * The chosen colour is spent first and Rainbows cover the rest; choosing Rainbow itself
		 * needs that many Rainbows. Example: cost 4 with 1 Blue and 5 Rainbow pays Blue, Rainbow,
		 * Rainbow, Rainbow and leaves 0 Blue and 2 Rainbow. The player also needs at least cost
		 * trains. Anything else throws RuleViolation and leaves the hand unchanged.
		 */
		public synchronized PassengerCarColor[] payPassengerCards(PassengerCarColor color, Route r) throws GameException {
			if(r.claimedBy != null) throw new GameException(ErrorCode.DoubleRouteClaimed, TurnType.ClaimRoute);
			if(r.claimedBy == null && (r.color == color || color == PassengerCarColor.Rainbow || r.color == PassengerCarColor.Rainbow)) {
				int currentCards = passengerCarsHand[color.ordinal()];
				int currentRainBowCards = passengerCarsHand[PassengerCarColor.Rainbow.ordinal()];
				PassengerCarColor payedBy[] = new PassengerCarColor[r.cost];
				if((currentCards >= r.cost || (currentCards + currentRainBowCards >= r.cost && color != PassengerCarColor.Rainbow)) && passengerCars >= r.cost) {
					if(currentCards >= r.cost) {
						passengerCarsHand[color.ordinal()] -= r.cost;
						for(int i = 0;i < r.cost;i++) {
							Model.this.passengerCarDeck.addToDiscardPile(color);
							payedBy[i] = color;
						}
					}else {
						final int remainingCost = (r.cost - currentCards);
						if(remainingCost > passengerCarsHand[PassengerCarColor.Rainbow.ordinal()] || color == PassengerCarColor.Rainbow) {
							System.err.println("Payed by non-existing colors???");
							throw new GameException(ErrorCode.CannotDrawCard, TurnType.ClaimRoute);
						}
						passengerCarsHand[color.ordinal()] = 0;
						passengerCarsHand[PassengerCarColor.Rainbow.ordinal()] -= remainingCost;
						int paid = 0;
						for(int i = 0;i < currentCards;i++) {
							Model.this.passengerCarDeck.addToDiscardPile(color);
							payedBy[paid++] = color;
						}
						for(int i = 0;i < (remainingCost);i++) {
							Model.this.passengerCarDeck.addToDiscardPile(PassengerCarColor.Rainbow);
							payedBy[paid++] = PassengerCarColor.Rainbow;
						}
					}
					// Only after payment are trains spent, the route marked with this player's
					// colour and its score added.
					passengerCars -= r.cost;
					r.setClaimedBy(this.color);
					score += r.calcScore();
					this.claimedRoutes.add(r);
					// The paid cards just went to the discard pile, so empty face-up slots may now
					// be refilled.
					Model.this.passengerCarDeck.topUpFaceUpPassengerCarDeck();
					return payedBy;
				}	
			}
			throw new GameException(ErrorCode.RuleViolation, TurnType.ClaimRoute);
		}
		
		/**
		 * Completed tickets add their points and unfinished ones subtract them. Example: 30 route
		 * points, one completed 8-point ticket and one failed 5-point ticket gives 33. The first
		 * result is cached, so later calls return it whatever turns they pass. The turns value
		 * stored is divided by the player count, rounded down: 25 turns and 4 players give 6.
		 */
		public synchronized PlayerScore getFinalScore(long turns) {
			if(finalScore != null) return finalScore;
			int pointsPassengerCars = score;
			int claimedTicketsScore = 0;
			int notClaimedTicketsScore = 0;
			List<DestinationTicket> claimedTickets = new ArrayList<>();
			List<DestinationTicket> nonClaimedTickets = new ArrayList<>();
			for(DestinationTicket r:this.destinationTickets) {
				if(this.hasCompletedRoute(r.city1, r.city2)) {
					claimedTicketsScore += r.points;
					claimedTickets.add(r);
				}else {
					notClaimedTicketsScore += r.points;
					nonClaimedTickets.add(r);
				}
			}
			int totalScore = (pointsPassengerCars + claimedTicketsScore - notClaimedTicketsScore);
			// The longest route is measured over this player's own claimed routes, starting from
			// every city on the board.
			finalScore = new PlayerScore(this.color, this.playerName, totalScore, score, this.getLongestRoute(), false, false, turns/players.size(), claimedTickets.toArray(new DestinationTicket[0]), nonClaimedTickets.toArray(new DestinationTicket[0]), this.passengerCarsHand);
			return finalScore;
		}
		
		public synchronized void addPassengerCarCard(PassengerCarColor color) {
			this.passengerCarsHand[color.ordinal()]++;
		}
		
		/**
		 * Stores the array itself; drawDestinationTicket fills it only after this call.
		 */
		public synchronized void setActiveDestinationTickets(DestinationTicket[] tickets) {
			activeDestinationTickets = tickets;
		}
		
		/**
		 * Flags are matched to offered tickets by index. A false flag, or a ticket past the end of
		 * the flags, goes to the bottom of the ticket deck. Example: three offered and flags
		 * [true, false] keep the first and return the second and third. The offer is cleared
		 * afterwards.
		 */
		public synchronized DestinationTicket[] keepDestinationTickets(boolean[] ticketsToKeep) {
			List<DestinationTicket> tickets = new ArrayList<>();
			for(int i = 0;i < activeDestinationTickets.length; i++) {
				if(i >= ticketsToKeep.length || !ticketsToKeep[i]) {
					destinationTicketDeck.addLast(activeDestinationTickets[i]);
				}else {
					this.destinationTickets.add(activeDestinationTickets[i]);
					tickets.add(activeDestinationTickets[i]);
				}
			}
			activeDestinationTickets = new DestinationTicket[0];
			return tickets.toArray(new DestinationTicket[0]);
		}
		
	    /**
	     * Claimed routes add nothing, so routes this player already owns count as free.
	     */
	    public int computeCost(Collection<Route> route) {
	    	int cost = 0;
	    	for(Route r:route) {
	    		if(r.claimedBy == null) cost += r.cost;
	    	}
	    	return cost;
	    }
	    
	    public int computeScore(Collection<Route> route) {
	    	int cost = 0;
	    	for(Route r:route) {
	    		cost += r.calcScore();
	    	}
	    	return cost;
	    }
	    
	    /**
	     * Builds two plans over all held tickets: a greedy Steiner tree and independent per-ticket
	     * shortest paths. It keeps the cheaper by unclaimed cost, and a tie goes to the Steiner
	     * tree. Claimed routes are then dropped. For each remaining route, other unclaimed routes
	     * at r.d1 that r.equals(d1, d2) accepts for their end cities are added, which brings in
	     * parallel routes between the same cities. With no tickets, getSteinerTree fails on
	     * iter.next with NoSuchElementException.
	     */
	    public Collection<Route> getMyShortestRoutes(){
	        //Steiner Trees
	        Collection<Route> steiner = getSteinerTree(this.destinationTickets.toArray(new DestinationTicket[0]));
	        Collection<Route> disjoint = getDisjointShortestRoutes(this.destinationTickets.toArray(new DestinationTicket[0]));

	        Collection<Route> shortest = null;
	        int costSteiner = this.computeCost(steiner);
	        int costDisjoint = this.computeCost(disjoint);
	        if(costSteiner <= costDisjoint){
	            shortest = steiner;
	        }else {
	        	 shortest = disjoint;
	        	 System.out.println("d:\tChoosing disjoint forest");
	        }
	        //Fix for double Routes
	        Set<Route> includingDoubleRoutes = new HashSet<>();
	        for(Route r:shortest) {
	        	if(r.claimedBy == null) includingDoubleRoutes.add(r);
	        }
	        for(Route r:shortest) {
	        	if(r.claimedBy == null) {
	        		for(Route r2:Model.this.routesMap.get(r.d1)) {
	            		if(r.equals(r2.d1,r2.d2) && r2.claimedBy == null && r != r2) {
	            			includingDoubleRoutes.add(r2);
	            		}
	            	}
	        	}
	        }	
	        return includingDoubleRoutes;
	    }
	    
	    /**
	     * Grows a tree from one terminal taken from the HashSet, so which one is not fixed. Each
	     * round finds, for every remaining terminal, a shortest path to that start in which tree
	     * routes cost nothing. It adds the path with the smallest unclaimed, not-yet-in-tree cost,
	     * then removes that terminal, so the loop runs once per other terminal.
	     */
	    public Collection<Route> getSteinerTree(DestinationTicket destinationTickets[]){
	    	Set<Route> steinerTree = new HashSet<>();
        	Set<Destination> terminals = new HashSet<>();
        	for(DestinationTicket dt:destinationTickets) {
        		terminals.add(dt.city1);
        		terminals.add(dt.city2);
        	}
        	Iterator<Destination> iter = terminals.iterator();
        	Destination start = iter.next();
        	iter.remove();
        	while(!terminals.isEmpty()) {
        		Destination end = null;
        		Collection<Route> nextRoutes = null;
        		int distance = Integer.MAX_VALUE;
        		for(Destination terminal2:terminals) {
        			Collection<Route> allRoutes = getShortestRoute(terminal2, start,steinerTree);
            		int d = 0;
            		for(Route r:allRoutes) {
            			if(r.claimedBy == null && !steinerTree.contains(r)) {
            				d += r.cost;
            			}
            		}
            		// An unreachable terminal gets an empty path and d of 0, so it is picked at
            		// once and removed without adding routes.
            		if(d < distance) {
            			distance = d;
                		end = terminal2;
                		nextRoutes = allRoutes;
            		}
        		}
        		terminals.remove(end);
        		if(nextRoutes != null) {
	        		// The whole path, claimed routes included, is added once any route in it is
	        		// unclaimed. A path of only claimed routes adds nothing.
	        		for(Route r:nextRoutes) {
	        			if(r.claimedBy == null) {
	        				steinerTree.addAll(nextRoutes);
	        			}
	        		}
	        	}
        	}
        	return steinerTree;
	    }
	    
	    /**
	     * Tickets are handled in array order, and routes already chosen are free for later
	     * tickets, so the order can change the result. Only unclaimed routes are collected.
	     */
	    public Collection<Route> getDisjointShortestRoutes(DestinationTicket[] destinationTickets) {
	        Set<Route> routes = new HashSet<>();
	        for(DestinationTicket ticket:destinationTickets) {
	            Collection<Route> allRoutes = getShortestRoute(ticket.city1, ticket.city2, routes);
	            for(Route r:allRoutes) {
	            	if(r.claimedBy == null) {
	            		routes.add(r);
	            	}
	            }
	        }
	        return routes;
	    }
	    
	    /**
	     * Dijkstra over routes that are unclaimed or claimed by this player. Own routes and routes
	     * in additionalRoutes cost 0, and the rest cost their length. Every city starts in the
	     * queue at Double.MAX_VALUE except the source at 0. The result is the set of routes on the
	     * found path; it is empty when the target is the source or cannot be reached.
	     */
	    public Set<Route> getShortestRoute(Destination source, Destination target, Set<Route> additionalRoutes){
	        final PriorityQueue<DestinationDistance> queue = new PriorityQueue<>();
	        final HashMap<Destination, DestinationDistance> dist = new HashMap<Destination, Model.Player.DestinationDistance>();
	        for(final Destination d:Destination.values()) {
	            final DestinationDistance distance = new DestinationDistance(d, source == d ? 0 : Double.MAX_VALUE, new int[0]);
	            queue.add(distance);
	            dist.put(d,distance);
	        }
	        while(!queue.isEmpty()) {
	        	DestinationDistance dest = queue.poll();
	            // The target's distance is final once it is polled, so the search can stop there.
	            if(dest.d == target) {
	                break;
	            }
	            for(Route route:Model.this.routesMap.get(dest.d)) {
	            	if(route.claimedBy == null || route.claimedBy == color) {
	            		final DestinationDistance distance = dest.d != route.d1 ? dist.get(route.d1) : dist.get(route.d2);
		            	boolean built = additionalRoutes.contains(route);
		                final double cost = (route.claimedBy == color && color != null) || built ? 0 : route.cost;
		                // For a city still at Double.MAX_VALUE, adding a small cost rounds back to
		                // MAX_VALUE, so it never relaxes a neighbour.
		                final double actDistance = dest.distance + cost;
		                if(actDistance < distance.distance) {
		                    distance.distance = actDistance;
		                    distance.previous = dest;
		                    distance.route = route;
		                    // PriorityQueue has no decrease-key, so the node is removed and
		                    // re-added to restore heap order after its distance drops.
		                    queue.remove(distance);
	                        queue.add(distance);
		                }
	            	}
	            }
	        }
	        DestinationDistance next = dist.get(target);
	        Set<Route> routes = new HashSet<>();
	        // Walks previous links from the target back to the source, whose route is null and
	        // whose previous ends the walk.
	        while(next != null && next.distance != Double.MAX_VALUE) {
	        	if(next.route != null && !routes.contains(next.route)) routes.add(next.route);
	        	next = next.previous;
	        }
	        return routes;
	    }
	    
	    /**
	     * The given routes only supply starting cities. From each end, dfs walks this player's
	     * claimed routes and returns the longest total cost. Example: own routes A–B cost 3 and
	     * B–C cost 2 give 5 from A or C.
	     */
	    public int getLongestRoute(Collection<Route> routes) {
	    	int maxDepth = 0;
	    	for(Route r:routes){
	    		int depth1 = dfs(r.d1, new HashSet<Route>(), 0);
				int depth2 = dfs(r.d2, new HashSet<Route>(), 0);
				maxDepth = Math.max(depth1,maxDepth);
				maxDepth = Math.max(depth2,maxDepth);
			}
	    	return maxDepth;
	    }
	    
	    public int getLongestRoute() {
	    	return getLongestRoute(Model.this.routes);
	    }
	    
	    /**
	     * Each route can be used once per path, but a city may be passed again. visited is
	     * restored after each branch, so every trail is tried; the cost grows exponentially with
	     * branching.
	     */
	    public int dfs(Destination currentNode, Set<Route> visited, int depth){
	        int maxDepth = depth;
	        for(Route neighbor:this.getNeighborRoutesByClaimedPlayer(currentNode)){
	            if(!visited.contains(neighbor)) {
	            	visited.add(neighbor); 
		            Destination d = neighbor.d2 == currentNode ? neighbor.d1 : neighbor.d2;
		            int length = dfs(d, visited,	depth + neighbor.cost);
		            maxDepth = Math.max(length,maxDepth);
		            visited.remove(neighbor); 
	            }
	        }
	        return maxDepth;
	    }
	    
	    /**
	     * Returns the first colour index holding at least cost cards, checking every index except
	     * the last, or -1 if none does.
	     */
	    public int anyIndexLargerThan(int cost, int[] leftPassengerCars) {
	    	for(int i = 0;i < leftPassengerCars.length - 1;i++) {
	    		if(leftPassengerCars[i] >= cost) return i;
	    	}
	    	return -1;
	    }
	    
	    /**
	     * Depth-first search from currentNode to targetNode over routes that are unclaimed or
	     * owned by this player. It simulates paying with a copy of the hand counts and the trains
	     * left, and own routes cost nothing. It returns the unclaimed routes in visited once the
	     * target is reached, so routes the caller put in visited count too. An empty set means no
	     * affordable path was found within the depth limit.
	     */
	    public Set<Route> dfsByPassengerCards(Destination currentNode, Destination targetNode, Collection<Route> visited, int[] leftCars, int leftPassengerTrains, int depth){
	    	Set<Route> path = new HashSet<Route>();
	    	// search depth is limited to three routes
	    	if(depth > 2) return path;
	        for(Route neighbor:this.getNeighborsClaimableByPlayer(currentNode)){
	            if(!visited.contains(neighbor) && (neighbor.cost <= leftPassengerTrains || neighbor.claimedBy == this.color)) {
	            	boolean success = false;
	            	// Each branch pays from its own copy, so sibling branches start from the same
	            	// hand.
	            	int leftPassengerCars[] = Arrays.copyOf(leftCars, leftCars.length);
	            	if(neighbor.claimedBy == this.color) {
	            		success = true;
	            	}else if(neighbor.color != PassengerCarColor.Rainbow && leftPassengerCars[neighbor.color.ordinal()] + leftPassengerCars[PassengerCarColor.Rainbow.ordinal()] >= neighbor.cost) {
	            		// A coloured route uses that colour first and Rainbows for the rest: cost
	            		// 4 with 1 Blue and 5 Rainbow leaves 0 Blue and 2 Rainbow, cost 2 with 4 Blue
	            		// leaves 2 Blue.
	            		leftPassengerCars[PassengerCarColor.Rainbow.ordinal()] -= Math.max(0, neighbor.cost - leftPassengerCars[neighbor.color.ordinal()]);
	            		leftPassengerCars[neighbor.color.ordinal()] = Math.max(0, leftPassengerCars[neighbor.color.ordinal()] - neighbor.cost);
	            		success = true;
	            	}else if(neighbor.color == PassengerCarColor.Rainbow && this.anyIndexLargerThan(neighbor.cost, leftPassengerCars) > -1) {
	            		int index = this.anyIndexLargerThan(neighbor.cost, leftPassengerCars);
	            		leftPassengerCars[index] -= neighbor.cost;
	            		success = true;
	            	}
	            	if(success) {
		            	visited.add(neighbor); 
		            	Destination d = neighbor.d2 == currentNode ? neighbor.d1 : neighbor.d2;
		            	if(d == targetNode) {
			            	for(Route r:visited) {
			            		if(r.claimedBy == null) path.add(r);
			            	}
			            	return path;
		            	}
			            // Trains are only used up by unclaimed routes; owned routes pass the count
			            // on unchanged.
			            path = dfsByPassengerCards(d, targetNode, visited, leftPassengerCars, neighbor.claimedBy == this.color ? leftPassengerTrains : leftPassengerTrains - neighbor.cost, depth + 1);
			            if(path.isEmpty()) {
			            	// A dead end removes the route again so siblings can try it; on
			            	// success visited keeps the path routes.
			            	visited.remove(neighbor); 
			            } else {
			            	return path;
			            }
	            	}
	            }
	        }
	        return path;
	    }
	    
	    /**
	     * Breadth-first search over this player's claimed routes. A ticket whose two cities are
	     * equal counts as completed with no routes. Cities are marked visited when dequeued, so a
	     * city can be queued twice, but the search still ends.
	     */
	    public boolean hasCompletedRoute(Destination from, Destination to) {
	    	if(from == to) return true;
	    	LinkedList<Destination> openList = new LinkedList<Destination>();
	        Set<Destination> visited = new HashSet<Destination>();
	        openList.add(from);
	        while(!openList.isEmpty()){
	            Destination next = openList.removeFirst();
	            visited.add(next);
	            if(next == to) {
	            	return true;
	            }
	            for(Destination neighbor:getNeighborsByClaimedPlayer(next).keySet()){
	                if(!visited.contains(neighbor)) {
	                    openList.add(neighbor);
	                }
	            }
	        }
	        return false;
	    }
	    
	    public List<Route> getNeighborRoutesByClaimedPlayer(Destination city){
	        final List<Route> neighbors = new ArrayList<Route>();
	        for(Route r:claimedRoutes){
	            if(r.d1 == city || r.d2 == city){
	                neighbors.add(r);
	            }
	        }
	        return neighbors;
	    }
	    
	    /**
	     * Returns a HashSet, so iteration order in dfsByPassengerCards is not fixed.
	     */
	    public HashSet<Route> getNeighborsClaimableByPlayer(Destination city){
	        final HashSet<Route> neighbors = new HashSet<Route>();
	        for(Route r:Model.this.routesMap.get(city)) {
	        	if(r.claimedBy == null || r.claimedBy == this.color) {
	        		 neighbors.add(r);
	        	}
	        }
	        return neighbors;
	    }
	    
	    /**
	     * Parallel own routes between the same cities collapse into one entry holding the cost of
	     * the last one seen.
	     */
	    public HashMap<Destination,Integer> getNeighborsByClaimedPlayer(Destination city){
	        final HashMap<Destination,Integer> neighbors = new HashMap<Destination,Integer>();
	        for(Route r:claimedRoutes){
	            if(r.d1 == city){
	                neighbors.put(r.d2, r.cost);
	            }
	            if(r.d2 == city){
	                neighbors.put(r.d1, r.cost);
	            }
	        }
	        return neighbors;
	    }


	}

	/**
	 * Carries the error code and the turn type in which the rule was broken.
	 */
	static class GameException extends Exception {
		private static final long serialVersionUID = 8417980377664137932L;
		public ErrorCode errorCode;
		public TurnType type;

		public GameException(ErrorCode errorCode, TurnType type) {
			this.errorCode = errorCode;
			this.type = type;
		}
	}

	/**
	 * Null until initBoard creates it.
	 */
	public PassengerCarDeck passengerCarDeck;
	public ArrayList<Route> routes = new ArrayList<Route>();
	/**
	 * Each route is listed under both of its cities; initRoutes gives every city a list, possibly
	 * empty.
	 */
	public HashMap<Destination,List<Route>> routesMap = new HashMap<>();
	/**
	 * Tickets are drawn from the front, and returned tickets go to the back.
	 */
	public LinkedList<DestinationTicket> destinationTicketDeck = new LinkedList<>();
	/**
	 * Keyed by player colour in deal order; a second player with the same colour replaces the
	 * first.
	 */
	public HashMap<PlayerColor, Player> players = new LinkedHashMap<>();
	public PlayerScore[] finalScores;

	/**
	 * Each player's cached score is collected, then every player tied for the longest route gets
	 * the bonus. Example: lengths 12, 15, 15 give the second and third player +10 each. Every
	 * player tied for the highest total is then marked winner. The +10 changes the same
	 * PlayerScore objects the players cache. The array is cached, so turns only matters on the
	 * first call. With no players the loops do not run and an empty array is cached.
	 */
	public synchronized PlayerScore[] computeFinalScores(long turns) {
		if(finalScores == null) {
			finalScores = new PlayerScore[players.size()];
			int i = 0;
			for(Player p:players.values()) {
				finalScores[i++] = p.getFinalScore(turns);
			}
			int maxPosRoute = 0;
			for(int j = 0;j < players.size();j++) {
				if(finalScores[maxPosRoute].longestRouteLength < finalScores[j].longestRouteLength) maxPosRoute = j;
			} 
			for(int j = 0;j < players.size();j++) {
				if(finalScores[maxPosRoute].longestRouteLength == finalScores[j].longestRouteLength) {
					finalScores[j].longestRoute = true;
					finalScores[j].totalScore += 10;
				}	
			}
			int maxPos = 0;
			for(int j = 0;j < players.size();j++) {
				if(finalScores[maxPos].totalScore < finalScores[j].totalScore) maxPos = j;
			}
			for(int j = 0;j < players.size();j++) {
				if(finalScores[maxPos].totalScore == finalScores[j].totalScore) {
					finalScores[j].winner = true;
				}	
			}
		}
		return finalScores;
	}
	
	/**
	 * Order matters: the car deck must exist before it is shuffled and dealt, and the face-up row
	 * is filled only after the starting hands. Each player's tickets are only offered here and
	 * stay pending until claimDestinationTickets. initDestinationTicketDeck appends to the
	 * existing ticket list.
	 */
	public synchronized void initBoard(List<Game.Player> allPlayers)
			throws GameException {
		this.passengerCarDeck = new PassengerCarDeck();
		initDestinationTicketDeck();
		System.out.println("d:\tShuffle decks");
		shuffleDeck(this.passengerCarDeck.passengerCarDeck);
		shuffleDeck(this.destinationTicketDeck);
		System.out.println("d:\tDeal starting hand");
		for (int p = 0; p < allPlayers.size(); p++) {
			final Player player = allPlayers.get(p).player;
			this.players.put(player.color, player);
			for (int k = 0; k < 4; k++)
				player.addPassengerCarCard(this.passengerCarDeck.drawFromPassengerCarDeck());
			drawDestinationTicket(player);
		}
		this.passengerCarDeck.topUpFaceUpPassengerCarDeck();
	}

	/**
	 * Shuffles nine times, since i runs from 1 to 9, with the shared Random.
	 */
	public void shuffleDeck(List<?> deck) {
		for (int i = 1; i < 10; i++)
			Collections.shuffle(deck, rand);
	}

	/**
	 * Each ticket names two cities and the points it adds when completed or subtracts when not.
	 * The deck is in fixed order until initBoard shuffles it.
	 */
	public void initDestinationTicketDeck() {
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Denver, Destination.ElPaso, 4));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.KansasCity, Destination.Houston, 5));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.NewYork, Destination.Atlanta, 6));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Chicago, Destination.NewOrleans, 7));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Calgary, Destination.SaltLakeCity, 7));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Helena, Destination.LosAngeles, 8));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Duluth, Destination.Houston, 8));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.SaultStMarie, Destination.Nashville, 8));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Montreal, Destination.Atlanta, 9));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.SaultStMarie, Destination.OklahomaCity, 9));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Seattle, Destination.LosAngeles, 9));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Chicago, Destination.SantaFe, 9));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Duluth, Destination.ElPaso, 10));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Toronto, Destination.Miami, 10));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Portland, Destination.Phoenix, 11));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Dallas, Destination.NewYork, 11));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Denver, Destination.Pittsburgh, 11));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Winnipeg, Destination.LittleRock, 11));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Winnipeg, Destination.Houston, 12));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Boston, Destination.Miami, 12));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Vancouver, Destination.SantaFe, 13));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Calgary, Destination.Phoenix, 13));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Montreal, Destination.NewOrleans, 13));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.LosAngeles, Destination.Chicago, 16));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.SanFrancisco, Destination.Atlanta, 17));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Portland, Destination.Nashville, 17));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Vancouver, Destination.Montreal, 20));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.LosAngeles, Destination.Miami, 20));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.LosAngeles, Destination.NewYork, 21));
		this.destinationTicketDeck.add(new DestinationTicket(Destination.Seattle, Destination.NewYork, 22));
		if(this.destinationTicketDeck.size() != 30) System.err.println("Not enough cards");
	}

	/**
	 * A route is skipped only when an existing route has the same cities in swapped order.
	 * Same-order duplicates are kept, which is how double routes between two cities are stored.
	 * Example: two Vancouver–Seattle routes are both kept, but a later Seattle–Vancouver route
	 * would be skipped.
	 */
	public void addRoute(Collection<Route> routes, Route r) {
		for(Route r2:routes) {
			if(r2.d2.equals(r.d1) && r2.d1.equals(r.d2)) {
				System.out.println("Skipping "+r.d1+" "+r.d2);
				return;
			}
		}
		routes.add(r);
	}
	
	/**
	 * Clearing first makes this safe to call again. Routes of colour Rainbow can be paid with any
	 * single colour.
	 */
	public void initRoutes() {
		this.routes.clear();
		this.routesMap.clear();
		addRoute(this.routes, new Route(Destination.Vancouver, Destination.Calgary, 3, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Vancouver, Destination.Seattle, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Vancouver, Destination.Seattle, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Calgary, Destination.Seattle, 4, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Calgary, Destination.Helena, 4, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Calgary, Destination.Winnipeg, 6, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.Winnipeg, Destination.Helena, 4, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.Winnipeg, Destination.Duluth, 4, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.Winnipeg, Destination.SaultStMarie, 6, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.SaultStMarie, Destination.Duluth, 3, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.SaultStMarie, Destination.Toronto, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.SaultStMarie, Destination.Montreal, 5, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.Montreal, Destination.Toronto, 3, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Montreal, Destination.NewYork, 3, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.Montreal, Destination.Boston, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Montreal, Destination.Boston, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Seattle, Destination.Portland, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Seattle, Destination.Portland, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Seattle, Destination.Helena, 6, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.Portland, Destination.SanFrancisco, 5, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.Portland, Destination.SanFrancisco, 5, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.Portland, Destination.SaltLakeCity, 6, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.SanFrancisco, Destination.SaltLakeCity, 5, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.SanFrancisco, Destination.SaltLakeCity, 5, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.SanFrancisco, Destination.LosAngeles, 3, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.SanFrancisco, Destination.LosAngeles, 3, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.SaltLakeCity, Destination.Helena, 3, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.SaltLakeCity, Destination.Denver, 3, PassengerCarColor.Red));
		addRoute(this.routes, new Route(Destination.SaltLakeCity, Destination.Denver, 3, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.SaltLakeCity, Destination.LasVegas, 3, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.LosAngeles, Destination.LasVegas, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.LosAngeles, Destination.Phoenix, 3, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.LosAngeles, Destination.ElPaso, 6, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.Helena, Destination.Duluth, 6, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.Helena, Destination.Omaha, 5, PassengerCarColor.Red));
		addRoute(this.routes, new Route(Destination.Helena, Destination.Denver, 4, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.Phoenix, Destination.Denver, 5, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.Phoenix, Destination.SantaFe, 3, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Phoenix, Destination.ElPaso, 3, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.SantaFe, Destination.Denver, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.SantaFe, Destination.OklahomaCity, 3, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.SantaFe, Destination.ElPaso, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Denver, Destination.Omaha, 4, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.Denver, Destination.KansasCity, 4, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.Denver, Destination.KansasCity, 4, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.Denver, Destination.OklahomaCity, 4, PassengerCarColor.Red));
		addRoute(this.routes, new Route(Destination.OklahomaCity, Destination.KansasCity, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.OklahomaCity, Destination.KansasCity, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.OklahomaCity, Destination.LittleRock, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.OklahomaCity, Destination.Dallas, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.OklahomaCity, Destination.Dallas, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.OklahomaCity, Destination.ElPaso, 5, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.ElPaso, Destination.Dallas, 4, PassengerCarColor.Red));
		addRoute(this.routes, new Route(Destination.ElPaso, Destination.Houston, 6, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.Dallas, Destination.LittleRock, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Dallas, Destination.Houston, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Dallas, Destination.Houston, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Houston, Destination.NewOrleans, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.KansasCity, Destination.Omaha, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.KansasCity, Destination.SaintLouis, 2, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.KansasCity, Destination.SaintLouis, 2, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.LittleRock, Destination.SaintLouis, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.LittleRock, Destination.Nashville, 3, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.LittleRock, Destination.NewOrleans, 3, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.NewOrleans, Destination.Atlanta, 4, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.NewOrleans, Destination.Atlanta, 4, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.NewOrleans, Destination.Miami, 6, PassengerCarColor.Red));
		addRoute(this.routes, new Route(Destination.Duluth, Destination.Toronto, 6, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.Duluth, Destination.Chicago, 3, PassengerCarColor.Red));
		addRoute(this.routes, new Route(Destination.Duluth, Destination.Omaha, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Duluth, Destination.Omaha, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Omaha, Destination.Chicago, 4, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.SaintLouis, Destination.Chicago, 2, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.SaintLouis, Destination.Chicago, 2, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.SaintLouis, Destination.Pittsburgh, 5, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.SaintLouis, Destination.Nashville, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Chicago, Destination.Toronto, 4, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.Chicago, Destination.Pittsburgh, 3, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.Chicago, Destination.Pittsburgh, 3, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.Toronto, Destination.Pittsburgh, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Pittsburgh, Destination.NewYork, 2, PassengerCarColor.White));
		addRoute(this.routes, new Route(Destination.Pittsburgh, Destination.NewYork, 2, PassengerCarColor.Green));
		addRoute(this.routes, new Route(Destination.Pittsburgh, Destination.Washington, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Pittsburgh, Destination.Raleigh, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Pittsburgh, Destination.Nashville, 4, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.Nashville, Destination.Raleigh, 3, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.Nashville, Destination.Atlanta, 1, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Raleigh, Destination.Washington, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Raleigh, Destination.Washington, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Raleigh, Destination.Charleston, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Raleigh, Destination.Atlanta, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Raleigh, Destination.Atlanta, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Atlanta, Destination.Charleston, 2, PassengerCarColor.Rainbow));
		addRoute(this.routes, new Route(Destination.Atlanta, Destination.Miami, 5, PassengerCarColor.Blue));
		addRoute(this.routes, new Route(Destination.Miami, Destination.Charleston, 4, PassengerCarColor.Purple));
		addRoute(this.routes, new Route(Destination.Washington, Destination.NewYork, 2, PassengerCarColor.Orange));
		addRoute(this.routes, new Route(Destination.Washington, Destination.NewYork, 2, PassengerCarColor.Black));
		addRoute(this.routes, new Route(Destination.NewYork, Destination.Boston, 2, PassengerCarColor.Yellow));
		addRoute(this.routes, new Route(Destination.NewYork, Destination.Boston, 2, PassengerCarColor.Red));
		// Every city gets a list, even one with no routes, so routesMap.get never returns null for
		// a Destination.
		for(Destination d:Destination.values()) {
			this.routesMap.put(d, new ArrayList<Route>());
		}
		for(Route r:this.routes) {
			this.routesMap.get(r.d1).add(r);
			this.routesMap.get(r.d2).add(r);
		}
	}

	public boolean isPassengerCarDeckEmpty() {
		return this.passengerCarDeck.isEmpty();
	}
	
	/**
	 * The hand grows only when the draw succeeds; an exhausted deck and discard pile throw
	 * NoCardLeft.
	 */
	public PassengerCarColor drawHiddenPassengerCarDeck(final Player player) throws GameException {
		final PassengerCarColor card = this.passengerCarDeck.drawFromPassengerCarDeck();
		player.addPassengerCarCard(card);

		return card;
	}

	/**
	 * Rainbow and availability rules are checked by the deck before the card reaches the hand.
	 */
	public PassengerCarColor drawFaceUpPassengerCarDeck(final Player player,
			final PassengerCarColor passengerCarColor, boolean firstDraw) throws GameException {
		final PassengerCarColor card = this.passengerCarDeck.drawFaceUpPassengerCarDeck(passengerCarColor, firstDraw);
		player.addPassengerCarCard(card);

		return card;
	}

	/**
	 * Finds the routes between d1 and d2 through d1's list. A player may never claim both routes
	 * of a double pair. In games of three or fewer players, once either route of a pair is taken,
	 * the other is closed as well.
	 */
	public ClaimRouteResp claimRoute(final Player player, final Destination d1, final Destination d2,
			final PassengerCarColor trainColor) throws GameException {
		boolean threePlayersGame = players.size() <= 3;
		for(Route r:this.routesMap.get(d1)) {
			if(r.equals(d1,d2)
					&& ((r.claimedBy == player.color) || (r.claimedBy != null && (threePlayersGame)))  /* Kann eigene Strecke nuicht überbauen*/) {
				throw new GameException(ErrorCode.DoubleRouteClaimed, TurnType.ClaimRoute);
			}
		}
		// Takes the first unclaimed route between the cities that is Rainbow or matches
		// trainColor. Paying a coloured route with trainColor Rainbow therefore matches nothing
		// and ends in WrongTurnFormat.
		for(Route r:this.routesMap.get(d1)) {
			if(r.equals(d1,d2) && r.claimedBy == null && (r.color == PassengerCarColor.Rainbow || r.color == trainColor)) {
				PassengerCarColor payedBy[] = player.payPassengerCards(trainColor, r);
				return new ClaimRouteResp(player.color, r.d1, r.d2, r.color, payedBy);
			}
		}
		throw new GameException(ErrorCode.WrongTurnFormat,
				TurnType.ClaimRoute);
	}

	/**
	 * Draws up to three tickets from the front; with an empty deck the offer is an empty array.
	 */
	public DestinationTicket[] drawDestinationTicket(final Player player) {
		DestinationTicket[] activeTickets = new DestinationTicket[Math.min(this.destinationTicketDeck.size(),3)];
		player.setActiveDestinationTickets(activeTickets);
		for (int drawn = 0; drawn < activeTickets.length; drawn++) {
			activeTickets[drawn] = this.destinationTicketDeck.removeFirst();
		}
		return activeTickets;
	}

	public DestinationTicket[] claimDestinationTickets(final Player player, final boolean[] keep, final boolean startOfGame)
			throws GameException {
		// At least two tickets must be kept at the start of the game and at least one later.
		// Flags past the drawn tickets keep nothing, so they are not counted.
		int toKeep = startOfGame ? 2 : 1;
		// Example: at the start of the game, flags [true, false, true] count 2 and keep the first
		// and third tickets.
		int count = 0;
		for(int i = 0;i < keep.length && i < player.activeDestinationTickets.length;i++) {
			count += keep[i] ? 1 : 0;
		}
		if(count >= toKeep) {
			return player.keepDestinationTickets(keep);
		}
		throw new GameException(ErrorCode.RuleViolation, TurnType.ClaimDestinationTickets);
	}

	/**
	 * The trigger is checked after turns; one player at two or fewer trains starts the last round
	 * for all.
	 */
	public boolean lastRound() {
		for(Player p:players.values()) {
			if(p.passengerCars <= 2) return true;
		}
		return false;
	}
}
