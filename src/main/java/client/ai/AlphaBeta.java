/*
 * Chooses the own move by alpha-beta search over alternating tile insertions and player moves,
 * driven by the IterativeDeepeningAI base. The root scans the inherited primaryLevel candidates,
 * applies each one to the shared FastBoard, scores it with the recursive alphabeta method and
 * undoes it. Every makeMove is paired with an undoMove, so the board is back in its starting state
 * on return. Inner nodes maximise for the own player, minimise for everyone else and cut a branch
 * once beta <= alpha. They throw TimeoutException when the time budget runs out.
 */
package client.ai;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;
import client.ai.data.PlayerMoveIterator;
import client.ai.data.TileMoveIterator;
import client.ai.evaluators.Evaluator;

import core.Position;
import core.TileMove;

import java.util.Collections;
import java.util.Set;

/**
 * An implementation of the Alpha beta pruning algorithm.
 */
public class AlphaBeta extends IterativeDeepeningAI {

    public AlphaBeta(Evaluator evaluator, int maxDepth, boolean timeOut) {
        super(evaluator, maxDepth, timeOut);
    }

    @Override
    protected RatedMove ai(FastBoard board, int maxDepth, GameInfo info,
            long timeout, long start) throws TimeoutException {
        
        // Replies start with the player after the own id in playerOrder.
        int nextPlayer = nextPlayer(info.ownId, info.playerOrder);
        double alpha = Double.NEGATIVE_INFINITY;
        double beta = Double.POSITIVE_INFINITY;
        
        for (RatedMove ratedMove : primaryLevel) {
            
            board.makeMove(ratedMove.move.tileMove);
            // Ply 1 marks the root move. Inner moves pass maxDepth - depth + 1; for example, with
            // maxDepth 3 the first reply, searched at depth 2, uses 2.
            board.makeMove(info.ownId, ratedMove.move.getTargetPosition(), 1, info);
            
            ratedMove.rating = alphabeta(alpha, beta, maxDepth-1, maxDepth, board, nextPlayer, info, timeout, start);
            
            if (ratedMove.rating > alpha) alpha = ratedMove.rating;
            // Beta stays +infinity at the root, so this fires only when a move rates +infinity (a
            // sole own win). The remaining candidates are then not scanned.
            if (beta <= alpha) {
                board.undoMove();
                board.undoMove();
                break;
            }
            
            board.undoMove();
            board.undoMove();
        }
        
        // The result is whichever candidate comes first in RatedMove's natural order. Candidates
        // skipped by the break keep their earlier rating.
        Collections.sort(primaryLevel);
        return primaryLevel.get(0);
    }
    
    private double alphabeta(double alpha, double beta, int depth, int maxDepth,
            FastBoard  board, int player, GameInfo info, long timeout, long start) 
            throws TimeoutException {
        
        // Elapsed time is checked on entry to each node. With useTimeout false the search always
        // runs to full depth.
        if ((System.currentTimeMillis() - start >= timeout - SECURITY_TIME) && useTimeout)
            throw new TimeoutException();
        
        Set<Integer> winners = board.hasPlayerWon(info);
        // Wins are scored only when player is 0. A sole own win is +infinity, an own win shared
        // with others is 100000, and a win without the own player is -infinity.
        if (!winners.isEmpty() && player == 0) {
            if (winners.contains(info.ownId)) {
                if (winners.size() == 1)
                    return Double.POSITIVE_INFINITY;
                else
                    return 100000;
            } else {
                return Double.NEGATIVE_INFINITY;
            }
        }
        
        // Leaves are rated by the evaluator, which always receives maxDepth-1.
        if (depth == 0) return evaluator.evaluate(board, info, maxDepth-1);
        int nextPlayer = nextPlayer(player, info.playerOrder);
        
        // maximize
        if (player == info.ownId) {
            double bestValue = Double.NEGATIVE_INFINITY;
            TileMoveIterator moveIterator = new TileMoveIterator(info, board.getFreeTile().getType());

            for (TileMove tileMove : moveIterator) {
                // Skips tile moves that would undo the previous insertion.
                if (board.revertsLastMove(tileMove)) continue;
                board.makeMove(tileMove);

                PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(board, player, info);
                for (Position pos : playerMoveIterator) {
                    board.makeMove(player, pos, maxDepth - depth + 1, info);
                    final double v = alphabeta(alpha, beta, depth-1, maxDepth, board, nextPlayer, info, timeout, start);
                    bestValue = v>bestValue?v:bestValue;
                    alpha = v>alpha?v:alpha;
                    // At a cutoff both the player move and the tile move are still applied, so
                    // both are undone before returning.
                    if (beta <= alpha) {
                        board.undoMove();
                        board.undoMove();
                        return bestValue;
                    }
                    
                    board.undoMove(); /* player move */
                } 
                board.undoMove(); /* tile move */
            }
            
            return bestValue;
            
        } else {
            
        // minimize
        double bestValue = Double.POSITIVE_INFINITY;
        TileMoveIterator moveIterator = new TileMoveIterator(info, board.getFreeTile().getType());

        for (TileMove tileMove : moveIterator) {
            if (board.revertsLastMove(tileMove)) continue;
            board.makeMove(tileMove);

            PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(board, player, info);
            for (Position pos : playerMoveIterator) {
                board.makeMove(player, pos, maxDepth - depth + 1, info);
                final double v = alphabeta(alpha, beta, depth-1, maxDepth, board, nextPlayer, info, timeout, start);
                bestValue = v<bestValue?v:bestValue;
                // The min branch tightens beta and uses the same cutoff as the max branch.
                beta = v<beta?v:beta;
                if (beta <= alpha) {
                    board.undoMove();
                    board.undoMove();
                    return bestValue;
                }
                
                board.undoMove(); /* player move */
            }
            board.undoMove(); /* tile move */
        }
        
        return bestValue;
        }
    }

    @Override
    public String getName() {
        return "AlphaBeta";
    }
}
