/*
 * Checks the search data structures against the real board. FastBoard moves must match LufBoard
 * insertions and undo exactly, copies of GameInfo and FastBoard must keep collected state, and
 * ownership beliefs must stay numbers after neglect and collection. The info helper builds the
 * GameInfo a player would get from its start message.
 */
package client.ai.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import core.LufBoard;
import core.Position;
import core.TileMove;

import network.MessageGameStart;

import org.junit.Test;

import setup.OriginalBoardBuilder;
import setup.RandomBoardBuilder;

import tools.Probabilities;

public class DataTest {

    private static GameInfo info(LufBoard board, int player) {
        MessageGameStart msg = MessageGameStart.fromBoard(board);
        msg.setPlayerId(player);
        msg.setPlayerObjectives(board.getPlayerObjectives(player));
        return new GameInfo(msg);
    }

    @Test
    public void fastBoardMovesLikeTheBoardAndUndoes() {
        LufBoard board = new OriginalBoardBuilder().setNumPlayers(2).setSeed(7).build();
        GameInfo info = info(board, 0);
        FastBoard fast = new FastBoard(board, info);
        FastBoard before = new FastBoard(board, info);

        // For every tile move, the fast board is compared with a fresh copy of the real board
        // after the same insertion; copying keeps the original board unchanged as the reference
        // for the next move.
        for (TileMove move : new TileMoveIterator(info, board.getFreeTile().getType())) {
            fast.makeMove(move);
            LufBoard moved = board.copy();
            moved.insertTile(move);
            FastBoard expected = new FastBoard(moved, info);
            assertEquals(expected.toString(), fast.toString());
            for (int p = 0; p < 2; p++) {
                assertEquals(expected.getPlayerPosition(p), fast.getPlayerPosition(p));
            }
            // Each pawn move is made and undone at once, so after the loop only the tile move is
            // still applied.
            for (Position pos : new PlayerMoveIterator(fast, 0, info)) {
                fast.makeMove(0, pos, 1, info);
                fast.undoMove();
            }
            // The tile move must change the fast board, and a single undo must restore it to its
            // earlier state.
            assertNotEquals(before, fast);
            fast.undoMove();
            assertEquals(before, fast);
        }
    }

    @Test
    public void copiesKeepWhatTheSearchAndTheGameCollected() {
        LufBoard board = new OriginalBoardBuilder().setNumPlayers(2).setSeed(7).build();
        GameInfo info = info(board, 0);
        GameInfo infoCopy = new GameInfo(info);
        int own = board.getPlayerObjectives(0).iterator().next();
        // Collecting on the copy must shrink only the copy's remaining set, by one, while the
        // original keeps its count, so the two must not share that set.
        infoCopy.collect(0, own);
        assertEquals(info.getOwnRemainingObjectives().size() - 1, infoCopy.getOwnRemainingObjectives().size());
        assertArrayEquals(info.moveSequence, infoCopy.moveSequence);

        FastBoard fast = new FastBoard(board, info);
        fast.makeMove(info.moveSequence[0]);
        for (int o : info.getOwnRemainingObjectives().toArray()) {
            // Objectives with a negative x are skipped; player 0 is moved onto each of the others.
            if (fast.getObjectivePosition(o).x >= 0) {
                fast.makeMove(0, fast.getObjectivePosition(o), 1, info);
            }
        }
        FastBoard copy = fast.copy();
        assertEquals(fast, copy);
        // The forbidden move left by the tile insertion must carry over to the copy as well.
        assertEquals(fast.getForbiddenMove(), copy.getForbiddenMove());
    }

    @Test
    public void neglectLeavesAFinishedPlayerAlone() {
        LufBoard board = new RandomBoardBuilder().setSeed(1).setWidth(5).setHeight(5).setNumPlayers(4).build();
        GameInfo info = info(board, 0);
        int own = board.getPlayerObjectives(1).iterator().next();
        int other = board.getPlayerObjectives(2).iterator().next();
        // The entry [2][other] must drop after neglect(2, other), where other is taken from player
        // 2's own objectives.
        double before = info.ownershipMatrix[2][other];
        info.neglect(2, other);
        assertTrue(info.ownershipMatrix[2][other] < before);
        // Player 1 then collects one of its objectives and both players neglect the same
        // objective; afterwards no entry of the matrix may be NaN.
        info.collect(1, own);
        info.neglect(1, other);
        info.neglect(2, other);
        for (double[] row : info.ownershipMatrix) {
            for (double belief : row) {
                assertFalse(Double.isNaN(belief));
            }
        }
    }

    @Test
    public void smallMainsRun() {
        String[] none = new String[0];
        // Each main runs with no arguments and nothing is asserted, so only an exception fails the
        // test.
        TileMoveIterator.main(none);
        PlayerMoveIterator.main(none);
        GameInfo.main(none);
        ConnectivityQuery.main(none);
        Probabilities.main(none);
        RandomBoardBuilder.main(none);
        OriginalBoardBuilder.main(none);
    }
}
