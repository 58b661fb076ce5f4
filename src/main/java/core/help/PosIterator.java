package core.help;

import core.Position;

import java.util.Iterator;

/**
 * This iterator simply iterates over some direction from a given starting point.
 * Dx and Dy are delta values and iteration stops once a border of the specified bounds is hit.
 */
public class PosIterator implements Iterator<Position> {

    private Position current;
    private int dx;
    private int dy;
    private int width;
    private int height;

    public PosIterator(Position current, int dx, int dy, int width, int height) {
        this.current = current.copy();
        this.dx = dx;
        this.dy = dy;
        this.width = width;
        this.height = height;
        if (current.x < 0 || current.x >= width || current.y < 0 || current.y >= height) {
            this.current = null;
        }
    }

    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public Position next() {
        Position res = new Position(current);
        int rx = current.x + dx;
        int ry = current.y + dy;
        if (rx < 0 || rx >= width || ry < 0 || ry >= height) {
            current = null;
        } else {
            current.x = rx;
            current.y = ry;
        }
        return res;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }
}
