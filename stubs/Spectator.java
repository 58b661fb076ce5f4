/*
 * Stand-in for the spectator viewer, an outside program that this project
 * does not have. It connects to a server as a spectator (an empty name) and
 * prints each message it receives as a readable line, until the game ends or
 * the connection closes.
 *
 * Run: java -cp target/labyrinth.jar stubs/Spectator.java PORT
 */

import java.util.Arrays;

import network.MessageGameEnd;
import network.MessageGameStart;
import network.MessageKickPlayer;
import network.MessageMove;
import network.MessagePlayerInfo;
import network.MessageYourTurn;
import network.NetworkController;

public class Spectator implements NetworkController.Listener {

    private boolean running = true;

    public static void main(String[] args) throws Exception {
        NetworkController controller = NetworkController.connect("localhost", Integer.parseInt(args[0]), "");
        Spectator spectator = new Spectator();
        while (spectator.running) {
            controller.readMessages(spectator);
        }
    }

    @Override
    public void handleMessage(MessagePlayerInfo msg) {
        System.out.println("Players " + Arrays.asList(msg.getNames()) + ", objectives " + msg.getPlayerObjectives());
    }

    @Override
    public void handleMessage(MessageGameStart msg) {
        System.out.println("Game start, objectives at " + Arrays.asList(msg.getObjectives())
                + ", players at " + Arrays.asList(msg.getPlayers()) + msg.createBoard());
    }

    @Override
    public void handleMessage(MessageMove msg) {
        System.out.println("Player " + msg.getPlayer() + " inserts " + msg.getTileMove() + " and moves to "
                + msg.getPlayerMove() + (msg.getCollectionEvents().isEmpty() ? "" : ", collected " + msg.getCollectionEvents()));
    }

    @Override
    public void handleMessage(MessageYourTurn msg) {
        System.out.println("Your turn, " + msg.timeout + " ms");
    }

    @Override
    public void handleMessage(MessageKickPlayer msg) {
        System.out.println("Player " + msg.playerId + " kicked: " + msg.getReason());
    }

    @Override
    public void handleMessage(MessageGameEnd msg) {
        System.out.println("Game end, winners " + msg.getWinners());
        running = false;
    }

    @Override
    public void fail() {
        System.out.println("Connection closed");
        running = false;
    }
}
