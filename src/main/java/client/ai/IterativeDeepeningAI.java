package client.ai;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;
import client.ai.data.Move;
import client.ai.data.PlayerMoveIterator;
import client.ai.data.TileMoveIterator;
import client.ai.evaluators.Evaluator;

import core.BoardEdge;
import core.LufBoard;
import core.Position;
import core.TileMove;
import core.TileType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Executes an iterative deepending algorithm.
 * 
 * Note: the implementation is not (yet) optimal. A lot of the evaluations are
 * done, when the current level of the algorithm is already done (consider a 
 * MiniMax with depth=3, and only the third level is partially searched: The first
 * level is searched twice, the first and second level three times). Also no 
 * optimization, like memorizing local search bests is done yet. However, for
 * the alphabeta algorithm this has a possibly large runtime overhead (at least if
 * we have a big branching factor).
 */
public abstract class IterativeDeepeningAI implements AI {

    /**
     * Calculate the next move.
     * 
     * @param board current board state
     * @param info additional info about the state of the game and the other
     *             players.
     * @param timeout time limit (in milliseconds) we have to calculate the 
     *               move
     * @return the best move we could find
     */
    @Override
    public Move calculateNextMove(LufBoard board, GameInfo info, long timeout) {
        return iterativeDeepening(board, maxDepth, info, timeout).move;
    }
    
    /**
     * The actual AI.
     * 
     * @param board current FastBoard state
     * @param maxDepth maximum search depth
     * @param info information about other players
     * @param timeout maximum time we can spend for calculating the next move
     * @param start point in time when we started with the ai (in milliseconds)
     * @return The next move, along with its rating
     * @throws TimeoutException If we are out of time. Timeout checking has to
     * be implemented individually for each ai.
     */
    abstract protected RatedMove ai(FastBoard board, int maxDepth, GameInfo info,
                                    long timeout, long start) throws TimeoutException;
    
    protected final ArrayList<RatedMove> primaryLevel = new ArrayList<>();
    protected final Evaluator evaluator;
    protected final int maxDepth;
    protected final boolean useTimeout;
    
    // statistic
    protected int cutCount;
    protected int moveCount;
    
    protected static final long SECURITY_TIME = 50;
    
    /**
     * Create a new iterative deepening calculator.
     * 
     * @param evaluator evaluator, which rates the moves
     * @param maxDepth maximum depth to search
     * @param timeOut specifies, if we have to care about timeouts
     */
    protected IterativeDeepeningAI(Evaluator evaluator, int maxDepth, boolean timeOut) {
        this.evaluator = evaluator;
        this.maxDepth = maxDepth;
        this.useTimeout = timeOut;
    }
    
    /**
     * Iterative deepening algorithm. Make sure that this method returns in time!
     */
    public RatedMove iterativeDeepening(LufBoard originalBoard, int maxDepth, GameInfo info, long timeout) {
        long start = System.currentTimeMillis();
        
        FastBoard board = new FastBoard(originalBoard, info);
        RatedMove defaultMove = new RatedMove();
        defaultMove.move = findDefaultMove(board, info);
        RatedMove res = null;
        
        try {
            generateFirstLevel(board, info, timeout, start);
            res = primaryLevel.get(0);
            
            if (res.rating == Double.POSITIVE_INFINITY || maxDepth == 1) return res;
            
            for (int depth=2; depth<=maxDepth; ++depth) {
                res = ai(board, depth, info, timeout, start);
            }
        } catch (TimeoutException e) { }

        
        if (res == null) return defaultMove;
        else return res;
    }
    
    /**
     * Find a move that doesn't revert the last move. This method is used
     * to ensure that we always respond with some move, no matter what.
     */
    protected static Move findDefaultMove(FastBoard board, GameInfo gameInfo) {
        Move res = null;
        Position playerPosition = board.getPlayerPosition(gameInfo.ownId);
        for (int i=0; i<board.getHeight(); ++i) {
            if (i != playerPosition.y && board.isMovable(i, BoardEdge.LEFT)) {
                res = new Move(TileMove.left(i, board.getFreeTile().getType()), 
                        gameInfo.ownId, playerPosition.x, playerPosition.y);
                break;
            }
        }
        if (res != null && board.revertsLastMove(res.tileMove))
            res = new Move(new TileMove(
                    res.tileMove.position, BoardEdge.RIGHT, res.tileMove.orientation), 
                    res.player, res.x, res.y);
        if (res != null) return res;
        
        for (int i=0; i<board.getWidth(); ++i) {
            if (i != playerPosition.x && board.isMovable(i, BoardEdge.TOP)) {
                res = new Move(TileMove.top(i, board.getFreeTile().getType()), 
                        gameInfo.ownId, playerPosition.x, playerPosition.y);
                break;
            }
        }
        if (res != null && board.revertsLastMove(res.tileMove)) 
            res = new Move(new TileMove(
                    res.tileMove.position, BoardEdge.BOTTOM, res.tileMove.orientation), 
                    res.player, res.x, res.y);
        
        return res;
    }
    
    /**
     * Generate the top level of the search tree. It is needed for the 
     * iterative deepening algorithm.
     */
    private void generateFirstLevel(FastBoard board, GameInfo info, long timeout, long start) 
            throws TimeoutException {
        
        primaryLevel.clear();
        TileMoveIterator moveIterator = new TileMoveIterator(info, board.getFreeTile().getType());
        
        for (TileMove tileMove : moveIterator) {
            if (board.revertsLastMove(tileMove)) continue;
            board.makeMove(tileMove);

            PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(board, info.ownId, info);
            for (Position pos : playerMoveIterator) {
                RatedMove ratedMove = new RatedMove();
                ratedMove.move = new Move(new TileMove(tileMove), info.ownId, pos.x, pos.y);

                board.makeMove(info.ownId, pos, 1, info);
                ratedMove.rating = evaluator.evaluate(board, info, 1);
                board.undoMove();
                
                if ((System.currentTimeMillis() - start >= timeout-SECURITY_TIME) && useTimeout)
                    throw new TimeoutException();
                
                primaryLevel.add(ratedMove);
            }
            board.undoMove();
        }
        
        Collections.sort(primaryLevel);
    }
    
    /**
     * Needed to make the search loops clearer.
     */
    protected static int nextPlayer(int player, int[] playerOrder) {
        final int len = playerOrder.length;
        for (int i=0; i<len; ++i) {
            final int currentPlayer = playerOrder[i];
            if (currentPlayer == player)
                return playerOrder[(i+1) % len];
        }
        throw new RuntimeException("The player was not found in the player list.");
    }
    
    /**
     * Pair of a rating and a move.
     */
    public static class RatedMove implements Comparable<RatedMove> {
        public double rating = Double.NEGATIVE_INFINITY; // worst rating
        public Move move = new Move(new TileMove(-1, BoardEdge.LEFT, TileType.BLANK), -1, -1, -1);

        @Override
        public int compareTo(RatedMove o) {
            if (rating < o.rating)
                return 1;
            else if (rating > o.rating)
                return -1;
            else
                return 0;
        }

        @Override
        public String toString() {
            return Double.toString(rating);
        }
    }
    
    /**
     * Exception class, which informs about a timeout.
     */
    protected static class TimeoutException extends Exception {
        public TimeoutException() {
        }
    }
}
