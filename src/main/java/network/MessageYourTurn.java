package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells a player that it is its turn, and how long it has to answer.
 */
public class MessageYourTurn implements Message {

    /** Time to answer in milliseconds */
    public long timeout;

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.write(3);
        out.writeLong(timeout);
    }

    private MessageYourTurn parseMessage(DataInputStream in) throws IOException {
        timeout = in.readLong();
        return this;
    }

    public static MessageYourTurn parse(DataInputStream in) throws IOException {
        return new MessageYourTurn().parseMessage(in);
    }
}
