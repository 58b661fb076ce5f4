/*
 * Tests the search AIs the way a client uses them. A board is turned into the start message player
 * 0 would get, the AI works on a board rebuilt from that message, and its chosen tile insertion
 * and pawn move are applied to that rebuilt board. Boards come from seeded or manual builders, so
 * each run sees the same positions.
 */
package client.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import client.ai.data.FastBoard;
import client.ai.data.GameInfo;
import client.ai.data.Move;
import client.ai.evaluators.BadPositionsEvaluator;
import client.ai.evaluators.ComponentEvaluator;
import client.ai.evaluators.DijkstraEvaluator;
import client.ai.evaluators.DumbEvaluator;
import client.ai.evaluators.ManeuverabilityEvaluator;
import client.ai.evaluators.ObjectiveCountEvaluator;
import client.ai.evaluators.ObjectiveReachabilityEvaluator;
import client.ai.evaluators.PlayerComponentSizeEvaluator;
import client.ai.evaluators.WinningMoveEvaluator;

import core.LufBoard;
import core.Position;
import core.TileType;

import network.MessageGameStart;

import org.junit.Test;

import setup.ManualBoardBuilder;
import setup.RandomBoardBuilder;

public class AITest {

    /** The builder of Main's search AIs */
    private static AIBuilder mainBuilder() {
        return new AIBuilder(150)
                .addEvaluator(1000f, new ObjectiveCountEvaluator())
                .addEvaluator(25f, new ObjectiveReachabilityEvaluator())
                .addEvaluator(50f, new ComponentEvaluator())
                .addEvaluator(100f, new PlayerComponentSizeEvaluator())
                .addEvaluator(5f, new BadPositionsEvaluator())
                .addEvaluator(5f, new ManeuverabilityEvaluator());
    }

    /** The builder of GameServer's local demo */
    private static AIBuilder demoBuilder() {
        // Chains onto the main builder, so the demo AIs carry the same six evaluators plus three
        // more.
        return mainBuilder()
                .addEvaluator(0.5f, new DumbEvaluator())
                .addEvaluator(2.5f, new DijkstraEvaluator())
                .addEvaluator(1f, new WinningMoveEvaluator());
    }

    /** The start message that player 0 gets. */
    private static MessageGameStart start(LufBoard board) {
        MessageGameStart msg = MessageGameStart.fromBoard(board);
        msg.setPlayerId(0);
        msg.setPlayerObjectives(board.getPlayerObjectives(0));
        return msg;
    }

    /** Plays the AI's move as player 0 the way LufClient does, and returns the board after it. */
    private static LufBoard play(AI ai, LufBoard server, long timeout) {
        MessageGameStart msg = start(server);
        // The AI plays on a board rebuilt from the message rather than on the board passed in.
        LufBoard board = msg.createBoard();
        Move move = ai.calculateNextMove(board, new GameInfo(msg), timeout);
        // The tile goes in first and the pawn then moves on the shifted board, the order a turn
        // takes.
        board.insertTile(move.tileMove);
        board.movePlayer(0, move.getTargetPosition());
        return board;
    }

    /** 3x3 of crossings with two players, one objective each. */
    private static LufBoard crossings() {
        return new ManualBoardBuilder(3, 3).setBrush(TileType.LTRB).set(-1, 0)
                .addPlayer(0, 0).addObjectives(Position.create(2, 2))
                .addPlayer(2, 0).addObjectives(Position.create(0, 2)).build();
    }

    @Test
    public void everySearchReturnsALegalMove() {
        // Boards with two and three players, each seeded with its player count, are searched by
        // both builders' four search kinds at 250 ms each. There is no assertion, so the test
        // fails only if building, searching or applying a move throws.
        for (int players = 2; players <= 3; players++) {
            LufBoard board = new RandomBoardBuilder().setSeed(players).setWidth(7).setHeight(7)
                    .setNumPlayers(players).setNumObjectives(3).build();
            for (AIBuilder builder : new AIBuilder[] {mainBuilder(), demoBuilder()}) {
                for (AI ai : new AI[] {builder.buildAlphaBeta(), builder.buildNullWindow(),
                        builder.buildMiniMax(), builder.buildPrincipalVariationSearch()}) {
                    play(ai, board, 250);
                }
            }
        }
    }

    @Test
    public void pvsAsFirstPlayerTakesItsWinningMove() {
        // Player 0 starts at (0, 0) on the crossing board, and the assertion requires it to stand
        // on objective 0's position after its single move.
        LufBoard board = play(mainBuilder().buildPrincipalVariationSearch(2, false), crossings(), 0);
        assertEquals(board.getObjectivePosition(0), board.getPlayerPosition(0));
    }

    @Test
    public void defaultMoveOnTimeoutLeavesThePlayerWhereItCanStay() {
        // Every tile is a TB straight, and with a 1 ms timeout the test expects player 0 to end
        // where it started, at (2, 0).
        LufBoard board = new ManualBoardBuilder(5, 5).setBrush(TileType.TB).fill().set(-1, 0)
                .addPlayer(2, 0).addObjectives(Position.create(4, 4))
                .addPlayer(0, 4).addObjectives(Position.create(1, 1)).build();
        assertEquals(Position.create(2, 0), play(mainBuilder().buildAlphaBeta(), board, 1).getPlayerPosition(0));
    }

    @Test
    public void dijkstraRatesHavingNoObjectiveLeftBest() {
        MessageGameStart msg = start(crossings());
        GameInfo info = new GameInfo(msg);
        FastBoard board = new FastBoard(msg.createBoard(), info);
        DijkstraEvaluator evaluator = new DijkstraEvaluator();
        // The board is scored before and after player 0 steps onto (2, 2), its objective, and the
        // later score must be no lower.
        double away = evaluator.evaluate(board, info, 1);
        board.makeMove(0, Position.create(2, 2), 1, info);
        assertTrue(evaluator.evaluate(board, info, 1) >= away);
    }
}
