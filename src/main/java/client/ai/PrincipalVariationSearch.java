/*
 * Picks a move for two-player games with negamax principal variation search, and hands games with
 * any other player count to an AlphaBeta instance. Every score is taken from the side of the
 * player to move. Each recursive result is therefore negated, with the window negated and swapped.
 * The first child at a node gets the full window and later children get a window of width one.
 * They are searched again only when that result falls strictly inside the bounds. NegaEvaluator
 * supplies leaf scores with the same sign convention.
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

public class PrincipalVariationSearch extends IterativeDeepeningAI {

	/**
	 * Built with this AI's evaluator, depth and timeout flag, and used only when numPlayers is not
	 * 2.
	 */
	private final AlphaBeta alphaBeta;
	private final NegaEvaluator negaEvaluator;

	public PrincipalVariationSearch(Evaluator evaluator, int maxDepth,
			boolean withTimeout) {
		super(evaluator, maxDepth, withTimeout);
		alphaBeta = new AlphaBeta(this.evaluator, this.maxDepth, useTimeout);
		negaEvaluator = new NegaEvaluator(evaluator);
	}

	@Override
	protected RatedMove ai(FastBoard board, int maxDepth, GameInfo gameInfo,
			long timeout, long start) throws TimeoutException {
		// PVS only handles two-player games; otherwise fall back to alpha-beta
		if (gameInfo.numPlayers != 2) {
			// Replaces alphaBeta's root list with this instance's entries so it rates the same
			// candidate moves.
			alphaBeta.primaryLevel.clear();
			alphaBeta.primaryLevel.addAll(primaryLevel);
			return alphaBeta.ai(board, maxDepth, gameInfo, timeout, start);
		}
		int nextPlayer = nextPlayer(gameInfo.ownId, gameInfo.playerOrder);
		double alpha = Double.NEGATIVE_INFINITY;
		double beta = Double.POSITIVE_INFINITY;

		boolean firstChild = true;

		for (RatedMove ratedMove : primaryLevel) {
			board.makeMove(ratedMove.move.tileMove);
			board.makeMove(gameInfo.ownId, ratedMove.move.getTargetPosition(),
					1, gameInfo);
			if (firstChild) {
				firstChild = false;
				// Negamax: the child's window (-beta, -alpha) is this node's window seen from the
				// opponent, and its result is negated back.
				ratedMove.rating = -pvs(-beta, -alpha, maxDepth - 1, maxDepth,
						board, nextPlayer, gameInfo, timeout, start);
			} else {
				// With alpha = 50 the child gets (-51, -50). A rating above 50 and below beta
				// triggers a second search with (-beta, -rating).
				ratedMove.rating = -pvs(-alpha - 1, -alpha, maxDepth - 1,
						maxDepth, board, nextPlayer, gameInfo, timeout, start);
				if (alpha < ratedMove.rating && ratedMove.rating < beta) {
					ratedMove.rating = -pvs(-beta, -ratedMove.rating,
							maxDepth - 1, maxDepth, board, nextPlayer,
							gameInfo, timeout, start);
				}
			}
			if (ratedMove.rating > alpha)
				alpha = ratedMove.rating;
			if (beta <= alpha)
				break;

			board.undoMove();
			board.undoMove();
		} 
		Collections.sort(primaryLevel);
		return primaryLevel.get(0);
	}

	private double pvs(double alpha, double beta, int depth, int maxDepth,
			FastBoard board, int player, GameInfo gameInfo, long timeout,
			long start) throws TimeoutException {
		if (System.currentTimeMillis() - start >= timeout - SECURITY_TIME && useTimeout) {
			throw new TimeoutException();
		}
		Set<Integer> winners = board.hasPlayerWon(gameInfo);
		// The sum is built from ownId's view: own wins count +100000 + depth and others' wins
		// count negatively. The return flips it when the opponent is to move, e.g. an own win at
		// depth 3 seen by the opponent gives -100003.
		if (!winners.isEmpty() && player == gameInfo.numPlayers - 1) {
			int winnerSum = 0;
			for (Integer winner : winners) {
				winnerSum += (winner == gameInfo.ownId ? 100000 + depth
						: -100000 - depth);
			}
			// from the side of the player to move
			return player == gameInfo.ownId ? winnerSum : -winnerSum;
		}
		if (depth == 0) {
			// Leaves are scored with ply maxDepth - 1, whatever their depth.
			return negaEvaluator.evaluate(board, gameInfo, maxDepth - 1, player);
		}
		int nextPlayer = nextPlayer(player, gameInfo.playerOrder);
		// true until the first child has been searched with the full window
		boolean firstChild = true;

		TileMoveIterator moveIterator = new TileMoveIterator(gameInfo, board
				.getFreeTile().getType());

		for (TileMove move : moveIterator) {
			if (board.revertsLastMove(move))
				continue;
			board.makeMove(move);
			PlayerMoveIterator playerMoveIterator = new PlayerMoveIterator(
					board, player, gameInfo);

			for (Position pos : playerMoveIterator) {
				// The ply number grows by one per level below the root.
				board.makeMove(player, pos, maxDepth - depth + 1, gameInfo);

				double v;
				if (firstChild) {
					firstChild = false;
					v = -pvs(-beta, -alpha, depth - 1, maxDepth, board,
							nextPlayer, gameInfo, timeout, start);
				} else {
					v = -pvs(-alpha - 1, -alpha, depth - 1, maxDepth, board,
							nextPlayer, gameInfo, timeout, start);
					if (alpha < v && v < beta) {
						v = -pvs(-beta, -v, depth - 1, maxDepth, board,
								nextPlayer, gameInfo, timeout, start);
					}
				}
				if (v > alpha)
					alpha = v;

				// Returns alpha at the cutoff, bounded by this node's window. Both the position
				// move and the tile move come off the board first, so the caller finds the board
				// as it passed it in.
				if (beta <= alpha) {
					// cutoff: undo both the player move and the tile move
					board.undoMove();
					board.undoMove();
					return alpha;
				}
				board.undoMove();
			}
			board.undoMove();
		}
		// With no child above alpha, the incoming alpha comes back unchanged.
		return alpha;
	}

	@Override
	public String getName() {
		return "PrincipalVariationSearch";
	}

	/**
	 * Turns the base evaluator's own-side score into a negamax score: a base value of 12 stays 12
	 * when ownId is to move and becomes -12 for the opponent.
	 */
	private class NegaEvaluator {
		private final Evaluator evaluator;

		/**
		 * Sets up a new evaluator
		 * 
		 * @param evaluator
		 *            The base evaluator to use
		 */
		public NegaEvaluator(Evaluator evaluator) {
			this.evaluator = evaluator;
		}

		/**
		 * Evaluates the board with the base evaluator from the point of view
		 * of the given player
		 */
		public double evaluate(FastBoard board, GameInfo gameInfo, int depth,
				int player) {
			if (gameInfo.ownId == player)
				return evaluator.evaluate(board, gameInfo, depth);
			else
				return -evaluator.evaluate(board, gameInfo, depth);
		}
	}
}
