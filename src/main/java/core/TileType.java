package core;

/**
 * The shapes a tile can have, named by its exits: Left, Top, Right, Bottom.
 */
public enum TileType {
    BLANK, LR, TB, LT, TR, RB, LB, LTR, TRB, LRB, LTB, LTRB;

    public static boolean isBlank(TileType type) {
        return type == BLANK;
    }

    public static boolean isStraight(TileType type) {
        return type == LR || type == TB;
    }

    public static boolean isCurve(TileType type) {
        return type == LT || type == TR || type == RB || type == LB;
    }

    public static boolean isTee(TileType type) {
        return type == LTR || type == TRB || type == LRB || type == LTB;
    }

    public static boolean isCross(TileType type) {
        return type == LTRB;
    }
}
