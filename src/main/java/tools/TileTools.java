/*
 * Holds the static lookup rules for tile types: which sides each type opens to, the ASCII and
 * box-drawing character for each type in its movable and fixed form, the reverse parse from
 * character to type plus movability, and the rotation cycle of each type. The static block fills
 * the rotation table first and then builds the character tables by calling the two encoders, so
 * parsing accepts exactly the characters those encoders produce. The rotation helpers read the
 * cycle table. The matrix helpers turn [x][y] grids of parsed tiles into plain types, transposed
 * layouts or lists of fixed positions.
 */
package tools;

import core.Position;
import core.TileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;

public class TileTools {

  /**
   * Each exit set lists the seven types whose name contains that side's letter; the hasExit
   * methods only test membership.
   */
  private static EnumSet<TileType> withExitRight = EnumSet.of(
          TileType.LR, TileType.LRB, TileType.LTR, TileType.LTRB, TileType.RB, TileType.TR, TileType.TRB
  );

  private static EnumSet<TileType> withExitLeft = EnumSet.of(
          TileType.LB, TileType.LR, TileType.LRB, TileType.LT, TileType.LTB, TileType.LTR, TileType.LTRB
  );

  private static EnumSet<TileType> withExitTop = EnumSet.of(
          TileType.LT, TileType.LTB, TileType.LTR, TileType.LTRB, TileType.TB, TileType.TR, TileType.TRB
  );

  private static EnumSet<TileType> withExitBottom = EnumSet.of(
          TileType.LB, TileType.LRB, TileType.LTB, TileType.LTRB, TileType.RB, TileType.TB, TileType.TRB
  );

  /**
   * Built in the static block; both alphabets and both movability forms of a type map to the same
   * type.
   */
  private static HashMap<Character, TileType> charToType;
  private static HashSet<Character> charUnmoveable;

  // All different formations every tile type can appear in in clock wise order.
  private static TileType[][] traces = new TileType[TileType.values().length][];

  static {
    // Each row starts with its own type, so index i is the shape after i steps, e.g. LB steps to
    // LT, TR, RB; the assert below checks the first entry when assertions are enabled.
    traces[TileType.BLANK.ordinal()] = new TileType[]{
      TileType.BLANK
    };
    traces[TileType.LTRB.ordinal()] = new TileType[]{
      TileType.LTRB
    };

    traces[TileType.TB.ordinal()] = new TileType[]{
      TileType.TB, TileType.LR
    };
    traces[TileType.LR.ordinal()] = new TileType[]{
      TileType.LR, TileType.TB
    };

    traces[TileType.LB.ordinal()] = new TileType[]{
      TileType.LB, TileType.LT, TileType.TR, TileType.RB
    };
    traces[TileType.LT.ordinal()] = new TileType[]{
      TileType.LT, TileType.TR, TileType.RB, TileType.LB
    };
    traces[TileType.TR.ordinal()] = new TileType[]{
      TileType.TR, TileType.RB, TileType.LB, TileType.LT
    };
    traces[TileType.RB.ordinal()] = new TileType[]{
      TileType.RB, TileType.LB, TileType.LT, TileType.TR
    };

    traces[TileType.LTR.ordinal()] = new TileType[]{
      TileType.LTR, TileType.TRB, TileType.LRB, TileType.LTB
    };
    traces[TileType.TRB.ordinal()] = new TileType[]{
      TileType.TRB, TileType.LRB, TileType.LTB, TileType.LTR
    };
    traces[TileType.LRB.ordinal()] = new TileType[]{
      TileType.LRB, TileType.LTB, TileType.LTR, TileType.TRB
    };
    traces[TileType.LTB.ordinal()] = new TileType[]{
      TileType.LTB, TileType.LTR, TileType.TRB, TileType.LRB
    };

    // Build mapping char -> TileType (both fixed and movable).
    charToType = new HashMap<>();
    for (TileType type : TileType.values()) {
      charToType.put(toCharacter(type, true), type);
      charToType.put(toAsciiCharacter(type, true), type);
      charToType.put(toCharacter(type, false), type);
      charToType.put(toAsciiCharacter(type, false), type);

      assert traces[type.ordinal()][0] == type;
    }

    // Set of all immovable chars
    charUnmoveable = new HashSet<>();
    // These are exactly the fixed-form outputs of toCharacter and toAsciiCharacter for the twelve
    // types, so fromChar marks a char unmovable only if an encoder emits it for a fixed tile.
    charUnmoveable.addAll(Arrays.asList(
            '\u2716', '\u2501', '\u2503', '\u251b', '\u2517',
            '\u250f', '\u2513', '\u253b', '\u2523', '\u2533',
            '\u252b', '\u254b'));
    charUnmoveable.addAll(Arrays.asList(
            'X', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K'));
  }

  public static boolean hasExitRight(TileType type) {
    return withExitRight.contains(type);
  }

  public static boolean hasExitLeft(TileType type) {
    return withExitLeft.contains(type);
  }

  public static boolean hasExitTop(TileType type) {
    return withExitTop.contains(type);
  }

  public static boolean hasExitBottom(TileType type) {
    return withExitBottom.contains(type);
  }

  /**
   * Lowercase letters mark movable tiles and uppercase letters mark fixed ones; an enum constant
   * not listed here throws AssertionError.
   */
  public static Character toAsciiCharacter(TileType type, boolean moveable) {
    switch (type) {
      case BLANK:
        return moveable ? 'x' : 'X';
      case LR:
        return moveable ? 'a' : 'A';
      case TB:
        return moveable ? 'b' : 'B';
      case LT:
        return moveable ? 'c' : 'C';
      case TR:
        return moveable ? 'd' : 'D';
      case RB:
        return moveable ? 'e' : 'E';
      case LB:
        return moveable ? 'f' : 'F';
      case LTR:
        return moveable ? 'g' : 'G';
      case TRB:
        return moveable ? 'h' : 'H';
      case LRB:
        return moveable ? 'i' : 'I';
      case LTB:
        return moveable ? 'j' : 'J';
      case LTRB:
        return moveable ? 'k' : 'K';
      default:
        throw new AssertionError(type.name());
    }
  }

  /**
   * Uses the same scheme with box-drawing glyphs: double lines for movable tiles and heavy single
   * lines for fixed ones, with BLANK as the exception.
   */
  public static Character toCharacter(TileType type, boolean moveable) {
    switch (type) {
      case BLANK:
        return moveable ? '\u2573' : '\u2716';
      case LR:
        return moveable ? '\u2550' : '\u2501';
      case TB:
        return moveable ? '\u2551' : '\u2503';
      case LT:
        return moveable ? '\u255d' : '\u251b';
      case TR:
        return moveable ? '\u255a' : '\u2517';
      case RB:
        return moveable ? '\u2554' : '\u250f';
      case LB:
        return moveable ? '\u2557' : '\u2513';
      case LTR:
        return moveable ? '\u2569' : '\u253b';
      case TRB:
        return moveable ? '\u2560' : '\u2523';
      case LRB:
        return moveable ? '\u2566' : '\u2533';
      case LTB:
        return moveable ? '\u2563' : '\u252b';
      case LTRB:
        return moveable ? '\u256c' : '\u254b';
      default:
        throw new AssertionError(type.name());
    }
  }

  /**
   * @return Tuple that contains the given TileType as well as a boolean
   * indicating if the tile is movable or not.
   */
  public static ExtendedTileType fromChar(char c) {
    // A char outside the tables yields a null type with unmovable false, because HashMap.get
    // returns null for a missing key.
    return new ExtendedTileType(charToType.get(c), charUnmoveable.contains(c));
  }

  /**
   * Returns all TileTypes with equivalent structure sorted in clock-wise fashion.
   */
  public static TileType[] getTrace(TileType freeTile) {
    return traces[freeTile.ordinal()];
  }

  /**
   * The input is read as [x][y] and must be non-empty and rectangular; a 3-by-2 grid becomes
   * 2-by-3 with res[y][x] = matrix[x][y].
   */
  public static TileType[][] transpose(TileType[][] matrix) {
    TileType[][] res = new TileType[matrix[0].length][matrix.length];
    for (int x = 0; x < matrix.length; x++) {
      for (int y = 0; y < matrix[0].length; y++) {
        res[y][x] = matrix[x][y];
      }
    }
    return res;
  }

  public static ExtendedTileType[][] transpose(ExtendedTileType[][] matrix) {
    ExtendedTileType[][] res = new ExtendedTileType[matrix[0].length][matrix.length];
    for (int x = 0; x < matrix.length; x++) {
      for (int y = 0; y < matrix[0].length; y++) {
        res[y][x] = matrix[x][y];
      }
    }
    return res;
  }

  /**
   * Keeps the [x][y] layout and drops the movability flag.
   */
  public static TileType[][] downcast(ExtendedTileType[][] matrix) {
    int width = matrix.length;
    int height = matrix[0].length;

    TileType[][] res = new TileType[width][height];
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        res[x][y] = matrix[x][y].type;
      }
    }

    return res;
  }

  /**
   * Positions come out in x-major order, starting with the x = 0 column.
   */
  public static Position[] extractUnmoveable(ExtendedTileType[][] matrix) {
    int width = matrix.length;
    int height = matrix[0].length;

    ArrayList<Position> res = new ArrayList<>();
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        if (matrix[x][y].unmovable) {
          res.add(Position.create(x, y));
        }
      }
    }
    return res.toArray(new Position[0]);
  }

  /**
   * Returns how many clockwise steps turn source into target, found as target's index in source's
   * cycle. LB to TR gives 2, while types from different cycles, such as TB and LB, throw.
   */
  public static int calculateRotation(TileType source, TileType target) {
    TileType[] trace = TileTools.getTrace(source);
    for (int i = 0; i < trace.length; i++) {
      if (trace[i] == target) {
        return i;
      }
    }
    throw new RuntimeException("Tile types not of the same rotational group" + source + ", " + target);
  }

  public static TileType rotate(TileType type) {
    TileType[] trace = TileTools.getTrace(type);
    // The modulo makes one-entry cycles return the type itself, so BLANK and LTRB stay unchanged
    // while TB turns into LR.
    return trace[1 % trace.length];
  }

  /**
   * Any type that passes none of the earlier checks counts as having three exits.
   */
  public static int getNumExits(TileType type) {
    if (TileType.isBlank(type)) {
      return 0;
    } else if (TileType.isCross(type)) {
      return 4;
    } else if (TileType.isStraight(type) || TileType.isCurve(type)) {
      return 2;
    } else {
      return 3;
    }
  }

  public static class ExtendedTileType {

    public final TileType type;
    public final boolean unmovable;

    public ExtendedTileType(TileType type, boolean unmovable) {
      this.type = type;
      this.unmovable = unmovable;
    }
  }
}
