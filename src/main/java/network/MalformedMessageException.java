package network;

/**
 * Thrown when a message read does not follow the protocol.
 */
public class MalformedMessageException extends Exception {

    public MalformedMessageException() {
    }

    public MalformedMessageException(String message) {
        super(message);
    }
}
