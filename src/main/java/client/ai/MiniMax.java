/*
 * Chooses the own move by plain minimax search, without pruning, over alternating tile insertions
 * and player moves, driven by the IterativeDeepeningAI base. ai tries every own tile move and each
 * position from PlayerMoveIterator on the shared FastBoard, rates each pair with minimax and keeps
 * the best. Both levels apply a move, recurse and then undo it, so the board is unchanged on
 * return. The recursion maximises for the own player, minimises for all others and scores finished
 * games. It throws TimeoutException once the time budget is used up.
 */
package client.ai;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;
import client.ai.data.PlayerMoveIterator;
import client.ai.data.TileMoveIterator;
import client.ai.evaluators.Evaluator;

import core.Position;
import core.TileMove;

import java.util.Set;

public class MiniMax extends IterativeDeepeningAI {

    public MiniMax(Evaluator evaluator, int maxDepth, boolean timeOut) {
        super(evaluator, maxDepth, timeOut);
    }

    @Override
    public String getName() {
        return "MiniMax";
    }

    @Override
    protected RatedMove ai(FastBoard board, int maxDepth, GameInfo info, long timeout, long start) throws TimeoutException {
        // If every tile move is skipped, this RatedMove is returned as constructed.
        RatedMove res = new RatedMove();
        
        int nextPlayer = nextPlayer(info.ownId, info.playerOrder);
        double bestValue = Double.NEGATIVE_INFINITY;
        TileMoveIterator moveIterator = new TileMoveIterator(info, board.getFreeTile().getType());
        
        for (TileMove tileMove : moveIterator) {
            // Skips tile moves that would undo the previous insertion.
            if (board.revertsLastMove(tileMove)) continue;
            board.makeMove(tileMove);
            
            PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(board, info.ownId, info);
            for (Position pos : playerMoveIterator) {
                board.makeMove(info.ownId, pos, 1, info);
                final double v = minimax(maxDepth-1, maxDepth, board, nextPlayer, info, timeout, start);
                // With >=, a later move with an equal rating replaces the earlier one, so ties go
                // to the last move enumerated.
                if (v >= bestValue) {
                    bestValue = v;
                    res.move.tileMove = tileMove.copy();
                    res.move.player = info.ownId;
                    res.move.x = pos.x;
                    res.move.y = pos.y;
                    res.rating = v;
                }
                
                board.undoMove(); /* player move */
            } 
            board.undoMove(); /* tile move */
        }
        
        return res;
    }

    /**
     * This is the actual minimax algorithm.
     */
    protected double minimax(int depth, int maxDepth, FastBoard board, int player, GameInfo info, long timeout, long start) throws TimeoutException {
        // When useTimeout is set, the search aborts at the first node reached after elapsed time
        // hits timeout minus SECURITY_TIME.
        if ((System.currentTimeMillis() - start >= timeout-SECURITY_TIME) && useTimeout)
            throw new TimeoutException();
        
        Set<Integer> winners = board.hasPlayerWon(info);
        // Wins are scored only when player is numPlayers-1. Each winner adds 100000+depth if it is
        // the own player and subtracts 100000+depth otherwise. At remaining depth 2, a sole own
        // win gives 100002 and an own win shared with one opponent gives 0. Since more remaining
        // depth means an earlier win, earlier own wins rate higher.
        if (!winners.isEmpty() && player == info.numPlayers-1) {
            int winnerSum = 0;
            for (Integer winner : winners) {
                winnerSum += winner==info.ownId?100000+depth:-100000-depth;
            }
            return winnerSum;
        }
        
        // Leaves are rated by the evaluator with maxDepth-1, at whatever depth the leaf lies.
        if (depth == 0) return evaluator.evaluate(board, info, maxDepth-1);
        int nextPlayer = nextPlayer(player, info.playerOrder);
        
        if (player == info.ownId) {
            // maximize
            
            double bestValue = Double.NEGATIVE_INFINITY;
            TileMoveIterator moveIterator = new TileMoveIterator(info, board.getFreeTile().getType());
        
            for (TileMove tileMove : moveIterator) {
                if (board.revertsLastMove(tileMove)) continue;
                board.makeMove(tileMove);

                PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(board, player, info);
                for (Position pos : playerMoveIterator) {
                    // Passes the ply counted from the root move, which is 1; for example, maxDepth
                    // 3 and depth 2 give ply 2.
                    board.makeMove(player, pos, maxDepth - depth + 1, info);
                    final double v = minimax(depth-1, maxDepth, board, nextPlayer, info, timeout, start);
                    bestValue = v>bestValue?v:bestValue;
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
                    final double v = minimax(depth-1, maxDepth, board, nextPlayer, info, timeout, start);
                    bestValue = v<bestValue?v:bestValue;
                    board.undoMove(); /* player move */
                } 
                board.undoMove(); /* tile move */
            }

            return bestValue;
        }
    }
    
}
