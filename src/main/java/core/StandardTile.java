/*
 * Holds a mutable tile: a fixed id, a changeable type, sets of objective ids and player ids, and a
 * movable flag. The sets are TreeSets, so ids keep sorted order and duplicates merge. The getters
 * return fresh copies, so callers cannot change the tile's sets through them. equals and hashCode
 * compare every field, mutable sets included, so changing a tile while it is a key in a hash-based
 * collection breaks lookups.
 */
package core;

import exceptions.IllegalPositionException;

import interfaces.Tile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * An implementation of Tile that supports adding
 * and removing Player objects.
 */
public class StandardTile implements Tile {
    private final int id;
    private TileType type;

    /**
     * TreeSets keep the ids sorted, which makes iteration order and equality independent of
     * insertion order.
     */
    private Set<Integer> objectives = new TreeSet<Integer>();
    private Set<Integer> players = new TreeSet<Integer>();
    private boolean isMovable = true;

    /**
     * Creates a new tile with the provided type
     */
    public StandardTile(int id, TileType type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public TileType getType() {
        return type;
    }

    protected void setType(TileType type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    /**
     * Rotation is not implemented yet; always returns an empty list.
     */
    // TODO Unimplemented
    public ArrayList<TileType> rotate() {
        ArrayList<TileType> res = new ArrayList<TileType>();
        return res;
    }

    /**
     * Returns a new set, so changes to the result do not reach this tile.
     */
    @Override
    public Set<Integer> getPlayers() {
        return new TreeSet<Integer>(players);
    }

    @Override
    public Set<Integer> getObjectives() {
        return new TreeSet<Integer>(objectives);
    }

    /**
     * Throws IllegalPositionException for a BLANK tile; addPlayers below does not make this check.
     */
    public void addPlayer(int id) {
        if (type == TileType.BLANK)
            throw new IllegalPositionException("A player was added to a position that contains a BLANK tile.");

        players.add(id);
    }

    @Override
    public void addObjective(int id) {
        if (type == TileType.BLANK)
            throw new IllegalPositionException("An objective was added to a position that contains a BLANK tile.");

        objectives.add(id);
    }

    /**
     * Set has no index-based remove, so the int is boxed and removed by value; an id that is not
     * present is ignored.
     */
    public void removeObjective(int id) {
        objectives.remove(id);
    }
    
    /**
     * Sets whether this tile can be moved.
     */
    public void setMovable(boolean isMovable) {
        this.isMovable = isMovable;
    }

    @Override
	public boolean isMovable() {
        return isMovable;
    }

    public void addPlayers(Collection<Integer> ids) {
        players.addAll(ids);
    }

    @Override
    public void removePlayer(int id) {
        players.remove(id);
    }

    /**
     * Takes a snapshot of the players and then clears them, so the caller holds the only remaining
     * set of these ids.
     */
    public Set<Integer> removePlayers() {
        Set<Integer> res = new TreeSet<Integer>(players);
        players.clear();
        return res;
    }

	/**
	 * The copy gets its own sets filled with the same ids, so later changes to either tile do not
	 * affect the other.
	 */
	public StandardTile copy() {
		StandardTile res = new StandardTile(id, type);
		res.isMovable = isMovable;
        res.objectives.addAll(objectives);
        res.players.addAll(players);
		return res;
	}

    @Override
    public int hashCode() {
        // Each field is folded in as 13 * hash + field, so tiles with equal state give equal
        // hashes.
        int hash = 3;
        hash = 13 * hash + this.id;
        hash = 13 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 13 * hash + (this.objectives != null ? this.objectives.hashCode() : 0);
        hash = 13 * hash + (this.players != null ? this.players.hashCode() : 0);
        hash = 13 * hash + (this.isMovable ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a StandardTile never equals an instance of a subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StandardTile other = (StandardTile)obj;
        if (this.id != other.id) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (this.objectives != other.objectives && (this.objectives == null || !this.objectives.equals(other.objectives))) {
            return false;
        }
        if (this.players != other.players && (this.players == null || !this.players.equals(other.players))) {
            return false;
        }
        if (this.isMovable != other.isMovable) {
            return false;
        }
        return true;
    }
}
