/*
 * Carries a game's starting state between server and clients. fromBoard copies a board's tile
 * types, movability, free tile, and player and objective positions into arrays. write sends them
 * as type byte 1 followed by the fields, parse reads them back, and createBoard rebuilds a board
 * from them. The receiver's id and own objectives are not taken from the board: a sender sets them
 * with the setters before write, otherwise -1 and an empty set are sent.
 */
package network;

import core.LufBoard;
import core.Position;
import core.TileType;

import interfaces.Tile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Starts the game: the whole board, the positions of all players and
 * objectives (indexed by id), and the receiving player's id and objectives.
 */
public class MessageGameStart implements Message {

    /** More tiles or positions than any board has. */
    static final int MAX_COUNT = 1 << 20;

    /**
     * Indexed [x][y], width first, as in the board's getTile(x, y).
     */
    private TileType[][] tiles;
    private boolean[][] movable;
    private TileType freeTile;
    private Position[] players;
    private Position[] objectives;
    /**
     * Stays -1 in a message built by fromBoard until setPlayerId is called.
     */
    private int playerId = -1;
    private Set<Integer> playerObjectives = new TreeSet<>();

    public static MessageGameStart fromBoard(LufBoard board) {
        MessageGameStart res = new MessageGameStart();
        res.tiles = new TileType[board.getWidth()][board.getHeight()];
        res.movable = new boolean[board.getWidth()][board.getHeight()];
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                Tile tile = board.getTile(x, y);
                res.tiles[x][y] = tile.getType();
                res.movable[x][y] = tile.isMovable();
            }
        }
        res.freeTile = board.getFreeTile().getType();

        // The size of the board's whole player-objectives collection is taken as the player count,
        // and each player's position is fetched by its index p.
        res.players = new Position[board.getPlayerObjectives().size()];
        // Objective positions are then read for ids 0 up to the sum of all players' objective
        // counts minus one; e.g. two players with three objectives each give ids 0 to 5.
        int numObjectives = 0;
        for (int p = 0; p < res.players.length; p++) {
            res.players[p] = board.getPlayerPosition(p);
            numObjectives += board.getPlayerObjectives(p).size();
        }
        res.objectives = new Position[numObjectives];
        for (int o = 0; o < numObjectives; o++) {
            res.objectives[o] = board.getObjectivePosition(o);
        }
        return res;
    }

    /**
     * @return a new board as the message describes it.
     */
    public LufBoard createBoard() {
        // Only fixed tiles are passed on, as positions gathered column by column, x outer and y
        // inner.
        ArrayList<Position> unmovable = new ArrayList<>();
        for (int x = 0; x < movable.length; x++) {
            for (int y = 0; y < movable[x].length; y++) {
                if (!movable[x][y]) {
                    unmovable.add(Position.create(x, y));
                }
            }
        }
        LufBoard board = new LufBoard();
        board.setBoard(tiles, freeTile, objectives, players, unmovable.toArray(new Position[0]));
        return board;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Type byte 1 identifies this message; parse starts reading after it, so the caller must
        // already have consumed it. The height is taken from the first column, so the grid needs
        // at least one column.
        out.write(1);
        out.writeInt(tiles.length);
        out.writeInt(tiles[0].length);
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                // Each cell costs two bytes: its TileType ordinal, then a boolean for movability.
                out.write(tiles[x][y].ordinal());
                out.writeBoolean(movable[x][y]);
            }
        }
        out.write(freeTile.ordinal());
        writePositions(out, players);
        writePositions(out, objectives);
        out.writeInt(playerId);
        // The set is a TreeSet, so ids go out in ascending order after their count.
        out.writeInt(playerObjectives.size());
        for (Integer objective : playerObjectives) {
            out.writeInt(objective);
        }
    }

    private static void writePositions(DataOutputStream out, Position[] positions) throws IOException {
        out.writeInt(positions.length);
        for (Position position : positions) {
            out.writeInt(position.x);
            out.writeInt(position.y);
        }
    }

    private static Position[] readPositions(DataInputStream in) throws IOException, MalformedMessageException {
        int len = in.readInt();
        // The count is checked before the array is allocated, so a corrupt or negative length ends
        // in MalformedMessageException rather than a huge or negative allocation.
        if (len < 0 || len > MAX_COUNT) {
            throw new MalformedMessageException("Illegal number of positions " + len);
        }
        Position[] res = new Position[len];
        for (int i = 0; i < res.length; i++) {
            res[i] = new Position(in.readInt(), in.readInt());
        }
        return res;
    }

    private MessageGameStart parseMessage(DataInputStream in) throws IOException, MalformedMessageException {
        int width = in.readInt();
        int height = in.readInt();
        // The product is taken in long so a large pair cannot wrap: 65536 by 65536 is 2^32, which
        // in int arithmetic is 0 and would pass the check.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_COUNT) {
            throw new MalformedMessageException("Illegal board size " + width + " x " + height);
        }
        tiles = new TileType[width][height];
        movable = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Tile bytes are mapped back to TileType through the values array, in the ordinal
                // order that write used.
                tiles[x][y] = MessageMove.element(TileType.values(), in.readByte());
                movable[x][y] = in.readBoolean();
            }
        }
        freeTile = MessageMove.element(TileType.values(), in.readByte());
        players = readPositions(in);
        objectives = readPositions(in);
        playerId = in.readInt();
        // A count of zero or less reads no ids, and duplicate ids collapse in the TreeSet.
        for (int len = in.readInt(); len > 0; len--) {
            playerObjectives.add(in.readInt());
        }
        return this;
    }

    public static MessageGameStart parse(DataInputStream in) throws IOException, MalformedMessageException {
        return new MessageGameStart().parseMessage(in);
    }

    public Position[] getPlayers() {
        return players;
    }

    public Position[] getObjectives() {
        return objectives;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    /**
     * Returns the live set, so changes the caller makes reach the message.
     */
    public Set<Integer> getPlayerObjectives() {
        return playerObjectives;
    }

    public void setPlayerObjectives(Collection<Integer> playerObjectives) {
        // Copies into a new TreeSet, so later changes to the argument do not reach the message and
        // ids come out sorted.
        this.playerObjectives = new TreeSet<>(playerObjectives);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + Arrays.deepHashCode(tiles);
        hash = 29 * hash + Arrays.hashCode(players);
        hash = 29 * hash + Arrays.hashCode(objectives);
        hash = 29 * hash + playerId;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageGameStart)) {
            return false;
        }
        final MessageGameStart other = (MessageGameStart) obj;
        return Arrays.deepEquals(tiles, other.tiles) && Arrays.deepEquals(movable, other.movable)
                && freeTile == other.freeTile && Arrays.equals(players, other.players)
                && Arrays.equals(objectives, other.objectives) && playerId == other.playerId
                && playerObjectives.equals(other.playerObjectives);
    }

    @Override
    public String toString() {
        // The tile grid, movability and free tile are not printed.
        return "MessageGameStart{" + "playerId=" + playerId + ", players=" + Arrays.asList(players)
                + ", objectives=" + Arrays.asList(objectives) + ", playerObjectives=" + playerObjectives + '}';
    }
}
