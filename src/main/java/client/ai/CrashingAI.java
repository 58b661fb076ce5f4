package client.ai;

import client.ai.data.GameInfo;
import client.ai.data.Move;

import core.LufBoard;

import java.util.Random;

/** 
 * This AI crashes (the calculation) with the given probability.
 */
public class CrashingAI extends RandomAI {
    private Random rnd = new Random();
    private double failProb = 0;

    /**
     * 
     * @param failProb probability of a crash
     * @param seed seed for the random number generator
     */
    public CrashingAI(double failProb, long seed) {
        this.failProb = failProb;
        rnd.setSeed(seed);
    }

    @Override
    public Move calculateNextMove(LufBoard board, GameInfo info, long timeout) {
        if (rnd.nextDouble() < failProb) {
            try {
                Thread.sleep(2*timeout);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return super.calculateNextMove(board, info, timeout);
    }   
}
