package setup;

import core.LufBoard;
import core.LufBoardEvent;

import java.util.ArrayList;

/**
 * Builds the board of a game.
 */
public abstract class BoardBuilder {

    /** -1 while not set */
    protected int numPlayers = -1;

    private final ArrayList<LufBoardEvent.Visitor> visitors = new ArrayList<>();

    public BoardBuilder setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
        return this;
    }

    /**
     * Adds a visitor that every board built gets.
     */
    public BoardBuilder addVisitor(LufBoardEvent.Visitor visitor) {
        visitors.add(visitor);
        return this;
    }

    protected void addVisitorsToBoard(LufBoard board) {
        for (LufBoardEvent.Visitor visitor : visitors) {
            board.addVisitor(visitor);
        }
    }

    public abstract LufBoard build();
}
