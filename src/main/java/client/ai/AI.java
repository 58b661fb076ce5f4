package client.ai;

import client.ai.data.GameInfo;
import client.ai.data.Move;

import core.LufBoard;

/**
 * Strategy the client asks for each next move and a display name.
 */
public interface AI {
    public Move calculateNextMove(LufBoard board, GameInfo info, long timeout);
    public String getName();
}
