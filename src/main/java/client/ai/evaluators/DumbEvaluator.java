package client.ai.evaluators;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;

/**
 * Returns random value for testing purposes.
 */
public class DumbEvaluator implements Evaluator {
	@Override
	public double evaluate(final FastBoard board, final GameInfo info, final int depth) {
		return Math.random();
	}
}
