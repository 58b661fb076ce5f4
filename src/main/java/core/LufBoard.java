/*
 * Models a rectangular grid of path tiles plus one spare free tile, with players and numbered
 * objectives sitting on tiles and a per-player set of objectives still to collect. setBoard builds
 * the grid. insertTile pushes the free tile into a row or column, shifting that line and making
 * the pushed-out tile the new free one. movePlayer relocates a player along connected tile exits.
 * Each change appends events to a queue that notifyVisitors replays to every registered visitor
 * and then clears. Reachability and paths come from tile exits through isTraversable, and copy,
 * equals and hashCode treat the grid, free tile, id counter and objectives as the board's state.
 */
package core;

import core.help.PosIterator;

import exceptions.IllegalBoardSettingsException;
import exceptions.IllegalMoveException;
import exceptions.IllegalPositionException;

import interfaces.Board;
import interfaces.Tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import tools.ArrayTools;
import tools.BreadthFirstIter;
import tools.TileTools;

public class LufBoard implements Board {


    /**
     * Next id to hand out. setBoard gives the free tile the first one and then the grid tiles in
     * column-major order, and the counter keeps growing across repeated setBoard calls.
     */
    private int currentId = 0;
    private int width;
    private int height;
    private StandardTile[][] tiles;
    private StandardTile freeTile;
    /**
     * Player ids still in play, in turn order. setBoard fills it as 0..n-1 and removePlayer
     * replaces it with a shorter array.
     */
    private int[] playerOrder;

    /**
     * Most recent insertion, kept so checkMove can reject a move that pushes the same line
     * straight back.
     */
    private TileMove lastMove = null;

    /**
     * Registered visitors receive every queued event on the next notifyVisitors call, in
     * registration order.
     */
    public void addVisitor(LufBoardEvent.Visitor visitor) {
        visitors.add(visitor);
    }
    
    //Keeps Players&Objectives
    public void setPlayerObjectives(int player, Collection<Integer> objectives){
        // The objectives are copied into a fresh TreeSet, so later changes to the caller's
        // collection do not reach the board, and a second call for the same player replaces the
        // earlier set.
        playerObjectives.put(player, new TreeSet<>(objectives));
    }
    
    /**
     * Collects the intersection of the player's outstanding objectives and those lying on the
     * player's current tile, removing them from both. Example: outstanding {1,4} and tile {4,7}
     * give {4}; the tile keeps {7} and the player keeps {1}. An event is queued even when nothing
     * is collected.
     */
    public Set<Integer> collectObjectives(int player){
        Position pos = getPlayerPosition(player);
        StandardTile tile = tiles[pos.x][pos.y];
        Set<Integer> collected =  new TreeSet<Integer>();
        Collection<Integer> objectives = getPlayerObjectives(player);
        for(Integer i : objectives){
            if(tile.getObjectives().contains(i)){                
                tile.removeObjective(i);
                collected.add(i);
            }
        }        
        // Removal happens after the loop because removing from objectives while the for-each walks
        // it would break the iteration.
        objectives.removeAll(collected);
        
        eventQueue.add(new LufBoardEvent.CollectObjectives(player, tile.getId(), ArrayTools.intArray(collected)));
        notifyVisitors();
        return collected;
    }

    /**
     * Takes the caller's choice of objectives and only checks that all of them lie on the player's
     * tile. Unlike the single-argument form, it leaves the player's outstanding set in
     * playerObjectives untouched. An empty set passes the check and still queues an event.
     */
    public void collectObjectives(int player, Set<Integer> objectives) {
        Position pos = getPlayerPosition(player);
        StandardTile tile = tiles[pos.x][pos.y];        
        if(tile.getObjectives().containsAll(objectives) == false){
            throw new IllegalMoveException("Collected objectives that are not on the current tile.");
        }
        objectives.forEach(tile::removeObjective);
        eventQueue.add(new LufBoardEvent.CollectObjectives(player, tile.getId(), ArrayTools.intArray(objectives)));
        notifyVisitors();
    }
    
    /**
     * Returns the live set stored for the player, so removals made by collectObjectives show
     * through it. A player never given objectives yields null.
     */
    public Collection<Integer> getPlayerObjectives(int player){
        return playerObjectives.get(player);
    }
    
    /**
     * Returns the board's own map rather than a copy, so changes made through it alter this board.
     */
    public HashMap<Integer, Set<Integer>> getPlayerObjectives(){
        return playerObjectives;
    }
    private HashMap<Integer,Set<Integer>> playerObjectives = new HashMap<>();
    
    /**
     * Events wait here until the next notifyVisitors, which is the only place they are delivered
     * and discarded.
     */
    private LinkedList<LufBoardEvent> eventQueue = new LinkedList<>();
    private LinkedList<LufBoardEvent.Visitor> visitors = new LinkedList<>();

    /**
     * Sizes the grid but leaves every tile null until setBoard or copy fills it.
     */
    public LufBoard(int width, int height) {
        assert (width >= 1 && height >= 1);
        this.width = width;
        this.height = height;
        this.tiles = new StandardTile[width][height];
    }

    /**
     * With width and height at -1, checkCoordinates rejects every coordinate, so getTile fails
     * until setBoard sets real dimensions.
     */
    public LufBoard() {
        this.width = -1;
        this.height = -1;
        this.tiles = null;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public StandardTile getTile(int x, int y) {
        checkCoordinates(x, y);

        return tiles[x][y];
    }

    private void checkCoordinates(Position pos) {
        checkCoordinates(pos.x, pos.y);
    }

    /**
     * Accepts 0 <= x < width and 0 <= y < height; on a 7x7 board, (7,0) and (0,-1) both throw.
     */
    private void checkCoordinates(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalPositionException(x, y);
        }
    }

    /**
     * Rebuilds the whole board from the arguments: ids, tiles, player positions and objectives.
     * Player i is placed at playerPositions[i] and objective i at objectivePositions[i]. The
     * NewBoard and NewTile events are sent to visitors at the end.
     */
    public void setBoard(TileType[][] tileMatrix, TileType freeTile, Position[] objectivePositions, Position[] playerPositions, Position[] unmovableTiles) throws IllegalBoardSettingsException {

        if (freeTile == null) {
            throw new IllegalBoardSettingsException("The free tile can not be null.");
        }
        // The free tile is created before the remaining null checks, so a call rejected below has
        // already replaced it and used up one id.
        this.freeTile = new StandardTile(currentId++, freeTile);

        if (tileMatrix == null) {
            throw new IllegalBoardSettingsException("The tile matrix can not be null.");
        }
        if (objectivePositions == null) {
            throw new IllegalBoardSettingsException("The objectives array can not be null.");
        }

        if (playerPositions == null) {
            throw new IllegalBoardSettingsException("The players array can not be null.");
        }

        this.width = tileMatrix.length;
        if (this.width == 0) {
            throw new IllegalBoardSettingsException("Width can not be 0.");
        }
        // Height comes from the first column only, so every column of tileMatrix is expected to
        // have that same length.
        this.height = tileMatrix[0].length;
        if (this.height == 0) {
            throw new IllegalBoardSettingsException("Height can not be 0.");
        }

        this.tiles = new StandardTile[width][height];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                this.tiles[x][y] = new StandardTile(currentId++, tileMatrix[x][y]);
            }
        }

        try {
            // Turn order starts as the identity; three players give {0,1,2}.
            this.playerOrder = new int[playerPositions.length];

            for (int i = 0; i < this.playerOrder.length; i++) {
                this.playerOrder[i] = i;
            }

            for (int i = 0; i < playerPositions.length; i++) {
                Position position = playerPositions[i];

                checkCoordinates(position);

                this.tiles[position.x][position.y].addPlayer(i);
            }

            for (int i = 0; i < objectivePositions.length; i++) {
                Position position = objectivePositions[i];
                checkCoordinates(position);
                this.tiles[position.x][position.y].addObjective(i);
                assert (tiles[position.x][position.y].getObjectives().contains(i));
            }

        } catch (IllegalPositionException ex) {
            // An out-of-range player or objective position surfaces as a board-settings error
            // wrapping the position error.
            throw new IllegalBoardSettingsException(ex);
        }

        // Diese Felder können nicht verschoben werden: 
        if (unmovableTiles != null) {
            for (Position position : unmovableTiles) {
                try {
                    getTile(position.x, position.y).setMovable(false);
                } catch (IndexOutOfBoundsException e) {
                    throw new IllegalBoardSettingsException("An unmovable tile position has an invalid coordinate:[" + position.x + "," + position.y + "]");
                }
            }
        }
        // Events are queued only after tiles, players, objectives and movability are all in place,
        // so the NewTile events describe the finished board.
        generateNewBoardEvents();
        notifyVisitors();
    }

    private void generateNewBoardEvents() {
        eventQueue.add(new LufBoardEvent.NewBoard(width, height));
        // The free tile is announced at (0,0) with both flags true, while grid tiles below pass
        // false and their own movability.
        eventQueue.add(new LufBoardEvent.NewTile(freeTile.getId(), 0, 0, new int[0], new int[0], freeTile.getType(), true, true));

        for (int x = 0; x < this.width; x++) {
            for (int y = 0; y < this.height; y++) {
                StandardTile tile = this.tiles[x][y];
                eventQueue.add(new LufBoardEvent.NewTile(tile.getId(), x, y,
                        ArrayTools.intArray(tile.getObjectives()), ArrayTools.intArray(tile.getPlayers()),
                        tile.getType(), false, tile.isMovable()));
            }
        }
    }

    /**
     * Each visitor is walked through the whole queue in order before the next visitor starts. The
     * queue is cleared afterwards, so with no visitors registered the events are simply dropped.
     */
    private void notifyVisitors() {

        for (LufBoardEvent.Visitor visitor : visitors) {
            Iterator<LufBoardEvent> it = eventQueue.iterator();
            while (it.hasNext()) {
                it.next().accept(visitor);
            }
        }

        eventQueue.clear();
    }

    /**
     * Entry and exit lie at opposite ends of the chosen line. LEFT enters at x=0 and exits at
     * x=width-1, TOP enters at y=0 and exits at y=height-1, and RIGHT and BOTTOM mirror these.
     */
    public void insertTile(TileMove move) throws IllegalMoveException {
        checkMove(move);

        Position entryPos, exitPos;
        if (move.boardEdge == BoardEdge.LEFT) {
            entryPos = new Position(0, move.position);
            exitPos = new Position(width - 1, move.position);
        } else if (move.boardEdge == BoardEdge.RIGHT) {
            entryPos = new Position(width - 1, move.position);
            exitPos = new Position(0, move.position);
        } else if (move.boardEdge == BoardEdge.TOP) {
            entryPos = new Position(move.position, 0);
            exitPos = new Position(move.position, height - 1);
        } else {
            assert (move.boardEdge == BoardEdge.BOTTOM);
            entryPos = new Position(move.position, height - 1);
            exitPos = new Position(move.position, 0);
        }

        //raw tile insertion (without players)
        eventQueue.add(new LufBoardEvent.InsertFreeTile(freeTile.getId(), TileTools.calculateRotation(freeTile.getType(), move.orientation),
                entryPos, move.boardEdge));

        //free tile insertion
        freeTile.setType(move.orientation);
        // By here the free tile already carries move.orientation. The InsertFreeTile event above
        // took its rotation from the old type, which is why it is queued before setType.
        StandardTile insertTile = this.freeTile;
        // Holds the players standing on a tile pushed off the board; they reappear on the tile
        // placed at the entry.
        Set<Integer> spillOver = new TreeSet<>();

        StandardTile exitTile;
        // Each round shifts the line one step toward the exit and places insertTile at the entry.
        // If insertTile is BLANK, pushed-off players cannot land on it, so the tile just pushed
        // out becomes the next tile to insert and the line shifts again. The loop ends after a
        // round that pushes out no players.
        do {
            exitTile = tiles[exitPos.x][exitPos.y];
            spillOver.addAll(exitTile.removePlayers());

            // Walks from the exit opposite to the edge's mx/my, so each visited tile is copied
            // into the previous slot, one step nearer the exit; the slot where the walk ends
            // receives insertTile.
            PosIterator it = new PosIterator(exitPos, -move.boardEdge.mx, -move.boardEdge.my, this.width, this.height);
            assert (it.hasNext()); //can not be empty because we had exit tile

            Position last = it.next();
            Position current;

            //shift all tiles one position and mark them
            while (it.hasNext()) {
                current = it.next();
                StandardTile currentTile = tiles[current.x][current.y];
                tiles[last.x][last.y] = currentTile;
                eventQueue.add(new LufBoardEvent.MoveTile(currentTile.getId(), last));

                last = current;
            }

            //set last pos to new tile
            tiles[last.x][last.y] = insertTile;

            // A BLANK tile gets no MoveTile event and never receives players; only a non-BLANK
            // inserted tile takes the spilled players and empties the spill set.
            if (insertTile.getType() != TileType.BLANK) {
                eventQueue.add(new LufBoardEvent.MoveTile(insertTile.getId(), last));

                //move players one tile
                insertTile.addPlayers(spillOver);
                for (Integer playerId : spillOver) {
                    eventQueue.add(new LufBoardEvent.MovePlayer(playerId, insertTile.getId(), entryPos));
                }
                spillOver.clear();
            } else {
                insertTile = exitTile;
            }

        } while (!spillOver.isEmpty());

        //set exit tile to new free
        freeTile = exitTile;
        // The last tile pushed out is now the free tile. Its event names the exit position and the
        // edge given by boardEdge.other().
        eventQueue.add(new LufBoardEvent.MakeTileFree(freeTile.getId(), exitPos,
                move.boardEdge.other()));

        // Recorded only after the move has gone through, for the revert check in checkMove.
        lastMove = move;
        notifyVisitors();
    }

    /**
     * Checks reachability before touching any tile, so a refused move leaves the board unchanged
     * apart from the dumpBoard printout.
     */
    public void movePlayer(int player, Position targetPosition) {
        Position playerPosition = getPlayerPosition(player);

        if (playerPosition == null) {
            throw new IllegalMoveException("Player " + player + " not on board");
        }

        if (!isReachable(playerPosition, targetPosition)) {
            dumpBoard();
            throw new IllegalMoveException("Cannot move player from " + playerPosition + " to " + targetPosition);
        }

        StandardTile startTile = tiles[playerPosition.x][playerPosition.y];
        StandardTile targetTile = tiles[targetPosition.x][targetPosition.y];

        startTile.removePlayer(player);
        targetTile.addPlayer(player);

        // findPath runs after the player sets have changed, but it depends only on tile exits, so
        // it still traces the route from the old position.
        eventQueue.add(new LufBoardEvent.MovePlayer(player, targetTile.getId(), targetPosition.copy(),
                findPath(playerPosition, targetPosition).toArray(new Position[0]))
        );

        notifyVisitors();
    }

    /**
     * Searches outward from from, recording for each newly reached position the position it was
     * reached from, then walks those parent links back from to. The next position is taken from a
     * HashSet, so the result is a connected path but not necessarily the shortest one. The target
     * must be reachable, as movePlayer ensures with isReachable, because the backward walk needs a
     * parent chain.
     */
    public ArrayList<Position> findPath(Position from, Position to) {
        checkCoordinates(from);
        checkCoordinates(to);

        ArrayList<Position> res = new ArrayList<>();
        if (from.equals(to)) {
            res.add(from);
            return res;
        }

        HashSet<Position> visited = new HashSet<>();
        HashSet<Position> active = new HashSet<>();
        HashMap<Position, Position> parents = new HashMap<>();

        // from maps to itself; the backward walk stops as soon as it reaches from, so this entry
        // is never followed.
        parents.put(from, from);
        active.add(from);
        while (!active.isEmpty()) {
            Position current = active.iterator().next();
            active.remove(current);

            boolean reached = false;
            Position[] candidates = getNeighbours(current);
            // reached only cuts short the scan of the current position's neighbours; the outer
            // loop keeps going until no active positions remain.
            for (int i = 0; i < candidates.length && !reached; i++) {
                if (!visited.contains(candidates[i]) && isTraversable(current, candidates[i])) {
                    active.add(candidates[i]);
                    parents.put(candidates[i], current);
                    visited.add(candidates[i]);
                    reached = (candidates[i].equals(to));
                }
            }
        }

        //find path by walking backwards
        //example: walk from 6 to 1
        //res_0: [6]
        //res_1: [3,6]
        //res_2: [2,3,6]
        //res_3: [1,2,3,6]
        res.add(0, to.copy());
        // Each step prepends the parent of the current head until from is at the front.
        while (!res.get(0).equals(from)) {
            res.add(0, parents.get(res.get(0).copy()));
        }

        assert (res.get(0).equals(from));
        assert (res.get(res.size() - 1).equals(to));

        return res;
    }

    /**
     * This method is equivalent to findPath without the path.
     */
    public boolean isReachable(Position from, Position to) {
        checkCoordinates(from);
        checkCoordinates(to);

        if (from.equals(to)) {
            return true;
        }

        // The expand function yields only the neighbours that isTraversable connects to mid, and
        // the loop below stops at the first position equal to to.
        BreadthFirstIter<Position> it = new BreadthFirstIter<>(from, new BreadthFirstIter.Expand<Position>() {
            @Override
            public List<Position> expand(Position mid) {
                ArrayList<Position> res = new ArrayList<>();
                Position[] candidates = getNeighbours(mid);

                for (int i = 0; i < candidates.length; i++) {
                    if (isTraversable(mid, candidates[i])) {
                        res.add(candidates[i]);
                    }
                }

                return res;
            }
        });

        boolean isReachable = false;
        while (it.hasNext() && (!isReachable)) {
            isReachable = it.next().equals(to);
        }

        return isReachable;
    }

    /**
     * Two positions connect only if they are equal, or orthogonally adjacent with both tiles open
     * toward each other.
     */
    public boolean isTraversable(Position from, Position to) {
        //trivial cases
        if (from.equals(to)) {
            return true;
        }
        if (Math.abs(from.x - to.x) + Math.abs(from.y - to.y) != 1) {
            return false;
        }
        // After the swap, from is the left or upper tile, so only its right or bottom exit and
        // to's left or top exit need checking. Example: (3,1)->(2,1) becomes from (2,1), to (3,1),
        // which needs a right exit on (2,1) and a left exit on (3,1).
        if (from.x > to.x || from.y > to.y) { //swap
            Position temp = from;
            from = to;
            to = temp;
        }

        Tile fromTile = tiles[from.x][from.y];
        Tile toTile = tiles[to.x][to.y];
        if (from.x != to.x) { //horizontal
            return TileTools.hasExitRight(fromTile.getType()) && TileTools.hasExitLeft(toTile.getType());
        } else { //vertical
            return TileTools.hasExitBottom(fromTile.getType()) && TileTools.hasExitTop(toTile.getType());
        }
    }

    /**
     * Returns up to four orthogonal neighbours inside the grid; a corner such as (0,0) gets only
     * (1,0) and (0,1).
     */
    private Position[] getNeighbours(Position pos) {
        ArrayList<Position> res = new ArrayList<>();

        if (pos.x + 1 < width) {
            res.add(Position.create(pos.x + 1, pos.y));
        }
        if (pos.x - 1 >= 0) {
            res.add(Position.create(pos.x - 1, pos.y));
        }
        if (pos.y + 1 < height) {
            res.add(Position.create(pos.x, pos.y + 1));
        }
        if (pos.y - 1 >= 0) {
            res.add(Position.create(pos.x, pos.y - 1));
        }
        return res.toArray(new Position[res.size()]);

    }

    /**
     * Scans column by column and returns the first tile holding the player, or null when the
     * player is on no tile.
     */
    public Position getPlayerPosition(int player) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Tile tile = tiles[x][y];
                if (tile.getPlayers().contains(player)) {
                    return Position.create(x, y);
                }
            }
        }
        return null;
    }

    /**
     * Same scan for an objective; it returns null once the objective has been collected and
     * removed from its tile.
     */
    public Position getObjectivePosition(int objective) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Tile tile = tiles[x][y];
                if (tile.getObjectives().contains(objective)) {
                    return Position.create(x, y);
                }
            }
        }
        return null;
    }

    /**
     * Runs the same checks as insertTile but reports them as a boolean, and changes nothing.
     */
    public boolean isMoveLegal(TileMove move) {
        try {
            checkMove(move);
            return true;
        } catch (IllegalMoveException ex) {
            return false;
        }
    }

    /**
     * Rejects a move on edge lastMove.boardEdge.other() at the same index as the last move. It
     * also rejects an index outside 0..width-1 for TOP/BOTTOM or 0..height-1 for LEFT/RIGHT, a
     * line containing an unmovable tile, or an orientation that is not a rotation of the free
     * tile.
     */
    private void checkMove(TileMove move) throws IllegalMoveException {
        if (lastMove != null && move.position == lastMove.position && move.boardEdge == lastMove.boardEdge.other()) {
            throw new IllegalMoveException("This move reverts the last move.");
        }

        int toCompare = -1;
        String rowOrColumn = null;

        switch (move.boardEdge) {
            case TOP:
            case BOTTOM:
                toCompare = width;
                rowOrColumn = "column";
                break;

            case RIGHT:
            case LEFT:
                toCompare = height;
                rowOrColumn = "row";
                break;
        }
        assert (toCompare != -1);

        //position exits:
        if (move.position >= 0 && move.position < toCompare) {
            switch (move.boardEdge) {

                case TOP:
                case BOTTOM:
                    for (int y = 0; y < height; y++) {
                        if (!tiles[move.position][y].isMovable()) {
                            throw new IllegalMoveException("The column " + move.position + " contains an unmovable tile.");
                        }
                    }
                    break;

                case RIGHT:
                case LEFT:
                    for (int x = 0; x < width; x++) {
                        if (!tiles[x][move.position].isMovable()) {
                            throw new IllegalMoveException("The row " + move.position + " contains an unmovable tile.");
                        }
                    }
                    break;
            }

            if (!isTileTypeRotationOfFreeTile(move.orientation)) {
                throw new IllegalMoveException("The tile inserted is not a valid rotation of the free tile.");
            }
        } else {
            throw new IllegalMoveException("The " + rowOrColumn + " " + move.position + " does not exits and thus can not be moved.");
        }
    }

    //returns true if the current free tile can be rotated to to become the inserted tile
    private boolean isTileTypeRotationOfFreeTile(TileType orientation) {
        // Types match if identical, or if both are curves, both straights or both tees; any other
        // type must match exactly.
        TileType freeTileType = getFreeTile().getType();
        if (freeTileType == orientation) {
            return true;
        }

        //note that curve is included. The rotation change is therefore encapsulated
        if ((TileType.isCurve(freeTileType) && TileType.isCurve(orientation))
                || (TileType.isStraight(freeTileType) && TileType.isStraight(orientation))
                || (TileType.isTee(freeTileType) && TileType.isTee(orientation))) {
            return true;
        }

        return false;
    }

    @Override
    public Tile getFreeTile() {
        return freeTile;
    }

    /**
     * Removes the player from every tile and from the turn order, keeping the others in order;
     * {0,1,2} without 1 becomes {0,2}. The id is expected to appear exactly once in playerOrder,
     * since the new array is one slot shorter.
     */
    public void removePlayer(int playerId) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Tile tile = tiles[x][y];
                tile.removePlayer(playerId);
            }
        }

        int[] newPlayerOrder = new int[playerOrder.length - 1];
        int c = 0;
        for (int player : playerOrder) {
            if (player != playerId) {
                newPlayerOrder[c] = player;
                c++;
            }
        }
        playerOrder = newPlayerOrder;

        eventQueue.add(new LufBoardEvent.KillPlayer(playerId));
        notifyVisitors();
    }

    public int[] getPlayerOrder() {
        return this.playerOrder;
    }

    /**
     * Tiles, free tile, last move and objective sets are copied, while playerOrder is shared with
     * this board. The copy starts with no visitors and an empty event queue. Its objective sets
     * are HashSets, which still compare equal to the original TreeSets.
     */
    public LufBoard copy() {
        LufBoard res = new LufBoard(this.width, this.height);

        for (int x = 0; x < this.width; x++) {
            for (int y = 0; y < this.height; y++) {
                res.tiles[x][y] = this.tiles[x][y].copy();
            }
        }

        if (this.lastMove != null) {
            res.lastMove = new TileMove(this.lastMove);
        }

        res.currentId = this.currentId;
        res.playerOrder = this.playerOrder;

        res.freeTile = this.freeTile.copy();
        
        res.playerObjectives = new HashMap<>();
        for(Map.Entry<Integer, Set<Integer>> entry : this.playerObjectives.entrySet()){
            HashSet<Integer> values = new HashSet<>(entry.getValue());
            res.playerObjectives.put(entry.getKey(), values);
        }

        return res;
    }

    /**
     * Prints the grid to standard output with column and row headers; movePlayer calls it just
     * before refusing a move.
     */
    private void dumpBoard() {
        System.out.println("");
        System.out.println("");
        System.out.print("     ");
        for (int x = 0; x < this.width; x++) {
            if (x < 10) {
                System.out.print(" " + x + " ");
            } else {
                System.out.print(x + " ");
            }
        }
        System.out.println();
        for (int y = 0; y < this.height; y++) {
            if (y < 10) {
                System.out.print("  " + y + "  ");
            } else if (y < 100) {
                System.out.print(" " + y + "  ");
            } else {
                System.out.print(y + "  ");
            }
            for (int x = 0; x < this.width; x++) {
                System.out.print(TileTools.toCharacter(this.tiles[x][y].getType(), this.tiles[x][y].isMovable()));
            }
            System.out.println("");
        }
        System.out.println("");
    }

    /**
     * Uses the same fields as equals (id counter, size, tiles, free tile and player objectives),
     * so equal boards hash equally. Both ignore player order, last move and visitors.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + this.currentId;
        hash = 97 * hash + this.width;
        hash = 97 * hash + this.height;
        hash = 97 * hash + Arrays.deepHashCode(this.tiles);
        hash = 97 * hash + (this.freeTile != null ? this.freeTile.hashCode() : 0);
        hash = 97 * hash + (this.playerObjectives != null ? this.playerObjectives.hashCode() : 0);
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
        final LufBoard other = (LufBoard) obj;
        if (this.currentId != other.currentId) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (!Arrays.deepEquals(this.tiles, other.tiles)) {
            return false;
        }
        // Treats two null free tiles as equal and otherwise defers to the tile's equals; the
        // objectives map below is compared the same way.
        if (this.freeTile != other.freeTile && (this.freeTile == null || !this.freeTile.equals(other.freeTile))) {
            return false;
        }
        if (this.playerObjectives != other.playerObjectives && (this.playerObjectives == null || !this.playerObjectives.equals(other.playerObjectives))) {
            return false;
        }
        return true;
    }  
    
    /**
     * Columns 10 and above are labelled with letters, so column 12 shows as 'C'. Row headers are
     * padded to a fixed width, and the tile ids follow in column-major order.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("\n     ");
        for (int x = 0; x < width; x++) {
            if (x < 10) {
                res.append(x);
            } else {
                res.append((char) ('A' + (x - 10))); // A,B,C,...
            }
        }
        res.append("\n");
        for (int y = 0; y < this.height; y++) {
            if (y < 10) {
                res.append("  ").append(y).append("  ");
            } else if (y < 100) {
                res.append(" ").append(y).append("  ");
            } else {
                res.append(y).append("  ");
            }
            for (int x = 0; x < this.width; x++) {
                res.append(TileTools.toCharacter(this.tiles[x][y].getType(), this.tiles[x][y].isMovable()));
            }
            res.append("\n");
        }
        res.append("Free: ").append(TileTools.toCharacter(this.freeTile.getType(), true));
        res.append("\n");
        res.append("Tile ids: ");
        for (int x = 0; x < this.width; x++) {
            for (int y = 0; y < this.height; y++) {
                res.append(this.tiles[x][y].getId()).append(",");
            }
        }
        res.append("\n");
        return res.toString();
    }
}
