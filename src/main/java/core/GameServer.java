package core;

import client.LufClient;
import client.ai.AIBuilder;
import client.ai.CrashingAI;
import client.ai.evaluators.BadPositionsEvaluator;
import client.ai.evaluators.ComponentEvaluator;
import client.ai.evaluators.DijkstraEvaluator;
import client.ai.evaluators.DumbEvaluator;
import client.ai.evaluators.ManeuverabilityEvaluator;
import client.ai.evaluators.ObjectiveCountEvaluator;
import client.ai.evaluators.ObjectiveReachabilityEvaluator;
import client.ai.evaluators.PlayerComponentSizeEvaluator;
import client.ai.evaluators.WinningMoveEvaluator;

import exceptions.IllegalMoveException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.MalformedMessageException;
import network.Message;
import network.MessageGameEnd;
import network.MessageGameStart;
import network.MessageKickPlayer;
import network.MessageMove;
import network.MessagePlayerInfo;
import network.MessageYourTurn;

import setup.BoardBuilder;
import setup.RandomBoardBuilder;

import tools.Iterators;

/**
 * Runs one turn-based game. The knock server thread adds clients until numPlayers have joined,
 * then startGame builds the board and runs the turn loop on a new thread. Player ids are fixed at
 * join time and do not change after kicks, so they are not indices into players.
 */
public class GameServer implements Runnable, Server {

    private boolean slowmo = false;
    private LufBoard board = null;
    private boolean isRunning = false;
    private boolean isPlaying = false;
    private BoardBuilder boardBuilder;
    private int timeout = 1000;
    private int knockPort = -1;
    private int numPlayers = 0;
    private int currentPlayer = 0;
    private int roundCounter = 0;
    private final ArrayList<Player> players = new ArrayList<>();
    private HashSet<Integer> playersKicked = new HashSet<>();
    private final ArrayList<Spectator> spectators = new ArrayList<>();
    private GameServerLog broadcastLog = new GameServerLog();
    private int delay;
    private boolean noKick = false;
    private boolean noShuffle = false;
    private Random random = new Random();
    private KnockServer knockServer = null;
    private boolean countRounds = false;

    public GameServer setBoardFactory(BoardBuilder boardBuilder) {
        this.boardBuilder = boardBuilder;
        return this;
    }

    public GameServer setPort(int port) {
        this.knockPort = port;
        return this;
    }

    public GameServer setLogfile(String path) {
        broadcastLog.setLogFile(path);
        return this;
    }

    public GameServer setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
        return this;
    }

    public GameServer setNumRounds(int rounds) {
        this.roundCounter = rounds;
        return this;
    }

    public GameServer setDelay(int delay) {
        if (delay > 0) {
            this.delay = delay;
            slowmo = true;
        }
        return this;
    }

    public GameServer noShuffle() {
        this.noShuffle = true;
        return this;
    }

    /**
     * Log a message at INFO level.
     *
     * @param msg
     *            Some representation of the message.
     */
    private void log(Object msg) {
        Logger logger = Logger.getLogger("Server");
        logger.log(Level.INFO, "Server: {0}", msg.toString());
    }

    /**
     * Log an error at SEVERE level.
     *
     * @param msg
     *            Some representation of the error
     */
    private void error(Object msg) {
        Logger logger = Logger.getLogger("Server");
        logger.log(Level.SEVERE, "Server: {0}", msg.toString());
    }

    /**
     * Start the game server on a new thread. Call this last, once all of the
     * game parameters have been configured.
     */
    public void start() {
        assert !isRunning;
        isRunning = true;

        // Joined players never carry over between starts.
        players.clear();

        log("Starting game server with config\n" + "    numPlayers: "
                + numPlayers + "\n" + "    board builder: " + boardBuilder
                + "\n" + "    timeout: " + timeout + "\n" + "    delay: "
                + delay + "\n" + "	   rounds: " + roundCounter + "\n"
                + "    no kick: " + noKick + "\n\n");

        knockServer = KnockServer.create(this, knockPort);
    }

    /**
     * Main loop for the server, plays the game.
     */
    @Override
    public void run() {
        // Wait a second before starting the game.
        pause(1000);

        log("The game is on!");
        // Kept sorted so winner ids appear in ascending order. Winners collect over a whole round;
        // the game only ends on a win after the last player in turn order has moved, so every
        // remaining player gets the same number of turns.
        Set<Integer> winners = new TreeSet<>();
        boolean gameFinished = false;

        // Start of main game loop.
        while (!gameFinished) {
            // Draw a pause if in slow motion mode
            if (slowmo) {
                pause(delay);
            }

            // Log state of the game.
            StringBuilder b = new StringBuilder("Player positions are ");
            for (Player player : players) {
                Position pos = board.getPlayerPosition(player.id);
                b.append(player).append(" ").append(pos).append(", ");
            }
            log(b.toString());

            if (countRounds) {
                log(roundCounter + " Rounds left to play.");
            }

            // Retrieve the moving player for this turn.
            Player movingPlayer = players.get(currentPlayer);

            MessageYourTurn msgYourTurn = new MessageYourTurn();

            // The timeout announced to the player is the same value applied as the socket read
            // timeout below, unless noKick is set.
            msgYourTurn.timeout = this.timeout;

            log("Player " + movingPlayer);

            MessageMove msgMove = null;

            // Ensure the board is correctly restored in cases of exceptions.
            LufBoard boardCopy = board.copy();

            try {
                // The read timeout is set after the turn message is written, so it covers only the
                // wait for the move.
                msgYourTurn.write(movingPlayer.getStream());

                // With noKick, a player that never answers holds up the game indefinitely, since a
                // timeout of zero waits without limit.
                if (this.noKick) {
                    // Disable the timeout.
                    movingPlayer.setNoTimeout();
                } else {
                    // Set the timeout to what we told the player
                    movingPlayer.setTimeout((int) msgYourTurn.timeout);
                }

                // Begin main turn section.
                msgMove = movingPlayer.readMoveMessage();

                log("Got move message " + msgMove);

                // An illegal move throws IllegalMoveException; the board
                // copy is used to roll back the board state then.
                board.insertTile(msgMove.getTileMove());
                // The tile is inserted before the player moves. If the player move is rejected
                // after the insertion succeeded, the board is restored from the copy so no
                // half-applied move remains; the other failures happen while reading, before the
                // board changes.
                board.movePlayer(movingPlayer.id, msgMove.getPlayerMove());
            } catch (IllegalMoveException ex) {
                // Thrown for an illegal move.
                board = boardCopy;
                // Kick reasons sent by this loop: 3 for an illegal move, 1 for a malformed
                // message, 0 for a read timeout, 2 for any other I/O error.
                kickPlayer(movingPlayer, (byte) 3);
                // Clearing the move skips collection and broadcasting for this turn.
                msgMove = null;
                error(ex);
            } catch (MalformedMessageException ex) {
                kickPlayer(movingPlayer, (byte) 1);
                msgMove = null;
                error(ex);
            } catch (SocketTimeoutException ex) {
                // This catch must stay before the IOException one, since SocketTimeoutException is
                // a subclass of it.
                kickPlayer(movingPlayer, (byte) 0);
                msgMove = null;
                error(ex);
            } catch (IOException ex) {
                kickPlayer(movingPlayer, (byte) 2);
                msgMove = null;
                error(ex);
            }

            if (msgMove != null) {
                log("Move " + msgMove.getTileMove() + ", "
                        + msgMove.getPlayerMove());

                // Add objective collection events.
                msgMove.clearCollectionEvents();
                // Every remaining player is checked after each move, not only the mover. A player
                // whose objective set becomes empty is recorded as a winner, but play continues
                // until the round ends.
                for (Player player : players) {
                    Set<Integer> collected = board
                            .collectObjectives(player.id);
                    if (!collected.isEmpty()) {
                        log("Player " + player.name + " collected objectives "
                                + collected);
                        msgMove.addCollectionEvents(player.id, collected);

                        if (board.getPlayerObjectives(player.id).isEmpty()) {
                            winners.add(player.id);
                        }
                    }
                }

                // Broadcast the move message.
                broadCast(msgMove);
                pause(100);
            }

            // End turn section.
            // The game ends when no players are left, when there is a winner
            // at the end of a round, or when round counting is enabled and
            // no rounds are left.
            if (!(numPlayers == 0 || (!winners.isEmpty() && currentPlayer == numPlayers - 1))
                    && !(countRounds && --roundCounter <= 0)) {
                // Hand the turn over to the next player.
                currentPlayer = (currentPlayer + 1) % numPlayers;
            } else {
                // Build a game end message and broadcast it
                MessageGameEnd msgGameEnd = new MessageGameEnd();

                // Only reached without a winner when the rounds ran out. All players tied on the
                // fewest objectives left win; with 2, 1 and 1 left, the last two both win. If no
                // players are left and rounds are not counted, the winner set stays empty.
                if (winners.isEmpty() && countRounds) {
                    // There is no winner, but we have used all our rounds. The
                    // player closest to his objective wins.

                    int min = Integer.MAX_VALUE;

                    for (Player player : players) {
                        int objsLeft = board.getPlayerObjectives(player.id)
                                .size();

                        if (objsLeft < min) {
                            winners.clear();
                            winners.add(player.id);
                            min = objsLeft;
                        } else if (objsLeft == min) {
                            winners.add(player.id);
                        }
                    }
                }

                log("WinIDS: " + winners);

                StringBuilder logMessage = new StringBuilder("Winners: ");
                for (Player player : players) {
                    if (winners.contains(player.id)) {
                        logMessage.append(player.name).append(",");
                    }
                }
                log(logMessage.toString());

                msgGameEnd.setWinners(winners);
                broadCast(msgGameEnd);

                // The knock server only clears its flag here and leaves its loop on its next pass.
                gameFinished = true;

                // Stop the knock server.
                knockServer.stop();
            }
        }

        log("Game ended, server thread exiting.");
    }

    /**
     * Add the client to our player list, and start the game if the correct
     * number is present.
     */
    @Override
    public void acceptClient(String name, ServerSocket socket) {
        // Clients that knock after the game started are ignored.
        if (isPlaying) {
            return;
        }

        log("Client " + name + " connected to " + socket.getLocalPort());

        try {
            // A player's id is the list size at join time, so ids run from 0 in join order. The
            // accept blocks the knock thread until the client connects to its private port; if it
            // fails, the player is not added.
            players.add(new Player(name, players.size(), socket.accept()));
        } catch (IOException ex) {
            error(ex);
        }

        // startGame runs on the knock server thread when the last expected client joins.
        if (players.size() == this.numPlayers) {
            startGame();
        } else {
            log("Got " + players.size() + " of " + numPlayers + " players");
        }
    }

    /**
     * Accept a spectator and add them to the spectator list.
     */
    @Override
    public void acceptSpectator(ServerSocket socket) {
        log("Spectator connected to " + socket.getLocalPort());

        try {
            Spectator spectator = new Spectator(socket.accept());

            synchronized (spectators) {
                spectators.add(spectator);

                // Replaying under the spectators lock keeps broadCast, which logs and writes under
                // the same lock, from sending a message between the add and the replay, so the new
                // spectator gets no duplicate and no gap.
                broadcastLog.replay(spectator);
            }
        } catch (IOException ex) {
            error(ex);
        }
    }

    /**
     * Removes a player from the game and announces it. The kick is broadcast while the player is
     * still listed, so the kicked client receives it too.
     */
    private void kickPlayer(Player player, byte reason) {
        log("Kicking player " + player);
        MessageKickPlayer msgKickPlayer = new MessageKickPlayer();
        msgKickPlayer.playerId = player.id;
        msgKickPlayer.reason = reason;

        broadCast(msgKickPlayer);

        // broadCast uses this set to drop move messages of kicked players.
        playersKicked.add(player.id);
        board.removePlayer(player.id);

        int index = players.indexOf(player);
        assert index != -1;
        synchronized (players) {
            players.remove(player);
        }
        // numPlayers follows the shrinking list, which keeps the turn modulo and the end-of-round
        // check in range.
        numPlayers = players.size();
        // Keeps the turn on the right next player. The loop adds one after this, so with A, B, C
        // and B (index 1) kicked on its own turn, currentPlayer becomes 0 and then 1, which is C.
        // Before play starts, currentPlayer stays 0.
        if (currentPlayer > index || (isPlaying && currentPlayer == index)) {
            currentPlayer--;
        }

        // Wait a bit
        pause(500);
    }

    /**
     * Broadcast a message to all clients and spectators
     * @param message
     *            The message to send.
     */
    private void broadCast(Message message) {
        // Ensure that the player addition process is atomic
        synchronized (players) {
            // The message is logged inside both locks, so the log order matches the send order and
            // a replay under the spectators lock sees a consistent history.
            synchronized (spectators) {
                broadcastLog.logMessage(message);

                HashSet<Spectator> remove = new HashSet<>();

                // Players receive every broadcast too, since Player extends Spectator. Only
                // spectators are dropped on a write failure; a failing player stays listed.
                for (Spectator spectator : Iterators.join(players, spectators)) {
                    try {
                        // Moves attributed to a kicked player are sent to no one, though they are
                        // still logged.
                        if (message instanceof MessageMove
                                && playersKicked
                                        .contains(((MessageMove) message)
                                                .getPlayer())) {
                            continue;
                        }
                        message.write(spectator.getStream());
                    } catch (IOException ex) {
                        remove.add(spectator);
                        error("Failed for " + spectator + "\n " + ex);
                    }
                }

                spectators.removeAll(remove);
            }
        }
    }

    /**
     * Send a MessageStartGame to the clients.
     *
     * The procedure is as follows:
     * 1. Build the game board with the given players and builder
     * 2. Set up MessageStartGame(out-going)
     * 3. Broadcast the message to all spectators.
     * 4. For each player:
     * 5. Set in-going id and objectives
     * 6. Send MessageStartGame
     */
    private void startGame() {
        // Shuffling sets the turn order only; ids keep join order. A fixed seed from setSeed makes
        // the order repeatable.
        if (!noShuffle) {
            Collections.shuffle(players, random);
        }

        // 1. Build the game board
        board = boardBuilder.setNumPlayers(players.size()).build();
        log(board.toString());

        // 2. Set up MessageStartGame
        MessageGameStart msgGameStart = MessageGameStart.fromBoard(board);

        // Build player info message
        MessagePlayerInfo msgPlayerInfo = new MessagePlayerInfo(numPlayers,
                board.getPlayerObjectives());

        for (Player player : players) {
            msgPlayerInfo.setPlayerName(player.id, player.name);
        }

        // 3. Broadcast player info and then start message to broadcast.
        log("Broadcasting game start message");
        // Spectators and the log must get the start message before the loop below sets per-player
        // fields on the same object.
        for (Spectator spectator : spectators) {
            log("Sending player info to spectator @" + spectator.socket.getPort());

            try {
                msgPlayerInfo.write(spectator.getStream());
                msgGameStart.write(spectator.getStream());
            } catch (IOException ex) {
                error(ex);
            }
        }

        // Add both messagesto the game server log
        broadcastLog.logMessage(msgPlayerInfo);
        broadcastLog.logMessage(msgGameStart);

        // 4. Send a message to each player; kick those it fails for after
        ArrayList<Player> failed = new ArrayList<>();
        // Failures are collected and kicked after the loop, because kickPlayer removes from
        // players and would break this iteration.
        for (Player player : players) {
            // 5. Set dynamic fields of MessageStartGame
            msgGameStart.setPlayerId(player.id);
            msgGameStart.setPlayerObjectives(board
                    .getPlayerObjectives(player.id));

            // 6. Send message.
            try {
                log("Sending game start message to " + player.name);
                msgGameStart.write(player.getStream());
            } catch (IOException ex) {
                failed.add(player);

                error(ex);
            }
        }
        for (Player player : failed) {
            kickPlayer(player, (byte) 2);
        }

        if (roundCounter == 0) {
            countRounds = false;
        } else {
            countRounds = true;
            // Rounds are converted to turns, and one turn is counted down per move. With 5 rounds
            // and 4 players the game ends after 20 turns; later kicks do not rescale the count.
            roundCounter = roundCounter * numPlayers;
        }

        // Start game thread
        isPlaying = true;
        // isPlaying is set before the thread starts, so later knocks are ignored.
        new Thread(this).start();
    }

    public GameServer setTimeout(int t) {
        this.timeout = t;
        return this;
    }

    public GameServer setNoKick(boolean noKick) {
        this.noKick = noKick;
        return this;
    }

    public GameServer setSeed(int seed) {
        this.random.setSeed(seed);
        return this;
    }

    /**
     * Clients communicate with the server via the player subclass of spectator.
     * This class adds the core logic for communicating with them.
     */
    protected static class Player extends Spectator {

        public final String name;
        protected int id;

        public Player(String name, int id, Socket socket) {
            super(socket);
            this.name = name;
            this.id = id;
        }

        public MessageMove readMoveMessage() throws IOException,
                MalformedMessageException {
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Check we get the correct byte.
            byte header = in.readByte();
            // The move message must start with header byte 5; anything else is malformed. The
            // socket read timeout applies to both reads.
            if (header != 5) {
                throw new MalformedMessageException();
            }

            return MessageMove.parse(in);
        }

        public void setTimeout(int millis) throws SocketException {
            // Affects reads only; zero means waiting without limit.
            socket.setSoTimeout(millis);
        }

        @Override
        public String toString() {
            return name + "(" + id + ")";
        }

        private void setNoTimeout() throws SocketException {
            socket.setSoTimeout(0);
        }
    }

    /**
     * The base class for communication between the server thread and the
     * outside world the only additional line added is the getStream() method,
     * which can be used to obtain a correctly configured communication stream.
     */
    protected static class Spectator {
        protected final Socket socket;

        public Spectator(Socket socket) {
            this.socket = socket;
        }

        /**
         * Each call wraps the socket in a new stream. A closed socket is only reported here;
         * getOutputStream then throws.
         */
        public DataOutputStream getStream() throws IOException {
            if (socket.isClosed())
                System.err.println("Socket was closed for " + this.toString());

            return new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public String toString() {
            return "(spectator)";
        }
    }

    /**
     * Pause the thread.
     *
     * @param time
     *            The time to pause for, in milliseconds.
     */
    private void pause(int time) {
        try {
            synchronized (this) {
                // Waits on this server's monitor, so a notify on it or an interrupt ends the pause
                // early; an interrupt is only logged.
                wait(time);
            }
        } catch (InterruptedException ex) {
            error(ex);
        }
    }

    /**
     * Runs a local game with one search AI and three crashing AIs.
     */
    public static void main(String[] args) {

        // Four clients on port 5555; the board seed and shuffle seed make the setup repeatable.
        int port = 5555;

        AIBuilder aiBuilder = new AIBuilder(150)
                .addEvaluator(500f, new ObjectiveCountEvaluator())
                .addEvaluator(25f, new ObjectiveReachabilityEvaluator())
                .addEvaluator(50f, new ComponentEvaluator())
                .addEvaluator(25f, new PlayerComponentSizeEvaluator())
                .addEvaluator(5f, new BadPositionsEvaluator())
                .addEvaluator(5f, new ManeuverabilityEvaluator())
                .addEvaluator(0.5f, new DumbEvaluator())
                .addEvaluator(2.5f, new DijkstraEvaluator())
                .addEvaluator(1f, new WinningMoveEvaluator());

        BoardBuilder builder = new RandomBoardBuilder()
                .dense()
                .setSeed(3)
                .setWidth(12)
                .setHeight(12)
                .setNumPlayers(4)
                .setNumObjectives(8);

        GameServer server = new GameServer()
                .setBoardFactory(builder)
                .setNoKick(false)
                .setDelay(100)
                .setTimeout(1000)
                .setPort(port)
                .setNumPlayers(4)
                .setSeed(5);

        server.start();

        (new LufClient("LufA", port, aiBuilder.buildNullWindow())).start();

        (new LufClient("CrashA", port, new CrashingAI(1, 101))).start();
        (new LufClient("CrashB", port, new CrashingAI(.5, 60))).start();
        (new LufClient("CrashC", port, new CrashingAI(.05, 23))).start();

    }
}
