/*
 * Builds a read-only index of a board. The constructor scans every tile once to record where each
 * player id stands and to count objectives, then scans again to place each objective id, and
 * finally copies each player's objective ids from the board. The getters then answer size, player
 * and objective queries from these arrays without reading the board again. Player ids and
 * objective ids are used directly as array indices, so both are expected to run from zero with no
 * gaps.
 */
package tools;

import core.LufBoard;
import core.Position;

import gnu.trove.map.hash.TIntObjectHashMap;

import interfaces.Tile;

public class BoardQuery {

  private final int width;
  private final int height;

  private final Position[] playerPosition;
  private final int numPlayers;

  private final int numObjectives;
  private final Position[] objectivePositions;
  private final int[][] playerObjectives;

  public BoardQuery(LufBoard board) {
    this.width = board.getWidth();
    this.height = board.getHeight();

    // Keyed by player id; if one id stood on two tiles, the later tile in the x-then-y scan would
    // overwrite the earlier one.
    TIntObjectHashMap<Position> positions = new TIntObjectHashMap<>();
    int objectiveCount = 0;
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        Tile tile = board.getTile(x, y);
        for (Integer id : tile.getPlayers()) {
          positions.put(id, Position.create(x, y));
        }
        objectiveCount += tile.getObjectives().size();
      }
    }
    this.numObjectives = objectiveCount;

    this.playerPosition = new Position[positions.size()];
    this.numPlayers = playerPosition.length;
    for (int i = 0; i < playerPosition.length; i++) {
      playerPosition[i] = positions.get(i);
    }

    // With zero players this modulo throws ArithmeticException; 9 objectives and 2 players fails
    // the check, while 8 and 2 gives 4 per player.
    if (numObjectives % numPlayers != 0) {
      throw new RuntimeException("Number of objectives not dividable by number of players.");
    }
    int objectivesPerPlayer = numObjectives / numPlayers;
    this.objectivePositions = new Position[numObjectives];
    this.playerObjectives = new int[numPlayers][objectivesPerPlayer];
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        Tile tile = board.getTile(x, y);
        for (Integer objective : tile.getObjectives()) {
          objectivePositions[objective] = Position.create(x, y);
        }
      }
    }
    for (int p = 0; p < numPlayers; p++) {
      int count = 0;
      // Each player's list must hold exactly objectivesPerPlayer ids; a longer list overruns the
      // row, and a shorter one leaves zeros at the end.
      for (Integer objective : board.getPlayerObjectives(p)) {
        playerObjectives[p][count++] = objective;
      }
    }
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public int getNumPlayers() {
    return this.numPlayers;
  }

  public int getNumObjectives() {
    return this.numObjectives;
  }

  public Position getPlayerPosition(int playerId) {
    return this.playerPosition[playerId].copy();
  }

  /**
   * Fetches the positions of the objectives for given player id, in the
   * order the board lists that player's objectives.
   */
  public Position[] getObjectivePositionsFor(int playerId) {
    // Uses the same per-player count as the constructor, so it matches the length of each row of
    // playerObjectives.
    int objectives = this.numObjectives / this.numPlayers;
    Position[] res = new Position[objectives];
    for (int i = 0; i < objectives; i++) {
      res[i] = objectivePositions[this.playerObjectives[playerId][i]].copy();
    }
    return res;
  }
}
