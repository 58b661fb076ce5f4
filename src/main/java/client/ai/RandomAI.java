/*
 * Chooses a move at random: a randomly picked entry from the free tile's trace is pushed into a
 * random legal row or column of a board copy, then the target is the first remaining objective
 * reachable after that push, or else a random reachable cell. The seeded constructor makes these
 * choices repeatable.
 */
package client.ai;

import client.ai.data.GameInfo;
import client.ai.data.Move;

import core.LufBoard;
import core.Position;
import core.TileMove;
import core.TileType;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.TileTools;

public class RandomAI implements AI {

    private Random rnd = null;

    public RandomAI() {
        rnd = new Random();
    }

    public RandomAI(int seed) {
        rnd = new Random(seed);
    }

    private static void log(String msg) {
        Logger logger = Logger.getLogger("randomAi");
        logger.log(Level.INFO, "random: {0}", new Object[]{msg});
    }

    @Override
    public Move calculateNextMove(LufBoard board, GameInfo gameInfo, long timeout) {
        TileMove tileMove = null;
        TileType targetTile = board.getFreeTile().getType();
        // Works on a copy so that inserting the tile below leaves the caller's board unchanged.
        board = board.copy();

        TileType targetTiles[] = TileTools.getTrace(targetTile);
        targetTile = targetTiles[rnd.nextInt(targetTiles.length)];

        do {
            int w = board.getWidth();
            int h = board.getHeight();
            // Values 0 to 3 pick one of the four insertion methods with equal chance; 0 falls
            // through to bottom. The loop redraws until isMoveLegal accepts the move.
            int e = rnd.nextInt(4);
            if (e == 1) {
                tileMove = TileMove.left(rnd.nextInt(w), targetTile);
            } else if (e == 2) {
                tileMove = TileMove.right(rnd.nextInt(w), targetTile);
            } else if (e == 3) {
                tileMove = TileMove.top(rnd.nextInt(h), targetTile);
            } else {
                tileMove = TileMove.bottom(rnd.nextInt(h), targetTile);
            }

        } while (!board.isMoveLegal(tileMove));
        // The tile is inserted first so that the reachability checks below see the shifted board.
        board.insertTile(tileMove);
        Position currentPosition = board.getPlayerPosition(gameInfo.ownId);
        Position targetPosition = null;

        // The first reachable objective in the set's iteration order wins; objectives whose
        // position is null are skipped.
        TIntHashSet objectives = gameInfo.getOwnRemainingObjectives();
        TIntIterator it = objectives.iterator();
        while (it.hasNext()) {
            int objective = it.next();
            Position objPosition = board.getObjectivePosition(objective);
            if (objPosition != null && board.isReachable(currentPosition, objPosition)) {
                log("Found reachable objective at " + objPosition);
                targetPosition = objPosition;
                break;
            }
        }

        if (targetPosition == null) {
            log("Choosing random position...");
            // Redraws cells until one is reachable from the player's position after the insertion.
            do {
                targetPosition = Position.create(rnd.nextInt(board.getWidth()), rnd.nextInt(board.getHeight()));
            } while (!board.isReachable(currentPosition, targetPosition));
            log("..and found one at " + targetPosition);
        }

        return new Move(tileMove, gameInfo.ownId, targetPosition.x, targetPosition.y);
    }

    @Override
    public String getName() {
        return "Random";
    }

}
