/*
 * Builds a board by parsing a line-oriented text file in a fixed order: width, height, player
 * count, player start positions, one line of objective positions per player, a free-tile line,
 * then one line of tile characters per board row. Every reader helper goes through nextLine, which
 * skips blank lines and text after '#', so values are taken strictly in that sequence. Tile rows
 * are read row by row and transposed to x-major order. The board then receives the tiles, free
 * tile, objectives, start positions and unmoveable positions. Format problems surface as
 * RuntimeExceptions that carry either the file name or a specific message.
 */
package setup;

import core.LufBoard;
import core.Position;
import core.TileType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import tools.TileTools;
import tools.TileTools.ExtendedTileType;

/**
 * Load a board from a simple text file.
 * <p>
 * The format is non-elegant, but simply to parse. 
 * Simply read the sample files to understand it.
 *
 */
public class FileBoardBuilder extends BoardBuilder {

    /**
     * Path that is opened anew on each call, so getNumPlayers and build each read the file from
     * its start.
     */
    private final String file;

    public FileBoardBuilder(String file) {
        this.file = file;
    }

    /** Just load basic information (such as number of players). */
    public int getNumPlayers() {
        int res = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
        // The player count is the third value, so width and height are read only to move past
        // them.
        int width = readInt(reader);
        int height = readInt(reader);
        res = readInt(reader);
        return res;
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("Board file does not exist or is not readable: " + file);
        } catch (IOException ex) {
            throw new RuntimeException("Board file not readable or malformed: " + file);
        }catch (NumberFormatException ex) {
            throw new RuntimeException("Board file malformed: " + file);
        }
    }
    
    @Override
    public LufBoard build() {
        LufBoard res = null;
        // Decoded as UTF-8 here, whereas getNumPlayers uses FileReader's default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"))) {

            int width = readInt(reader);
            int height = readInt(reader);
            res = new LufBoard(width, height);
            // Visitors are attached right after construction, before any tiles are set.
            super.addVisitorsToBoard(res);

            // Rows arrive y-first, so this buffer is height by width and is transposed later.
            ExtendedTileType[][] transTiles
                    = new ExtendedTileType[height][width];

            if (width <= 0 || height <= 0) {
                abort("Illegal board dimension: " + width + " x " + height);
            }
                        
            //read in player positions
            int mapNumPlayers = readInt(reader);
            // A numPlayers of -1 means no particular count is expected; any other value must match
            // the map exactly.
            if(numPlayers != -1 && numPlayers != mapNumPlayers) {
                abort("Server expected different number of players then specified in the map file.");
            }
            Position[] playerPos = readPosArray(reader);
            
            if(playerPos.length != mapNumPlayers) {
                abort("Number of player positios does not match number of players.");
            }
            
            //read in objective positions
            ArrayList<Position> objectivePositions = new ArrayList<>();
            ArrayList<ArrayList<Integer>> playerObjectives = new ArrayList<>();
            // Each player's objective line is appended to one shared list, and the player gets the
            // indices of its own entries; e.g. lines with 2 and 3 positions give players [0,1] and
            // [2,3,4].
            for(int i = 0; i < mapNumPlayers; i++) {
                Position[] objectives = readPosArray(reader);
                int offset = objectivePositions.size();                
                ArrayList<Integer> objectiveIndices = new ArrayList<>();
                for(int j = 0; j < objectives.length; j++) {
                    objectiveIndices.add(j + offset);
                }
                playerObjectives.add(objectiveIndices);
                objectivePositions.addAll(Arrays.asList(objectives));
            }
            
            //read in free tile
            TileType freeTile = readTiles(reader)[0].type;
            
            //read in tiles
            for (int y = 0; y < height; y++) {
                // Each character of a row line is one tile, so the line length must equal width
                // exactly.
                ExtendedTileType[] row = readTiles(reader);
                if (row.length != width) {
                    abort("Row " + y + " has wrong width.");
                }
                transTiles[y] = row;
            }
      
            // Transposing turns [y][x] into [x][y], which the assert below checks.
            ExtendedTileType[][] tiles = TileTools.transpose(transTiles);
          
            assert tiles.length == width && tiles[0].length == height;
            
            // Unmoveable positions are taken from the extended tile types before they are downcast
            // to plain tile types.
            res.setBoard(TileTools.downcast(tiles), freeTile, 
                    objectivePositions.toArray(new Position[0]), playerPos, 
                    TileTools.extractUnmoveable(tiles));
            
            // The indices point into the objective positions passed to setBoard, so this has to
            // come after it.
            for (int i = 0; i < mapNumPlayers; i++) {
                res.setPlayerObjectives(i, playerObjectives.get(i));
            }
            return res;
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("Board file does not exist or is not readable: " + file);
        } catch (IOException ex) {
            throw new RuntimeException("Board file not readable or malformed: " + file);
        }catch (NumberFormatException ex) {
            throw new RuntimeException("Board file malformed: " + file);
        }
    }

    private String nextLine(BufferedReader reader) throws IOException {
        String line = "";
        // Lines that are blank or hold only a '#' comment end up empty and are skipped; reaching
        // end of file inside this loop aborts.
        while (line.length() == 0) {
            line = reader.readLine();
            if (line == null) {
                abort("Board file ends too early: " + file);
            }
            line = line.trim();
            int pos = line.indexOf("#");
            if (pos != -1) {
                line = line.substring(0, pos);
            }
        }
        return line;
    }

    private int readInt(BufferedReader reader) throws IOException {
        String line = nextLine(reader);
        // The whole line must be a single integer, otherwise NumberFormatException, which the
        // public methods report as a malformed file.
        return Integer.parseInt(line);
    }
    
    private int[] readIntArray(BufferedReader reader) throws IOException {
        String line = nextLine(reader);
        // Comma-separated values with whitespace trimmed around each one; e.g. "1, 2,3,4" gives
        // 1,2,3,4.
        String[] tokens = line.split(",");
        int[] res = new int[tokens.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = Integer.parseInt(tokens[i].trim());
        }
        return res;
    }
    
    private Position[] readPosArray(BufferedReader reader) throws IOException {
        int[] raw = readIntArray(reader);
        // Values are consumed in x,y pairs, so "1,2,3,4" yields (1,2) and (3,4).
        if(raw.length % 2 != 0) {
            abort("Tried to read position array, but length is odd.");
        }
        Position[] res = new Position[raw.length / 2];
        for(int i = 0; i < res.length; i++) {
            res[i] = new Position(raw[2*i], raw[2*i+1]);
        }
        return res;
    }

    /**
     * Always throws, so code after a call runs only when the check passed.
     */
    private void abort(String message) throws RuntimeException {
        throw new RuntimeException(message);
    }

    private ExtendedTileType[] readTiles(BufferedReader reader) throws IOException {
        String line = nextLine(reader);
        int len = line.length();
        ArrayList<ExtendedTileType> row = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            // Any character is handed to TileTools.fromChar.
            row.add(TileTools.fromChar(line.charAt(i)));
        }
        return row.toArray(new ExtendedTileType[0]);
    }
 
}
