/*
 * Carries the winning player ids and encodes them as type byte 2, a count, then one int per id.
 */
package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The game has finished.
 *
 */
public class MessageGameEnd implements Message {

    /**
     * A TreeSet keeps ids sorted and drops duplicates, so adding 5, 3, 5 writes 2, 2, 3, 5.
     */
    private Set<Integer> winners = new TreeSet<Integer>();

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.write(2);
        out.writeInt(winners.size());
        for (Integer id : winners) {
            out.writeInt(id);
        }
    }

    public void addWinner(int id) {
        winners.add(id);
    }

    private MessageGameEnd parseMessage(DataInputStream in) throws IOException {
        final int numWinners = in.readInt();
        // Cleared so only ids read now remain, and repeated ids in the stream collapse, leaving
        // the set smaller than numWinners.
        winners.clear();
        for (int i = 0; i < numWinners; i++) {
            winners.add(in.readInt());
        }
        return this;
    }

    public static MessageGameEnd parse(DataInputStream in) throws IOException {
        return new MessageGameEnd().parseMessage(in);
    }

    public void setWinners(Set<Integer> winners) {
        this.winners.clear();
        this.winners.addAll(winners);
    }

    public Set<Integer> getWinners() {
        return winners;
    }
}
