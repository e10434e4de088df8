/*
 * Runs one match of a turn-based route and ticket board game over sockets, with one Player thread
 * per connected client. Each thread reads text commands line by line and submits each one as a
 * Move to a single-thread executor, so commands from every client are processed one at a time. A
 * Move parses the command, checks it against the server state and the sender's own state, applies
 * it to the Model board, and sends JSON replies to the sender, the other players and the
 * observers. The match runs through Join, StartTurn, Turn and GameEnd, and each state change
 * resets a countdown of players still to act. All addPlayer calls must come before startGame,
 * which shuffles the seat order and prompts the first player.
 */
package valrolia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;
import javax.json.bind.JsonbConfig;

import valrolia.server.Model.GameException;
import valrolia.server.Protocol.*;

class Game {

	/**
	 * Shared server logger; it gets a per-match timestamped file only when startGame is asked to
	 * export one.
	 */
	private static final Logger logger = Logger.getLogger(ValroLiaServer.class.getName());
	/**
	 * Written to last_match.log, which FileHandler overwrites at each start, so it holds only the
	 * latest match.
	 */
	private static final Logger currentLogger = Logger.getLogger(Game.class.getName());
	
	/**
	 * One worker thread runs every submitted Move in submission order, so board and turn state are
	 * changed by one thread at a time even though several reader threads submit work.
	 */
	ExecutorService consumer = Executors.newFixedThreadPool(1); 
	
	private Random rand;
	/**
	 * Kept so it can be printed and logged at start and end: the same seed recreates the same
	 * Random, which also drives the board and the seat shuffle.
	 */
	private long seed;
	
	/**
	 * Once a player's responseErrors reaches this count, their next request during Turn becomes a
	 * default hidden-deck draw.
	 */
	private static final int maxNumberErrors = 3;

	/**
	 * Guards endGame, which can be reached from both Move.run and the reader thread's shutdown, so
	 * scores are sent and sockets closed only once.
	 */
	AtomicBoolean printFinalResult = new AtomicBoolean(false);

	
	static final boolean DEBUG = false;

	GameServerState state;
	
	/**
	 * Set to the current player count on every state change and decremented as players join, keep
	 * their starting tickets, or pass the turn during the final round; reaching its limit moves
	 * the game to the next phase.
	 */
	AtomicInteger allPlayersLatch;

	Model board;

	/**
	 * Holds every connection during Join; once everyone has joined it is replaced by
	 * joinedAsPlayer, which drops the observers.
	 */
	List<Player> players = new ArrayList<>();
	/**
	 * Observers receive a copy of each logged TurnResp from sendMessage but are never prompted to
	 * move.
	 */
	List<Player> observers = new ArrayList<>();
	List<Player> joinedAsPlayer = new ArrayList<>();

	/**
	 * Index into players; it wraps around with a modulo in setNextPlayer.
	 */
	int currentPlayerId = 0;
	/**
	 * Counts every setNextPlayer call and is passed to the final score computation as the tie
	 * break.
	 */
	long turns = 0;

	/**
	 * A null seed falls back to the current time; the board shares the same Random so the whole
	 * match is reproducible from the seed.
	 */
	public Game(Long seed) {
		super();
		this.seed = (seed != null) ? seed : System.currentTimeMillis();
		this.rand = new Random(this.seed);
		this.board = new Model(this.rand);
	}

	/**
	 * The Player constructor already sends the welcome text, but its reader thread starts only in
	 * startGame.
	 */
	public void addPlayer(Socket socket) {
		players.add(new Player(socket));
		System.out.println("d:\t" + "A client connected.");
	}

	public void startGame(boolean exportLogFile) throws SecurityException, IOException {
		
		// Keeps log records out of the console handlers, so they go only to the file handlers
		// added below.
		logger.setUseParentHandlers(false);
		currentLogger.setUseParentHandlers(false);
		
		
		if(exportLogFile) {
			Handler handler = new FileHandler("log_"+System.currentTimeMillis()+ ".log");
			handler.setFormatter(new LogFormatter());
			logger.addHandler(handler);
		}

		Handler handler = new FileHandler("last_match.log");
		handler.setFormatter(new LogFormatter());
		currentLogger.addHandler(handler);
		

		logger.info("d:\t" + "Game Server Seed:\t" + seed);
		currentLogger.info("d:\t" + "Game Server Seed:\t" + seed);
		
		// Entering Join sets the countdown to the number of connections, because each of them must
		// answer a Join prompt.
		changeGameServerState(GameServerState.Join);

		// The shuffle fixes both the join order and the later turn order.
		Collections.shuffle(players, rand);
		
		for (Player p : players) {
			p.start();
		}

		// Only the first seat is prompted here; each later player is prompted by Move.run after
		// the turn passes to them.
		getCurrentPlayer().sendMessage(playerStateToReq(getCurrentPlayer()), false);

	}

	//Returns if its final round.
	public boolean finalTurn() {
		// During Join this is always false without asking the board, which is initialized only
		// when Join ends.
		if(state!=GameServerState.Join && board.lastRound())
			return true;
		else
			return false;
	}

	public Player getCurrentPlayer() {
		return players.get(currentPlayerId);
	}

	public Protocol.PlayerColor getCurrentPlayerColor() {
		return players.get(currentPlayerId).player.color;
	}

	/**
	 * Advances the seat cyclically, for example from index 2 to 0 with three players. It grants
	 * the Turn state only while the game is in Turn, clears the new player's error count, and
	 * counts the turn. In the final round each call decrements the countdown; with three players
	 * and the countdown at 3, the fourth such call takes it to -1 and ends the game.
	 */
	public synchronized void setNextPlayer() {
		//change to next Player
		currentPlayerId = ++currentPlayerId % players.size(); 	
		Player nextPlayer = getCurrentPlayer();
		//give him turn state
		if(state == GameServerState.Turn)
			nextPlayer.playerState = PlayerState.Turn;
		nextPlayer.responseErrors = 0;
		//increase number of turns, which is used for tie break
		turns++; 
		
		//final turn processing
		if(finalTurn()) {
			// The countdown is not reset when the last round starts, so it counts down from the
			// value set when Turn began.
			int count = allPlayersLatch.decrementAndGet(); 
			//all players have played the final round. show result
			if(count<0) {
				changeGameServerState(GameServerState.GameEnd);				
			}
		}

	}

	/**
	 * Runs only once, and only in GameEnd. It sends each player their own score, closes every
	 * socket, then prints and logs all computed scores.
	 */
	protected synchronized void endGame() {
		if(printFinalResult.get() || state!=GameServerState.GameEnd) {
			return;
		}
		
		PlayerScore[] scores = board.computeFinalScores(turns);
		System.out.println("d:\t" + "Game Server Seed:\t" + seed);
		
		
		for(Player p : players) {
			try {
				p.finalScore();
				p.socket.close();
			} catch (IOException e) {e.printStackTrace();}
		}
		
		for(Player o : observers)
			try {
				o.socket.close();
			} catch (IOException e) {e.printStackTrace();}
		
		
		for(PlayerScore s : scores) {		
			System.out.println(s.toString()); 
			// The current player's Jsonb instance is used only to serialize the score.
			String resultPretty = getCurrentPlayer().jsonb.toJson(s);
			logger.info(resultPretty);
			currentLogger.info(resultPretty);
		}
		printFinalResult.set(true);

	}

	/**
	 * Every phase change resets the countdown to the size of players at that moment, so players
	 * must already hold only the real players when StartTurn begins.
	 */
	private void changeGameServerState(GameServerState newState) {
		state = newState;
		System.out.println("d:\t" + "Game Server State:"+state);
		allPlayersLatch = new AtomicInteger(players.size());		
	}


	/**
	 * Builds the prompt for what this player must send next. Outside Turn the prompt depends only
	 * on the game state; inside Turn it follows the player's own state.
	 */
	protected TurnReq playerStateToReq(Player player) {
		switch(state) {
		// At game start, each player is prompted to choose from their offered tickets.
		case StartTurn:		
			return new ClaimDestinationTickets(player.player.color ,player.player.activeDestinationTickets);
		case Join:
			return new TurnReq(player.player.color, TurnType.Join, false);
		case Turn:
			switch(player.playerState) {
			case Turn:
				return new TurnReq(player.player.color, TurnType.Turn, finalTurn());
			// A player who has made a first card draw that kept the turn must draw again.
			case FirstPassengerCarDraw: 
				return new TurnReq(player.player.color, TurnType.DrawPassengerCars, finalTurn());
			case ClaimDestinationTicket: 
				return new ClaimDestinationTickets(player.player.color ,player.player.activeDestinationTickets);
			default:
				return new TurnReq(player.player.color, TurnType.Unknown, finalTurn());
			}
		default: 
			return new TurnReq(player.player.color, TurnType.Unknown, false);
		}

	}

	/**
	 * Splits the command on single spaces and takes the first token as a TurnType name; for
	 * example "DrawPassengerCars false <color>" is a face-up draw of that color, and
	 * "ClaimDestinationTickets true false true" keeps the first and third offered tickets. Any
	 * failure, including a bad enum name, a missing token or a GameException thrown inside, ends
	 * up as WrongTurnFormat with type Unknown.
	 */
	protected TurnReq parseMoveReq(Player player, String command) throws GameException {
		String[] parts;
		TurnType turnType=null;
		try {
			parts = command.split(" ");
			turnType= TurnType.valueOf(parts[0]);
			switch(turnType) {
			case Join:
				// The format is name, client type and an optional fourth color token; without a
				// color, one is assigned later.
				return new Join(parts.length==4 && parts[3]!=null ? PlayerColor.valueOf(parts[3]) : null , parts[1] , 
						ClientType.valueOf(parts[2]));
			case Turn:					
				// Turn is a prompt the server sends, not a command a client may send.
				throw new GameException(ErrorCode.WrongTurnFormat, turnType);
			case BoardState:
				return new BoardState(player.player.color);
			case ListAllRoutes:
				return new ListAllRoutes(player.player.color);
			case ClaimRoute:
				return new ClaimRoute(player.player.color, Destination.valueOf(parts[1]), Destination.valueOf(parts[2]), 
						PassengerCarColor.valueOf(parts[3]));					
			case DrawDestinationTickets:			
				return new DrawDestinationTickets(player.player.color);
			case ClaimDestinationTickets:
				// One flag per token after the command; Boolean.valueOf turns any token other than
				// "true" (ignoring case) into false.
				boolean[] keep = new boolean[parts.length-1];
				for(int i=1;i<parts.length;i++) {
					keep[i-1] = Boolean.valueOf(parts[i]);
				}
				return new ClaimDestinationTickets(player.player.color, keep);
			case DrawPassengerCars:
				if(parts.length==2) {
					return new DrawPassengerCards(player.player.color, Boolean.valueOf(parts[1]), null);
				}else if(parts.length==3) {
					return new DrawPassengerCards(player.player.color, Boolean.valueOf(parts[1]), PassengerCarColor.valueOf(parts[2]));
				}else {
					throw new GameException(ErrorCode.WrongTurnFormat, turnType);
				
				}
			case Unknown:					
				throw new GameException(ErrorCode.WrongTurnFormat, turnType);
			default:
				throw new GameException(ErrorCode.WrongTurnFormat, turnType);
			}
		}catch(Exception e) {	
			// The catch also wraps the GameExceptions thrown above, so the client sees Unknown
			// rather than the parsed type.
			throw new GameException(ErrorCode.WrongTurnFormat, TurnType.Unknown);			
		}

	}

	/**
	 * A connected client: its thread reads commands, while its methods hold its socket streams,
	 * its board-side player and its position in the turn flow.
	 */
	class Player extends Thread {
		Socket socket;
		BufferedReader input;
		PrintWriter output;
		Jsonb jsonb;	
		ClientType type = ClientType.Player;
		Model.Player player;
		/**
		 * Tracks where this player is within their own turn (free move, second card draw, or
		 * ticket choice) and decides which commands checkExpected accepts.
		 */
		PlayerState playerState;

		public int responseErrors = 0; //number of subsequent game action errors, if this reaches 3 --> draw hidden card and then default turn of player.




		/**
		 * Compares by reference with the seat at currentPlayerId.
		 */
		public boolean isCurrentPlayer() {
			if(this == getCurrentPlayer())
				return true;
			else
				return false;
		}

		protected boolean isObserver() {
			if(this.type!=null && this.type == ClientType.Observer)
				return true;
			else
				return false;
		}		

		/**
		 * Whitelist of command types per game state. During Join only Join and ListAllRoutes are
		 * accepted. During StartTurn the starting ticket choice and the two info requests are
		 * accepted. During Turn, a player in the Turn state may send anything except a ticket
		 * claim, a second draw must be another card draw, and a pending ticket choice must be a
		 * claim. During GameEnd nothing is accepted.
		 */
		protected synchronized boolean checkExpected(TurnReq m) throws GameException {
			if(	(state==GameServerState.Join && (m.turnType==TurnType.Join || m.turnType==TurnType.ListAllRoutes)) || 
					(state==GameServerState.StartTurn && (m.turnType==TurnType.ClaimDestinationTickets || m.turnType==TurnType.BoardState || m.turnType==TurnType.ListAllRoutes)) ||
					(state == GameServerState.Turn && 	
					((playerState==PlayerState.Turn && m.turnType!=TurnType.ClaimDestinationTickets) ||
							(playerState==PlayerState.FirstPassengerCarDraw && m.turnType==TurnType.DrawPassengerCars) || 
							(playerState==PlayerState.ClaimDestinationTicket && m.turnType==TurnType.ClaimDestinationTickets) ||
							(m.turnType==TurnType.BoardState) ||
							(m.turnType==TurnType.ListAllRoutes)
							)) )					
				return true;
			else
				return false;
		}

		/**
		 * Uses compact JSON and leaves out null fields, so nulling a field before sending removes
		 * it from the message.
		 */
		public Player(Socket socket) {
			JsonbConfig config = new JsonbConfig()
					.withFormatting(false)
					.withNullValues(false);
			jsonb = JsonbBuilder.create(config);

			this.socket = socket;
			// Created through the board, so Game's constructor must have created the board first;
			// the placeholder name is replaced at Join.
			this.player = board.new Player("name");
			this.playerState = PlayerState.Turn;
			try {
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				output = new PrintWriter(socket.getOutputStream(), true);
				sendMessage("WELCOME " + player.playerName);
				sendMessage("Waiting for other players to connect");
			} catch (IOException e) {
				// On a stream failure only a message is printed, and output may be left unset.
				System.out.println("d:\t" +":Player died: " + e);
			}
		}

		/**
		 * Sends the error to this client alone, without copies to observers, and counts it toward
		 * the default-turn threshold. When a command is given, it also dumps that command and this
		 * player's board view to stderr.
		 */
		public void sendError(ErrorCode errorCode, TurnType type, String command) {
			TurnResp resp = new TurnResp(errorCode, player.color, type);
			System.err.println("err:\t" + resp);
			System.err.flush();
			output.println(jsonb.toJson(resp));
			output.flush();
			// The count is cleared only in setNextPlayer when this player's turn begins.
			responseErrors++;
			if(command!=null) {
				System.err.println("i:\t" + command);
				BoardStateResp boardState = new BoardStateResp(
						(board.passengerCarDeck != null) ? board.passengerCarDeck.faceUpPassengerCarDeck : null, (board.passengerCarDeck != null) ? board.passengerCarDeck.passengerCarDeck.size() : 0, board.destinationTicketDeck.size(), 
						player.color, player.passengerCarsHand, player.destinationTickets.toArray(new DestinationTicket[0]), player.activeDestinationTickets,
						player.claimedRoutes.toArray(new Route[0]), player.passengerCars, players.size(), finalTurn());
				String boardStatePretty = jsonb.toJson(boardState);
				System.err.println("o:\t"+ boardStatePretty);
			}	

			String resultPretty = jsonb.toJson(resp);
			System.err.println("o:\t"+ resultPretty);
			logger.info(resultPretty);
			currentLogger.info(resultPretty);
			System.err.flush();

		}

		/**
		 * Sends this player's own score, logged, followed by a plain text notice.
		 */
		public void finalScore() {
			PlayerScore s = player.getFinalScore(turns);
			sendMessage(s, true);
			sendMessage("Game over");
		}

		/**
		 * Plain text is neither logged nor forwarded to observers.
		 */
		public void sendMessage(String m) {
			sendMessage(new TextResp(m), false);
		}

		public void sendMessage(Message m, boolean log) {
			sendMessage(m, log, false);
		}

		/**
		 * When log is true, the message is printed, written to the server log, and forwarded to
		 * observers as long as it is a TurnResp. logRequests writes only to the match log, so
		 * prompts can be recorded without being forwarded. The client always receives the message.
		 */
		public void sendMessage(Message m, boolean log, boolean logRequests) {
			String resultPretty = jsonb.toJson(m);
			if(log) { 
				System.out.println("i:\t"+ resultPretty);
				logger.info(resultPretty);
				//send messages to observers
				for(Player observ : observers) {
					if(m instanceof TurnResp) {
						// Skips an observer whose color equals the player named in the response.
						if(((TurnResp) m).player != observ.player.color) {
							observ.sendMessage(m, false);
						}
					}	
				}			
			}

			if(log||logRequests)
				currentLogger.info(resultPretty);

			output.println(resultPretty);
			output.flush();
		}


		/**
		 * Processes one command line on the consumer thread.
		 */
		class Move implements Runnable {
			String command;
			/**
			 * Set to null before parsing so that a command that fails to parse leaves it null;
			 * run's finally reads it to decide whether to send a board state.
			 */
			TurnType lastTurnType;
			public Move(String command) {
				this.command = command;
			}

			/**
			 * Checks run in this order: the turn owner first (any client may ask for BoardState or
			 * ListAllRoutes), then the whitelist, then the handler for the current phase. Each
			 * handler either returns the responses or throws a GameException. Most successful
			 * moves call setNextPlayer themselves, and the prompt for the next player is sent
			 * later in run.
			 */
			public synchronized List<TurnResp> checkLegalMove(String str, Player player) throws GameException {
				lastTurnType = null;
				TurnReq m = parseMoveReq(player, str);	
				lastTurnType = m.turnType;
				
				System.out.println("i:\t" + m);

				ArrayList<TurnResp> responses = new ArrayList<>();	
				// Anything that is not a request falls through to the RuleViolation at the end.
				if(m.type==MessageType.Request) {
					//basic checking
					if(!player.isCurrentPlayer() && m.turnType!=TurnType.ListAllRoutes && m.turnType!=TurnType.BoardState) {
						throw new GameException(ErrorCode.NotPlayersTurn, m.turnType);
					}else if(!player.checkExpected(m)) {
						throw new GameException(ErrorCode.RuleViolation, m.turnType);
					}else if(m.turnType == TurnType.BoardState) {
						// The deck fields are guarded because passengerCarDeck may still be null
						// before the board is initialized.
						responses.add(new BoardStateResp(
								(board.passengerCarDeck != null) ? board.passengerCarDeck.faceUpPassengerCarDeck : null, (board.passengerCarDeck != null) ? board.passengerCarDeck.passengerCarDeck.size() : 0, board.destinationTicketDeck.size(),
										getCurrentPlayerColor(), player.player.passengerCarsHand, player.player.destinationTickets.toArray(new DestinationTicket[0]), player.player.activeDestinationTickets,
										player.player.claimedRoutes.toArray(new Route[0]), player.player.passengerCars, players.size(),finalTurn()));					
						return responses;
					}else if(m.turnType==TurnType.ListAllRoutes){
						responses.add(new ListAllRoutesResp(player.player.color, board.routes.toArray(new Route[0])));					
						return responses;
					}else if(state==GameServerState.Join && m.turnType==TurnType.Join){
						Join move = (Join)m;
						// An observer may join only while more than two connections would stay
						// players; for example with three connections the first observer is
						// accepted (3-0) and a second is refused (3-1).
						if(move.clientType != ClientType.Player && players.size()-observers.size()<=2) {
							throw new GameException(ErrorCode.RuleViolation, m.turnType);					
						} else if(move.playerName==null) {
							throw new GameException(ErrorCode.RuleViolation, m.turnType);
						}else {
							//assign color
							if(move.clientType != ClientType.Observer) {
								if(move.player == null) {  				
									// Without a requested color, the player takes the first enum
									// color not already held by any connection. Observers are
									// given no color.
									for(PlayerColor color : PlayerColor.values()) {
										boolean alreadyUsed = false;
										for(Player p : players) {
											if(p.player.color == color) {
												alreadyUsed = true;
												break;
											}
										}
										if(!alreadyUsed) {
											player.player.color = color;
											break;
										}
									}
								}else {
									boolean alreadyUsed = false;
									for(Player p : players) {
										if(p.player.color == move.player) {
											alreadyUsed = true;
											break;
										}
									}
									if(alreadyUsed) {
										throw new GameException(ErrorCode.RuleViolation, m.turnType);
									}else {
										player.player.color = move.player;
									}
								}
							}

							// After the ticket claim in StartTurn this is set back to Turn.
							player.playerState = PlayerState.ClaimDestinationTicket;
							player.player.playerName = move.playerName;
							player.type = move.clientType;

							//set player or observers
							if(move.clientType == ClientType.Observer) {
								observers.add(player);
							}else {
								joinedAsPlayer.add(player);
							}

							// Each join counts down; when the last connection has joined, the
							// countdown reaches zero.
							int count = allPlayersLatch.decrementAndGet();

							//set next player to connect
							setNextPlayer();

							responses.add(new JoinResp(player.player.color, player.player.playerName, move.clientType));
							// players is replaced before the state change so that the new
							// countdown and board initialization cover only real players; the full
							// route list is then sent along with the last join.
							if(count<=0) {
								players = joinedAsPlayer;
								board.initBoard(players);
								changeGameServerState(GameServerState.StartTurn);
								responses.add(new ListAllRoutesResp(null, board.routes.toArray(new Route[0])));
							}	
							return responses;						
						}			
					}else if(state == GameServerState.StartTurn && m.turnType==TurnType.ClaimDestinationTickets) {		
						// Starting ticket choice; the true flag marks it as the initial claim for
						// the board. An empty or null result is refused, and the player stays
						// prompted.
						ClaimDestinationTickets move = (ClaimDestinationTickets) m;
						DestinationTicket[] keptTickets = board.claimDestinationTickets(player.player, move.keep, true);
						if(keptTickets!=null && keptTickets.length>0) {
							player.playerState = PlayerState.Turn;

							// The decrement happens before the state change resets the countdown;
							// setNextPlayer comes after it, so the player who follows the last
							// claim already receives the Turn state.
							int count = allPlayersLatch.decrementAndGet();
							if(count<=0) {
								changeGameServerState(GameServerState.Turn);
							}
							setNextPlayer();
							responses.add(new ClaimDestinationTicketsResp(player.player.color, keptTickets));
							return responses;
						}else {
							throw new GameException(ErrorCode.RuleViolation, m.turnType);
						}
							//Turn sequence
							//setNextPlayer() will assign the PlayerState.Turn to the next player
						}else if(state == GameServerState.Turn) {
							//3 consecutive invalid move requests lead to a default turn
							boolean defaultTurnDueToError = player.responseErrors >= maxNumberErrors;
							//Draw passenger car
							if(defaultTurnDueToError || m.turnType == TurnType.DrawPassengerCars) {
								// A default turn happens once errors have reached the limit,
								// whatever the request was: it draws from the hidden deck if cards
								// are left and passes the turn at once.
								PassengerCarColor card = null;
								PassengerCarColor card2=null; boolean hiddenDeck = false;
								try {
									if(defaultTurnDueToError) {
										hiddenDeck = true;
										if(!board.isPassengerCarDeckEmpty())
											card = board.drawHiddenPassengerCarDeck(player.player);													
										//set next player
										setNextPlayer();
									}else {
										DrawPassengerCards move = (DrawPassengerCards) m;
										hiddenDeck = move.hiddenDeck;
										if(move.hiddenDeck) {
											card = board.drawHiddenPassengerCarDeck(player.player);
										}else {
											// Tells the board whether this face-up draw is the
											// first or the second draw of the turn.
											boolean firstDraw = (player.playerState == PlayerState.Turn);
											card = board.drawFaceUpPassengerCarDeck(player.player, move.passengerCarColor, firstDraw);
										}	
									}
								}catch(GameException g) {
									//no card left on the second draw ends the turn
									if(g.errorCode == ErrorCode.NoCardLeft && player.playerState == PlayerState.FirstPassengerCarDraw) {
										// When the second draw finds no card, the turn passes
										// anyway; the exception is still thrown so the client is
										// told.
										setNextPlayer();
									}
									throw g; //throw the exception further
								}
								if(card==null) {
									throw new GameException(ErrorCode.RuleViolation, m.turnType);	
								}else {
									// The player keeps the turn for a second draw only if the deck
									// is not empty and this was the first draw, from the hidden
									// deck or a face-up non-Rainbow card. A face-up Rainbow on the
									// first draw, or any second draw, passes the turn. A default
									// turn has passed it already.
									if (!defaultTurnDueToError && !board.isPassengerCarDeckEmpty() && ((hiddenDeck && player.playerState == PlayerState.Turn) || (!hiddenDeck && player.playerState == PlayerState.Turn && card!=PassengerCarColor.Rainbow))) {
										// Keeps the turn and restricts the next command to a
										// second card draw.
										player.playerState = PlayerState.FirstPassengerCarDraw;
									}else if(!defaultTurnDueToError) {
										setNextPlayer();
									}
									// The reply carries the face-up row after the draw, so clients
									// can see what replaced the taken card.
									responses.add(new DrawPassengerCarsResp(player.player.color, card, hiddenDeck, board.passengerCarDeck.faceUpPassengerCarDeck));	
									return responses;
								}		
								//Draw DestinationTickets
							}else if(m.turnType == TurnType.DrawDestinationTickets && board.destinationTicketDeck.size()>=1) {
								// Reached only when at least one ticket is left; drawing does not
								// pass the turn, because the player must first claim from the
								// drawn tickets.
								DestinationTicket[] tickets = board.drawDestinationTicket(player.player);
								if(tickets!=null&&tickets.length>0) {
									player.playerState = PlayerState.ClaimDestinationTicket;
									responses.add(new DrawDestinationTicketsResp(player.player.color, tickets));
									return responses;
								}else {
									throw new GameException(ErrorCode.RuleViolation, m.turnType);
								}
								//Claim Destination Tickets (after passengerCar turn)
							}else if(player.playerState == PlayerState.ClaimDestinationTicket && m.turnType == TurnType.ClaimDestinationTickets) {
								ClaimDestinationTickets move = (ClaimDestinationTickets)m;
								// The flag is false here, since this branch runs only in Turn; the
								// turn passes after the claim.
								DestinationTicket[] keptTickets = board.claimDestinationTickets(player.player, move.keep, state == GameServerState.StartTurn);
								setNextPlayer();
								responses.add(new ClaimDestinationTicketsResp(player.player.color, keptTickets));
								return responses;
								//claim route
							}else if(m.turnType == TurnType.ClaimRoute) {
								// A null result from the board means the claim was refused; a
								// successful claim passes the turn.
								ClaimRoute move = (ClaimRoute)m;
								ClaimRouteResp claimed = board.claimRoute(player.player, move.d1, move.d2, move.color);
								if(claimed!=null) { 
									setNextPlayer();
									responses.add(claimed);
									return responses;
								}else {
									throw new GameException(ErrorCode.RuleViolation, m.turnType);
								}
							}	
						}			
					}
					throw new GameException(ErrorCode.RuleViolation, m.turnType);
				}				

				//Processes a single command on the consumer executor and sends the responses.
				@Override
				public void run() {
					// Captured before processing because successful moves move currentPlayerId; it
					// decides afterwards whether the new current player gets prompted.
					boolean playerIsActivePlayer = Player.this == getCurrentPlayer();
					try {
						List<TurnResp> responses = checkLegalMove(command, Player.this);	

						for(TurnResp resp : responses) {
							if(resp.success && resp.errorCode == null) {
								Player.this.sendMessage(resp, true);
								// Other players receive a copy only once the sender is no longer
								// the current player, for example after a move that passed the
								// turn.
								if(getCurrentPlayer() != Player.this) {
									for(Player p : players) {
										// Skips observers, who already got the message through the
										// logged send, and the sender's own color.
										if(!p.isObserver() && (p.player.color==null || p.player.color != Player.this.player.color)) {
											switch(resp.turnType) {
											case Join:
												//send to everyone
												p.sendMessage(resp, false);
												break;
											case DrawDestinationTickets:
												//if it is not the active players don't reveal the card
												((DrawDestinationTicketsResp)resp).drawnCards = null;												//hide card information!
												// The sender and the observers already have the full
												// message serialized, so nulling the field now hides
												// the tickets only from the other players.
												p.sendMessage(resp, false);
												break;
											case ClaimDestinationTickets:
												//if it is not the active players don't reveal the claimed tickets
												((ClaimDestinationTicketsResp)resp).drawnCards = null;												//hide card information!
												p.sendMessage(resp, false);
												break;
											case ClaimRoute:
												//send to everyone
												p.sendMessage(resp, false);
												break;	
											case DrawPassengerCars:
												//if it is not the active players don't reveal the card
												if(((DrawPassengerCarsResp)resp).hiddenDeck) {
													((DrawPassengerCarsResp)resp).drawnCard = null;												//hide card information!
												}
												// Only hidden-deck draws are hidden; a face-up card
												// stays in the message.
												p.sendMessage(resp, false);
												break;	
											case ListAllRoutes:
												//send to every single one
												p.sendMessage(resp, false);
												break;	
											}
										}
									}
								}

							}else {
								Player.this.sendError(resp.errorCode, resp.turnType, command);
							}
						}					
					}catch(GameException e) {
						// Both model errors and format errors go back only to the sender and count
						// toward the default turn.
						Player.this.sendError(e.errorCode, e.type, command);	
					}catch(Exception e) {
						e.printStackTrace();
						// Unexpected exceptions are reported as InternalError so the client still
						// gets a reply.
						Player.this.sendError(ErrorCode.InternalError, TurnType.Unknown, command);
					}finally {
						if(state != GameServerState.GameEnd) {
							// Sent to whoever is current after this command, for every processed
							// command during the final round.
							if(finalTurn()) {
								getCurrentPlayer().sendMessage("Final Round");
							}
							// Commands from a waiting player never prompt anyone, so info requests
							// from others do not repeat the active player's prompt.
							if(playerIsActivePlayer) {
								// Info requests and joins get no board dump; a failed parse leaves
								// lastTurnType null, so it still gets one.
								if(state == GameServerState.Join || lastTurnType==TurnType.Join || lastTurnType==TurnType.BoardState || lastTurnType==TurnType.ListAllRoutes) {
									//just send a message and no BoardState
								}else {
									// Built for whoever is current now: the next player after a
									// passed turn, or the same player after an error or a first
									// draw.
									BoardStateResp boardState = new BoardStateResp(
											(board.passengerCarDeck != null) ? board.passengerCarDeck.faceUpPassengerCarDeck : null, (board.passengerCarDeck != null) ? board.passengerCarDeck.passengerCarDeck.size() : 0, board.destinationTicketDeck.size(),
											getCurrentPlayerColor(), getCurrentPlayer().player.passengerCarsHand, getCurrentPlayer().player.destinationTickets.toArray(new DestinationTicket[0]), getCurrentPlayer().player.activeDestinationTickets,
											getCurrentPlayer().player.claimedRoutes.toArray(new Route[0]), getCurrentPlayer().player.passengerCars, players.size(),finalTurn());
									getCurrentPlayer().sendMessage(boardState, true);												
								}
								// The prompt goes only to the match log (logRequests), not to
								// observers.
								getCurrentPlayer().sendMessage(playerStateToReq(getCurrentPlayer()) , false, true);
							}
						}

						// Reached after the last final-round turn passes; endGame ignores any
						// repeated call.
						if(state == GameServerState.GameEnd) {
							endGame();
						}
					}
				}
			}			



			/**
			 * Reader loop: each line becomes a Move on the shared executor, until the stream ends
			 * or fails. On exit it may end the game, stops the executor and closes this socket;
			 * the finally then calls System.exit, so any client disconnect stops the whole server
			 * process.
			 */
			public void run() {
				try {
					String command = input.readLine();
					while (command != null) {
						consumer.submit(new Move(command));
						command = input.readLine();
					}
				} catch (IOException e) {
					System.out.println("d:\t" +"Player shutdown: " + e);
				} finally {
					try {
						System.out.println("d:\t" +"Shutting client down...");
						if(state == GameServerState.GameEnd) {
							System.out.println("d:\t" +"Game ended gracefully...");
							endGame();
						}
						// shutdownNow interrupts the running Move and drops any that are still
						// queued.
						consumer.shutdownNow();
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						System.exit(0);
					}
				}
			}
			
			/**
			 * Hashes by the socket, one per connection.
			 */
			@Override
			public int hashCode() {
				return socket.hashCode();
			}
		}


		/**
		 * The order of declaration is not the order of play: a match goes Join, StartTurn, Turn,
		 * then GameEnd.
		 */
		public enum GameServerState{
			StartTurn,
			Join,
			Turn,
			GameEnd
		}



	}
