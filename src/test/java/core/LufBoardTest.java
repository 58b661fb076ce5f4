/*
 * Checks LufBoard on small hand-built boards: row insertion with the tiles, players and objectives
 * it carries, copies, the legality checks on inserts, path finding over tile exits, and objective
 * collection. Most tests start from builder(), where player 0 stands at (2, 1) with its objective
 * at (1, 1) and player 1 stands at (0, 0) with its objective at (2, 2). The expected positions
 * below are traced from those starts.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import exceptions.IllegalMoveException;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import setup.ManualBoardBuilder;

public class LufBoardTest {

    /** 3x3 of crossings, row 1 is TB, LR, LT; the free tile is TR. */
    private static ManualBoardBuilder builder() {
        // Each setBrush picks the tile type that the following set calls place; the set at (-1, 0)
        // gives the free tile rather than a board cell.
        return new ManualBoardBuilder(3, 3)
                .setBrush(TileType.TB).set(0, 1)
                .setBrush(TileType.LR).set(1, 1)
                .setBrush(TileType.LT).set(2, 1)
                .setBrush(TileType.TR).set(-1, 0)
                .addPlayer(2, 1).addObjectives(Position.create(1, 1))
                .addPlayer(0, 0).addObjectives(Position.create(2, 2));
    }

    @Test
    public void insertTileShiftsTheRowFreesTheLastTileAndSpillsPlayers() {
        LufBoard board = builder().build();
        // Inserting from the left into row 1 shifts it one cell right, so TB, LR, LT becomes RB,
        // TB, LR and LT drops out as the new free tile. RB is accepted although the free tile is
        // TR, so the move names the free tile in a chosen form; the legality test shows a type
        // such as LR is refused.
        board.insertTile(TileMove.left(1, TileType.RB));

        assertEquals(TileType.RB, board.getTile(0, 1).getType());
        assertEquals(TileType.TB, board.getTile(1, 1).getType());
        assertEquals(TileType.LR, board.getTile(2, 1).getType());
        assertEquals(TileType.LT, board.getFreeTile().getType());
        // Player 0 stood on (2, 1), the cell pushed off the end, and wraps to (0, 1), the tile
        // just inserted.
        assertEquals(Position.create(0, 1), board.getPlayerPosition(0));
        // Objective 0 moves with its tile from (1, 1) to (2, 1), while player 1 in row 0 stays
        // put.
        assertEquals(Position.create(2, 1), board.getObjectivePosition(0));
        assertEquals(Position.create(0, 0), board.getPlayerPosition(1));
    }

    @Test
    public void copiesLosePlayersLikeTheOriginal() {
        LufBoard copy = builder().build().copy();
        // The checks expect removal to clear the player's position and drop it from the turn
        // order, which leaves [1].
        copy.removePlayer(0);
        assertNull(copy.getPlayerPosition(0));
        assertArrayEquals(new int[] {1}, copy.getPlayerOrder());
    }

    @Test
    public void checkMoveRefusesRevertsUnmovableRowsAndWrongRotations() {
        LufBoard board = builder().setUnmovable(Position.create(1, 2)).build();
        // Each refusal has one cause: column 1 holds the fixed (1, 2), row 2 holds it too, row 3
        // lies outside the 3x3 board, and LR is refused for the free TR while LB is accepted.
        assertFalse(board.isMoveLegal(TileMove.top(1, TileType.TR)));
        assertFalse(board.isMoveLegal(TileMove.right(2, TileType.TR)));
        assertFalse(board.isMoveLegal(TileMove.left(3, TileType.TR)));
        assertFalse(board.isMoveLegal(TileMove.left(1, TileType.LR)));
        assertTrue(board.isMoveLegal(TileMove.left(1, TileType.LB)));

        // After this insert the free tile is LT, pushed out of (2, 1); pushing it back in from the
        // right would undo the move, so only the right-hand insert is refused.
        board.insertTile(TileMove.left(1, TileType.LB));
        assertFalse(board.isMoveLegal(TileMove.right(1, TileType.LT)));
        assertTrue(board.isMoveLegal(TileMove.left(1, TileType.LT)));
        try {
            // insertTile throws IllegalMoveException for the reverting move, and the catch checks
            // that (0, 1) still holds LB, so a refused insert changes no tile.
            board.insertTile(TileMove.right(1, TileType.LT));
            assertTrue("reverting the last move must fail", false);
        } catch (IllegalMoveException ex) {
            assertEquals(TileType.LB, board.getTile(0, 1).getType());
        }
    }

    @Test
    public void pathsFollowTheExitsAndEndOnCycles() {
        // A 3x3 board with a blank tile at (2, 2) and an LR at (0, 2); the free tile is also LR.
        LufBoard board = new ManualBoardBuilder(3, 3).setBrush(TileType.BLANK).set(2, 2)
                .setBrush(TileType.LR).set(0, 2).set(-1, 0)
                .addPlayer(0, 0).addObjectives(Position.create(1, 0)).build();
        Position start = Position.create(0, 0);
        Position around = Position.create(0, 2);

        // (0, 1) does not connect straight to (0, 2), yet (0, 2) is reachable from the start, so
        // the path must take a detour; the blank (2, 2) is expected to be unreachable.
        assertFalse(board.isTraversable(Position.create(0, 1), around));
        assertTrue(board.isReachable(start, around));
        assertFalse(board.isReachable(start, Position.create(2, 2)));
        // The path is checked only by its two ends and by each consecutive pair being traversable,
        // not against one fixed route.
        List<Position> path = board.findPath(start, around);
        assertEquals(start, path.get(0));
        assertEquals(around, path.get(path.size() - 1));
        for (int i = 1; i < path.size(); i++) {
            assertTrue(path.toString(), board.isTraversable(path.get(i - 1), path.get(i)));
        }
        try {
            // A move onto the unreachable blank tile throws, and the player must still be at the
            // start afterwards.
            board.movePlayer(0, Position.create(2, 2));
            assertTrue("moving onto a blank tile must fail", false);
        } catch (IllegalMoveException ex) {
            assertEquals(start, board.getPlayerPosition(0));
        }
    }

    @Test
    public void collectedObjectivesLeaveTheirTiles() {
        LufBoard server = builder().build();
        // Objective 0 lies at (1, 1), so moving player 0 there lets collectObjectives(0) find it
        // and return {0}.
        server.movePlayer(0, Position.create(1, 1));
        Set<Integer> collected = server.collectObjectives(0);
        assertEquals(Set.of(0), collected);
        // Collection clears both the player's objective set and the objective's board position.
        assertTrue(server.getPlayerObjectives(0).isEmpty());
        assertNull(server.getObjectivePosition(0));

        LufBoard client = builder().build();
        client.movePlayer(0, Position.create(1, 1));
        try {
            // The two-argument form checks a claimed set: objective 1 lies at (2, 2), not under
            // the player, so the claim is refused, and the correct claim {0} still succeeds on the
            // same board afterwards.
            client.collectObjectives(0, Set.of(1));
            assertTrue("objective 1 is not on the tile", false);
        } catch (IllegalMoveException ex) {
            client.collectObjectives(0, Set.of(0));
        }
        assertNull(client.getObjectivePosition(0));
    }
}
