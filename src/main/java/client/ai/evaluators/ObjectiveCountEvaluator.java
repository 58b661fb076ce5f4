package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Weights the collected objectives per player and compares the own score to the best opponent.
 */
public class ObjectiveCountEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		TIntIntHashMap[] collected = board.getCollectedObjectives();
		float[] playerScores = new float[info.numPlayers];
		// The best opponent score starts at 0, so it is never negative.
		float max = 0;

		// objectives with a smaller collection value weigh more
		for (int p = 0; p < info.numPlayers; p++) {
			TIntIntIterator it = collected[p].iterator();
			while (it.hasNext()) {
				it.advance();
				int obj = it.key();
				int d = it.value();
				// Adding 1 avoids division by zero at d 0, which keeps the full value. Larger d
				// values shrink the weight.
				playerScores[p] += info.ownershipMatrix[p][obj] / (d + 1);
			}

			// if we almost reached the total objective count, seriously boost the score
			if ((info.objectivesPerPlayer - info.playerCollected[p]) <= 5) {
				playerScores[p] *= 2f;
			}

			if (playerScores[p] > max && p != info.ownId) {
				max = playerScores[p];
			}
		}

		// return own score, subtract highest score of an opponent
		final double res = playerScores[info.ownId] - max;

		assert !Double.isNaN(res);

		return res;
	}
}
