/*
 * Generates a random 7x7 board. Thirty-three movable tiles are random picks from
 * TileTools.getTrace of three base shapes; they are shuffled and laid into every cell with at
 * least one odd coordinate, while the 16 even-even cells get hard-coded fixed tiles. Each player
 * gets seven objective ids from a shuffled pool. Objectives are placed first on tee cells in scan
 * order, then on shuffled movable curve cells. Players start in corners, and setSeed reseeds the
 * shared Random so that results can be repeated.
 */
package setup;

import core.LufBoard;
import core.Position;
import core.TileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import tools.TileTools;

/**
 * Generate a a board according to the original rules.
 * <p>
 * These differ from the new rules in the shape of the board, the amount of 
 * pieces, their distribution as well as start position and the distribution of 
 * objectives.
 *
 */
public class OriginalBoardBuilder extends BoardBuilder{

    /**
     * Drives the tile picks and every shuffle, so one seed fixes the whole board.
     */
    private Random rnd = new Random();

    public OriginalBoardBuilder() {
        this.numPlayers = 2;
    }
    
    @Override
    public OriginalBoardBuilder setNumPlayers(int players) {
        // Only 2, 3 or 4 are accepted, which matches the four start corners assigned in build.
        if(players >= 2 && players <= 4) {
             this.numPlayers = players;
             return this;
        } else {
            throw new RuntimeException("Original board must have 2-4 players.");
        }
    }


    @Override
    public LufBoard build() {

        final int width = 7;
        final int height = 7;
        
        final int objPerPlayer = 7;
        
        final int numFixedTiles = 16;
        // 49 - 16 = 33, which equals the 13 + 14 + 6 tiles added below.
        final int numFreeTiles = width * height - numFixedTiles;

        //----------
        // generate tiles
        //----------
        ArrayList<TileType> tiles = new ArrayList<>();
        
        //add tiles
        for(int i = 0; i < 13; i++) {
            TileType[] choices = TileTools.getTrace(TileType.LR);
            tiles.add(choices[rnd.nextInt(choices.length)]);
        }
        for(int i = 0; i < 14; i++) {
            TileType[] choices = TileTools.getTrace(TileType.LT);
            tiles.add(choices[rnd.nextInt(choices.length)]);
        }
        for(int i = 0; i < 6; i++) {
            TileType[] choices = TileTools.getTrace(TileType.LTR);
            tiles.add(choices[rnd.nextInt(choices.length)]);
        }
     
        // Checked only when the JVM runs with assertions enabled.
        assert(tiles.size() == numFreeTiles);

        Collections.shuffle(tiles, rnd);
        
        //----------
        // set fixed pieces
        //----------
        
        //objectives should not be in fixed pieces
        ArrayList<Position> objectiveCandidates = new ArrayList<>();
        
        ArrayList<Position> fixedPositions = new ArrayList<>();
        TileType[][] tileMatrix = new TileType[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The cells with x and y both in {0, 2, 4, 6} give 4 * 4 = 16 fixed positions.
                if (x % 2 == 0 && y % 2 == 0) {
                    fixedPositions.add(Position.create(x,y));
                } else {
                    // Taking from the front consumes the shuffled list in scan order; the 33
                    // non-fixed cells use it up exactly.
                    tileMatrix[x][y] = tiles.remove(0);
                    // Only movable curves become candidates, so curve objectives never sit on
                    // fixed cells.
                    if (TileType.isCurve(tileMatrix[x][y])) {
                        objectiveCandidates.add(Position.create(x,y));
                    }

                }
            }
        }

        // Fixed cells are set after the loop, which left them null.
        tileMatrix[0][0] = TileType.RB;
        tileMatrix[width - 1][0] = TileType.LB;
        tileMatrix[width - 1][height - 1] = TileType.LT;
        tileMatrix[0][height - 1] = TileType.TR;
        
        tileMatrix[0][2] = tileMatrix[0][4] = TileType.TRB;
        
        tileMatrix[width - 1][2] = tileMatrix[width-1][4] = TileType.LTB;
        
        tileMatrix[2][0] = tileMatrix[4][0] = TileType.LRB;
        
        tileMatrix[2][height - 1] = tileMatrix[4][height - 1] = TileType.LTR;
        
        tileMatrix[2][2] = TileType.TRB;
        tileMatrix[2][4] = TileType.LTR;
        tileMatrix[4][4] = TileType.LTB;
        tileMatrix[4][2] = TileType.LRB;

        //----------
        // distribute objectives
        //----------
        
        ArrayList<Integer> allObjectives = new ArrayList<Integer>();
        // Ids run from 0 to 7 * numPlayers - 1, for example 0 to 13 for two players.
        for(int i = 0; i < objPerPlayer * numPlayers; i++) {
            allObjectives.add(i);
        }
        
        System.out.println("Created " + allObjectives.size() + " objectives.");
        
        // Shuffling makes each player's consecutive slice below a random set of ids.
        Collections.shuffle(allObjectives, rnd);
        
        //list of objectives
        ArrayList<ArrayList<Integer>> objectives = new ArrayList<>();
        
        //draw objectives
        for(int p = 0; p < numPlayers; p++) {
             ArrayList<Integer> d = new ArrayList<>();
             // Player p takes shuffled entries p*7 to p*7+6, so player 1 gets entries 7 to 13.
             for(int i = p*objPerPlayer; i < (p+1)*objPerPlayer; i++) {
                 d.add(allObjectives.get(i));
             }
             objectives.add(d);
        }
        
        
        
        //place objectives
        Position[] objectivePositions = new Position[allObjectives.size()];
        // Walks the same shuffled order, and each id from next() becomes the index of its
        // position.
        Iterator<Integer> objIt = allObjectives.iterator();
        System.out.println("Distributing " + allObjectives.size() + " objectives.");
        //assign objectives to tees first
        for(int x = 0; x < width && objIt.hasNext(); x++) {
            for(int y = 0; y < height && objIt.hasNext(); y++) {
                // The scan goes column by column over both fixed and movable tees and stops once
                // every id has been placed.
                if(TileType.isTee(tileMatrix[x][y])) {
                    objectivePositions[objIt.next()] = Position.create(x,y);
                }
            }
        }
        
        //assign remaining objectives to random curves
        Collections.shuffle(objectiveCandidates, rnd);
        // Each remaining id takes a different curve, because remove(0) drops it from the
        // candidates.
        while(objIt.hasNext()) {
            Position pos = objectiveCandidates.remove(0);
            objectivePositions[objIt.next()] = pos.copy();
        }

        //----------
        // set player positions
        //----------
        
        Position[] playerPositions = new Position[numPlayers];
        
        // The first two players start in opposite corners, and a third and fourth take the
        // remaining two.
        playerPositions[0] = Position.create(0, 0);
        playerPositions[1] = Position.create(width - 1, height - 1);
        if(numPlayers >= 3) {
            playerPositions[2] = Position.create(0, height - 1);
        }
        if(numPlayers >= 4) {
            playerPositions[3] = Position.create(width - 1, 0);
        }
        
        //----------
        // create board
        //----------
        
        LufBoard res = new LufBoard();
         
        
        // The free tile is always LT, and the fixed positions are passed as the unmovable cells.
        res.setBoard(tileMatrix, TileType.LT, objectivePositions, playerPositions, 
                fixedPositions.toArray(new Position[0]));
        
        
        for(int i = 0; i < numPlayers; i++) {
            res.setPlayerObjectives(i, objectives.get(i));
        }
        
        addVisitorsToBoard(res);
        
        return res;


    }
    
    @Override
    public String toString() {
         return "OriginalBoardBuilder{players=" + numPlayers + "}";
    }
    
    /**
     * Reseeds the shared generator; it must be called before build to take effect.
     */
    public OriginalBoardBuilder setSeed(int seed) {
        rnd.setSeed(seed);
        return this;
    }
    
    /**
     * Builds a two-player board once, which prints the objective counts to standard output.
     */
    public static void main(String[] args) {
        new OriginalBoardBuilder().setNumPlayers(2).build();
    }
    
    
        
}
