package client.ai.data;

import core.BoardEdge;
import core.LufBoard;
import core.TileMove;
import core.TileType;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.Set;

import network.MessageGameStart;

public class GameInfo {
  /**
   * Tolerance for treating a belief update as a no-op, and the smallest non-zero belief that
   * neglect and notCollect leave behind.
   */
  private static final double ϵ = 1e-7;

  /**
   * Size of the matrix: number of players
   */
  public final int numPlayers;

  /**
   * Number of objectives per player
   */
  public final int objectivesPerPlayer;

  /**
   * Size of the matrix: total number of objectives over all players
   */
  public final int objectivesTotal;

  /**
   * Our own player ID
   */
  public final int ownId;

  /**
   * The last move performed in the game
   */
  public TileMove lastMove;

  /**
   * A marker if a player has been kicked from the game
   */
  public final boolean[] playerKicked;

  /**
   * The number of collected objectives per player
   */
  public final int[] playerCollected;

  /**
   * The ownership matrix
   * <p>The rows are the players, ordered by ID.</p>
   * <p>The columns are the objectives.</p>
   * <p>The value determines how likely a player is to own the respective objective.</p>
   */
  public double[][] ownershipMatrix;

  /**
   * Number of collected objectives
   */
  public int objectivesNumCollected;

  /**
   * Marks which objectives have been collected
   */
  public final boolean[] objectivesCollected;

  /**
   * The order of players by player ID.<br>
   * This list will shrink when players get kicked
   */
  public int[] playerOrder;

  /**
   * List of remaining objectives which must be collected by our own player
   */
  private TIntHashSet ownRemainingObjectives;

  /**
   * A pre-computed list of tile moves, starting in the center
   */
  public TileMove[] moveSequence;

  public GameInfo(MessageGameStart msg) {
    ownId = msg.getPlayerId();
    numPlayers = msg.getPlayers().length;

    FastBoard board = new FastBoard(msg.createBoard(), null);
    createMoveSequence(board);
    assert moveSequence != null;

    playerOrder = new int[numPlayers];
    playerKicked = new boolean[numPlayers];
    playerCollected = new int[numPlayers];
    for (int i = 0; i < numPlayers; i++) {
      playerOrder[i] = i;
      playerKicked[i] = false;
      playerCollected[i] = 0;
    }

    objectivesTotal = msg.getObjectives().length;
    // Integer division; the assert below requires the objectives to split evenly among the
    // players.
    objectivesPerPlayer = objectivesTotal/numPlayers;
    objectivesCollected = new boolean[objectivesTotal];
    objectivesNumCollected = 0;
    assert objectivesTotal == objectivesPerPlayer*numPlayers;

    // Needs numPlayers and objectivesTotal already set, since it sizes the matrix from them.
    initializeBeliefMatrix();

    // Clear our own row; our own objectives are set to 1.0 below,
    // the other entries remain at the uniform prior
    for (int o = 0; o < objectivesTotal; o++) {
      // We know exactly which objectives are ours, so every other column of our row is zero.
      this.ownershipMatrix[this.ownId][o] = 0;
    }

    ownRemainingObjectives = new TIntHashSet();

    for (Integer o : msg.getPlayerObjectives()) {
      // Set probabilities of all players to 0
      for (int p = 0; p < this.numPlayers; p++) {
        // Our own objectives belong to nobody else, so the whole column is cleared before our cell
        // is set.
        this.ownershipMatrix[p][o] = 0;
      }
      // Set probability of this player to 1
      this.ownershipMatrix[this.ownId][o] = 1.0F;
      ownRemainingObjectives.add(o);
    }
  }

  /**
   * Creates the game info from a board, taking our own objectives from the board.
   *
   * @param lufBoard The board with the player objectives
   * @param ownId Our own player ID
   * @param numPlayers The number of players
   */
  public GameInfo(LufBoard lufBoard, int ownId, int numPlayers) {
    this.ownId = ownId;

    this.numPlayers = numPlayers;

    FastBoard board = new FastBoard(lufBoard, null);
    createMoveSequence(board);
    assert moveSequence != null;

    playerOrder = new int[numPlayers];
    playerKicked = new boolean[numPlayers];
    playerCollected = new int[numPlayers];
    for (int i = 0; i < numPlayers; i++) {
      playerOrder[i] = i;
      playerKicked[i] = false;
      playerCollected[i] = 0;
    }

    int objectivesTotalCounter = 0;
    for (Set<Integer> objectives : lufBoard.getPlayerObjectives().values()) {
      objectivesTotalCounter += objectives.size();
    }
    objectivesTotal = objectivesTotalCounter;
    objectivesPerPlayer = objectivesTotal / numPlayers;
    objectivesCollected = new boolean[objectivesTotal];
    objectivesNumCollected = 0;
    assert objectivesTotal == objectivesPerPlayer * numPlayers;

    initializeBeliefMatrix();

    // Clear our own row; our own objectives are set to 1.0 below,
    // the other entries remain at the uniform prior
    for (int o = 0; o < objectivesTotal; o++) {
      this.ownershipMatrix[this.ownId][o] = 0;
    }

    ownRemainingObjectives = new TIntHashSet();

    for (Integer o : lufBoard.getPlayerObjectives(this.ownId)) {
      // Set probabilities of all players to 0
      for (int p = 0; p < this.numPlayers; p++) {
        this.ownershipMatrix[p][o] = 0;
      }
      // Set probability of this player to 1
      this.ownershipMatrix[this.ownId][o] = 1.0F;
      ownRemainingObjectives.add(o);
    }
  }

  /**
   * Copy constructor
   */
  public GameInfo(GameInfo other) {
    ownId = other.ownId;
    lastMove = other.lastMove == null ? null : new TileMove(other.lastMove);
    numPlayers = other.numPlayers;
    objectivesNumCollected = other.objectivesNumCollected;
    objectivesPerPlayer = other.objectivesPerPlayer;
    objectivesTotal = other.objectivesTotal;

    // No difference in moveSequence, so no need to copy
    moveSequence = other.moveSequence;
    ownRemainingObjectives = new TIntHashSet(other.ownRemainingObjectives);

    int len = other.objectivesCollected.length;
    objectivesCollected = new boolean[len];
    System.arraycopy(other.objectivesCollected, 0, objectivesCollected, 0, len);

    len = other.playerCollected.length;
    playerCollected = new int[len];
    System.arraycopy(other.playerCollected, 0, playerCollected, 0, len);

    len = other.playerOrder.length;
    playerOrder = new int[len];
    System.arraycopy(other.playerOrder, 0, playerOrder, 0, len);

    len = other.playerKicked.length;
    playerKicked = new boolean[len];
    System.arraycopy(other.playerKicked, 0, playerKicked, 0, len);

    len = other.ownershipMatrix.length;
    // Takes the column count from row 0, so at least one player is required.
    int len2 = other.ownershipMatrix[0].length;
    ownershipMatrix = new double[len][len2];
    for (int x = 0; x < len; x++) {
      System.arraycopy(other.ownershipMatrix[x], 0, ownershipMatrix[x], 0, len2);
    }
  }

  private void initializeBeliefMatrix() {
    ownershipMatrix = new double[numPlayers][objectivesTotal];

    // Initialization: Set each matrix entry to the same probability
    for (int p = 0; p < numPlayers; p++) {
      for (int o = 0; o < objectivesTotal; o++) {
        // Our own objectives are known, so each remaining objective is shared among the other
        // numPlayers - 1 players. With 4 players and 2 objectives each, every cell is 1/3. Each
        // foreign column then sums to 1, and each other row sums to 6 * 1/3 = 2 =
        // objectivesPerPlayer. Assumes at least two players.
        this.ownershipMatrix[p][o] = 1.0F / (numPlayers - 1);
      }
    }
  }

  /**
   * Update matrix according to the following rules:
   * <ul>
   * <li>Set value of the updated cell to newBelief</li>
   * <li>Scale the other entries in the row of the cell by a common factor</li>
   * <li>Scale the other entries in each updated column in proportion to their prior values</li>
   * <li>Normalize rows to the remaining objectives and columns to 1</li>
   * </ul>
   *
   * @param player The row of the updated cell
   * @param objective The column of the updated cell
   * @param newBelief The new belief for the cell
   */
  public void updateBelief(int player, int objective, double newBelief) {
    final double oldBelief = this.ownershipMatrix[player][objective];
    // A certain belief is never revised; this also keeps the divisors below away from zero.
    if (Math.abs(newBelief - oldBelief) < ϵ || oldBelief == 1.0) {
      // Ignore update if the belief does not change or is already certain
      return;
    }

    int remaining = objectivesPerPlayer - this.playerCollected[player];
    assert remaining >= 0;

    // The divisor of alpha would be zero or negative here.
    if (remaining <= oldBelief) {
      System.out.println("Problem updating belief for player " + player +
        " and objective " + objective + " to " + newBelief);
      printMatrix();
      assert false;
    }

    // Rescales the rest of the row so it still sums to remaining. With remaining 2, old 0.5 and
    // new 0.9, alpha = 1.1 / 1.5 ≈ 0.733.
    double alpha = (remaining - newBelief) / (remaining - oldBelief);

    assert !Double.isNaN(alpha);

    // Update every uncollected objective for this player whose belief differs from 1
    for (int o = 0; o < this.objectivesTotal; o++) {
      if (this.objectivesCollected[o]) {
        continue;
      }

      double oldValue = this.ownershipMatrix[player][o];
      double newValue = this.ownershipMatrix[player][o] * alpha;

      // Checked before beta, whose divisor 1 - oldValue would be zero.
      if (oldValue == 1.0) {
        // Skip updates if belief in column is already at maximum certainty
        continue;
      }

      if (o == objective) {
        // The updated cell gets exactly the new belief
        newValue = newBelief;
      }

      // Rescales the column so it still sums to 1. With old 0.25 and new 0.5, beta = 0.5 / 0.75 ≈
      // 0.667. This also scales the player's own cell, which is overwritten right after.
      double beta = (1 - newValue) / (1 - oldValue);

      assert !Double.isNaN(beta);

      for (int x = 0; x < this.numPlayers; x++) {
        this.ownershipMatrix[x][o] *= beta;
      }

      assert !Double.isNaN(newValue);
      this.ownershipMatrix[player][o] = newValue;
    }

    // Perform multiple steps of normalization with decreasing strength to alleviate rounding issues:
    // alternately normalize each row to sum to the remaining objectives
    // and each column to sum to 1
    for (int i = 0; i < 10; i++) {
      // Strength runs 1, 1/2, ..., 1/10. The first pass normalizes fully and later passes only
      // nudge, so rows and columns converge instead of oscillating.
      double f = (double) 1/(i+1);

      normalizeRows(f);
      normalizeColumns(f);
    }
  }

  /**
   * Collected columns are excluded from the sums and left untouched.
   */
  private void normalizeRows(double t) {
    // Normalize to the remaining objectives for each player
    for (int x = 0; x < this.numPlayers; x++) {
      double sum = 0.0;
      for (int y = 0; y < this.objectivesTotal; y++) {
        if (!this.objectivesCollected[y]) {
          sum += this.ownershipMatrix[x][y];
        }
      }

      // A row with nothing left sums to 0 and stays 0.
      double factor = sum == 0 ? 0 : (this.objectivesPerPlayer - this.playerCollected[x]) / sum;
      for (int y = 0; y < this.objectivesTotal; y++) {
        if (!this.objectivesCollected[y]) {
          // Equivalent to value * (1 - t + factor * t): t = 1 applies the full factor, t = 0
          // leaves the value as is.
          this.ownershipMatrix[x][y] = this.ownershipMatrix[x][y] * (1 - t) + this.ownershipMatrix[x][y] * factor * t;
          this.ownershipMatrix[x][y] = this.ownershipMatrix[x][y] > 1.0 ? 1.0 : this.ownershipMatrix[x][y] < 0.0 ? 0.0 : this.ownershipMatrix[x][y];
        }
      }
    }
  }

  private void normalizeColumns(double t) {
    // Normalize to 1 for each objective
    for (int y = 0; y < this.objectivesTotal; y++) {
      // Find sum of column
      if (!this.objectivesCollected[y]) {
        double sum = 0.0;
        for (int x = 0; x < this.numPlayers; x++) {
          sum += this.ownershipMatrix[x][y];
        }

        // Sum is taken over all players, so a column must keep at least one non-zero entry.
        double factor = 1 / sum;
        for (int x = 0; x < this.numPlayers; x++) {
          if (!this.objectivesCollected[y]) {
            this.ownershipMatrix[x][y] = this.ownershipMatrix[x][y] * (1 - t) + this.ownershipMatrix[x][y] * factor * t;
            this.ownershipMatrix[x][y] = this.ownershipMatrix[x][y] > 1.0 ? 1.0 : this.ownershipMatrix[x][y] < 0.0 ? 0.0 : this.ownershipMatrix[x][y];
          }
        }
      }
    }
  }

  /**
   * Blends each non-zero belief of an uncollected objective towards the neutral belief.
   * The decay must be in range [0.0;1.0] and is the fraction of the neutral belief.
   */
  public void decayBelief(float decay) {
    assert false; 

    int remaining = objectivesTotal - objectivesNumCollected;

    for (int y = 0; y < this.objectivesTotal; y++) {
      if (!this.objectivesCollected[y]) {
        for (int x = 0; x < this.numPlayers; x++) {
          if (this.ownershipMatrix[x][y] != 0.0) {
            // A player's share of what is still open. Needing 2 of 6 remaining objectives gives
            // 1/3. Zero beliefs stay zero.
            double neutral = (float)(this.objectivesPerPlayer - this.playerCollected[x]) / remaining;
            this.ownershipMatrix[x][y] = this.ownershipMatrix[x][y] * (1-decay) + neutral*decay;
          }
        }
      }
    }
  }

  public void collect(int player, int object) {
    assert !this.objectivesCollected[object];

    // Our own row is already exact, so only the remaining set changes.
    if (player == this.ownId) {
      this.ownRemainingObjectives.remove(object);
    } else {
      // Must run before the counters below change. updateBelief reads playerCollected and still
      // treats this column as uncollected.
      this.updateBelief(player, object, 1.0);
    }

    this.playerCollected[player]++;
    // From now on this column is skipped by updates and normalization.
    this.objectivesCollected[object] = true;
    this.objectivesNumCollected++;
    assert this.playerCollected[player] <= this.objectivesPerPlayer;
  }

  /**
   * The assumption that a player neglected a hint is not as strict as the assumption that a player collected an object.
   * If a sign was neglected, the agent can either assume an alternative strategy of that player,
   * or that the hint was misleading.
   */
  public void neglect(int player, int object) {
    assert !this.objectivesCollected[object];

    // Halve the belief, keeping it above zero
    double newBelief = this.ownershipMatrix[player][object] * 0.5;
    // Halving never drives a positive belief to exactly 0. A belief that is already 0 stays 0, and
    // updateBelief ignores that as no change.
    if (newBelief < ϵ && newBelief > 0) {
      newBelief = ϵ;
    }

    updateBelief(player, object, newBelief);
  }

  public void notCollect(int player, int object) {
    // Our own beliefs are known and are not revised.
    if (player == this.ownId) {
      return;
    }

    if (this.ownershipMatrix[player][object] != 0.0) {
      // Uses ϵ rather than 0, so the belief can still be raised later.
      updateBelief(player, object, ϵ);
    }
  }

  private void printMatrix() {
    StringBuilder res = new StringBuilder();
    for (int x = 0; x < this.numPlayers; x++) {
      res.append("P").append(x).append("\t");
      float sum = 0;
      for (int y = 0; y < this.objectivesTotal; y++) {
        res.append(String.format("%.2f  ", this.ownershipMatrix[x][y]));
        sum += this.ownershipMatrix[x][y];
      }
      res.append(String.format("\t | %.5f%n", sum));
    }
    res.append("\n");

    System.out.println(res.toString());
  }

  /**
   * Testing constructor for GameInfo
   * @param numPlayers The number of players
   * @param objectivesPerPlayer The number of objectives per player
   */
  private GameInfo(int numPlayers, int objectivesPerPlayer) {
    // Uses a uniform prior of 1/numPlayers with no objectives known, so each row sums to
    // objectivesPerPlayer. Leaves playerKicked, playerOrder, moveSequence and
    // ownRemainingObjectives null.
    this.numPlayers = numPlayers;
    this.objectivesPerPlayer = objectivesPerPlayer;
    this.objectivesTotal = objectivesPerPlayer * numPlayers;
    this.objectivesCollected = new boolean[this.objectivesTotal];

    this.ownId = 0;

    this.objectivesNumCollected = 0;

    this.playerKicked = null;
    this.playerOrder = null;

    this.playerCollected = new int[numPlayers];

    this.ownershipMatrix = new double[numPlayers][objectivesTotal];
    for (int x = 0; x < numPlayers; x++) {
      for (int y = 0; y < objectivesTotal; y++) {
        this.ownershipMatrix[x][y] = 1.0F/(numPlayers);
      }
    }
  }

  /**
   * Stores a copy of the given tile move in this GameInfo object.
   * @param tileMove The move to store.
   */
  public void setLastMove(TileMove tileMove) {
    this.lastMove = new TileMove(tileMove);
  }

  public TIntHashSet getOwnRemainingObjectives() {
    // Returns a copy, so callers cannot alter the internal set.
    return new TIntHashSet(ownRemainingObjectives);
  }

  public TIntHashSet getRemainingObjectives() {
    TIntHashSet res = new TIntHashSet();
    for (int i = 0; i < this.objectivesCollected.length; i++) {
      if (!this.objectivesCollected[i]) {
        res.add(i);
      }
    }
    return res;
  }

  @Override
  public String toString() {
    StringBuilder res = new StringBuilder();

    res.append("To collect: ").append(this.ownRemainingObjectives.toString()).append("\n");

    res.append("Beliefs: \n");
    for (int x = 0; x < this.numPlayers; x++) {
      res.append("P").append(x).append("\t");
      double sum = 0;
      for (int y = 0; y < this.objectivesTotal; y++) {
        res.append(String.format("%.3f  ", this.ownershipMatrix[x][y]));
        sum += this.ownershipMatrix[x][y];
      }
      res.append(String.format("\t | %.1f%n", sum));
    }
    res.append("\n");

    for (int p = 0; p < numPlayers; p++) {
      res.append("Player ").append(p).append(" collected ");
      res.append(playerCollected[p]).append(" objectives so far.");
      res.append("\n");
    }
    res.append("\n");

    return res.toString();
  }

  /**
   * playerId must still appear exactly once in playerOrder. The matrix rows are kept.
   */
  public void kickPlayer(int playerId) {
    playerKicked[playerId] = true;
    int newOrder[] = new int[playerOrder.length-1];
    int i = 0;
    for (int id : playerOrder) {
      if (id != playerId) {
        newOrder[i] = id;
        i++;
      }
    }
    assert i == newOrder.length;
    playerOrder = newOrder;
  }

  private void createMoveSequence(FastBoard board) {
    ArrayList<TileMove> moves = new ArrayList<>();

    int width = board.getWidth();
    int height = board.getHeight();

    // Expand outwards from the center, one row and column further on each step
    int maxDist = Math.max(width, height)/2 + 2;
    int midX = width/2;
    int midY = height/2;
    // Center column and row first, then alternating right and left of the center at growing
    // distance.
    moves.add(TileMove.create(midX, BoardEdge.TOP, TileType.BLANK));
    moves.add(TileMove.create(midY, BoardEdge.RIGHT, TileType.BLANK));
    moves.add(TileMove.create(midX, BoardEdge.BOTTOM, TileType.BLANK));
    moves.add(TileMove.create(midY, BoardEdge.LEFT, TileType.BLANK));

    for (int d = 1; d <= maxDist; d++) {
      if (midX + d < width) {
        moves.add(TileMove.create(midX + d, BoardEdge.TOP, TileType.BLANK));
      }
      if (midY + d < height) {
        moves.add(TileMove.create(midY + d, BoardEdge.RIGHT, TileType.BLANK));
      }
      if (midX + d < width) {
        moves.add(TileMove.create(midX + d, BoardEdge.BOTTOM, TileType.BLANK));
      }
      if (midY + d < height) {
        moves.add(TileMove.create(midY + d, BoardEdge.LEFT, TileType.BLANK));
      }
      if (midX - d >= 0) {
        moves.add(TileMove.create(midX - d, BoardEdge.TOP, TileType.BLANK));
      }
      if (midY - d >= 0) {
        moves.add(TileMove.create(midY - d, BoardEdge.RIGHT, TileType.BLANK));
      }
      if (midX - d >= 0) {
        moves.add(TileMove.create(midX - d, BoardEdge.BOTTOM, TileType.BLANK));
      }
      if (midY - d >= 0) {
        moves.add(TileMove.create(midY - d, BoardEdge.LEFT, TileType.BLANK));
      }
    }
    
    // Remove forbidden moves
    ListIterator<TileMove> it = moves.listIterator();
    while (it.hasNext()) {
      TileMove move = it.next();
      // Removes positions the board does not allow moving.
      if (!board.isMovable(move.position, move.boardEdge)) {
        it.remove();
      }
    }

    // Convert to array
    this.moveSequence = moves.toArray(new TileMove[moves.size()]);

    // Sanity checks
    int numForbCols = 0;
    for (int x = 0; x < width; x++) {
      if (!board.isMovable(x, BoardEdge.TOP)) {
        numForbCols++;
      }
    }
    int numForbRows = 0;
    for (int y = 0; y < height; y++) {
      if (!board.isMovable(y, BoardEdge.LEFT)) {
        numForbRows++;
      }
    }
    // Each movable column appears twice (TOP, BOTTOM) and each movable row twice (RIGHT, LEFT).
    // This assumes a column blocked at TOP is also blocked at BOTTOM, and a row blocked at LEFT
    // also at RIGHT.
    assert moveSequence.length == 2*(width + height - numForbCols - numForbRows);

    System.out.println("Move order is " + Arrays.asList(moveSequence));
  }

  /**
   * Exercises updateBelief on the uniform test matrix, printing it after each step.
   */
  public static void main(String[] args) {
    GameInfo info = new GameInfo(4, 2);

    info.printMatrix();
    info.updateBelief(0, 0, 0.5);
    info.printMatrix();
    info.updateBelief(1, 0, 0.9);
    info.printMatrix();
  }

}
