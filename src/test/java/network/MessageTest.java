/*
 * Checks that MessageFactory.copy gives back an equal message for each message type, and that
 * MessageFactory.read refuses malformed input with MalformedMessageException. The board behind the
 * start and player-info messages comes from OriginalBoardBuilder with three players and seed 1.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.BoardEdge;
import core.LufBoard;
import core.Position;
import core.TileMove;
import core.TileType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Set;

import org.junit.Test;

import setup.OriginalBoardBuilder;

public class MessageTest {

    @Test
    public void everyMessageSurvivesACopy() {
        LufBoard board = new OriginalBoardBuilder().setNumPlayers(3).setSeed(1).build();
        MessageGameStart start = MessageGameStart.fromBoard(board);
        // The player id and that player's objectives are set apart from fromBoard, and the copy
        // must carry both.
        start.setPlayerId(2);
        start.setPlayerObjectives(board.getPlayerObjectives(2));
        assertEquals(start, MessageFactory.copy(start));
        assertEquals(board.getPlayerObjectives(2), ((MessageGameStart) MessageFactory.copy(start)).getPlayerObjectives());

        MessageMove move = new MessageMove(1, TileMove.create(3, BoardEdge.BOTTOM, TileType.LTB), Position.create(4, 5));
        // Collection events for two players, one of them with two objectives, check that the
        // per-player sets are kept.
        move.addCollectionEvents(1, Set.of(3, 7));
        move.addCollectionEvents(0, Set.of(2));
        assertEquals(move, MessageFactory.copy(move));

        MessagePlayerInfo info = new MessagePlayerInfo(3, board.getPlayerObjectives());
        info.setPlayerName(0, "a");
        info.setPlayerName(1, "bb");
        // A name outside ASCII checks that text beyond plain ASCII survives the copy.
        info.setPlayerName(2, "ϵ");
        assertEquals(info, MessageFactory.copy(info));

        MessageYourTurn turn = new MessageYourTurn();
        // 1234567890123 is larger than the int range of about 2.1 billion, so the full long value
        // must survive.
        turn.timeout = 1234567890123L;
        assertEquals(turn.timeout, ((MessageYourTurn) MessageFactory.copy(turn)).timeout);

        MessageKickPlayer kick = new MessageKickPlayer();
        kick.playerId = 2;
        // Reason code 3 is expected to come back as the text "Illegal move" from getReason.
        kick.reason = 3;
        MessageKickPlayer kickCopy = (MessageKickPlayer) MessageFactory.copy(kick);
        assertEquals(2, kickCopy.playerId);
        assertEquals("Illegal move", kickCopy.getReason());

        MessageGameEnd end = new MessageGameEnd();
        end.setWinners(Set.of(0, 2));
        assertEquals(Set.of(0, 2), ((MessageGameEnd) MessageFactory.copy(end)).getWinners());
    }

    @Test
    public void unknownTypesAndValuesAreMalformed() throws Exception {
        // Each byte array must make read throw MalformedMessageException; success or any other
        // exception fails the test, and the failure text names the first byte.
        for (byte[] bytes : new byte[][] {{9}, {5, 0, 0, 0, 1, 0, 0, 0, 2, 4, 0}, {1, -1, -1, -1, -1, 0, 0, 0, 1},
                {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, -1, -1, -1, -1}, {6, -1, -1, -1, -1}}) {
            try {
                MessageFactory.read(new DataInputStream(new ByteArrayInputStream(bytes)));
                assertTrue("read " + bytes[0], false);
            } catch (MalformedMessageException ex) {
                // expected
            }
        }
    }
}
