/*
 * Turns bytes into game messages: a leading type byte from 1 to 6 selects the message class that
 * parses the rest, and any other byte raises MalformedMessageException. read(in) returns the
 * parsed message, while read(in, listener) passes it to the matching handleMessage overload. copy
 * serializes a message into memory and parses it back through read, so a copy matches only as far
 * as that message's write and parse agree.
 */
package network;

import core.GameServerLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container for helper methods to create or read a message.
 *
 */
public class MessageFactory {
    /**
     * Returns a separate instance rebuilt from the message's own bytes, or null when writing or
     * parsing fails, with the failure logged at SEVERE instead of thrown.
     */
    public static Message copy(Message msg) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            msg.write(new DataOutputStream(out));
            final byte[] content = out.toByteArray();
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
            return read(in);
        } catch (IOException ex) {
            Logger.getLogger(GameServerLog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedMessageException ex) {
            Logger.getLogger(GameServerLog.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static Message read(DataInputStream in) throws MalformedMessageException {
        try {
            Message msg = null;
            // available() counts only bytes readable without blocking, so null means nothing is
            // buffered yet, not necessarily that the stream ended.
            if (in.available() <= 0) {
                return null;
            }
            final byte type = in.readByte();
            // The case value must equal the code each message writes first, for example 2 for
            // MessageGameEnd and 4 for MessageKickPlayer, and parse then reads only the body.
            switch (type) {
                case 1:
                    msg = MessageGameStart.parse(in);
                    break;
                case 2:
                    msg = MessageGameEnd.parse(in);
                    break;
                case 3:
                    msg = MessageYourTurn.parse(in);
                    break;
                case 4:
                    msg = MessageKickPlayer.parse(in);
                    break;
                case 5:
                    msg = MessageMove.parse(in);
                    break;
                case 6:
                    msg = MessagePlayerInfo.parse(in);
                    break;
                default:
                    throw new MalformedMessageException("Unexpected message type " + type);
            }

            return msg;
        } catch (IOException e) {
            // Default: Connection closed
            return null;
        }
    }

    /**
     * The overload that runs is picked at compile time from the type each parse method returns.
     */
    public interface Listener {

        void handleMessage(MessageGameStart msg) throws IOException;

        void handleMessage(MessageGameEnd msg) throws IOException;

        void handleMessage(MessageMove msg) throws IOException;

        void handleMessage(MessageYourTurn msg) throws IOException;

        void handleMessage(MessageKickPlayer msg) throws IOException;

        void handleMessage(MessagePlayerInfo msg) throws IOException;
    }

    /**
     * Reads a message and passes it to the supplied listener.
     *
     * @param in The stream to read from
     * @param l A receiver of the different messages
     * @return true if the connection is still alive, false otherwise
     * @throws MalformedMessageException
     */
    public static boolean read(DataInputStream in, Listener l) throws MalformedMessageException {
        try {
            // Unlike read(in), an empty buffer counts as a live connection, so the caller can poll
            // again.
            if (in.available() <= 0) {
                return true;
            }
            final byte type = in.readByte();
            switch (type) {
                case 1:
                    // Handlers run inside the try, so an IOException thrown by a handler also
                    // returns false.
                    l.handleMessage(MessageGameStart.parse(in));
                    return true;
                case 2:
                    l.handleMessage(MessageGameEnd.parse(in));
                    return true;
                case 3:
                    l.handleMessage(MessageYourTurn.parse(in));
                    return true;
                case 4:
                    l.handleMessage(MessageKickPlayer.parse(in));
                    return true;
                case 5:
                    l.handleMessage(MessageMove.parse(in));
                    return true;
                case 6:
                    l.handleMessage(MessagePlayerInfo.parse(in));
                    return true;
                default:
                    throw new MalformedMessageException("Illegal start byte " + type);
            }
        } catch (IOException ex) {
            // Connection is dead, so report as much
            return false;
        }
    }
}
