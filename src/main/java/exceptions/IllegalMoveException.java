package exceptions;

/**
 * Thrown for a move that breaks the rules of the game.
 */
public class IllegalMoveException extends RuntimeException {

    public IllegalMoveException(String message) {
        super(message);
    }
}
