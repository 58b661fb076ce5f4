package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

/**
 * Evaluates a board. Higher return value means a better situation for
 * the maximizing player.
 */
public interface Evaluator {
	/**
	 * Evaluates the given board state.
	 *
	 * @param board Board state.
	 * @return Returns the score of the board.
	 */
	public double evaluate(FastBoard board, GameInfo info, int depth);
}
