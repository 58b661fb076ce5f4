package interfaces;

/**
 * A board of tiles, with one free tile beside it.
 */
public interface Board {

    public int getWidth();

    public int getHeight();

    public Tile getTile(int x, int y);

    public Tile getFreeTile();
}
