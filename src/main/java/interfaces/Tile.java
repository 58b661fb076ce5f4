package interfaces;

import core.TileType;

import java.util.Set;

/**
 * A tile of the board, with the players and objectives on it.
 */
public interface Tile {

    public TileType getType();

    public Set<Integer> getPlayers();

    public Set<Integer> getObjectives();

    public void addObjective(int id);

    public boolean isMovable();

    public void removePlayer(int id);
}
