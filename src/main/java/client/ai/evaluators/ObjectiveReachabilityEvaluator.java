package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import core.Position;

/**
 * Determines reachability of the remaining objectives per player and scores them by ownership.
 */
public class ObjectiveReachabilityEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		int[] objectives = info.getRemainingObjectives().toArray();
		Position[] positions = new Position[objectives.length];
		for (int i = 0; i < objectives.length; i++) {
			positions[i] = board.getObjectivePosition(objectives[i]);
		}

		float[] playerScores = new float[info.numPlayers];

		float max = 0;
		for (int p = 0; p < info.numPlayers; p++) {
			if (!info.playerKicked[p]) {
				Position playerPos = board.getPlayerPosition(p);

				for (int i = 0; i < objectives.length; i++) {
					int obj = objectives[i];
					Position objPos = positions[i];
					if ((objPos.x == -1) || board.isConnected(objPos.x, objPos.y, playerPos.x, playerPos.y)) {
						playerScores[p] += info.ownershipMatrix[p][obj];
					}
				}

				// if we almost reached the total objective count, seriously boost the score
				if ((info.objectivesPerPlayer - info.playerCollected[p]) <= 5) {
					playerScores[p] *= 2f;
				}

				if (playerScores[p] > max && p != info.ownId) {
					max = playerScores[p];
				}
			}
		}

		// return own score, subtract highest score of an opponent
		final double res = playerScores[info.ownId] - max;

		assert !Double.isNaN(res);

		return res;
	}
}
