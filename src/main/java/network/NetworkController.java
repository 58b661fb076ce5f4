package network;

import core.Position;
import core.TileMove;
import core.TileType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The client side of a connection to a server: does the knock server's
 * handshake, then reads the server's messages and sends our moves.
 */
public class NetworkController {

    /**
     * Receives the server's messages, and hears when the connection is dead.
     */
    public interface Listener extends MessageFactory.Listener {
        void fail();
    }

    private final Socket socket;
    private final BufferedInputStream buffer;
    private final DataInputStream in;
    private final DataOutputStream out;

    private NetworkController(Socket socket) throws IOException {
        this.socket = socket;
        this.buffer = new BufferedInputStream(socket.getInputStream());
        this.in = new DataInputStream(buffer);
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Knocks at the server and connects to the private port it offers.
     *
     * @param name The player's name; an empty name makes a spectator.
     * @return the connection, or null if the server did not say hello
     */
    public static NetworkController connect(String host, int knockPort, String name) throws IOException {
        try (Socket knock = new Socket(host, knockPort)) {
            DataInputStream knockIn = new DataInputStream(knock.getInputStream());
            DataOutputStream knockOut = new DataOutputStream(knock.getOutputStream());
            if (knockIn.readByte() != 42) {
                return null;
            }
            int port = knockIn.readInt();

            // Say BYE with our name
            knockOut.writeByte(3);
            knockOut.writeInt(name.length());
            knockOut.writeChars(name);
            knockOut.flush();

            // The server waits for us on the private port before it closes
            // the knock socket.
            return new NetworkController(new Socket(host, port));
        }
    }

    /**
     * Waits for the next message and hands it to the listener; tells the
     * listener when the connection is dead.
     */
    public void readMessages(Listener listener) throws MalformedMessageException {
        try {
            buffer.mark(1);
            if (buffer.read() == -1) {
                socket.close();
                listener.fail();
                return;
            }
            buffer.reset();
        } catch (IOException ex) {
            listener.fail();
            return;
        }
        if (!MessageFactory.read(in, listener)) {
            listener.fail();
        }
    }

    public void announceMove(TileMove tileMove, TileType freeTile, int player, Position target) throws IOException {
        new MessageMove(player, tileMove, target).write(out);
        out.flush();
    }
}
