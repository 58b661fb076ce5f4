/*
 * Enumerates every tile insertion the AI may consider: each position and board edge from
 * GameInfo.moveSequence, paired with each orientation that TileTools.getTrace returns for the free
 * tile. Each iterator() call starts a fresh inner iterator over the same data.
 */
package client.ai.data;

import core.TileMove;
import core.TileType;

import java.util.Iterator;

import tools.TileTools;

public class TileMoveIterator implements Iterable<TileMove> {
	private final GameInfo info;
	private final TileType tile;

	public TileMoveIterator(final GameInfo info, final TileType freeTile) {
		this.info = info;
		this.tile = freeTile;
	}

	@Override
	public Iterator<TileMove> iterator() {
		return new TileMoveIter(tile, info.moveSequence);
	}

	private static final class TileMoveIter implements Iterator<TileMove> {
		private int currentRotation;
		private int currentMove;
		private TileType[] rotations;
		private TileMove[] sequence;

		public TileMoveIter(final TileType tile, final TileMove[] sequence) {
			assert sequence != null;
			this.currentMove = 0;
			this.currentRotation = 0;
			this.rotations = TileTools.getTrace(tile);
			this.sequence = sequence;
		}

		@Override
		public boolean hasNext() {
			return currentMove < sequence.length;
		}

		@Override
		public TileMove next() {
			TileMove res = new TileMove(sequence[currentMove].position, sequence[currentMove].boardEdge, rotations[currentRotation]);
			currentMove++;
			// Moves run fastest. After the last move of a rotation the index wraps and the
			// rotation advances. After the final rotation, currentMove stays at length and hasNext
			// turns false. E.g. 2 moves and 2 rotations give (m0,r0), (m1,r0), (m0,r1), (m1,r1).
			if (currentMove >= sequence.length && currentRotation < rotations.length - 1) {
				currentMove = 0;
				currentRotation++;
			}

			return res;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Operation not supported.");
		}
	}

	public static void main(final String[] args) {
		TileMoveIter it = new TileMoveIter(TileType.TR, new TileMove[] { TileMove.top(1, TileType.BLANK), TileMove.bottom(1, TileType.BLANK) });
		while (it.hasNext()) {
			System.out.println(it.next());
		}
	}
}
