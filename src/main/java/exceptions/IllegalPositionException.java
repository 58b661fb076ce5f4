package exceptions;

/**
 * Thrown for a position that is off the board or can not hold what is put
 * there.
 */
public class IllegalPositionException extends IndexOutOfBoundsException {

    public IllegalPositionException(int x, int y) {
        this("Position (" + x + ", " + y + ") is not on the board.");
    }

    public IllegalPositionException(String message) {
        super(message);
    }
}
