package client.ai.data;

import core.BoardEdge;
import core.LufBoard;
import core.Position;
import core.StandardTile;
import core.TileMove;
import core.TileType;
import core.help.PosIterator;

import exceptions.IllegalBoardSettingsException;
import exceptions.IllegalMoveException;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import interfaces.Board;
import interfaces.Tile;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import tools.Probabilities;
import tools.TileTools;

/**
 * Fast board implementation
 */
public class FastBoard implements Board {

	private TileType[][] board;

	private boolean[][] isMovable;

	/**
	 * True iff all tiles in column doesn't have unmovable tiles
	 */
	private boolean[] isMovableCol;
	/**
	 * True iff all tiles in row doesn't have unmovable tiles
	 */
	private boolean[] isMovableRow;

	private Position[] playerPos;
	private Position[] objectivePos;

	private int width;

	private int height;

	private Tile freeTile;

	private Stack<Memento> mementoStack = new Stack<>();
	private TIntIntHashMap[] collectedObjectives;
	private int[] UFPositions;

	private TileMove forbiddenMove;

	public FastBoard(Board board, GameInfo info) {
		setBoard(board, info);
	}

	/**
	 *
	 * @param tileMatrix 2d array of tiles [x][y]
	 * @param freeTile
	 * @param objectivePositions positions of objectives. Index is objective id
	 * @param playerPositions positions of players. Index is player id
	 * @param unmovableTiles
	 * @throws IllegalBoardSettingsException
	 */
	public void setBoard(TileType[][] tileMatrix, TileType freeTile,
			Position[] objectivePositions, Position[] playerPositions,
			Position[] unmovableTiles) throws IllegalBoardSettingsException {
		LufBoard lufBoard = new LufBoard();
		lufBoard.setBoard(tileMatrix, freeTile, objectivePositions,
				playerPositions, unmovableTiles);
		setBoard(lufBoard, null);
	}

	private void setBoard(Board board, GameInfo info) {
		// Re-initialising a board with pending undo history would leave mementos pointing at
		// replaced state.
		assert (mementoStack.isEmpty());

		// A null board leaves every field unset. copy() relies on this and fills the fields
		// itself.
		if (board == null) return;

		if (info != null && info.lastMove != null) {
			// The reversal of the opponent's last insertion is forbidden, so it is stored with the
			// opposite edge.
			this.forbiddenMove = new TileMove(info.lastMove.position,
					info.lastMove.boardEdge.other(), TileType.BLANK);
		} else {
			// Position -1 matches no row or column, so no insertion is forbidden.
			this.forbiddenMove = new TileMove(-1, BoardEdge.LEFT, TileType.BLANK);
		}

		this.width = board.getWidth();
		this.height = board.getHeight();

		this.board = new TileType[width][height];

		this.UFPositions = new int[width * height];
		isMovable = new boolean[width][height];
		isMovableCol = new boolean[width];
		Arrays.fill(isMovableCol, true);
		isMovableRow = new boolean[height];
		Arrays.fill(isMovableRow, true);

		freeTile = board.getFreeTile();

		// Remember players and objectives during board scanning
		HashMap<Integer, Position> players = new HashMap<>();
		HashMap<Integer, Position> objectives = new HashMap<>();

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Tile tile = board.getTile(x, y);
				this.board[x][y] = tile.getType();
				isMovable[x][y] = tile.isMovable();

				// Entry in map => has player with id
				for (Integer player : tile.getPlayers()) {
					players.put(player, new Position(x, y));
				}

				// Entry in map => has objective with id
				for (Integer objective : tile.getObjectives()) {
					objectives.put(objective, new Position(x, y));
				}

				if (!tile.isMovable()) {
					isMovableCol[x] = false;
					isMovableRow[y] = false;
				}
			}
		}

		// Add objectives of free tile with position (-1, -1)
		for (Integer obj : board.getFreeTile().getObjectives()) {
			objectives.put(obj, new Position(-1, -1));
		}

		if (!players.isEmpty()) {
			// Create array for players where index == id
			// Players missing have position (-1, -1) and won't be moved
			if (info != null) {
				// Arrays are indexed by id. Without info their size is the number of distinct ids
				// found, so ids must then run from 0 to n-1 or the write below goes out of bounds.
				this.playerPos = new Position[info.numPlayers];
			} else {
				this.playerPos = new Position[players.keySet().size()];
			}
			for (int i = 0; i < playerPos.length; i++) {
				playerPos[i] = new Position(-1, -1);
			}

			// Write correct positions to array
			for (Map.Entry<Integer, Position> entry : players.entrySet()) {
				playerPos[entry.getKey()] = entry.getValue();
			}
		} else {
			playerPos = new Position[0];
		}
		collectedObjectives = new TIntIntHashMap[playerPos.length];
		// Fill collected objectives with empty set
		for (int i = 0; i < collectedObjectives.length; i++) {
			collectedObjectives[i] = new TIntIntHashMap();
		}

		if (!objectives.isEmpty()) {
			// Create array for objectives where index == id
			// Objectives collected or missing have position (-1, -1)
			if (info != null) {
				this.objectivePos = new Position[info.objectivesTotal];
			} else {
				this.objectivePos = new Position[objectives.keySet().size()];
			}
			for (int i = 0; i < objectivePos.length; i++) {
				objectivePos[i] = new Position(-1, -1);
			}
			// Write correct positions to array
			for (Map.Entry<Integer, Position> entry : objectives.entrySet()) {
				objectivePos[entry.getKey()] = entry.getValue();
			}
			// Set objectives of free tile to (-1, 0)
			for (Integer objective : this.freeTile.getObjectives()) {
				objectivePos[objective] = new Position(-1, 0);
			}
		} else {
			objectivePos = new Position[0];
		}

		unionFind();
	}

	public void insertTile(TileMove move) throws IllegalMoveException {
		insertTile(move, new DummyMemento());
	}

	/**
	 * Insert a tile according to the given move.
	 *
	 * @param move the move to make
	 */
	public void insertTile(TileMove move, Memento memento)
			throws IllegalMoveException {
		// Recorded before forbiddenMove is replaced, so undo restores the previous edge and
		// position.
		memento.addOperation(new SetForbiddenMoveOperation(this, forbiddenMove));
        // The opposite edge at the same position is stored so that isValidTileInsertion and
        // revertsLastMove reject the insertion that would undo this one.
        this.forbiddenMove = new TileMove(move.position, move.boardEdge.other(), TileType.BLANK);

		// Position where tile should fall out of field
		Position exitPos;

		// The tile falls out on the edge opposite the inserting edge. For example, inserting from
		// LEFT into row 2 drops the tile at (width - 1, 2).
		if (move.boardEdge == BoardEdge.LEFT) {
			exitPos = new Position(width - 1, move.position);
		} else if (move.boardEdge == BoardEdge.RIGHT) {
			exitPos = new Position(0, move.position);
		} else if (move.boardEdge == BoardEdge.TOP) {
			exitPos = new Position(move.position, height - 1);
		} else {
			assert (move.boardEdge == BoardEdge.BOTTOM);
			exitPos = new Position(move.position, 0);
		}

		TileType insertTile = move.orientation;
		Set<Integer> spillOver = new TreeSet<>();

		// Each pass pushes insertTile in and one tile falls out at exitPos. Players on the exiting
		// tile go into spillOver. If the inserted tile is BLANK they are not placed, and the pass
		// repeats, inserting the tile that just fell out. The loop ends on the first pass that
		// inserts a non-BLANK tile.
		do {
			TileType exitTile = board[exitPos.x][exitPos.y];

			spillOver.addAll(removePlayers(exitPos.x, exitPos.y, memento));

			Set<Integer> intoFreeTile = new TreeSet<>();
			intoFreeTile.addAll(removeObjectives(exitPos.x, exitPos.y, memento));

			// Shift all tiles
			PosIterator it = new PosIterator(exitPos, -move.boardEdge.mx,
					-move.boardEdge.my, width, height);
			Position last = it.next();

			while (it.hasNext()) {
				Position current = it.next();
				TileType currentTile = board[current.x][current.y];

				for (int i = 0; i < playerPos.length; i++) {
					if (playerPos[i].x == current.x
							&& playerPos[i].y == current.y) {
						memento.addOperation(new SetPlayerPositionOperation(
								this, i));
						// Only players already on the board are matched here, so the target is
						// always a real cell.
						assert (last.x != -1 && last.y != -1);
						playerPos[i].x = last.x;
						playerPos[i].y = last.y;
					}
				}
				for (int i = 0; i < objectivePos.length; i++) {
					if (objectivePos[i].x == current.x
							&& objectivePos[i].y == current.y) {
						memento.addOperation(new SetObjectivePositionOperation(
								this, i));
						objectivePos[i].x = last.x;
						objectivePos[i].y = last.y;
					}
				}

				memento.addOperation(new SetBoardPositionOperation(this,
						last.x, last.y, board[last.x][last.y]));
				board[last.x][last.y] = currentTile;
				last = current;
			}

			memento.addOperation(new SetBoardPositionOperation(this, last.x,
					last.y));
			board[last.x][last.y] = insertTile;
			// Objectives that sat on the free tile move onto the inserted tile. Objectives from
			// the exiting tile are copied into the new free tile below, after this call.
			addPlayers(freeTile.getPlayers(), last.x, last.y, memento);
			addObjectives(freeTile.getObjectives(), last.x, last.y, memento);

			if (insertTile != TileType.BLANK) {
				addPlayers(spillOver, last.x, last.y, memento);
				spillOver.clear();
			}

			memento.addOperation(new SetFreeTileOperation(this, freeTile));
			// Only the tile type and the objectives of the exiting tile carry over. The new free
			// tile has no players, so later passes add no players from it.
			freeTile = new StandardTile(width * height, exitTile);
			for (Integer objective : intoFreeTile) {
				freeTile.addObjective(objective);
			}

			insertTile = exitTile;
		} while (!spillOver.isEmpty());

		// Recompute new UFPositions
		// =========================
		memento.addOperation(new SetUFOperation(this.UFPositions));
		unionFind();
	}

	/**
	 * Returns all players on a specific tile and sets their position to -1
	 *
	 * @param x
	 * @param y
	 * @return set of players which were on tile
	 */
	private Collection<? extends Integer> removePlayers(int x, int y,
			Memento memento) {
		HashSet<Integer> res = new HashSet<>();

		for (int player = 0; player < this.playerPos.length; player++) {
			Position pos = this.playerPos[player];
			if (pos.x == x && pos.y == y) {
				memento.addOperation(new SetPlayerPositionOperation(this,
						player, x, y));
				pos.x = -1;
				pos.y = -1;
				res.add(player);
			}
		}

		return res;
	}

	/**
	 * Returns all objectives on a specific tile and sets their position to -1
	 *
	 * @param x
	 * @param y
	 * @return set of objectives which were on tile
	 */
	private Collection<? extends Integer> removeObjectives(int x, int y,
			Memento memento) {
		HashSet<Integer> res = new HashSet<>();

		for (int objective = 0; objective < this.objectivePos.length; objective++) {
			Position pos = this.objectivePos[objective];
			if (pos.x == x && pos.y == y) {
				memento.addOperation(new SetObjectivePositionOperation(this,
						objective, x, y));
				pos.x = -1;
				pos.y = -1;
				res.add(objective);
			}
		}

		return res;
	}

	/**
	 * Sets the position of the players in the given set to the given coordinates
	 *
	 * @param players
	 * @param x
	 * @param y
	 */
	private void addPlayers(Set<Integer> players, int x, int y, Memento memento) {
		for (Integer player : players) {
			memento.addOperation(new SetPlayerPositionOperation(this, player));
			// Players are only placed after being taken off the board, and never onto an off-board
			// cell.
			assert (this.playerPos[player].x == -1 && this.playerPos[player].y == -1);
			assert (x != -1 && y != -1);
			this.playerPos[player].x = x;
			this.playerPos[player].y = y;
		}
	}

	/**
	 * Sets the position of the objectives in the given set to the given coordinates
	 *
	 * @param objectives
	 * @param x
	 * @param y
	 */
	private void addObjectives(Set<Integer> objectives, int x, int y,
			Memento memento) {
		for (Integer objective : objectives) {
			assert (objective < this.objectivePos.length);
			memento.addOperation(new SetObjectivePositionOperation(this,
					objective));
			this.objectivePos[objective].x = x;
			this.objectivePos[objective].y = y;
		}
	}

	public void movePlayer(int player, Position pos)
			throws IllegalMoveException {
		movePlayer(player, pos, new DummyMemento());
	}

	/**
	 * Move the specified player to a new location.
	 *
	 * @param player identifier of player to move
	 * @param pos    new position of the player
	 */
	public void movePlayer(int player, Position pos, Memento memento) {
		// Save old position
		memento.addOperation(new SetPlayerPositionOperation(this, player));

		assert (pos.x != -1 && pos.y != -1);
		playerPos[player].x = pos.x;
		playerPos[player].y = pos.y;
	}

	/**
	 * Collect all objectives on meeple's position
	 *
	 * @param memento
	 * @param depth   = search depth of AI
	 */
	private void collectObjectives(Memento memento, int depth, GameInfo info) {
		for (int o = 0; o < objectivePos.length; o++) {
			Position position = objectivePos[o];
			for (int p = 0; p < playerPos.length; p++) {
				// An objective is credited at most once per player, only if nobody has collected
				// it in the game yet, and only if the player may own it (ownership > 0). The value
				// stored is the depth at which it was taken.
				if (playerPos[p].x == position.x &&
						playerPos[p].y == position.y &&
						!this.collectedObjectives[p].containsKey(o) &&
						!info.objectivesCollected[o] &&
						info.ownershipMatrix[p][o] > 0) {
					memento.addOperation(new CollectedObjectiveOperation(p, o));
					this.collectedObjectives[p].put(o, depth);
				}
			}
		}
	}

	@Override
	public Tile getTile(int posX, int posY) throws IllegalMoveException {
		// Builds a new tile each call with the players and objectives found at this cell. Later
		// board changes do not update it.
		StandardTile res = new StandardTile(getPosID(posX, posY), board[posX][posY]);

		for (int player = 0; player < this.playerPos.length; player++) {
			Position pos = this.playerPos[player];
			if (pos.x == posX && pos.y == posY) {
				res.addPlayer(player);
			}
		}
		for (int objective = 0; objective < this.objectivePos.length; objective++) {
			Position pos = this.objectivePos[objective];
			if (pos.x == posX && pos.y == posY) {
				res.addObjective(objective);
			}
		}

		res.setMovable(isMovable[posX][posY]);

		return res;
	}

	public TileType getTileType(int posX, int posY) {
		return board[posX][posY];
	}

	@Override
	public Tile getFreeTile() {
		return freeTile;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * Convenience method for reuse of memento
	 */
	public void makeMove(TileMove tileMove) {
		Memento memento = new Memento();
		insertTile(tileMove, memento);
		pushMemento(memento);
	}

	/**
	 * Convenience function to move player.
	 *
	 * @param depth = search depth of AI
	 */
	public void makeMove(int player, Position pos, int depth, GameInfo info) {
		Memento memento = new Memento();
		movePlayer(player, pos, memento);
		collectObjectives(memento, depth, info);
		pushMemento(memento);
	}

	/**
	 * Performs given move which describes tile insertion and player move.
	 *
	 * @param depth = search depth of AI
	 */
	public void makeMove(Move nextMove, int depth, GameInfo info) {
		Memento memento = new Memento();
		insertTile(nextMove.tileMove, memento);
		movePlayer(nextMove.player, new Position(nextMove.x, nextMove.y), memento);
		collectObjectives(memento, depth, info);
		pushMemento(memento);
	}

	public void undoMove() {
		// Throws EmptyStackException when no move is pending. Only the makeMove variants push
		// mementos, so insertTile and movePlayer called without makeMove cannot be undone here.
		Memento memento = mementoStack.pop();
		memento.undo(this);
	}

	/**
	 * Returns the search depth at which the objective was collected
	 *
	 * @return
	 */
	public TIntIntHashMap[] getCollectedObjectives() {
		return collectedObjectives;
	}

	/**
	 * Checks whether a player can still win based on his collected ones and the known
	 * collectables of the other players.
	 *
	 * @return set of players who have probability os winning > 0.5 or > 0.999 (own id)
	 */
	public Set<Integer> hasPlayerWon(GameInfo info) {
		// Set of players which may have won
		Set<Integer> res = new TreeSet<>();
		TDoubleArrayList probs = new TDoubleArrayList();

		for (int p = 0; p < info.numPlayers; p++) {
			if (info.playerKicked[p]) continue;
			int remaining = info.objectivesPerPlayer - info.playerCollected[p];

			// Early exit for fast fail
			if (remaining > 10) continue;

			// Get probabilities of collected items with player p
			TIntIntIterator it = collectedObjectives[p].iterator();

			// Fill up all those probabilities
			while (it.hasNext()) {
				it.advance();
				int obj = it.key();
				probs.add(info.ownershipMatrix[p][obj]);
			}

			// The result is the chance that at least remaining of the collected objectives really
			// belong to p. Each objective contributes its ownership probability.
			double prob = Probabilities.collectAtLeast(remaining, probs.toArray());

			// Check whether enemies should be considered a winner => 0.5 is plenty
			// For our own player the threshold is stricter, so > 0.999
			if ((p != info.ownId && prob > 0.5) ||
					(p == info.ownId && prob > 0.999)) {
				res.add(p);
			}

			// probs is reused across players, so it must be emptied after each one.
			probs.clear();
		}

		return res;
	}

	/**
	 * Stores a given memento onto the stack.
	 *
	 * @param memento memento to push
	 */
	private void pushMemento(Memento memento) {
		mementoStack.push(memento);
	}

	/**
	 * @return a deep copy of this board.
	 */
	public FastBoard copy() {
		// The copy gets a fresh, empty undo stack. Moves made on this board cannot be undone on
		// the copy.
		FastBoard res = new FastBoard(null, null);
		res.width = width;
		res.height = height;
		res.board = new TileType[width][];
		res.isMovable = new boolean[width][];
		for (int x = 0; x < width; x++) {
			res.board[x] = board[x].clone();
			res.isMovable[x] = isMovable[x].clone();
		}
		res.isMovableCol = isMovableCol.clone();
		res.isMovableRow = isMovableRow.clone();
		res.playerPos = new Position[playerPos.length];
		for (int p = 0; p < playerPos.length; p++) {
			res.playerPos[p] = playerPos[p].copy();
		}
		res.objectivePos = new Position[objectivePos.length];
		for (int o = 0; o < objectivePos.length; o++) {
			res.objectivePos[o] = objectivePos[o].copy();
		}
		res.collectedObjectives = new TIntIntHashMap[collectedObjectives.length];
		for (int p = 0; p < collectedObjectives.length; p++) {
			res.collectedObjectives[p] = new TIntIntHashMap(collectedObjectives[p]);
		}
		res.UFPositions = UFPositions.clone();
		// The free tile is shared, not copied. insertTile replaces freeTile rather than changing
		// it, so later moves on either board do not affect the other.
		res.freeTile = freeTile;
		res.forbiddenMove = new TileMove(forbiddenMove);
		return res;
	}

	// Union Find functions
	// ==============================================================================================
	private void makeSet(int x) {
		this.UFPositions[x] = x;
	}

	private int find(int x) {
		// Find root
		int res;
		for (res = x; this.UFPositions[res] != res; res = this.UFPositions[res]) ;

		// Perform path compression
		int next;
		for (int current = x; this.UFPositions[current] != current; current = next) {
			next = this.UFPositions[res];
			this.UFPositions[current] = res;
		}
		return res;
	}

	private void union(int x, int y) {
		int xRoot = find(x);
		int yRoot = find(y);
		this.UFPositions[xRoot] = yRoot;  //Adds xRoot to yRoot's subset
	}

	/**
	 * Use Union Find for computing the connected components. Two positions ar connected
	 * iff the tiles at those positions have a path between them. In this case the find
	 * function will return the same result
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return true iff there is a path between the given tiles
	 */
	public boolean isConnected(int x1, int y1, int x2, int y2) {
		assert (x1 >= 0 && y1 >= 0 && x1 < width && y1 < height) : "Illegal start pos " + x1
				+ ", " + y1;
		assert (x2 >= 0 && y2 >= 0 && x2 < width && y2 < height) : "Illegal end pos " + x2 + ", " + y2;

		// Both cells must lie on the board. Off-board markers (-1) fail the asserts when
		// assertions are enabled.
		return find(x1 + y1 * width) == find(x2 + y2 * width);
	}

	/**
	 * A tile at position (x, y) is identified by number x + y * width
	 *
	 * @param x
	 * @param y
	 * @return the ID of the position
	 */
	private int getPosID(int x, int y) {
		return x + y * width;
	}

	/**
	 * Get a integer number (id) of component which contains the given tile
	 * @param x
	 * @param y
	 * @return
	 */
	public int getComponentIdOf(int x, int y) {
		return find(x + y * width);
	}

	/**
	 * Get a integer number (id) of component which contains the given objective
	 * @param objective
	 * @return -1 if objective is not on the board, component id otherwise
	 */
	public int getComponentIdOfObjective(int objective) {
		// Returns -1 both for collected objectives and for objectives on the free tile, since both
		// have x == -1.
		Position pos = objectivePos[objective];
		if (pos.x == -1) {
			return -1;
		} else {
			return find(pos.x + pos.y * width);
		}
	}

	/**
	 * Get a integer number (id) of component which contains the given player
	 * @param player
	 * @return -1 if the player has no position on the board, component id otherwise
	 */
	public int getComponentIdOfPlayer(int player) {
		Position pos = playerPos[player];
		if (pos.x == -1) {
			return -1;
		} else {
			return find(pos.x + pos.y * width);
		}
	}

	/**
	 * Returns array of sizes of components based on the component id where position
	 * is the component id. Empty components have size 0.
	 *
	 * @return
	 */
	public int[] getComponentSizes() {
		// Indexed by root id, so most entries stay 0. The sizes always sum to width * height.
		int[] res = new int[width * height];
		for (int i = 0; i < res.length; i++) {
			res[find(i)]++;
		}
		return res;
	}

	/**
	 * This rebuilds the components from scratch. Two neighbours are joined only when both tiles
	 * open toward each other.
	 */
	private void unionFind() {
		// Make all tiles their own subsets
		for (int i = 0; i < height * width; i++) {
			makeSet(i);
		}

		// Go through all tiles and connect them to subsets according to their open paths
		// Every tile will be connected corresponding to the link below and to the right
		for (int x = 0; x < width - 1; x++) {
			for (int y = 0; y < height - 1; y++) {

				int posID = x + y * width;

				if (TileTools.hasExitBottom(board[x][y]) &&
						TileTools.hasExitTop(board[x][y + 1])) {
					union(posID, posID + width);
				}
				if (TileTools.hasExitRight(board[x][y]) &&
						TileTools.hasExitLeft(board[x + 1][y])) {
					union(posID, posID + 1);
				}
			}
		}

		// Bottom row: connect each tile to its right neighbour
		for (int x = 0; x < width - 1; x++) {
			int y = height - 1;
			int posID = x + y * width;

			if (TileTools.hasExitRight(board[x][y]) &&
					TileTools.hasExitLeft(board[x + 1][y])) {
				union(posID, posID + 1);
			}
		}

		// Rightmost column: connect each tile to the tile below
		for (int y = 0; y < height - 1; y++) {
			int x = width - 1;
			int posID = x + y * width;

			if (TileTools.hasExitBottom(board[x][y]) &&
					TileTools.hasExitTop(board[x][y + 1])) {
				union(posID, posID + width);
			}
		}
	}

	/**
	 * Checks whether the given move is valid by checking whether the inserted
	 * tile won't revert the move of the opponent and no unmovable tiles were replaced and
	 * that the meeple is connected to the desired tile.
	 *
	 * @param nextMove
	 * @return true iff the move is valid
	 */
	public boolean isValidMove(Move nextMove) {
		// Check opponents move
		if (!isValidTileInsertion(nextMove.tileMove)) {
			return false;
		}
		// Meeple is connected to desired tile
		if (!isConnected(playerPos[nextMove.player].x, playerPos[nextMove.player].y,
				nextMove.x, nextMove.y)) {
			return false;
		}

		return true;
	}

	/**
	 * Checks whether the tile insertion will not reverse the last move and
	 * that no unmovable tiles were replaced.
	 *
	 * @param tileMove tile insertion description
	 * @return true iff the tile insertion is valid
	 */
	public boolean isValidTileInsertion(TileMove tileMove) {
		// Check for forbidden move
		if (forbiddenMove.boardEdge == tileMove.boardEdge &&
				forbiddenMove.position == tileMove.position) {
			return false;
		}

		return isMovable(tileMove.position, tileMove.boardEdge);
	}

	/**
	 * Checks whether the tile insertion will reverse the last move.
	 *
	 * @param tileMove tile insertion description
	 * @return true iff the tile insertion would be invalid
	 */
	public boolean revertsLastMove(TileMove tileMove) {
		if (forbiddenMove.boardEdge == tileMove.boardEdge &&
				forbiddenMove.position == tileMove.position) {
			return true;
		}
		return false;
	}

	/**
	 * Insertions from LEFT or RIGHT shift row pos, and insertions from TOP or BOTTOM shift column
	 * pos. A single unmovable tile in that line blocks the insertion.
	 */
	public boolean isMovable(int pos, BoardEdge edge) {
		// Insertions from left or right shift a row, from top or bottom a column
		if (edge == BoardEdge.LEFT || edge == BoardEdge.RIGHT) {
			return this.isMovableRow[pos];
		} else {
			return this.isMovableCol[pos];
		}
	}

	/**
	 * Returns positions of all remaining collectable objectives of the given player.
	 *
	 * @param player player who you get remaining collectables of
	 * @return Set of objective positions
	 */
	public Set<Position> getRemainingObjectives(int player, GameInfo info) {
		Set<Position> res = new HashSet<>();
		TIntIntHashMap collected = collectedObjectives[player];

		for (int o = 0; o < objectivePos.length; o++) {
			if (!collected.containsKey(o) &&
					!info.objectivesCollected[o] &&
					info.ownershipMatrix[player][o] > 0) {
				res.add(objectivePos[o].copy());
			}
		}

		return res;
	}

	public Set<Position> getObjectivePositions(TIntHashSet objectives) {
		Set<Position> res = new HashSet<>();

		TIntIterator it = objectives.iterator();
		while (it.hasNext()) {
			res.add(objectivePos[it.next()]);
		}

		return res;
	}

	/**
	 * Returns positions of objectives which aren't collected by any player
	 *
	 * @return
	 */
	public Set<Position> getObjectivePositions() {
		Set<Position> res = new HashSet<>();

		for (int obj = 0; obj < objectivePos.length; obj++) {
			Position position = objectivePos[obj];
			boolean collected = false;

			for (TIntIntHashMap set : this.collectedObjectives) {
				// If objective is collected, there is a set with objective in it
				if (set.containsKey(obj)) {
					collected = true;
					break;
				}
			}

			if (!collected) {
				// The stored Position objects are returned, not copies. Changing them changes this
				// board.
				res.add(position);
			}
		}

		return res;
	}

	/**
	 * Returns the stored Position, not a copy, unlike getPlayerPosition.
	 */
	public Position getObjectivePosition(int objective) {
		return objectivePos[objective];
	}

	public Position getPlayerPosition(int player) {
		return playerPos[player].copy();
	}

	public TileMove getForbiddenMove() {
		return forbiddenMove;
	}

	/**
	 * Represents an Operation which restores the previous forbidden move.
	 */
	private static class SetForbiddenMoveOperation implements Operation {
		private final int position;
		private final BoardEdge edge;
		private final FastBoard board;

		public SetForbiddenMoveOperation(FastBoard board, TileMove forbiddenMove) {
			this.board = board;
			this.position = forbiddenMove.position;
			this.edge = forbiddenMove.boardEdge;
		}

		@Override
		public void undoOperation(FastBoard board) {
			// Writes into the current forbiddenMove object, which insertTile created after this
			// operation was recorded.
			this.board.forbiddenMove.boardEdge = this.edge;
			this.board.forbiddenMove.position = this.position;
		}

		@Override
		public String toString() {
			return "SetForbiddenMoveOperation{" +
					"position=" + position +
					", edge=" + edge +
					'}';
		}
	}

	private static class CollectedObjectiveOperation implements Operation {
		private final int objective;
		private final int player;

		public CollectedObjectiveOperation(int player, int objective) {
			this.objective = objective;
			this.player = player;
		}

		@Override
		public void undoOperation(FastBoard board) {
			board.collectedObjectives[this.player].remove(this.objective);
		}

		@Override
		public String toString() {
			return "CollectedObjectiveOperation{" +
					"objective=" + objective +
					", player=" + player +
					'}';
		}
	}

	/**
	 * Represents an Operation which stores the previous union find structure for undo.
	 */
	private static class SetUFOperation implements Operation {
		private final int[] UFPositions;

		public SetUFOperation(int[] UFPositions) {
			this.UFPositions = new int[UFPositions.length];
			System.arraycopy(UFPositions, 0, this.UFPositions, 0, UFPositions.length);
		}

		@Override
		public void undoOperation(FastBoard board) {
			// The array saved at construction becomes the live one, so this operation must not be
			// undone twice.
			board.UFPositions = this.UFPositions;
		}
	}

	/**
	 * This Operation stores the effects of setting a new board position.
	 */
	private class SetBoardPositionOperation implements Operation {
		private final FastBoard board;
		private final int x;
		private final int y;
		private final TileType oldTileType;

		public SetBoardPositionOperation(FastBoard board, int x, int y,
										 TileType oldTileType) {
			this.board = board;
			this.x = x;
			this.y = y;
			this.oldTileType = oldTileType;
		}

		public SetBoardPositionOperation(FastBoard board, int x, int y) {
			this.board = board;
			this.x = x;
			this.y = y;
			this.oldTileType = board.board[x][y];
		}

		@Override
		public void undoOperation(FastBoard board) {
			this.board.board[this.x][this.y] = this.oldTileType;
		}

		@Override
		public String toString() {
			return "SetBoardPositionOperation{" +
					"x=" + x +
					", y=" + y +
					", oldTileType=" + oldTileType +
					'}';
		}
	}

	/**
	 * This Operation stores the effects of setting a new player position.
	 */
	private class SetPlayerPositionOperation implements Operation {
		private final FastBoard board;
		private final int player;
		private final int oldX;
		private final int oldY;

		public SetPlayerPositionOperation(FastBoard board, int player,
										  int oldX, int oldY) {
			this.board = board;
			this.player = player;
			// Only on-board positions are recorded with explicit coordinates. Players that are off
			// the board go through the capturing constructor.
			assert (oldX != -1 && oldY != -1);
			this.oldX = oldX;
			this.oldY = oldY;
		}

		/**
		 * Captures the current position, so it must be created before the position is changed.
		 */
		private SetPlayerPositionOperation(FastBoard board, int player) {
			this.board = board;
			this.player = player;
			this.oldX = board.playerPos[this.player].x;
			this.oldY = board.playerPos[this.player].y;
		}

		@Override
		public void undoOperation(FastBoard board) {
			this.board.playerPos[this.player].x = this.oldX;
			this.board.playerPos[this.player].y = this.oldY;
		}

		@Override
		public String toString() {
			return "SetPlayerPositionOperation{" +
					"player=" + player +
					", oldX=" + oldX +
					", oldY=" + oldY +
					'}';
		}
	}

	/**
	 * This operation stores the effects of setting a new objective on the board.
	 */
	private class SetObjectivePositionOperation implements Operation {
		private final FastBoard board;
		private final int objective;
		private final int oldX;
		private final int oldY;

		public SetObjectivePositionOperation(FastBoard board, int objective,
											 int oldX, int oldY) {
			this.board = board;
			this.objective = objective;
			this.oldX = oldX;
			this.oldY = oldY;
		}

		/**
		 * Captures the current position, so it must be created before the position is changed.
		 */
		private SetObjectivePositionOperation(FastBoard board, int objective) {
			this.board = board;
			this.objective = objective;
			this.oldX = board.objectivePos[this.objective].x;
			this.oldY = board.objectivePos[this.objective].y;
		}

		@Override
		public void undoOperation(FastBoard board) {
			this.board.objectivePos[this.objective].x = this.oldX;
			this.board.objectivePos[this.objective].y = this.oldY;
		}

		@Override
		public String toString() {
			return "SetObjectivePositionOperation{" +
					"objective=" + objective +
					", oldX=" + oldX +
					", oldY=" + oldY +
					'}';
		}
	}

	/**
	 * This opteration is used to store the effects of setting a new free tile.
	 */
	private class SetFreeTileOperation implements Operation {
		private final FastBoard board;
		private final Tile oldTile;

		public SetFreeTileOperation(FastBoard board, Tile tile) {
			this.board = board;
			this.oldTile = tile;
		}

		@Override
		public void undoOperation(FastBoard board) {
			this.board.freeTile = this.oldTile;
		}

		@Override
		public String toString() {
			return "SetFreeTileOperation{" +
					"oldTile=" + oldTile +
					'}';
		}
	}

	/**
	 * based on board, len of arrays, collected objectives. Not on UF!
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FastBoard)) return false;
		FastBoard other = (FastBoard) o;

		if (this.width != other.width || this.height != other.height) return false;
		if (!Arrays.deepEquals(this.board, other.board)) return false;
		if (!Arrays.deepEquals(this.isMovable, other.isMovable)) return false;
		if (!Arrays.equals(this.isMovableCol, other.isMovableCol)) return false;
		if (!Arrays.equals(this.isMovableRow, other.isMovableRow)) return false;
		if (!Arrays.deepEquals(this.objectivePos, other.objectivePos)) return false;
		if (!Arrays.deepEquals(this.playerPos, other.playerPos)) return false;
		if (!Arrays.deepEquals(this.collectedObjectives, other.collectedObjectives)) return false;
		if (this.freeTile.getType() != other.freeTile.getType() ||
				!this.freeTile.getObjectives().equals(other.getFreeTile().getObjectives())) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 83 * hash + Arrays.deepHashCode(this.board);
		hash = 83 * hash + Arrays.deepHashCode(this.isMovable);
		hash = 83 * hash + Arrays.hashCode(this.isMovableCol);
		hash = 83 * hash + Arrays.hashCode(this.isMovableRow);
		hash = 83 * hash + Arrays.deepHashCode(this.playerPos);
		hash = 83 * hash + Arrays.deepHashCode(this.objectivePos);
		hash = 83 * hash + Arrays.deepHashCode(this.collectedObjectives);
		hash = 83 * hash + this.width;
		hash = 83 * hash + this.height;
		hash = 83 * hash + (this.freeTile != null ? this.freeTile.hashCode() : 0);
		return hash;
	}

	/**
	 * Prints an ASCII representation of the board
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("\n     ");
		for (int x = 0; x < width; x++) {
			if (x < 10) {
				res.append(x);
			} else {
				// Columns from 10 upward are shown as letters. For example, column 12 prints as
				// 'C'.
				res.append((char) ('A' + (x - 10)));
			}
		}
		res.append("\n");
		for (int y = 0; y < height; y++) {
			if (y < 10) {
				res.append("  ").append(y).append("  ");
			} else if (y < 100) {
				res.append(" ").append(y).append("  ");
			} else {
				res.append(y).append("  ");
			}

			for (int x = 0; x < width; x++) {
				res.append(TileTools.toCharacter(board[x][y], isMovable[x][y]));
			}
			res.append("\n");
		}

		res.append("Free: ").append(TileTools.toCharacter(freeTile.getType(), true));
		res.append("\n");

		return res.toString();
	}
}
