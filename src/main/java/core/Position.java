/*
 * A mutable board coordinate that can be copied and used as a hash key. Equality and hash depend
 * only on x and y, so a position must not be changed while it is a key in a hash set or map.
 */
package core;

import java.io.Serializable;

/**
 * A mutable position on the board.
 */
public class Position implements Serializable {
    public int x;
    public int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Position(Position other) {
        this(other.x, other.y);
    }

    public static Position create(int x, int y) {
        return new Position(x, y);
    }

    public Position copy() {
        return new Position(this);
    }

    @Override
    public int hashCode() {
        // Different positions can share a hash, e.g. (1, 0) and (0, 31) both give 31.
        return 31 * x + y;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) {
            return false;
        }
        final Position other = (Position) obj;
        return x == other.x && y == other.y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
