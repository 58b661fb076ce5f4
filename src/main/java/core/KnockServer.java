package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for accepting and passing on new clients to the
 * <a href="Server.html">core.Server</a> interface that it is associated with.
 */
public class KnockServer implements Runnable {

    /**
     * Volatile because stop is called from the game thread while this thread reads it.
     */
    private volatile boolean running = true;

    private Server server;
    private int port;
    private ServerSocket sock;

    private KnockServer(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    private static void log(Object msg) {
        Logger logger = Logger.getLogger("Server");
        logger.log(Level.INFO, "Knock Server: {0}", msg.toString());
    }

    /**
     * Main loop:
     * 1. open the knock socket
     * 2. loop:
     * 3. accept a client and open a private socket
     * 4. send hello and the private port, then hand the private socket
     *    to the server
     */
    @Override
    public void run() {

        // Open master socket
        try {
            sock = new ServerSocket(port);
            // The accept timeout lets the loop recheck running about once a second, plus the 500
            // ms wait below, so stop takes effect within a few seconds unless a handshake is in
            // progress.
            sock.setSoTimeout(1000);
        } catch (IOException ex) {
            Logger.getLogger(KnockServer.class.getName()).log(
                    Level.SEVERE, null, ex);
            // If the port cannot be bound, the thread ends and nobody can join.
            return;
        }


        while (running) {
            log(" Waiting for client on port " + sock.getLocalPort());

            Socket clientSock = null;

            try {
                clientSock = sock.accept();
                // Handshake reads give up after five seconds.
                clientSock.setSoTimeout(5000);
                log(" Client accepted.");

                // Start communicating with the client
                DataOutputStream out = new DataOutputStream(
                        clientSock.getOutputStream());

                // Set up a server socket here, so that noone is ever missing a
                // response. We ask for a random port.
                ServerSocket privateSock = new ServerSocket(0);

                // Ask back what the port is
                int clientPort = privateSock.getLocalPort();
                // Port 0 asks the system for a free port; -1 would mean the socket is not bound.
                assert clientPort != -1;

                log(" Writing hello and suggesting port " + clientPort);

                // Write hello
                out.writeByte(42);

                // Propose port
                out.writeInt(clientPort);

                // Flush the stream, or there's no BYE for us!
                out.flush();

                log(" Waiting for BYE");

                try {
                    // Get the response
                    DataInputStream in = new DataInputStream(
                            clientSock.getInputStream());

                    // Any answer other than 3 drops the private socket. The name is sent as an int
                    // length followed by that many chars.
                    byte answer = in.readByte();

                    // Expect BYE followed by the client name
                    if (answer == 3) {
                        int len = in.readInt();
                        StringBuilder name = new StringBuilder();
                        for (int i = 0; i < len; i++) {
                            name.append(in.readChar());
                        }

                        // An empty name marks a spectator.
                        if (len != 0) {
                            // The server takes over privateSock and blocks on its accept, so the
                            // next knock waits until it returns. A negative length reads no chars
                            // and still counts as a client.
                            server.acceptClient(name.toString(), privateSock);
                        } else {
                            server.acceptSpectator(privateSock);
                        }
                    } else {
                        privateSock.close();
                    }
                } catch (SocketTimeoutException ex) {
                    log("Client timeout.");
                    privateSock.close();
                } catch (IOException ex) {
                    log("Client left during the handshake: " + ex);
                    privateSock.close();
                }

                // Always close the socket after use, regardless of success.
                clientSock.close();

            } catch (SocketTimeoutException ex) {
                // No client connected within the accept timeout.
            } catch (IOException ex) {
                Logger.getLogger(KnockServer.class.getName()).log(
                        Level.SEVERE, null, ex);
                // A failure with no client socket comes from the listening socket itself, so the
                // loop ends; otherwise the client socket is closed and the loop goes on.
                if (clientSock == null) {
                    break;
                }
                try {
                    clientSock.close();
                } catch (IOException closeEx) {
                    log("Could not close the client socket: " + closeEx);
                }
            }

            try {
                synchronized (this) {
                    wait(500);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(KnockServer.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }

        try {
            sock.close();
        } catch (IOException ex) {
            Logger.getLogger(KnockServer.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        log("Exiting.");
    }

    /**
     * Create a new KnockServer.
     *
     * @param callback
     *            The server to accept new clients from.
     * @param port
     *            The port to accept connections on.
     *
     * @return The new KnockServer
     */
    public static KnockServer create(Server callback, int port) {
        KnockServer res = new KnockServer(callback, port);
        log("Starting.");

        // The thread is started here, so create returns before the port is bound.
        new Thread(res).start();

        return res;
    }

    /**
     * Stop a KnockServer.
     */
    public void stop() {
        running = false;
    }
}
