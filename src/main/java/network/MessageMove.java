/*
 * Carries one player's turn over the wire as a fixed binary layout: the tile push, the target
 * position, and a map from player id to the objective ids collected. write emits type byte 5 and
 * then the fields, and parse reads the same fields back in the same order, checking each enum
 * index through element. The map is a TreeMap, so players are always written in ascending id
 * order.
 */
package network;

import core.BoardEdge;
import core.Position;
import core.TileMove;
import core.TileType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A player's move: the tile it inserts and where it moves to, with the
 * objectives collected by it (set by the server).
 */
public class MessageMove implements Message {

    private int player;
    private TileMove tileMove;
    private Position playerMove;
    private TreeMap<Integer, Set<Integer>> collectionEvents = new TreeMap<>();

    public MessageMove(int player, TileMove tileMove, Position playerMove) {
        this.player = player;
        // The move is copied so later changes to the caller's TileMove do not alter this message.
        this.tileMove = tileMove.copy();
        this.playerMove = playerMove.copy();
    }

    private MessageMove() {
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Enums go out as one byte holding their ordinal. With no events the message is 23 bytes:
        // 1 type byte, 2 ints, 2 enum bytes, 2 position ints and the event count.
        out.write(5);
        out.writeInt(player);
        out.writeInt(tileMove.position);
        out.write(tileMove.boardEdge.ordinal());
        out.write(tileMove.orientation.ordinal());
        out.writeInt(playerMove.x);
        out.writeInt(playerMove.y);
        out.writeInt(collectionEvents.size());
        for (Map.Entry<Integer, Set<Integer>> entry : collectionEvents.entrySet()) {
            out.writeInt(entry.getKey());
            out.writeInt(entry.getValue().size());
            for (Integer objective : entry.getValue()) {
                out.writeInt(objective);
            }
        }
    }

    /**
     * Reading starts at the player field, so the caller must already have consumed the type byte
     * from the stream.
     */
    private MessageMove parseMessage(DataInputStream in) throws IOException, MalformedMessageException {
        player = in.readInt();
        int position = in.readInt();
        BoardEdge edge = element(BoardEdge.values(), in.readByte());
        tileMove = new TileMove(position, edge, element(TileType.values(), in.readByte()));
        playerMove = new Position(in.readInt(), in.readInt());
        int numEvents = in.readInt();
        for (int i = 0; i < numEvents; i++) {
            int id = in.readInt();
            Set<Integer> objectives = new TreeSet<>();
            // A zero or negative count leaves that player's objective set empty.
            for (int len = in.readInt(); len > 0; len--) {
                objectives.add(in.readInt());
            }
            collectionEvents.put(id, objectives);
        }
        return this;
    }

    public static MessageMove parse(DataInputStream in) throws IOException, MalformedMessageException {
        return new MessageMove().parseMessage(in);
    }

    /**
     * @return the enum constant with the given index as read from a message.
     */
    static <T> T element(T[] values, int index) throws MalformedMessageException {
        // readByte is signed, so ordinals above 127 arrive negative and are rejected here too; for
        // BoardEdge any index outside 0 to 3 fails.
        if (index < 0 || index >= values.length) {
            throw new MalformedMessageException("Unknown value " + index);
        }
        return values[index];
    }

    public int getPlayer() {
        return player;
    }

    public TileMove getTileMove() {
        return tileMove;
    }

    public Position getPlayerMove() {
        return playerMove;
    }

    /**
     * Returns the live map, so changes through it alter this message, its hash and the bytes it
     * writes.
     */
    public Map<Integer, Set<Integer>> getCollectionEvents() {
        return collectionEvents;
    }

    public void clearCollectionEvents() {
        collectionEvents.clear();
    }

    public void addCollectionEvents(int player, Set<Integer> objectives) {
        // Copies the objectives into a new TreeSet and replaces any earlier entry for the same
        // player.
        collectionEvents.put(player, new TreeSet<>(objectives));
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + player;
        hash = 41 * hash + tileMove.hashCode();
        hash = 41 * hash + playerMove.hashCode();
        hash = 41 * hash + collectionEvents.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageMove)) {
            return false;
        }
        final MessageMove other = (MessageMove) obj;
        return player == other.player && tileMove.equals(other.tileMove)
                && playerMove.equals(other.playerMove)
                && collectionEvents.equals(other.collectionEvents);
    }

    @Override
    public String toString() {
        return "MessageMove{" + "player=" + player + ", tileMove=" + tileMove
                + ", playerMove=" + playerMove + ", collectionEvents=" + collectionEvents + '}';
    }
}
