package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Assigns objectives to the components they belong to. Then examines ownership
 * over the total board, determining a score. The score is amplified when
 * we own a bigger part of the board.
 */
public class ComponentEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		TIntHashSet objectives = info.getRemainingObjectives();
		float[] scores = new float[info.numPlayers];
		TIntObjectHashMap<TIntLinkedList> objectivesPerComponent = new TIntObjectHashMap<TIntLinkedList>();

		// split objectives over components
		TIntIterator it = objectives.iterator();
		while (it.hasNext()) {
			int obj = it.next();
			int comp = board.getComponentIdOfObjective(obj);
			TIntLinkedList list = null;
			if (!objectivesPerComponent.contains(comp)) {
				list = new TIntLinkedList();
				objectivesPerComponent.put(comp, list);
			} else {
				list = objectivesPerComponent.get(comp);
			}
			list.add(obj);
		}

		// inspect ownership per component
		int[] compSize = board.getComponentSizes();
		float boardSize = board.getWidth() * board.getHeight();
		// The best opponent score never drops below 0, so opponents with negative scores are never
		// counted as a threat.
		float max = 0;
		// Expected ownership share of an objective under an even split among the opponents, e.g. 3
		// players gives 0.5. With a single player it is 0, so no share is subtracted.
		float neutral = (info.numPlayers > 1) ? (1f / (info.numPlayers - 1)) : 0;
		for (int p = 0; p < info.numPlayers; p++) {
			if (!info.playerKicked[p]) {
				TIntObjectIterator<TIntLinkedList> compit = objectivesPerComponent.iterator();
				while (compit.hasNext()) {
					compit.advance();
					TIntLinkedList objs = compit.value();
					int compId = compit.key();
					float compScore = 0;

					// check ownership of underlying components
					TIntIterator obit = objs.iterator();
					while (obit.hasNext()) {
						int obj = obit.next();

						// subtract the neutral ownership share
						compScore += (info.ownershipMatrix[p][obj] - neutral);
					}

					// weight by the size of the component
					if (compId != -1) {
						// Scale by the fraction of the board the component covers, e.g. 20 of 100
						// cells gives 0.2.
						compScore *= (compSize[compId] / boardSize);
					} else {
						// Id -1 has no size entry, so it is weighted as a single cell.
						compScore /= boardSize;
					}

					// double the score if the player stands in this component
					if (board.getComponentIdOfPlayer(p) == compId) {
						compScore *= 2f;
					}

					scores[p] += compScore;
				}

				// Kicked players are skipped and keep a score of 0.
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
