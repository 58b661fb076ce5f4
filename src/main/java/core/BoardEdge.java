package core;

/**
 * The edge a tile is pushed in from. (mx, my) is the direction in which the
 * row or column moves.
 */
public enum BoardEdge {
    LEFT(1, 0), RIGHT(-1, 0), TOP(0, 1), BOTTOM(0, -1);

    public final int mx;
    public final int my;

    private BoardEdge(int mx, int my) {
        this.mx = mx;
        this.my = my;
    }

    public BoardEdge other() {
        switch (this) {
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            case TOP:
                return BOTTOM;
            default:
                return TOP;
        }
    }
}
