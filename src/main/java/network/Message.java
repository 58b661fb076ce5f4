package network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A message of the game protocol: a type byte, then its fields.
 */
public interface Message extends Serializable {

    void write(DataOutputStream out) throws IOException;
}
