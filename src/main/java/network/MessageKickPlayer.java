/*
 * Removes a player, encoded as type byte 4, the player id as an int, and a one-byte reason code
 * that getReason turns into text.
 */
package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This message kicks a client from the server.
 */
public class MessageKickPlayer implements Message {

    public int playerId;
    public byte reason;

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.write(4);
        out.writeInt(playerId);
        // write(int) keeps the low eight bits, all a byte holds, and readByte restores the same
        // signed value.
        out.write(reason);
    }

    private MessageKickPlayer parseMessage(DataInputStream in) throws IOException {
        playerId = in.readInt();
        reason = in.readByte();
        return this;
    }

    public static MessageKickPlayer parse(DataInputStream in) throws IOException {
        return new MessageKickPlayer().parseMessage(in);
    }

    public String getReason() {
        switch (reason) {
            case 0:
                return "Timeout";
            case 1:
                return "Malformed message";
            case 2:
                return "Network error";
            case 3:
                return "Illegal move";
            default:
                // Codes outside 0 to 3 fail here only with assertions enabled, otherwise the text
                // is Unknown.
                assert false;
                return "Unknown";
        }
    }
}
