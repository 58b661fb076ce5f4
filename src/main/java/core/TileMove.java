/*
 * Describes one push of the free tile as a plain value: the row or column index, the edge it
 * enters from and the orientation it is turned to. The static factories fix the edge, and copy()
 * gives an independent instance. equals and hashCode both use all three fields, so equal moves
 * hash alike and a move rebuilt from a message compares equal to the one sent.
 */
package core;

import java.io.Serializable;

/**
 * Inserting the free tile, turned to the given orientation, into a row or
 * column from one of the board's edges.
 */
public class TileMove implements Serializable {
    public int position;
    public BoardEdge boardEdge;
    public TileType orientation;

    public TileMove(int position, BoardEdge boardEdge, TileType orientation) {
        this.position = position;
        this.boardEdge = boardEdge;
        this.orientation = orientation;
    }

    public TileMove(TileMove other) {
        this(other.position, other.boardEdge, other.orientation);
    }

    public static TileMove create(int position, BoardEdge boardEdge, TileType orientation) {
        return new TileMove(position, boardEdge, orientation);
    }

    public static TileMove left(int position, TileType orientation) {
        return create(position, BoardEdge.LEFT, orientation);
    }

    public static TileMove right(int position, TileType orientation) {
        return create(position, BoardEdge.RIGHT, orientation);
    }

    public static TileMove top(int position, TileType orientation) {
        return create(position, BoardEdge.TOP, orientation);
    }

    public static TileMove bottom(int position, TileType orientation) {
        return create(position, BoardEdge.BOTTOM, orientation);
    }

    public TileMove copy() {
        return new TileMove(this);
    }

    @Override
    public int hashCode() {
        // Null fields count as 0; with position 2 and both enums null this gives (7*31+2)*31*31 =
        // 210459.
        int hash = 7;
        hash = 31 * hash + position;
        hash = 31 * hash + (boardEdge != null ? boardEdge.hashCode() : 0);
        hash = 31 * hash + (orientation != null ? orientation.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof TileMove)) {
            return false;
        }
        final TileMove other = (TileMove) obj;
        // Enum constants are singletons, so == compares them and also matches two null fields.
        return position == other.position && boardEdge == other.boardEdge
                && orientation == other.orientation;
    }

    @Override
    public String toString() {
        return "TileMove{" + "position=" + position + ", boardEdge=" + boardEdge
                + ", orientation=" + orientation + '}';
    }
}
