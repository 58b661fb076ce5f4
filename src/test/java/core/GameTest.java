/*
 * Runs whole games over loopback and checks them through the messages a spectator receives.
 * Servers are started through Main, GameServer, ReplayServer or DisplayServer. A Watcher joins as
 * spectator before the clients, and clients join one by one with short pauses. The assertions then
 * read winners, moves, kicks and start messages out of the recorded list. Each test takes a free
 * port so games do not collide, except the local demo, which is watched on port 5555. Maps are
 * written by CreateMap into a temporary folder.
 */
package core;

import static core.Watcher.freePort;
import static core.Watcher.of;
import static core.Watcher.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import client.LufClient;
import client.ai.AI;
import client.ai.CrashingAI;
import client.ai.RandomAI;
import client.ai.data.GameInfo;
import client.ai.data.Move;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import network.Message;
import network.MessageGameEnd;
import network.MessageGameStart;
import network.MessageKickPlayer;
import network.MessageMove;
import network.MessagePlayerInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scripts.CreateMap;
import setup.FileBoardBuilder;
import setup.ManualBoardBuilder;
import setup.RandomBoardBuilder;

/**
 * Whole games over loopback, started as Main, GameServer and LufClient start
 * them, watched by a spectator.
 */
public class GameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Converts every argument with toString, so tests can pass ports and timeouts as numbers.
     */
    private static void main(Object... args) throws Exception {
        String[] res = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            res[i] = args[i].toString();
        }
        Main.main(res);
    }

    /** Starts a server with Main, a spectator, then a client per name. */
    private static Watcher play(int port, String server, String... clients) throws Exception {
        // The server string and each client string are split on single spaces, so a client entry
        // like "lufti -ai lufti" becomes the name followed by the -ai option.
        main((server + " -p " + port).split(" "));
        // The spectator joins before any client, so it sees the game from the start.
        Watcher watcher = watch(port);
        for (String client : clients) {
            main(("-c -p " + port + " -a " + client).split(" "));
            // The 300 ms pause lets each client join before the next; the search AI test relies on
            // its client being listed first.
            Thread.sleep(300);
        }
        return watcher;
    }

    private String map(String... args) throws Exception {
        // The file is numbered by how many files the folder already holds, so each call in a test
        // gets a new name, e.g. map0.lab then map1.lab.
        String file = new File(folder.getRoot(), "map" + folder.getRoot().list().length + ".lab").getPath();
        String[] res = new String[args.length + 1];
        System.arraycopy(args, 0, res, 0, args.length);
        // The map path goes in as the last argument to CreateMap.
        res[args.length] = file;
        CreateMap.main(res);
        return file;
    }

    private static Map<Integer, Set<Integer>> collected(List<Message> messages) {
        Map<Integer, Set<Integer>> res = new HashMap<>();
        for (MessageMove move : of(messages, MessageMove.class)) {
            for (Map.Entry<Integer, Set<Integer>> entry : move.getCollectionEvents().entrySet()) {
                // Collection events from all moves are merged per player, so a player's set holds
                // every objective it collected in the game.
                res.computeIfAbsent(entry.getKey(), k -> new TreeSet<>()).addAll(entry.getValue());
            }
        }
        return res;
    }

    private static Set<Integer> winners(List<Message> messages) {
        // The last message must be the game end; otherwise the cast throws ClassCastException.
        return ((MessageGameEnd) messages.get(messages.size() - 1)).getWinners();
    }

    /** Each winner collected all of its objectives. */
    private static void assertWinnersCollectedAll(List<Message> messages) {
        // Each player's objectives are taken from the first player info message.
        Map<Integer, Set<Integer>> objectives = of(messages, MessagePlayerInfo.class).get(0).getPlayerObjectives();
        assertFalse(winners(messages).isEmpty());
        for (int winner : winners(messages)) {
            // A winner's whole objective set must equal what it collected, so a winner that missed
            // any objective fails.
            assertEquals(objectives.get(winner), collected(messages).get(winner));
        }
    }

    private static void assertSameGame(List<Message> expected, List<Message> actual) {
        // Only message classes are compared position by position; moves and winners are compared
        // in full.
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getClass(), actual.get(i).getClass());
        }
        assertEquals(of(expected, MessageMove.class), of(actual, MessageMove.class));
        assertEquals(winners(expected), winners(actual));
    }

    @Test
    public void randomClientsPlayToTheEnd() throws Exception {
        // Two clients with no -ai option play on a 5 by 5 board with a 2000 ms timeout and must
        // finish within 120 s without a kick.
        List<Message> messages = play(freePort(), "-n 2 -s 5*5 -t 2000", "alice", "bob").awaitEnd(120);
        assertTrue(of(messages, MessageKickPlayer.class).isEmpty());
        assertWinnersCollectedAll(messages);
    }

    @Test
    public void searchAIsPlayAsFirstPlayerAgainstRandom() throws Exception {
        for (String ai : new String[] {"lufti", "pvs"}) {
            List<Message> messages = play(freePort(), "-n 2 -s 5*5 -t 500", ai + " -ai " + ai, "random")
                    .awaitEnd(120);
            assertEquals(ai, of(messages, MessagePlayerInfo.class).get(0).getNames()[0]);
            assertTrue(of(messages, MessageKickPlayer.class).isEmpty());
            assertWinnersCollectedAll(messages);
        }
        // Main runs as its own Java process here, and its output serves as the assertion message,
        // so a failure shows what was printed.
        String usage = Watcher.runJava("core.Main", "-c", "-p", "1", "-a", "x", "-ai", "nosuch");
        assertTrue(usage, usage.contains("The ai 'nosuch' does not exist") && usage.contains("usage:"));
    }

    @Test
    public void slowClientIsKickedAndTheNextPlayerMoves() throws Exception {
        int port = freePort();
        // The assertions take the join order as player order: slow is 0, a is 1 and b is 2.
        new GameServer().setBoardFactory(new RandomBoardBuilder().setWidth(5).setHeight(5))
                .setPort(port).setNumPlayers(3).setTimeout(300).setNumRounds(2).noShuffle().start();
        Watcher watcher = watch(port);
        new LufClient("slow", port, new CrashingAI(1, 1)).start();
        Thread.sleep(300);
        new LufClient("a", port, new RandomAI(1)).start();
        Thread.sleep(300);
        new LufClient("b", port, new RandomAI(2)).start();
        List<Message> messages = watcher.awaitEnd(60);

        // The first kick must be player 0 for timeout, and the first recorded move must be player
        // 1's, so player 0's turn produced no move.
        MessageKickPlayer kick = of(messages, MessageKickPlayer.class).get(0);
        assertEquals(0, kick.playerId);
        assertEquals("Timeout", kick.getReason());
        assertEquals(1, of(messages, MessageMove.class).get(0).getPlayer());
        assertFalse(winners(messages).contains(0));
    }

    /** Plays the given moves in turn. */
    private static AI scripted(Move... moves) {
        // All calls share one iterator, so each turn plays the next move; one call more than the
        // moves given throws NoSuchElementException.
        Iterator<Move> it = Arrays.asList(moves).iterator();
        return new RandomAI() {
            @Override
            public Move calculateNextMove(LufBoard board, GameInfo info, long timeout) {
                return it.next();
            }
        };
    }

    @Test
    public void pawnOfAnIllegalMoverLeavesTheServerBoardToo() throws Exception {
        int port = freePort();
        // A 3 by 3 board of blank tiles with three players, one objective each.
        ManualBoardBuilder board = new ManualBoardBuilder(3, 3).setBrush(TileType.BLANK).set(-1, 0)
                .addPlayer(2, 0).addObjectives(Position.create(1, 1))
                .addPlayer(0, 1).addObjectives(Position.create(2, 1))
                .addPlayer(0, 2).addObjectives(Position.create(2, 2));
        new GameServer().setBoardFactory(board).setPort(port).setNumPlayers(3).setTimeout(300)
                .setNumRounds(1).noShuffle().start();
        Watcher watcher = watch(port);
        // Player 0's scripted insertion uses index 5, for which a 3 by 3 board has no row or
        // column.
        new LufClient("illegal", port, scripted(new Move(TileMove.left(5, TileType.BLANK), 0, 2, 0))).start();
        Thread.sleep(300);
        // A blank tile pushes out the kicked pawn's tile, then player 2 walks where it stood.
        new LufClient("a", port, scripted(new Move(TileMove.left(0, TileType.BLANK), 1, 0, 1))).start();
        Thread.sleep(300);
        new LufClient("b", port, scripted(new Move(TileMove.left(2, TileType.LTRB), 2, 1, 0))).start();
        List<Message> messages = watcher.awaitEnd(30);

        List<MessageKickPlayer> kicks = of(messages, MessageKickPlayer.class);
        // Exactly one kick is expected, and only the two remaining players' moves are broadcast in
        // the single round.
        assertEquals(1, kicks.size());
        assertEquals("Illegal move", kicks.get(0).getReason());
        assertEquals(2, of(messages, MessageMove.class).size());
    }

    @Test
    public void noKickLetsAClientThink() throws Exception {
        int port = freePort();
        // With -k, the test expects no kick despite the 100 ms timeout, and both players' moves of
        // the single round must arrive.
        main("-p", port, "-n", 2, "-s", "5*5", "-t", 100, "-k", "-rounds", 1);
        Watcher watcher = watch(port);
        new LufClient("slow", port, new CrashingAI(1, 1)).start();
        Thread.sleep(300);
        new LufClient("other", port, new CrashingAI(1, 2)).start();
        List<Message> messages = watcher.awaitEnd(60);
        assertTrue(of(messages, MessageKickPlayer.class).isEmpty());
        assertEquals(2, of(messages, MessageMove.class).size());
    }

    @Test
    public void localDemoEndsWithAWinner() throws Exception {
        // With no arguments GameServer runs its local demo, which is watched on port 5555 for up
        // to 400 s.
        GameServer.main(new String[0]);
        assertFalse(winners(watch(5555).awaitEnd(400)).isEmpty());
    }

    @Test
    public void roundsEndTheGameAndFewestObjectivesLeftWin() throws Exception {
        String map = map("-players", "2", "-type", "original", "-seed", "1");
        List<Message> messages = play(freePort(), "-m " + map + " -t 2000 -rounds 2", "a", "b").awaitEnd(60);
        // Two rounds of two players give four moves.
        assertEquals(4, of(messages, MessageMove.class).size());

        Map<Integer, Set<Integer>> collected = collected(messages);
        // Finds the most objectives any player collected; a player without collection events
        // counts as zero through getOrDefault.
        int most = 0;
        for (int p = 0; p < 2; p++) {
            most = Math.max(most, collected.getOrDefault(p, Set.of()).size());
        }
        for (int p = 0; p < 2; p++) {
            // A player must be a winner exactly when its count equals that maximum, so a tie gives
            // several winners.
            assertEquals(collected.getOrDefault(p, Set.of()).size() == most, winners(messages).contains(p));
        }
    }

    @Test
    public void mapFileSetsBoardPlayersAndObjectives() throws Exception {
        String map = map("-players", "2", "-type", "random", "-size", "5*5", "-seed", "3");
        List<Message> messages = play(freePort(), "-m " + map + " -t 2000", "a", "b").awaitEnd(120);
        // fromBoard leaves the player id at -1 and the player objectives empty, and equals
        // compares both. So the spectator's start message must carry those values too, along with
        // the same board as the map file.
        assertEquals(MessageGameStart.fromBoard(new FileBoardBuilder(map).build()),
                of(messages, MessageGameStart.class).get(0));
        assertWinnersCollectedAll(messages);
    }

    @Test
    public void lateSpectatorGetsAllSoFarThenEachBroadcast() throws Exception {
        String map = map("-players", "2", "-type", "original", "-seed", "2");
        int port = freePort();
        Watcher early = play(port, "-m " + map + " -t 2000 -rounds 3 -d 100", "a", "b");
        // The second spectator joins only after the first has four messages; both must then record
        // the same game.
        early.awaitCount(4, 30);
        Watcher late = watch(port);
        assertSameGame(early.awaitEnd(60), late.awaitEnd(60));
    }

    @Test
    public void gameLogReplaysInOrderAndLogFileIsWritten() throws Exception {
        String gameLog = folder.newFile().getPath();
        String log = folder.newFile().getPath();
        List<Message> live;
        try {
            live = play(freePort(), "-n 2 -s 5*5 -t 2000 -rounds 2 -g " + gameLog + " -l " + log, "a", "b")
                    .awaitEnd(60);
        } finally {
            // The -l option leaves a FileHandler on the root logger. Removing and closing it in
            // finally releases the log file and keeps later tests from writing into it, even when
            // the game fails.
            for (Handler handler : Logger.getLogger("").getHandlers()) {
                if (handler instanceof FileHandler) {
                    Logger.getLogger("").removeHandler(handler);
                    handler.close();
                }
            }
        }
        // The log file must contain the server's winners line.
        assertTrue(new String(Files.readAllBytes(new File(log).toPath()), StandardCharsets.UTF_8)
                .contains("Server: Winners: "));

        int port = freePort();
        // Replaying the game log must give a spectator the same message classes, moves and winners
        // as the live game.
        ReplayServer.main(new String[] {gameLog, Integer.toString(port)});
        assertSameGame(live, watch(port).awaitEnd(30));
    }

    @Test
    public void profileSeedGivesTheSameBoard() throws Exception {
        MessageGameStart[] starts = new MessageGameStart[2];
        for (int i = 0; i < 2; i++) {
            // Both servers get the same profile seed; only the first two messages are awaited, and
            // they include the start message.
            Watcher watcher = play(freePort(), "-n 2 -s 6*5 -P -seed 7 -rounds 1", "a", "b");
            starts[i] = of(watcher.awaitCount(2, 30), MessageGameStart.class).get(0);
        }
        // Equal start messages mean equal tiles, movability, positions and player ids.
        assertEquals(starts[0], starts[1]);
    }

    @Test
    public void displayServerShowsTheMapToSpectators() throws Exception {
        String map = map("-players", "3", "-type", "original", "-seed", "5");
        int port = freePort();
        DisplayServer.main(new String[] {map, Integer.toString(port)});
        List<Message> messages = watch(port).awaitCount(2, 30);
        // The player info must name three players, and the second message must be the start
        // message for the map.
        assertEquals(3, of(messages, MessagePlayerInfo.class).get(0).getNames().length);
        assertEquals(MessageGameStart.fromBoard(new FileBoardBuilder(map).build()), messages.get(1));

        // A second spectator must get the same first two messages.
        assertEquals(messages, watch(port).awaitCount(2, 30));
        // The knock server goes on past a second spectator, a client that never answers and ones that leave.
        Socket stalled = knock(port);
        Socket leaving = knock(port);
        // Byte 3 is the BYE type a client sends; here the socket closes with no name after it.
        leaving.getOutputStream().write(3);
        leaving.close();
        Socket reset = new Socket("localhost", port);
        // Linger 0 makes close send a TCP reset instead of a normal close.
        reset.setSoLinger(true, 0);
        reset.close();
        // A later knock must still get the hello byte, so the server has gone on past the earlier
        // cases.
        knock(port).close();
        stalled.close();
    }

    /** Connects to the knock server and reads its hello. */
    private static Socket knock(int port) throws Exception {
        Socket res = new Socket("localhost", port);
        // The 10 s read timeout makes a silent server fail the test instead of hanging it.
        res.setSoTimeout(10000);
        // Byte 42 is the hello that NetworkController.connect checks for.
        assertEquals(42, res.getInputStream().read());
        return res;
    }

    @Test
    public void playerLostBeforeTheStartIsKickedAndTheOthersPlay() throws Exception {
        int port = freePort();
        new GameServer().setBoardFactory(new RandomBoardBuilder().setWidth(5).setHeight(5))
                .setPort(port).setNumPlayers(3).setTimeout(2000).setNumRounds(1).noShuffle().start();
        Watcher watcher = watch(port);
        new LufClient("a", port, new RandomAI(1)).start();
        Thread.sleep(300);
        new LufClient("b", port, new RandomAI(2)).start();
        Thread.sleep(300);
        try (Socket knock = knock(port)) {
            // Does the knock handshake by hand, as NetworkController.connect does: read the
            // private port, then send BYE byte 3, the name length 4 and the name as two-byte
            // chars.
            int privatePort = new DataInputStream(knock.getInputStream()).readInt();
            DataOutputStream out = new DataOutputStream(knock.getOutputStream());
            out.writeByte(3);
            out.writeInt(4);
            out.writeChars("lost");
            Socket lost = new Socket("localhost", privatePort);
            // Connecting and resetting at once drops this third player before the game starts.
            lost.setSoLinger(true, 0);
            lost.close();
        }
        List<Message> messages = watcher.awaitEnd(30);
        // The lost player is player 2 and is kicked; the other two each make one move in the
        // single round.
        assertEquals(2, of(messages, MessageKickPlayer.class).get(0).playerId);
        assertEquals(2, of(messages, MessageMove.class).size());
    }
}
