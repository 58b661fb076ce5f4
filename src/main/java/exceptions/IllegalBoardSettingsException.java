package exceptions;

/**
 * Thrown when a board is set up with settings that make no valid board.
 */
public class IllegalBoardSettingsException extends RuntimeException {

    public IllegalBoardSettingsException(String message) {
        super(message);
    }

    public IllegalBoardSettingsException(Throwable cause) {
        super(cause);
    }
}
