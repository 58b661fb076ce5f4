package client.ai.data;

import core.Position;
import core.TileMove;

/**
 * A move of a single player, consisting of a tile move (inserting a tile) and a pawn move
 */
public class Move {

  public TileMove tileMove;
  public int player;
  public int x;
  public int y;

  public Move(TileMove tileMove, int player, int x, int y) {
    this.tileMove = tileMove;
    this.player = player;
    this.x = x;
    this.y = y;
  }

  /**
   * Copy constructor
   * @param move The move to copy
   */
  Move(Move move) {
    this(new TileMove(move.tileMove), move.player, move.x, move.y);
  }

  public Position getTargetPosition() {
    return Position.create(x, y);
  }

  @Override
  public String toString() {
    return "Move{" +
      "tileMove=" + tileMove +
      ", player=" + player +
      ", x=" + x +
      ", y=" + y +
      '}';
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof Move)) {
      return false;
    }
    Move other = (Move)obj;
    if (!other.tileMove.equals(this.tileMove)) {
      return false;
    }
    if (x == other.x && y == other.y) {
      return true;
    } else {
      return false;
    }
  }
}
