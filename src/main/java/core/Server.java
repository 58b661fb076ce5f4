package core;

import java.net.ServerSocket;

public interface Server {
    /**
     * Called by the KnockServer, when a new client connects.
     * @param name The name the client supplied
     * @param socket A ServerSocket connected to the client
     */
    public void acceptClient(String name, ServerSocket socket);

    /**
     * Called by the KnockServer, when a spectator connects.
     * @param socket A ServerSocket listening for the spectator to connect.
     */
    public void acceptSpectator(ServerSocket socket);

}
