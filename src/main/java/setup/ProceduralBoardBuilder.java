/*
 * Adds board size and objective count to the builder and fixes the build order: make an empty
 * board of width by height, attach the visitors, then let the subclass fill it in buildInternal.
 */
package setup;

import core.LufBoard;

/**
 * A builder that makes the board of the given size from rules.
 */
public abstract class ProceduralBoardBuilder extends BoardBuilder {

    protected int width;
    protected int height;
    /** Objectives per player */
    protected int numObjectives;

    public ProceduralBoardBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public ProceduralBoardBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public ProceduralBoardBuilder setNumObjectives(int numObjectives) {
        this.numObjectives = numObjectives;
        return this;
    }

    /**
     * Overridden only to narrow the return type, so chained calls can go on to setWidth and the
     * like.
     */
    @Override
    public ProceduralBoardBuilder setNumPlayers(int numPlayers) {
        super.setNumPlayers(numPlayers);
        return this;
    }

    @Override
    public LufBoard build() {
        LufBoard board = new LufBoard(width, height);
        addVisitorsToBoard(board);
        return buildInternal(board);
    }

    protected abstract LufBoard buildInternal(LufBoard board);
}
