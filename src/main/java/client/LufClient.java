/*
 * Runs one game client on its own thread. It connects to a server on localhost, then keeps handing
 * incoming messages to the handleMessage overloads below until a stop is requested. The game-start
 * message creates the board, player id, objective set and GameInfo that every later handler reads,
 * so turn, move and kick messages are only handled correctly after it. On its turn the client asks
 * the AI for a move, tries it on a board copy and announces it to the server. On every move
 * message it replays the move on its own board and updates what GameInfo records about each
 * opponent's objectives.
 */
package client;

import client.ai.AI;
import client.ai.RandomAI;
import client.ai.data.GameInfo;
import client.ai.data.Move;

import core.LufBoard;
import core.Position;

import exceptions.IllegalMoveException;

import gnu.trove.iterator.TIntIterator;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.MalformedMessageException;
import network.MessageGameEnd;
import network.MessageGameStart;
import network.MessageKickPlayer;
import network.MessageMove;
import network.MessagePlayerInfo;
import network.MessageYourTurn;
import network.NetworkController;

public class LufClient implements Runnable, NetworkController.Listener {
    
    /**
     * Loop flag for run(). start() sets it and stop() clears it, which ends both the connect loop
     * and the message loop.
     */
    private boolean isRunning = false;
    
    private int knockPort;
    
    /**
     * Own player id, taken from the game-start message; it is -1 until that message arrives.
     */
    private int cliendId = -1;
    
    private String name;
    
    // network and communitation stuff (client only)
    private NetworkController controller = null;
    /**
     * Objectives this client still has to collect; the set shrinks as collection events for the
     * own id arrive.
     */
    private Set<Integer> objectives = null;
    private LufBoard board = null;
    private GameInfo gameInfo = null;
    
    // ai
    private AI ai;
    private Random rnd;
    
    /**
     * Uses a RandomAI until a different AI is supplied through the other constructor.
     */
    public LufClient(String name, int knockPort) {
        this.name = name;
        this.knockPort = knockPort;
        rnd = new Random();
        ai = new RandomAI();
    }
    
    public LufClient(String name, int knockPort, AI ai) {
        this(name, knockPort);
        this.ai = ai;
    }
    
    /**
     * Call only once; the assert catches a second call only when assertions are enabled.
     */
    public void start() {
        assert(!isRunning);
        isRunning = true;
        log("Starting.");
        new Thread(this).start();
    }
    
    private void log(String msg) {
        Logger logger = Logger.getLogger("client");
        logger.log(Level.INFO, "Client {0}: {1}", new Object[]{name, msg});
    }

    @Override
    public void run() {
        try {
            // connect
            boolean connected = false;
            // A ConnectException is swallowed, so the attempt repeats at once until it succeeds or
            // the client is stopped. A null controller stops the client instead of retrying.
            while (isRunning && !connected) {
                try {
                    controller = NetworkController.connect("localhost", knockPort, name);
                    if (controller == null) {
                        stop();
                    } else {
                        connected = true;
                    }
                } catch (ConnectException e) {
                }
            }
            
            // start game
            while (isRunning) {
                // Each pass reads the messages that have arrived and dispatches them back to this
                // listener. A stop() from any handler ends the loop after that pass.
                controller.readMessages(this);
            }
        } catch (UnknownHostException ex) {
            Logger.getLogger(LufClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(LufClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedMessageException ex) {
            Logger.getLogger(LufClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handleMessage(MessageGameStart msg) throws IOException {
        board = msg.createBoard();
        cliendId = msg.getPlayerId();
        // Copies the message's objectives into a sorted set of the client's own, so later removals
        // and log output don't touch the message.
        objectives = new TreeSet<>();
        objectives.addAll(msg.getPlayerObjectives());
        gameInfo = new GameInfo(msg);
        log("Got game start message, my objectives are ("+objectives.size()+"): " + objectives);
        log("Current game state: \n\n" + gameInfo.toString());
    }

    @Override
    public void handleMessage(MessageGameEnd msg) throws IOException {
        // Winners are matched by player id, so a shared win also counts as a win here.
        if (msg.getWinners().contains(cliendId))
            log("Game ended. I won.");
        else
            log("Game ended. I lost.");
        stop();
    }

    @Override
    public void handleMessage(MessageYourTurn msg) throws IOException {
        // ai calc move
        log("My turn! I currently sit at " + board.getPlayerPosition(cliendId));
        Move move = ai.calculateNextMove(board, gameInfo, msg.timeout);
        
        // clone board
        log("Inserting tile "+move.tileMove+" and moving from "+board.getPlayerPosition(cliendId)+" to "+move.getTargetPosition());
        // The move is tried on a copy only so an illegal one can be logged. The client's own board
        // stays unchanged until the move comes back as a MessageMove.
        LufBoard copy = board.copy();
        try {
            copy.insertTile(move.tileMove);
            copy.movePlayer(cliendId, move.getTargetPosition());
        } catch (IllegalMoveException ex) {
            log("We tried an illegal move: " + ex);
            log(copy.toString());
        }
        
        // send move to the server
        controller.announceMove(move.tileMove, board.getFreeTile().getType(), 
                cliendId, move.getTargetPosition());
    }

    @Override
    public void handleMessage(MessageKickPlayer msg) throws IOException {
        // Being kicked stops the client without touching the board. Any other kick removes that
        // player from both the board and GameInfo.
        if (msg.playerId == cliendId) {
            log("Oh shit, I was kicked!");
            log("The reason was: " + msg.getReason());
            stop();
            return;
        }
        log("Player "+msg.playerId+" was kicked.");
        board.removePlayer(msg.playerId);
        gameInfo.kickPlayer(msg.playerId);
    }

    @Override
    public void handleMessage(MessageMove msg) throws IOException {
        // clone board
        LufBoard copy = board.copy();
        
        try {
            // perform move
            board.insertTile(msg.getTileMove());
            board.movePlayer(msg.getPlayer(), msg.getPlayerMove());
        } catch (IllegalMoveException ex) {
            log("Someone tried an illegal move!");
            board = copy;
            return;
        }
        
        // Indexed by player id, so every id in the collection events must lie in 0..numPlayers-1.
        boolean[] playerCollected = new boolean[gameInfo.numPlayers];
        
        // apply collection events
        for (Map.Entry<Integer, Set<Integer>> entry : msg.getCollectionEvents().entrySet()) {
            final int playerId = entry.getKey();
            final Set<Integer> collected = entry.getValue();
            board.collectObjectives(playerId, collected);
            
            // update gameinfo
            for (Integer objective : collected) {
                // Set inside the loop, so a player whose event holds an empty set is not marked as
                // having collected.
                playerCollected[playerId] = true;
                gameInfo.collect(playerId, objective);
            }
            
            if (playerId == cliendId) {
                assert(objectives.containsAll(collected));
                objectives.removeAll(collected);
                log("I collected objectives " + collected + ", only " + objectives.size() + " remain.");
            }
        }
        
        // For each opponent still in the game, objectives on the tile it stands on are marked as
        // not collected by it. If it collected nothing this turn, every remaining objective it
        // could have reached is also marked as neglected.
        for (int p = 0; p < gameInfo.numPlayers; ++p)
            if (!gameInfo.playerKicked[p] && p != gameInfo.ownId) {
                
                Position playerPos = board.getPlayerPosition(p);
                Set<Integer> objs = board.getTile(playerPos.x, playerPos.y).getObjectives();
                for(Integer obj : objs) {
                    gameInfo.notCollect(p, obj);
                }    
                
                if (!playerCollected[p]) {
                    
                    for (TIntIterator it = gameInfo.getRemainingObjectives().iterator(); it.hasNext();) {
                        final int obj = it.next();
                        Position objPos = board.getObjectivePosition(obj);

                        // Objectives that have no position on the board are skipped.
                        if (objPos != null)
                            if (board.isReachable(playerPos, objPos))
                                gameInfo.neglect(p, obj);
                    }
                }
            }
        
        gameInfo.setLastMove(msg.getTileMove());
    }

    @Override
    public void handleMessage(MessagePlayerInfo msg) throws IOException {
    }

    @Override
    public void fail() {
        stop();
    }
    
    private void stop() {
        isRunning = false;
    }
}
