/*
 * Builds a LufBoard from tiles and objectives given one by one. The constructor fills the grid
 * with LTRB, and set and fill then paint cells with the current brush. Players are numbered in the
 * order they are added, and addObjectives always attaches to the most recently added player, so
 * each addPlayer must come before its objectives. build passes the grid, free tile, objective
 * positions, player positions and unmovable set to setBoard, then gives each player its list of
 * objective ids.
 */
package setup;

import core.LufBoard;
import core.Position;
import core.TileType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A board builder that allows manually setting each field on the board.
 * <p>
 * This is mostly useful for unit testing, but can be useful to generate
 * specialised test cases.
 *
 */
public class ManualBoardBuilder extends BoardBuilder{

    private final int width;
    private final int height;

    /**
     * Indexed [x][y], so the first index runs over the width and the second over the height.
     */
    private TileType[][] tiles;
    /**
     * Stays null unless set is called with x equal to -1.
     */
    private TileType freeTile;
    private TileType brush = TileType.BLANK;
    private ArrayList<Position> objectives = new ArrayList<>();
    /**
     * Keyed by player index; each value holds indices into the objectives list.
     */
    private HashMap<Integer, ArrayList<Integer>> objectivesPerPlayer = new HashMap<>();
    private ArrayList<Position> players = new ArrayList<Position>();
    private Set<Position> unmovable = new HashSet<Position>();

    public ManualBoardBuilder(int width, int height) {
        this.width = width;
        this.height = height;
        this.tiles = new TileType[width][height];
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                tiles[x][y] = TileType.LTRB;
            }
        }
    }

    public ManualBoardBuilder addPlayer(Position pos) {
        players.add(pos.copy());
        // The key is the new player's index, so the second call creates the entry for key 1.
        objectivesPerPlayer.put(players.size()-1, new ArrayList<Integer>());
        return this;
    }

    public ManualBoardBuilder addPlayer(int x, int y) {
        return addPlayer(Position.create(x, y));
    }

    public ManualBoardBuilder addObjectives(Position... playerObjectives) {
        // Needs at least one prior addPlayer; otherwise the lookup uses key -1, gets null, and the
        // first add throws a NullPointerException.
        ArrayList<Integer> playerList = objectivesPerPlayer.get(players.size()-1);
        for(int i = 0; i < playerObjectives.length; i++) {
            Position objectivePos = playerObjectives[i];
            // Ids are positions in the shared list, so they run on across players: two objectives
            // for player 0 and then one for player 1 get ids 0, 1 and 2.
            int objectiveId = objectives.size();
            objectives.add(objectivePos);
            playerList.add(objectiveId);
        }
        return this;
    }

    public ManualBoardBuilder setUnmovable(Position pos) {
        unmovable.add(pos);
        return this;
    }

    public ManualBoardBuilder setMovable(Position pos) {
        unmovable.remove(pos);
        return this;
    }

    public ManualBoardBuilder fillRow(int y) {
        return fill(0, y, width, 1);
    }

    public ManualBoardBuilder fillColumn(int x) {
        return fill(x, 0, 1, height);
    }

    /**
     * Paints the rectangle from x to x+w-1 and y to y+h-1; any cell outside the grid throws
     * ArrayIndexOutOfBoundsException.
     */
    public ManualBoardBuilder fill(int x, int y, int w, int h) {
        for(int ix = x; ix < x + w; ix++) {
            for(int iy = y; iy < y + h; iy++) {
                tiles[ix][iy] = brush;
            }
        }
        return this;
    }

    public ManualBoardBuilder fill() {
        return fill(0, 0, width, height);
    }
    
    public ManualBoardBuilder set(int x, int y) {
        // An x of -1 sets the free tile instead of a grid cell, and y is then ignored.
        if(x == -1) {
            freeTile = brush;
            return this;
        } else {
            this.tiles[x][y] = brush;
            return this;
        }
    }

    public ManualBoardBuilder set(Position pos) {
        return set(pos.x, pos.y);
    }


    public ManualBoardBuilder setBrush(TileType brush) {
        this.brush = brush;
        return this;
    }
    
    
    

    @Override
    public LufBoard build() {
        LufBoard board = new LufBoard();
        board.setBoard(tiles, freeTile, objectives.toArray(new Position[0]),
                players.toArray(new Position[0]),
                unmovable.toArray(new Position[0]));
        // Every index here has an entry because addPlayer creates one for each player.
        for(int i = 0; i < players.size(); i++) {
            ArrayList<Integer> playerList = objectivesPerPlayer.get(i);
            board.setPlayerObjectives(i, playerList); 
        }
        
        this.addVisitorsToBoard(board);
        return board;
    }
    
    
    
}
