/*
 * Replays a recorded game log to a single spectator. start passes this object and the port to
 * KnockServer. When a spectator arrives, acceptSpectator accepts one connection on the given
 * socket and starts run on a new thread, which replays the log to it. Players are refused, and a
 * second spectator causes an exception.
 */
package core;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReplayServer implements Server, Runnable {
    private boolean isRunning = false;
    private boolean isPlaying = false;
    /**
     * Stays -1 until setPort is called; start passes it to KnockServer unchanged.
     */
    private int knockPort = -1;
    private GameServer.Spectator spectator;
    private GameServerLog gameLog;
    private final String path;

    public ReplayServer(String file) {
        this.gameLog = GameServerLog.fromFile(file);
        this.path = file;
    }

    /**
     * Returns this so the calls can be chained, as main does.
     */
    public ReplayServer setPort(int port) {
        this.knockPort = port;
        return this;
    }

    private void log(Object msg) {
        Logger logger = Logger.getLogger("ReplayServer");
        logger.log(Level.INFO, "ReplayServer: {0}", msg.toString());
    }

    private void error(Object msg) {
        Logger logger = Logger.getLogger("ReplayServer");
        logger.log(Level.SEVERE, "ReplayServer: {0}", msg.toString());
    }

    public void start() {
        // The assert only checks when assertions are enabled; otherwise a repeated start goes
        // ahead.
        assert !isRunning;
        this.isRunning = true;
        log("Starting replay server with file " + path);
        KnockServer.create(this, knockPort);
    }

    @Override
    public void run() {
        log("Starting replay");
        gameLog.replay(spectator);
        log("Replay ended.");
    }

    @Override
    public void acceptClient(String name, ServerSocket socket) {
        throw new RuntimeException("ReplayServer does not accept clients.");
    }

    @Override
    public void acceptSpectator(ServerSocket socket) {
        log("Spectator connected to " + socket.getLocalPort());
        // Nothing shown here resets spectator, so each server replays to one spectator only.
        if (spectator != null) {
            throw new RuntimeException("ReplayServer can only accept one spectator");
        }
        try {
            spectator = new GameServer.Spectator(socket.accept());
            isPlaying = true;
            // The replay runs on its own thread so this method returns once the connection is
            // accepted; run uses the spectator set just above.
            new Thread(this).start();
        } catch (IOException ex) {
            error(ex);
        }
    }

    /**
     * Replays the game log given as first argument to the spectator that
     * connects to the port given as second argument.
     */
    public static void main(String[] args) {
        // For example, the arguments "game.log 5000" replay game.log to a spectator on port 5000.
        new ReplayServer(args[0]).setPort(Integer.parseInt(args[1])).start();
    }
}
