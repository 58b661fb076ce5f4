package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Set;
import java.util.TreeSet;

/**
 * Returns positive infinity if we are the only winner, negative infinity if another
 * player is the only winner, and a weighted score when several players win at once.
 */
public class WinningMoveEvaluator implements Evaluator {
	public final int WINNING_VALUE = 10000000;

	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		if (depth != 0) {
			return 0;
		}

		Set<Integer> winners = new TreeSet<Integer>();
		TIntIntHashMap[] collected = board.getCollectedObjectives();
		for (int i = 0; i < info.numPlayers; i++) {
			TIntIntHashMap c = collected[i];
			if (c.size() >= info.objectivesPerPlayer) {
				winners.add(i);
			}
		}

		if (winners.size() == 1) {
			if (winners.contains(info.ownId)) {
				return Double.POSITIVE_INFINITY;
			} else {
				return Double.NEGATIVE_INFINITY;
			}
		}

		// several winners: reward our own win, penalize every other winner
		int res = 0;
		for (Integer winner : winners) {
			if (winner == info.ownId) {
				res += WINNING_VALUE * 5;
			} else {
				res -= WINNING_VALUE;
			}
		}

		return res;
	}

}
