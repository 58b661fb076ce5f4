/*
 * Carries each player's name and objective ids in a form that can be written to and read back from
 * a binary stream. A sender builds it from a map of objective sets, sets each name with
 * setPlayerName, then calls write. A receiver calls parse, which fills a fresh instance in the
 * same field order that write uses, and reads the result through getNames and getPlayerObjectives.
 */
package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import tools.ArrayTools;

/**
 * Sent by the server to initialize the client with all names of all players.
 *
 */
public class MessagePlayerInfo implements Message {

    private int numPlayers;
    /**
     * Indexed by [playerId]
     */
    private String[] names = null;
    /**
     * Objective ids indexed by [playerId]; the inner arrays may differ in length.
     */
    private int[][] playerObjectives = null;

    /**
     * Expects objectives to hold an entry for every id from 0 to numPlayers-1. Names start as null
     * and each must be set before write is called.
     */
    public MessagePlayerInfo(int numPlayers, HashMap<Integer, Set<Integer>> objectives) {
        this.numPlayers = numPlayers;
        names = new String[numPlayers];
        playerObjectives = new int[numPlayers][];
        for (int i = 0; i < numPlayers; i++) {
            Collection<Integer> obj = objectives.get(i);
            playerObjectives[i] = ArrayTools.intArray(obj.toArray(new Integer[0]));
        }
    }

    /**
     * Used only by parse; both arrays stay null until parseMessage fills them.
     */
    private MessagePlayerInfo() {
    }

    public void setPlayerName(int id, String name) {
        this.names[id] = name;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the single leading byte 6 ahead of the body. parseMessage starts at the player
        // count, so that byte has to be consumed before parse is called.
        out.write(6);
        out.writeInt(numPlayers);
        for (int i = 0; i < numPlayers; i++) {
            // A name is sent as its char count followed by two bytes per char, e.g. "Bo" becomes
            // the int 2 and then four bytes; parseMessage reads it back with readChar in the same
            // order.
            out.writeInt(names[i].length());
            out.writeChars(names[i]);
            out.writeInt(playerObjectives[i].length);
            for (int j = 0; j < playerObjectives[i].length; j++) {
                out.writeInt(playerObjectives[i][j]);
            }
        }
    }

    private MessagePlayerInfo parseMessage(DataInputStream in) throws IOException, MalformedMessageException {
        numPlayers = in.readInt();
        // The player count and each objective count are checked against MessageGameStart.MAX_COUNT
        // before any array is allocated, so a negative or oversized count raises
        // MalformedMessageException.
        if (numPlayers < 0 || numPlayers > MessageGameStart.MAX_COUNT) {
            throw new MalformedMessageException("Illegal number of players " + numPlayers);
        }
        names = new String[numPlayers];
        playerObjectives = new int[numPlayers][];
        for (int i = 0; i < numPlayers; i++) {
            int len = in.readInt();
            StringBuilder builder = new StringBuilder();
            // A zero or negative length skips the loop and yields an empty name.
            while (len-- > 0) {
                builder.append(in.readChar());
            }
            this.names[i] = builder.toString();

            len = in.readInt();
            if (len < 0 || len > MessageGameStart.MAX_COUNT) {
                throw new MalformedMessageException("Illegal number of objectives " + len);
            }
            int[] objectives = new int[len];
            for (int j = 0; j < objectives.length; j++) {
                objectives[j] = in.readInt();
            }
            playerObjectives[i] = objectives;
        }
        return this;
    }

    public static MessagePlayerInfo parse(DataInputStream in) throws IOException, MalformedMessageException {
        return new MessagePlayerInfo().parseMessage(in);
    }

    @Override
    public String toString() {
        return "MessagePlayerInfo{" + "numPlayers=" + numPlayers + ", names=" + Arrays.asList(names) + ", playerObjectives=" + playerObjectives + '}';
    }

    public String[] getNames() {
        return names;
    }

    /**
     * Builds a fresh map on each call, with each player's ids in a sorted TreeSet, so duplicates
     * collapse: [3, 1, 3] becomes {1, 3}.
     */
    public HashMap<Integer, Set<Integer>> getPlayerObjectives() {
        HashMap<Integer, Set<Integer>> res = new HashMap<Integer, Set<Integer>>();
        for (int p = 0; p < numPlayers; p++) {
            Set<Integer> objectives = new TreeSet<Integer>();
            for (int obj : playerObjectives[p]) {
                objectives.add(obj);
            }
            res.put(p, objectives);
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Hashes array contents, matching equals, which compares contents rather than identities,
        // so a parsed copy equals the message it was written from.
        int hash = 7;
        hash = 59 * hash + this.numPlayers;
        hash = 59 * hash + Arrays.deepHashCode(this.names);
        hash = 59 * hash + Arrays.deepHashCode(this.playerObjectives);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MessagePlayerInfo other = (MessagePlayerInfo) obj;
        if (this.numPlayers != other.numPlayers) {
            return false;
        }
        if (!Arrays.deepEquals(this.names, other.names)) {
            return false;
        }
        if (!Arrays.deepEquals(this.playerObjectives, other.playerObjectives)) {
            return false;
        }
        return true;
    }
}
