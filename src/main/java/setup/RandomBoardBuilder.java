/*
 * Generates a random board in which each cell's tile type is drawn from a tile distribution chosen
 * through the chainable dense, sparse and verySparse setters, with sparse as the default.
 * Objective ids are shuffled and split evenly among players. Each objective and each player start
 * is then placed on a randomly drawn non-blank cell. A random set of fixed positions is thinned so
 * that no two diagonal neighbours stay fixed, and the free tile is drawn from the same
 * distribution. All random draws here come from one Random, so calling setSeed before building
 * fixes them.
 */
package setup;

import core.LufBoard;
import core.Position;
import core.TileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import tools.TileTools;

/**
 * Randomly generate a board. Allows randomising general board setup as well
 * as different features of it.
 *
 */
public class RandomBoardBuilder extends ProceduralBoardBuilder {

    /**
     * Seeded from the clock, so draws differ between runs unless setSeed is called.
     */
    private Random rnd = new Random(System.currentTimeMillis());
    
    /**
     * Replaced by the dense, sparse and verySparse setters, which return this for chaining.
     */
    private TileDistribution dist = TileDistribution.sparse();
    
    public RandomBoardBuilder setSeed(long seed) {
        rnd.setSeed(seed);
        return this;
    }
    
    public RandomBoardBuilder dense() {
        this.dist = TileDistribution.dense();
        return this;
    }
    
    public RandomBoardBuilder sparse() {
        this.dist = TileDistribution.sparse();
        return this;
    }
    
    public RandomBoardBuilder verySparse() {
        this.dist = TileDistribution.verySparse();
        return this;
    }
    
    @Override
    protected LufBoard buildInternal(LufBoard res) {

        TileType[] allTiles = TileType.values();
 
        
        // Stored x-major as [x][y]; the non-blank count bounds the duplicate check when objectives
        // are placed.
        TileType[][] tileMatrix = new TileType[width][height];
        int nonBlankTiles = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {              
                tileMatrix[x][y] = dist.sample(rnd);
                
                if(tileMatrix[x][y] != TileType.BLANK) {
                    nonBlankTiles++;
                }
            }
        }

        int minDim = Math.min(width, height);
        int maxDim = Math.max(width, height);
        
        int numFields = width * height;
        
        // The bound is exclusive, so between 0 and minDim/2 - 1 fixed tiles are requested; e.g. a
        // 7 by 9 board gives 0 to 2.
        int numFixedTiles = rnd.nextInt(minDim / 2);   
        int objPerPlayer = numObjectives;
        
        
 
        // Guarantees at least one objective per player even when numObjectives is zero or
        // negative.
        objPerPlayer = Math.max(1, objPerPlayer);
        
        ArrayList<Integer> allObjectives = new ArrayList<Integer>();
        
        for (int i = 0; i < objPerPlayer * numPlayers; i++) {
            allObjectives.add(i);
        }

        // Shuffling before slicing gives each player a random set of ids rather than a consecutive
        // block.
        Collections.shuffle(allObjectives, rnd);

        //list of objectives
        ArrayList<ArrayList<Integer>> objectives = new ArrayList<>();
        
        // Player p takes slots p*objPerPlayer through (p+1)*objPerPlayer-1 of the shuffled list;
        // e.g. with 2 objectives each, player 1 gets slots 2 and 3.
        for (int p = 0; p < numPlayers; p++) {
            ArrayList<Integer> d = new ArrayList<>();
            for (int i = p * objPerPlayer; i < (p + 1) * objPerPlayer; i++) {
                d.add(allObjectives.get(i));
            }
            objectives.add(d);
        }

        //distribute objectives
        Position[] objectivePositions = new Position[allObjectives.size()];
  
        for (ArrayList<Integer> objList : objectives) {
            //if not enough field, we might try assigning an objective to the same positio more than once
            //therefore, check to prevent that while free non-blank fields remain
            //TODO: re-consider whether to allow this case
            HashSet<Position> taken = new HashSet<>();
            for(Integer objId : objList) {
                Position pos = new Position(rnd.nextInt(width), rnd.nextInt(height));
                // Redraws until the cell is non-blank. The taken set is per player, so only one
                // player's own objectives are kept apart. Once that set's size reaches the number
                // of non-blank cells, repeats are accepted so the loop can end.
                while(tileMatrix[pos.x][pos.y] == TileType.BLANK
                        || (taken.contains(pos) && taken.size() < nonBlankTiles)) {
                    pos.x = rnd.nextInt(width);
                    pos.y = rnd.nextInt(height);
                }
                taken.add(pos);
                objectivePositions[objId] = pos;
            }
        }

        //distribute players
        ArrayList<Position> playerPositions = new ArrayList<>();
        for (int i = 0; i < numPlayers; i++) {
            Position pos = new Position(rnd.nextInt(width), rnd.nextInt(height));
            // Starts only need a non-blank cell, so players may share a cell with each other or
            // with objectives.
            while(tileMatrix[pos.x][pos.y] == TileType.BLANK) {
                pos.x = rnd.nextInt(width);
                pos.y = rnd.nextInt(height);
            }
            playerPositions.add(pos);
        }

        

        HashSet<Position> fixedTiles = new HashSet<>();
        fixedTiles.addAll(Arrays.asList(randomPositions(numFixedTiles)));

        // Corner positions of a 2x2 window, updated in place for each window and used only for set
        // lookups.
        Position topLeft = new Position(0, 0);
        Position topRight = new Position(0, 0);
        Position bottomLeft = new Position(0, 0);
        Position bottomRight = new Position(0, 0);

        //prevent fixed pieces from creating isolated blocks
        for (int x = 0; x < width - 1; x++) {
            bottomLeft.x = x;
            topLeft.x = x;
            topRight.x = bottomRight.x = x + 1;
            for (int y = 0; y < height - 1; y++) {
                topRight.y = y;
                topLeft.y = y;
                bottomRight.y = y + 1;
                bottomLeft.y = y + 1;
                // When two diagonal corners of a window are both fixed, the lower one is dropped;
                // e.g. fixed (0,0) and (1,1) keep only (0,0).
                if (fixedTiles.contains(topLeft) && fixedTiles.contains(bottomRight)) {
                    fixedTiles.remove(bottomRight);
                }
                if (fixedTiles.contains(topRight) && fixedTiles.contains(bottomLeft)) {
                    fixedTiles.remove(bottomLeft);
                }
            }
        }

        // The free tile is drawn separately from the same distribution as the board.
        res.setBoard(tileMatrix, dist.sample(rnd), objectivePositions, playerPositions.toArray(new Position[0]),
                fixedTiles.toArray(new Position[0]));
        
        for (int i = 0; i < numPlayers; i++) {
            res.setPlayerObjectives(i, objectives.get(i));
        }

        return res;
    }
    
    private Position[] randomPositions(int numFixedTiles) {
        HashSet<Position> positions = new HashSet<>();
        // Draws that are equal as Positions collapse in the set, so fewer than numFixedTiles
        // positions may come back.
        for(int i = 0; i < numFixedTiles; i++) {
            Position pos = Position.create(rnd.nextInt(width), rnd.nextInt(height));
            positions.add(pos);
        }
        return positions.toArray(new Position[0]);
    }
    
    @Override
    public String toString() {
        return "RandomBoardBuilder{" + "width=" + width + ",height=" + height + ",rnd=" + rnd + '}';
    }
    
    /** Describes a distribution of tiles - i.e., the probabilities of the 
     * various possible tiles */
    private static class TileDistribution {
        
        //indexed by tile id
        private final float[] probabilites;

        private TileDistribution(float[] probabilities) {
            assert probabilities.length == TileType.values().length;
            this.probabilites = probabilities;
        }
        
        /**
         * Walks the cumulative distribution by subtracting each probability from a uniform draw
         * until it turns negative, then returns the tile that did so; e.g. with probabilities 0.5,
         * 0.3, 0.2 and a draw of 0.6, the remainder goes 0.1 then -0.2, so index 1 is chosen. If p
         * stays non-negative through every entry, the last tile is returned.
         */
        public TileType sample(Random rnd) {
            TileType[] values = TileType.values();
            float p = rnd.nextFloat();
            int i = 0;
            while(p >= 0 && i < values.length) {
                p -= probabilites[i];
                i++;
            }
            return TileType.values()[i-1];
        }
        
        public static TileDistribution uniform() {
            TileType[] values = TileType.values();
            float[] res = new float[values.length];
            for(int i = 0; i < res.length; i++) {
                // Every tile type gets 1/n of the mass.
                res[i] = 1F / values.length;
            }
            return new TileDistribution(res);
        }
        
        @Override
        public String toString() {
            // Lists each tile's probability by its character, then the total, which shows whether
            // the weights sum to 1.
            StringBuilder res = new StringBuilder();
            float sum = 0;
            for(TileType tileType : TileType.values()) {
                float prob = probabilites[tileType.ordinal()];
                res.append(TileTools.toCharacter(tileType, true))
                        .append(": ")
                        .append(prob)
                        .append("\n");
                sum += prob;
            }
            res.append("sum: ").append(sum);
            return res.toString();
        }
        
        /**
         * A lower edge probability favours tiles with fewer exits.
         */
        public static TileDistribution verySparse() {
            return fromEdgeProbablity(0.25f);
        }
        
        public static TileDistribution sparse() {
            return fromEdgeProbablity(0.35f);
        }
        
        public static TileDistribution dense() {
            return fromEdgeProbablity(0.6f);
        }
        
        /** create distribution where each exit has probability <code>p</code> */
        public static TileDistribution fromEdgeProbablity(float p) {
            TileType[] values = TileType.values();
            float[] res = new float[values.length];
            
            float sum = 0;
            for(int i = 0; i < res.length; i++) {
                int edges = TileTools.getNumExits(values[i]);
                // Each of the four sides is treated as an independent exit with probability p, so
                // a tile with e exits gets p^e(1-p)^(4-e); with p=0.25 a four-exit tile weighs
                // about 0.0039 and a no-exit tile about 0.316 before normalizing.
                res[i] = (float)(Math.pow(p, edges) * Math.pow(1 - p, 4 - edges));
                sum += res[i];
            }
            
            //normalize
            for(int i = 0; i < res.length; i++) {
                // Dividing by the total makes the weights sum to 1 over whatever tile types exist,
                // which sample relies on.
                res[i] /= sum;
            }
            
            return new TileDistribution(res);
        }
    }
    
    public static void main(String[] args) {
        // Prints the very sparse distribution along with its sum.
        TileDistribution dist = TileDistribution.fromEdgeProbablity(0.25f);
        System.out.println(dist);
    }
    
}
