/*
 * evaluate checks the four orthogonal neighbours of the own player's tile with containsObjective
 * and turns the count into a penalty.
 */
package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import core.Position;

/**
 * Tries to minimize the number of neighbours containing objectives around our own position.
 */
public class BadPositionsEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		Position playerPosition = board.getPlayerPosition(info.ownId);
		int count = 0;
		count += containsObjective(board, info, playerPosition.x - 1, playerPosition.y);
		count += containsObjective(board, info, playerPosition.x + 1, playerPosition.y);
		count += containsObjective(board, info, playerPosition.x, playerPosition.y - 1);
		count += containsObjective(board, info, playerPosition.x, playerPosition.y + 1);
		// The result lies in [-1, 0]; e.g. two neighbours holding objectives give -0.5.
		return -(count / 4d);
	}

	public int containsObjective(final FastBoard board, final GameInfo info, final int x, final int y) {
		// Neighbours off the board count as 0, so evaluate needs no edge special case.
		if (x < 0 || x >= board.getWidth() || y < 0 || y >= board.getHeight()) {
			return 0;
		}

		// Objectives of any player count here, not only the own ones.
		if (!board.getTile(x, y).getObjectives().isEmpty()) {
			return 1;
		}
		return 0;
	}
}
