/*
 * Enumerates the positions a player can reach on a FastBoard. The outer class only stores the
 * board, player and GameInfo, and each iterator() call hands them to a fresh inner iterator. That
 * iterator first yields the connected points of interest, which are remaining objective positions
 * plus the positions of players not kicked. It then scans the grid row by row for the other
 * connected cells, skipping those already yielded.
 */
package client.ai.data;

import core.LufBoard;
import core.Position;

import java.util.Iterator;
import java.util.Set;

import network.MessageGameStart;

import setup.OriginalBoardBuilder;

public class PlayerMoveIterator implements Iterable<Position> {
	private final FastBoard board;
	private final int player;
	private final GameInfo info;

	public PlayerMoveIterator(final FastBoard board, final int player, final GameInfo info) {
		this.board = board;
		this.player = player;
		this.info = info;
	}

	@Override
	public Iterator<Position> iterator() {
		return new PlayerMoveIter(board, player, info);
	}

	private static final class PlayerMoveIter implements Iterator<Position> {
		private Position pos;
		private final FastBoard board;
		private final Position playerPos;
		private final Set<Position> pointsOfInterest;
		private final Iterator<Position> poiIt;
		private final int width;
		private final int height;
		/**
		 * 0 while points of interest are yielded, 1 during the row-major grid scan.
		 */
		private int stage = 0;

		public PlayerMoveIter(final FastBoard board, final int player, final GameInfo info) {
			this.board = board;
			// Placeholder so the priming next() call below has something to copy; the (0,0) that
			// call returns is discarded.
			this.pos = Position.create(0, 0);
			this.width = board.getWidth();
			this.height = board.getHeight();
			this.playerPos = board.getPlayerPosition(player);

			assert playerPos.x != -1 && playerPos.y != -1;

			// For the own player, only positions of own remaining objectives that also appear in
			// getRemainingObjectives are kept; other players use getRemainingObjectives directly.
			if (player == info.ownId) {
				pointsOfInterest = board.getObjectivePositions(info.getOwnRemainingObjectives());
				pointsOfInterest.retainAll(board.getRemainingObjectives(player, info));
			} else {
				pointsOfInterest = board.getRemainingObjectives(player, info);
			}

			// positions of players still in the game are points of interest too
			for (int p = 0; p < info.numPlayers; p++) {
				if (!info.playerKicked[p]) {
					pointsOfInterest.add(board.getPlayerPosition(p));
				}
			}
			// Drops any (-1,-1) entry so it is never tested for connectivity or yielded.
			pointsOfInterest.remove(Position.create(-1, -1));

			this.poiIt = pointsOfInterest.iterator();

			// set to first available position
			next();
		}

		@Override
		public boolean hasNext() {
			return pos != null;
		}

		@Override
		public Position next() {
			// A copy is returned because pos is advanced in place during stage 1.
			Position res = pos.copy();

			if (stage == 0) {
				// iterate over points of interest
				pos = null;
				// Skips points of interest that are not connected to the player's position.
				while (pos == null && poiIt.hasNext()) {
					pos = poiIt.next();

					if (!board.isConnected(playerPos.x, playerPos.y, pos.x, pos.y)) {
						pos = null;
					}
				}

				// if we're done iterating over points of interest, continue on stage 1
				if (pos == null) {
					// Starting at x = -1 makes the first increment below land on (0,0), in this
					// same call.
					pos = Position.create(-1, 0);
					stage = 1;
				}
			}

			if (stage == 1) {
				// iterate over grid positions in a sequential manner
				do {
					pos.x++;
					// Wraps to the next row, e.g. with width 7, (6,0) advances to (0,1).
					if (pos.x >= width) {
						pos.x = 0;
						pos.y++;
					}
				} while (pos.y < height && (pointsOfInterest.contains(pos) || !board.isConnected(playerPos.x, playerPos.y, pos.x, pos.y)));

				// Running past the last row ends the iteration and makes hasNext false.
				if (pos.y >= height) {
					pos = null;
				}

				return res;
			}

			return res;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not supported.");
		}
	}

	/**
	 * Prints a generated four-player board and every position the iterator yields for player 1.
	 */
	public static void main(final String[] args) {
		int me = 1;

		LufBoard board = new OriginalBoardBuilder().setNumPlayers(4).setSeed(42).build();
		MessageGameStart msgGameStart = MessageGameStart.fromBoard(board);
		msgGameStart.setPlayerId(me);
		msgGameStart.setPlayerObjectives(board.getPlayerObjectives(me));
		GameInfo gameInfo = new GameInfo(msgGameStart);
		FastBoard fastBoard = new FastBoard(board, gameInfo);
		System.out.println(board.toString());

		PlayerMoveIter it = new PlayerMoveIter(fastBoard, me, gameInfo);
		while (it.hasNext()) {
			System.out.println(it.next());
		}
	}
}
