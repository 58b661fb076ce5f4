/*
 * For every player not kicked, evaluate adds 0.25 for each exit of the tile the player stands on.
 * It adds another 0.25 when the neighbouring tile on that side has the matching exit back, giving
 * up to 2.0 per player. The own score minus the best opponent score is returned.
 */
package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import core.Position;
import core.TileType;

import tools.TileTools;

/**
 * Inspects the exits of the player's tiles and compares it to the other players.
 */
public class ManeuverabilityEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		float[] scores = new float[info.numPlayers];
		int width = board.getWidth();
		int height = board.getHeight();
		// Kicked players keep a score of 0 and never raise this maximum.
		float maxOther = 0;

		for (int p = 0; p < info.numPlayers; p++) {
			if (!info.playerKicked[p]) {
				Position pos = board.getPlayerPosition(p);
				TileType tile = board.getTileType(pos.x, pos.y);

				if (TileTools.hasExitTop(tile)) {
					scores[p] += 0.25f;
					// y - 1 is the row above; the bound check keeps the lookup on the board.
					if (pos.y > 0 && TileTools.hasExitBottom(board.getTileType(pos.x, pos.y - 1))) {
						scores[p] += 0.25f;
					}
				}

				if (TileTools.hasExitBottom(tile)) {
					scores[p] += 0.25f;
					if (pos.y < (height - 1) && TileTools.hasExitTop(board.getTileType(pos.x, pos.y + 1))) {
						scores[p] += 0.25f;
					}
				}

				if (TileTools.hasExitLeft(tile)) {
					scores[p] += 0.25f;
					if (pos.x > 0 && TileTools.hasExitRight(board.getTileType(pos.x - 1, pos.y))) {
						scores[p] += 0.25f;
					}
				}

				if (TileTools.hasExitRight(tile)) {
					scores[p] += 0.25f;
					if (pos.x < (width - 1) && TileTools.hasExitLeft(board.getTileType(pos.x + 1, pos.y))) {
						scores[p] += 0.25f;
					}
				}

				if (scores[p] > maxOther && p != info.ownId) {
					maxOther = scores[p];
				}
			}
		}

		// return own score, subtract highest score of an opponent
		final double res = scores[info.ownId] - maxOther;

		assert !Double.isNaN(res);

		return res;
	}
}
