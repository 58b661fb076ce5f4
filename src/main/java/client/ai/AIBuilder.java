/*
 * Collects scoring evaluators, each with a weight, plus a search depth and a timeout flag, then
 * builds one of four search AIs. Each build call wraps the evaluators collected so far in a
 * MetaEvaluator, which adds up their weighted scores. It then passes that evaluator, with a depth
 * and a timeout flag, to the chosen search class. Call addEvaluator and noTimeout before building.
 */
package client.ai;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;
import client.ai.evaluators.Evaluator;

import java.util.ArrayList;

import tools.ArrayTools;

/**
 * Builds AI instances. Yup.
 */
public class AIBuilder {
    
    /**
     * Parallel to weights: the evaluator at index i is paired with the weight at index i, and
     * addEvaluator is the only method that adds to either list, keeping them in step.
     */
    private ArrayList<Evaluator> evaluators = new ArrayList<>();
    private ArrayList<Float> weights = new ArrayList<>();
    private int maxDepth;
    /**
     * Timeout is on unless noTimeout is called, and it only affects the build methods without
     * arguments.
     */
    private boolean useTimeout = true;
    
    public AIBuilder(int maxDepth) {
        this.maxDepth = maxDepth;
    }
    
    /**
     * Returns this so calls can be chained, for example new AIBuilder(4).addEvaluator(2f,
     * a).noTimeout().buildAlphaBeta().
     */
    public AIBuilder addEvaluator(float weight, Evaluator evaluator) {
        evaluators.add(evaluator);
        weights.add(weight);
        return this;
    }
    
    public AIBuilder noTimeout() {
        useTimeout = false;
        return this;
    }
    
    public AlphaBeta buildAlphaBeta() {
        return new AlphaBeta(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    /**
     * The parameters shadow the fields, so the builder's own maxDepth and useTimeout are ignored
     * here.
     */
    public AlphaBeta buildAlphaBeta(int maxDepth, boolean useTimeout) {
        return new AlphaBeta(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    public NullWindowSearch buildNullWindow() {
        return new NullWindowSearch(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    public NullWindowSearch buildNullWindow(int maxDepth, boolean useTimeout) {
        return new NullWindowSearch(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    public MiniMax buildMiniMax() {
        return new MiniMax(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    public MiniMax buildMiniMax(int maxDepth, boolean useTimeout) {
        return new MiniMax(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    public PrincipalVariationSearch buildPrincipalVariationSearch() {
        return new PrincipalVariationSearch(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    public PrincipalVariationSearch buildPrincipalVariationSearch(int maxDepth, boolean useTimeout) {
        return new PrincipalVariationSearch(
                new MetaEvaluator(evaluators.toArray(new Evaluator[0]), ArrayTools.floatArray(weights)),
                maxDepth, useTimeout);
    }
    
    /**
     * Helper class to combine different evaluators to one.
     */
    private static class MetaEvaluator implements Evaluator {
        private final Evaluator[] evaluators;
        private final float[] weights;
        
        public MetaEvaluator(Evaluator[] evaluator, float[] weights) {
            // The assert only runs when the JVM is started with assertions enabled.
            assert(evaluator.length == weights.length);
            this.evaluators = evaluator;
            this.weights = weights;
        }

        @Override
        public double evaluate(FastBoard board, GameInfo info, int depth) {
            // With weights 2 and 0.5 and scores 3 and -4, the result is 2*3 + 0.5*(-4) = 4.0; with
            // no evaluators it stays 0.0.
            double res = 0.0;
            for (int i=0; i<evaluators.length; ++i) {
                final double value = evaluators[i].evaluate(board, info, depth);
                res += weights[i] * value;
            }

            return res;
        }
    }
}
