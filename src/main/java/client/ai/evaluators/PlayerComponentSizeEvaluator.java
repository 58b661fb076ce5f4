package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

/**
 * Determines the sizes of the components owned by the players.
 */
public class PlayerComponentSizeEvaluator implements Evaluator {

	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		float[] scores = new float[info.numPlayers];
		int[] compSize = board.getComponentSizes();
		float boardSize = board.getWidth() * board.getHeight();
		float max = 0;

		for (int p = 0; p < info.numPlayers; p++) {
			if (!info.playerKicked[p]) {
				// Share of the board reachable by the player, e.g. 20 of 100 cells gives 0.2.
				scores[p] = compSize[board.getComponentIdOfPlayer(p)] / boardSize;

				// scale the own score by the number of players
				if (p == info.ownId) {
					// With 4 players, an own share of 0.2 becomes 0.8 before comparing to the best
					// opponent.
					scores[p] *= info.numPlayers;
				}

				if (p != info.ownId && scores[p] > max) {
					max = scores[p];
				}
			}
		}

		// return own score, subtract highest score of an opponent
		final double res = scores[info.ownId] - max;

		assert !Double.isNaN(res);

		return res;
	}
}
