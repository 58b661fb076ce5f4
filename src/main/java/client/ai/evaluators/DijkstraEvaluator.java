/*
 * Rates the own position by the cheapest weighted path to any own objective not yet collected. The
 * path is normalised against an estimated maximum distance, so closer objectives score nearer 1.
 */
package client.ai.evaluators;

import client.ai.data.ConnectivityQuery;
import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import core.Position;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Uses a variant of Dijkstra shortest path algorithm and returns the shortest path score.
 */
public class DijkstraEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		TIntIntHashMap collected = board.getCollectedObjectives()[info.ownId];
		int width = board.getWidth();
		Position playerPos = board.getPlayerPosition(info.ownId);
		TIntIterator it = info.getOwnRemainingObjectives().iterator();
		ConnectivityQuery query = new ConnectivityQuery().costWall(50).costEdge(2).costBlank(20).costFree(1);
		int maxDistance = query.estimateMaxDistance(board);
		int minDistance = Integer.MAX_VALUE;

		// Distances from the player to every cell are computed once and stored row-major, so each
		// objective is a single lookup at x + y * width.
		int[] distances = query.execute(board, playerPos);
		while (it.hasNext()) {
			int objective = it.next();
			if (collected.containsKey(objective)) {
				continue;
			}

			// shortest path to player position
			Position objPos = board.getObjectivePosition(objective);
			// Objectives that have no board position (x == -1) are skipped.
			if (objPos.x == -1) {
				continue;
			}
			int dist = distances[objPos.x + (objPos.y * width)];
			if (dist < minDistance) {
				minDistance = dist;
			}
		}

		if (minDistance == Integer.MAX_VALUE) {
			// no objective left to walk to
			minDistance = 0;
		}
		// E.g. minDistance 30 and maxDistance 300 give 0.9; with no candidate objective,
		// minDistance is 0 and the score is 1.
		final double res = 1 - ((double)minDistance / maxDistance);

		assert !Double.isNaN(res);

		return res;
	}
}
