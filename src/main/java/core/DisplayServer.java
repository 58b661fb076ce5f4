package core;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.Message;
import network.MessageGameStart;
import network.MessageMove;
import network.MessagePlayerInfo;

import setup.BoardBuilder;
import setup.FileBoardBuilder;

/**
 * Serves a board to spectators only. Client knocks are ignored, and the first spectator to connect
 * triggers the game start with placeholder players that have no sockets.
 */
public class DisplayServer implements Runnable, Server {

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
    private final ArrayList<GameServer.Player> players = new ArrayList<>();
    private final ArrayList<GameServer.Spectator> spectators = new ArrayList<>();
    private GameServerLog broadcastLog = new GameServerLog();
    private int delay;
    private boolean noKick = false;
    private boolean noShuffle = false;
    private Random random = new Random();
    private KnockServer knockServer = null;
    private boolean countRounds = false;

    public DisplayServer setBoardFactory(BoardBuilder boardBuilder) {
        this.boardBuilder = boardBuilder;
        return this;
    }

    public DisplayServer setPort(int port) {
        this.knockPort = port;
        return this;
    }

    public DisplayServer setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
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
     * Start the display server. Call this last, once all of the
     * game parameters have been configured.
     */
    public void start() {
        // Call only once; the assert checks this only when assertions are enabled.
        assert !isRunning;
        isRunning = true;

        log("Starting display server with config\n" + "    numPlayers: "
            + numPlayers + "\n" + "    board builder: " + boardBuilder + "\n"
            + "    timeout: " + timeout + "\n" + "    delay: " + delay + "\n"
            + "	   rounds: " + roundCounter + "\n" + "    no kick: " + noKick
            + "\n\n");

        // The knock server runs on its own thread, so acceptClient and acceptSpectator are called
        // from that thread, not from the caller of start.
        knockServer = KnockServer.create(this, knockPort);
    }

    /**
     * Waits briefly and then ends the display thread.
     */
    @Override
    public void run() {
        // The display thread only waits up to one second on this object's monitor and then ends; a
        // notify on this server ends the wait early.
        try {
            synchronized (this) {
                wait(1000);
            }
        } catch (InterruptedException ex) {
            error(ex);
        }

        log("Display ended, server thread exiting.");
    }


    /**
     * Methods required to implement the Server interface, used by the
     * knocker thread.
     *
     * Only accepts display connections.
     */
    @Override
    public void acceptClient(String name, ServerSocket socket) {
        // Clients are not accepted.
    }

    @Override
    public void acceptSpectator(ServerSocket socket) {
        log("Spectator connected to " + socket.getLocalPort());

        try {
            GameServer.Spectator spectator = new GameServer.Spectator(
                    socket.accept());

            synchronized (spectators) {
                spectators.add(spectator);
            }

            // Before the game starts the log is empty, so the first spectator gets the start
            // messages from startGame rather than from this replay.
            broadcastLog.replay(spectator);
        } catch (IOException ex) {
            error(ex);
        }

        // Only the first spectator starts the game, since isPlaying is set at the end of
        // startGame; later spectators catch up through the replay above.
        if (!isPlaying) {
            startGame();
        }

    }

    /**
     * Broadcast a message to all spectators
     * @param message
     *            The message to send; move messages are only logged.
     */
    private void broadCast(Message message) {
        broadcastLog.logMessage(message);

        // Ensure that the player addition process is atomic
        synchronized (players) {
            synchronized (spectators) {
                HashSet<GameServer.Spectator> remove = new HashSet<>();

                for (GameServer.Spectator spectator : spectators) {
                    try {
                        if (!(message instanceof MessageMove)) {
                            message.write(spectator.getStream());
                        }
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
     * Send a MessageStartGame to the spectators.
     *
     * The procedure is as follows:
     * 1. Build the game board with the given players and builder
     * 2. Set up MessageStartGame(out-going)
     * 3. Broadcast message
     */
    private void startGame() {

        for (int i = 0; i < numPlayers; i++) {
            // Placeholders are named Player0 to Player(numPlayers - 1), with ids matching their
            // index and a null socket; only their names and ids are used below.
            players.add(new GameServer.Player("Player" + i, i, null));
        }

        // 1. Build the game board
        board = boardBuilder.setNumPlayers(players.size()).build();
        log(board.toString());

        // 2. Set up MessageStartGame
        MessageGameStart msgGameStart = MessageGameStart.fromBoard(board);

        // Build player info message
        MessagePlayerInfo msgPlayerInfo = new MessagePlayerInfo(numPlayers,
            board.getPlayerObjectives());

        for (GameServer.Player player : players) {
            msgPlayerInfo.setPlayerName(player.id, player.name);
        }

        // 3. Broadcast start message.
        log("Broadcasting game start message");
        // Player info goes out before the start message, and both are logged in the same order, so
        // live and replayed spectators see names before the board.
        for (GameServer.Spectator spectator : spectators) {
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

        if (roundCounter == 0) {
            countRounds = false;
        } else {
            countRounds = true;
            roundCounter = roundCounter * numPlayers;
        }

        // Start game thread
        isPlaying = true;
        new Thread(this).start();
    }

    public DisplayServer setSeed(int seed) {
        random.setSeed(seed);
        return this;
    }

    /**
     * Shows the map file given as first argument to the spectators that
     * connect to the port given as second argument.
     */
    public static void main(String[] args) {
        // Expects the map file as args[0] and the port as args[1]; the player count comes from the
        // map file. A missing argument or a non-numeric port throws before anything starts.
        FileBoardBuilder builder = new FileBoardBuilder(args[0]);
        new DisplayServer().setBoardFactory(builder)
                .setNumPlayers(builder.getNumPlayers())
                .setPort(Integer.parseInt(args[1])).start();
    }
}
