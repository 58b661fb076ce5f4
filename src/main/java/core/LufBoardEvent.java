/*
 * Defines the board events as small value classes and sends each one to a handler through a
 * visitor. A caller builds an event, then calls accept with a Visitor, and the event calls back
 * the visit overload that matches its own class. Every subclass has public final fields and a
 * toString for tracing. Array fields keep the caller's array, while Position fields keep the
 * result of pos.copy() instead of the argument. debugVisitor gives a ready Visitor that prints
 * each event to standard output.
 */
package core;

import java.util.Arrays;

/**
 * Abstract root of all board events; each concrete subclass implements accept so that a Visitor is
 * chosen by the event's runtime class rather than by instanceof checks.
 */
public abstract class LufBoardEvent {
    /**
     * Announces a board of the given width and height in tiles.
     */
    public static class NewBoard extends LufBoardEvent {
        public final int width;
        public final int height;
        public NewBoard(int width, int height) {
            this.width = width;
            this.height = height;        
        }
        
        /**
         * Inside this class, this has the static type NewBoard, so overload resolution selects
         * visit(NewBoard). That is why every subclass repeats this same one-line body instead of
         * inheriting it.
         */
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "NewBoard{" + "width=" + width + ", height=" + height + '}';
        }
    }

    public static class PlayerData extends LufBoardEvent {
        /**
         * Keeps the caller's array itself, so later writes to that array are seen through this
         * event.
         */
        public final String[] names;
        public PlayerData(String[] names) {
            this.names = names;
        }
        
        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "PlayerData{" + "names=" + Arrays.toString(names) + '}';
        }
    }

    /**
     * Describes one tile completely: its id, grid coordinates, type, the objective and player ids
     * on it, and the isFree and isMovable flags.
     */
    public static class NewTile extends LufBoardEvent {
        public final int id;
        public final int x;
        public final int y;
        public final TileType type;
        public final int[] objectives;
        public final int[] players;
        public final boolean isFree;
        public final boolean isMovable;
        
        /**
         * The parameter order differs from the field order: objectives and players come before
         * type, so callers must pass them in this order.
         */
        public NewTile(int id, int x, int y, int[] objectives, int[] players, TileType type, boolean isFree, boolean isMovable) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.objectives = objectives;
            this.players = players;
            this.type = type;
            this.isFree = isFree;
            this.isMovable = isMovable;
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "NewTile{" + "id=" + id + ", x=" + x + ", y=" + y + ", type=" + type + ", objectives=" + Arrays.toString(objectives) + ", players=" + Arrays.toString(players) + ", isFree=" + isFree + ", isMovable=" + isMovable + '}';
        }
    }

    /**
     * Reports that the tile with this id now stands at pos.
     */
    public static class MoveTile extends LufBoardEvent {
        public final int id;
        public final Position pos;
        public MoveTile(int id, Position pos) {
            this.id = id;
            // Stores pos.copy() instead of the argument, so pos must not be null.
            this.pos = pos.copy();
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "MoveTile{" + "id=" + id + ", pos=" + pos + '}';
        }
    }

    /**
     * Reports that the tile with this id was inserted at pos from the given edge, after turning it
     * rotations times.
     */
    public static class InsertFreeTile extends LufBoardEvent {
        public final int id;
        public final int rotations;
        public final Position pos;
        public final BoardEdge edge;
        public InsertFreeTile(int id, int rotations, Position pos, BoardEdge edge) {
            this.id = id;
            this.rotations = rotations;
            this.pos = pos.copy();
            this.edge = edge;
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            return "InsertFreeTile{" + "id=" + id + ", rotations=" + rotations + ", pos=" + pos + ", edge=" + edge + '}';
        }
    }

    /**
     * Reports that the tile with this id, at pos on the given edge, has become the free tile.
     */
    public static class MakeTileFree extends LufBoardEvent {
        public final int id;
        public final Position pos;
        public final BoardEdge edge;
        public MakeTileFree(int id, Position pos, BoardEdge edge) {
            this.id = id;
            this.pos = pos.copy();
            this.edge = edge;
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "MakeTileFree{" + "id=" + id + ", pos=" + pos + ", edge=" + edge + '}';
        }
    }

    /**
     * Reports that the player with this id now stands on the tile tileId at pos, with an optional
     * path of positions.
     */
    public static class MovePlayer extends LufBoardEvent {
        public final int id;
        public final int tileId;
        public final Position pos;
        public final Position[] path;
        /**
         * This constructor leaves path null, so readers of getPath must handle null.
         */
        public MovePlayer(int id, int tileId, Position pos) {
            this.id = id;
            this.tileId = tileId;
            this.pos = pos.copy();
            this.path = null;
        }
        /**
         * Keeps the caller's path array itself; only pos is stored through copy().
         */
        public MovePlayer(int id, int tileId, Position pos, Position[] path) {
            this.id = id;
            this.tileId = tileId;
            this.pos = pos.copy();
            this.path = path;
        }
        
        public Position[] getPath() {
            return path;
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            // A missing path prints as "null"; otherwise the array is wrapped with Arrays.asList
            // so that each Position's toString appears.
            return "MovePlayer{" + "id=" + id + ", tileId=" + tileId + ", pos=" + pos + ", path=" + (path == null ? null : Arrays.asList(path)) + '}';
        }
    }

    /**
     * Reports that the player with this id was removed from the game.
     */
    public static class KillPlayer extends LufBoardEvent {
        public final int id;
        public KillPlayer(int id) {
            this.id = id;
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "KillPlayer{" + "id=" + id + '}';
        }
    }

    /**
     * Reports that playerId collected the listed objective ids on tile tileId; the objectives
     * array is kept by reference.
     */
    public static class CollectObjectives extends LufBoardEvent {
        public final int playerId;
        public final int tileId;
        public final int[] objectives;
        public CollectObjectives(int playerId, int tileId, int[] objectives) {
            this.playerId = playerId;
            this.tileId = tileId;
            this.objectives = objectives;
        }
        
        public @Override void accept(Visitor visitor) {
            visitor.visit(this);
        }
        
        @Override
        public String toString() {
            return "CollectObjectives{" + "playerId=" + playerId + ", tileId=" + tileId + ", objectives=" + Arrays.toString(objectives) + '}';
        }
    }

    /**
     * Each subclass must call the visit overload that matches its own class.
     */
    public abstract void accept(Visitor visitor);
    
    /**
     * Returns a new anonymous Visitor on each call. For every event type it prints the event's
     * toString on its own line, which makes it usable as a trace of an event stream.
     */
    public static LufBoardEvent.Visitor debugVisitor() {
        return new LufBoardEvent.Visitor() {

            @Override
            public void visit(NewBoard evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(PlayerData evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(NewTile evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(InsertFreeTile evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(MakeTileFree evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(MoveTile evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(MovePlayer evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(KillPlayer evt) {
                System.out.println(evt);
            }

            @Override
            public void visit(CollectObjectives evt) {
                System.out.println(evt);
            }
        };
    }

    /**
     * Has one overload per event subclass. A new event type needs a new overload here, and every
     * implementation, debugVisitor included, must then handle it.
     */
    public static interface Visitor {
        void visit(NewBoard evt);
        void visit(PlayerData evt);
        void visit(NewTile evt);
        void visit(InsertFreeTile evt);
        void visit(MakeTileFree evt);
        void visit(MoveTile evt);
        void visit(MovePlayer evt);
        void visit(KillPlayer evt);
        void visit(CollectObjectives evt);
    }
}
