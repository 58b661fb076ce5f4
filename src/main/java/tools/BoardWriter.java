/*
 * Writes a board to a text file. The file starts with three header lines for width, height and
 * player count, then a line of all player positions, then one line of objective positions per
 * player, then a line with the free tile's character, and finally the grid with one row per line
 * starting at y = 0. The chainable setters choose the encoding and must be called before write;
 * tile characters come from TileTools in the matching alphabet.
 */
package tools;

import core.LufBoard;
import core.Position;

import interfaces.Tile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BoardWriter {
  private File file;
  private boolean asciiMode = false;

  public BoardWriter(String file) {
    this.file = new File(file);
  }

  public BoardWriter writeAscii() {
    asciiMode = true;
    return this;
  }

  public BoardWriter writeUTF8() {
    asciiMode = false;
    return this;
  }

  public void write(LufBoard board) throws FileNotFoundException, IOException {
    OutputStreamWriter out = null;
    try {
      // If the encoding name is rejected, the error is logged and the method returns before
      // anything is written to the stream.
      out = new OutputStreamWriter(new FileOutputStream(file), asciiMode ? "US-ASCII" : "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      Logger.getLogger(BoardWriter.class.getName()).log(Level.SEVERE, null, ex);
      return;
    }

    BoardQuery q = new BoardQuery(board);
    out.write(q.getWidth() + "\n");
    out.write(q.getHeight() + "\n");
    out.write(q.getNumPlayers() + "\n");

    // Player Positions
    for (int p = 0; p < q.getNumPlayers(); p++) {
      out.write(format(q.getPlayerPosition(p)));
    }
    out.write("\n");

    // Objective Positions
    for (int p = 0; p < q.getNumPlayers(); p++) {
      for (Position position : q.getObjectivePositionsFor(p)) {
        out.write(format(position));
      }
      out.write("\n");
    }

    out.write(format(board.getFreeTile()));
    out.write("\n");

    // y is the outer loop so that each output line is one board row, unlike BoardQuery's x-major
    // scan.
    for (int y = 0; y < q.getHeight(); y++) {
      for (int x = 0; x < q.getWidth(); x++) {
        out.write(format(board.getTile(x, y)));
      }
      out.write("\n");
    }

    out.flush();
    out.close();
  }

  private Character format(Tile tile) {
    if (asciiMode) {
      return TileTools.toAsciiCharacter(tile.getType(), tile.isMovable());
    } else {
      return TileTools.toCharacter(tile.getType(), tile.isMovable());
    }
  }

  /**
   * Every pair carries a trailing separator, so (3, 5) becomes "3, 5, " and a line holding two
   * positions reads "0, 0, 6, 6, ".
   */
  private String format(Position p) {
    return p.x + ", " + p.y + ", ";
  }
}
