/*
 * Picks a move by rating each root move with an alpha-beta search. After the first child at a
 * node, each further child is probed with a zero-width window and searched again with a wider
 * window only when the probe lands inside the current bounds. ai walks the inherited primaryLevel,
 * applies each tile move and own move, rates it with alphabeta, undoes both and raises alpha
 * before sorting. alphabeta maximizes on ownId's turns and minimizes on every other player's turn.
 * Each ply makes a tile move and then a position move, and undoes them in reverse order.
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class NullWindowSearch extends IterativeDeepeningAI {

	public NullWindowSearch(Evaluator evaluator, int maxDepth, boolean withTimeout) {
		super(evaluator, maxDepth, withTimeout);
	}

	/**
	 * Writes the message at INFO through the logger named "ai", substituted into the pattern's
	 * first placeholder.
	 */
	private static void log(String msg) {
		Logger logger = Logger.getLogger("ai");
		logger.log(Level.INFO, "ai: {0}", new Object[] { msg });
	}

	@Override
	protected RatedMove ai(FastBoard board, int maxDepth, GameInfo gameInfo,
			long timeout, long start) throws TimeoutException {
		double alpha = Double.NEGATIVE_INFINITY;
		// The first reply below the root belongs to the player after ownId in playerOrder.
		int nextPlayer = nextPlayer(gameInfo.ownId, gameInfo.playerOrder);

		moveCount = 0;
		cutCount = 0;

		boolean first = true;

		for (RatedMove ratedMove : primaryLevel) {

			// Each root entry holds a tile move and a target for ownId. Both go onto the board's
			// undo stack, which is why two undoMove calls follow.
			board.makeMove(ratedMove.move.tileMove);
			board.makeMove(gameInfo.ownId, ratedMove.move.getTargetPosition(),
					0, gameInfo);

			if (first) {
				ratedMove.rating = alphabeta(maxDepth, maxDepth, board, alpha,
						Double.POSITIVE_INFINITY, nextPlayer, gameInfo,
						timeout, start);
				first = false;
			} else {
				// Later root moves are probed with alpha as both bounds.
				ratedMove.rating = alphabeta(maxDepth, maxDepth, board, alpha,
						alpha, nextPlayer, gameInfo, timeout, start);
				// A probe above alpha means this move may beat the best so far, so it is searched
				// again with an open upper bound to get a usable value.
				if (alpha < ratedMove.rating) {
					ratedMove.rating = alphabeta(maxDepth, maxDepth, board,
							alpha, Double.POSITIVE_INFINITY, nextPlayer,
							gameInfo, timeout, start);
				}
			}

			board.undoMove();
			board.undoMove();

			if (ratedMove.rating > alpha)
				alpha = ratedMove.rating;

		}
		// RatedMove's own ordering decides which entry ends up first and is returned.
		Collections.sort(primaryLevel);
		return primaryLevel.get(0);
	}

	protected double alphabeta(int depth, int maxDepth,
			FastBoard board, double alpha, double beta, int player,
			GameInfo gameInfo, long timeout, long start) throws TimeoutException {

		// Stops the search once the elapsed time reaches timeout minus SECURITY_TIME, but only
		// when useTimeout is set.
		if (System.currentTimeMillis() - start >= timeout - SECURITY_TIME && useTimeout) {
			throw new TimeoutException();
		}
		Set<Integer> winners = board.hasPlayerWon(gameInfo);
		// Wins are scored only when player equals numPlayers - 1. Each winner adds ±(100000 +
		// depth), so an own win at depth 2 gives 100002 and beats one found at depth 0. An own win
		// plus a rival win at depth 2 sums to 0.
		if (!winners.isEmpty() && player == gameInfo.numPlayers - 1) {
			int winnerSum = 0;
			for (Integer winner : winners) {
				winnerSum += (winner == gameInfo.ownId ? 100000 + depth
						: -100000 - depth);
			}
			return winnerSum;
		}
		if (depth == 0) {
			// At a leaf this passes maxDepth + 1.
			return evaluator.evaluate(board, gameInfo, maxDepth - depth + 1);
		}

		double res;
		int nextPlayer = nextPlayer(player, gameInfo.playerOrder);

		TileMoveIterator moveIterator = new TileMoveIterator(gameInfo, board
				.getFreeTile().getType());

		if (player == gameInfo.ownId) {
			boolean first = true;
			for (TileMove move : moveIterator) {
				// Tile moves that would undo the previous tile move are skipped.
				if (board.revertsLastMove(move))
					continue;
				board.makeMove(move);
				PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(
						board, player, gameInfo);
				for (Position pos : playerMoveIterator) {
					// The ply number maxDepth - depth + 1 goes with the move, e.g. 1 at the top
					// recursion level.
					board.makeMove(player, pos, maxDepth - depth + 1, gameInfo);
					if (first) {
						res = alphabeta(depth - 1, maxDepth, board, alpha,
								beta, nextPlayer, gameInfo, timeout, start);
						first = false;
					} else {
						res = alphabeta(depth - 1, maxDepth, board, alpha,
								alpha, nextPlayer, gameInfo, timeout, start);
						// A zero-width probe only tells whether the value lies above or below
						// alpha. A result strictly between the bounds is recomputed with the full
						// window.
						if (alpha < res && res < beta) {
							res = alphabeta(depth - 1, maxDepth, board, alpha,
									beta, nextPlayer, gameInfo, timeout, start);
						}
					}
					board.undoMove();
					if (res > alpha)
						alpha = res;
					// A cutoff leaves the position loop here and the tile loop at the check after
					// the tile move is undone.
					if (beta <= alpha)
						break;
				}
				board.undoMove();
				if (beta <= alpha)
					break;
			}
			// Returns the highest value seen, or the incoming alpha if no child exceeded it or no
			// move was generated.
			return alpha;
		} else {
			boolean first = true;
			for (TileMove move : moveIterator) {
				if (board.revertsLastMove(move))
					continue;
				board.makeMove(move);
				PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(
						board, player, gameInfo);
				for (Position pos : playerMoveIterator) {
					board.makeMove(player, pos, maxDepth - depth + 1, gameInfo);

					if (first) {
						res = alphabeta(depth - 1, maxDepth, board, alpha,
								beta, nextPlayer, gameInfo, timeout, start);
						first = false;
					} else {
						res = alphabeta(depth - 1, maxDepth, board, beta, beta,
								nextPlayer, gameInfo, timeout, start);
						if (alpha < res && res < beta) {
							res = alphabeta(depth - 1, maxDepth, board, alpha,
									beta, nextPlayer, gameInfo, timeout, start);
						}
					}
					board.undoMove();
					// Opponents lower beta instead of raising alpha.
					if (res < beta)
						beta = res;
					if (beta <= alpha)
						break;
				}
				board.undoMove();
				if (beta <= alpha)
					break;
			}
			// Returns the lowest value seen, or the incoming beta if no child was lower.
			return beta;
		}
	}

	@Override
	public String getName() {
		return "NullWindow";
	}
}
