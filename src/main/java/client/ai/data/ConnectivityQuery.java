/*
 * Computes the cheapest cost from one start cell to every cell of a FastBoard, using Dijkstra's
 * algorithm over a binary min-heap of cell ids. Rows and columns wrap around. Step costs come from
 * tile exits, blank tiles and edge crossings, and are set through chainable setters. execute fills
 * the dist, heap and heapSize fields that the heap helpers then read, so one instance serves one
 * query at a time.
 */
package client.ai.data;

import core.BoardEdge;
import core.LufBoard;
import core.Position;
import core.TileType;

import setup.OriginalBoardBuilder;

import tools.TileTools;

public class ConnectivityQuery {

  /**
   * By default an open step costs 0, and each wall, edge crossing or blank tile adds 1. The
   * penalty applies when a wrapped crossing is not movable.
   */
  private int costFree = 0;
  private int costWall = 1;
  private int costEdge = 1;
  private int costBlank = 1;
  private int penalty = 100000;

  private int width;
  private int height;
  private int[] heap;
  private int heapSize;
  /**
   * Holds both the result and the keys the heap compares on, indexed by cell id x + y*width.
   */
  private int[] dist;

  public ConnectivityQuery costFree(int cost) {
    this.costFree = cost;
    return this;
  }

  public ConnectivityQuery costWall(int cost) {
    this.costWall = cost;
    return this;
  }

  public ConnectivityQuery costEdge(int cost) {
    this.costEdge = cost;
    return this;
  }

  public ConnectivityQuery costBlank(int cost) {
    this.costBlank = cost;
    return this;
  }

  /**
   * Returns a newly allocated array per call, and unreachable cells keep Integer.MAX_VALUE. A cell
   * is marked visited when popped, and then its four wrapped neighbours are relaxed. updateHeap
   * searches before inserting, so each id sits in the heap at most once.
   */
  public int[] execute(FastBoard board, Position start) {
    this.width = board.getWidth();
    this.height = board.getHeight();
    dist = new int[this.width * this.height];
    boolean[] visited = new boolean[this.width * this.height];
    heap = new int[this.width * this.height];
    int infinity = Integer.MAX_VALUE;
    int startId = start.x + start.y * this.width;

    // heap.length equals the cell count, so this sets every distance to infinity.
    for (int i = 0; i < heap.length; i++) {
      dist[i] = infinity;
    }
    dist[startId] = 0;
    heapSize = 1;
    heap[0] = startId;

    int[] neighbours = new int[4];
    int[] neighbourDistances = new int[4];
    int current;
    while (heapSize > 0) {
      current = extractMin();

      visited[current] = true;
      getNeighbours(current, board, neighbours, neighbourDistances);
      for (int i = 0; i < 4; i++) {
        int n = neighbours[i];
        if (!visited[n]) {
          // dist[current] is finite here, because only the start and relaxed cells ever enter the
          // heap.
          int altDist = dist[current] + neighbourDistances[i];
          if (altDist < dist[n]) {
            dist[n] = altDist;
            updateHeap(n);
          }
        }
      }

    }

    return dist;
  }

  private Position idToPos(int id) {
    int y = id/this.width;
    return Position.create(id - y*this.width, y);
  }

  /**
   * Fills res with neighbour ids in top, right, bottom, left order, and d with each step's cost.
   * Neighbours wrap by modulo, so every cell has four.
   */
  private void getNeighbours(int id, FastBoard board, int[] res, int[] d) {
    int y = id / width;
    int x = id - y*width;

    TileType midTile = board.getTileType(x, y);
    // A side without an exit costs costWall on top of costFree.
    d[0] = TileTools.hasExitTop(midTile) ? costFree : costWall + costFree;
    d[1] = TileTools.hasExitRight(midTile) ? costFree : costWall + costFree;
    d[2] = TileTools.hasExitBottom(midTile) ? costFree : costWall + costFree;
    d[3] = TileTools.hasExitLeft(midTile) ? costFree : costWall + costFree;
    if (midTile == TileType.BLANK) {
      d[0] += costBlank;
      d[1] += costBlank;
      d[2] += costBlank;
      d[3] += costBlank;
    }

    // Example on a 7x7 board at x=0, y=0: the top neighbour is 0 + 6*7 = 42. With main's costs, a
    // step closed on both sides across a movable edge costs 1 + 10 + 10 + 10000 = 10021.
    res[0] = x + ((y + height - 1)%height)*width;
    TileType topTile = board.getTileType(x, ((y + height - 1)%height));
    d[0] += TileTools.hasExitBottom(topTile) ? 0 : costWall;
    // The edge cost or penalty is added only when the step wraps from row 0, otherwise 0 is added.
    d[0] += y == 0 ? (board.isMovable(x, BoardEdge.TOP) ? costEdge : penalty) : 0;

    res[1] = ((x + 1)%width) + y*width;
    TileType rightTile = board.getTileType(((x + 1)%width), y);
    d[1] += TileTools.hasExitLeft(rightTile) ? 0 : costWall;
    d[1] += x == width-1 ? (board.isMovable(y, BoardEdge.LEFT) ? costEdge : penalty) : 0;

    res[2] = x + ((y + 1) %height)*width;
    TileType bottomTile = board.getTileType(x, ((y + 1) %height));
    d[2] += TileTools.hasExitTop(bottomTile) ? 0 : costWall;
    d[2] += y == height-1 ? (board.isMovable(x, BoardEdge.TOP) ? costEdge : penalty) : 0;

    res[3] = ((x + width - 1)%width) + y*width;
    TileType leftTile = board.getTileType(((x + width - 1)%width), y);
    d[3] += TileTools.hasExitRight(leftTile) ? 0 : costWall;
    d[3] += x == 0 ? (board.isMovable(y, BoardEdge.LEFT) ? costEdge : penalty) : 0;
  }

  private void printHeap() {
    System.out.print("Heap: ");
    if (heapSize == 0) {
      System.out.print("<empty>");
    }
    for (int i = 0; i < heapSize; i++) {
      System.out.print(heap[i] + "(" + dist[heap[i]] + "), ");
    }
    System.out.println("");
  }

  /**
   * Moves the last element to the root and sifts it down. The caller checks heapSize > 0 first.
   */
  private int extractMin() {
    int res = heap[0];
    heap[0] = heap[heapSize-1];
    heapSize--;

    bubbleDown(0);

    return res;
  }

  private int insert(int element) {
    heapSize++;
    heap[heapSize-1] = element;
    return bubbleUp(heapSize-1);
  }

  /**
   * Must be called when an element's distance has been changed.
   * Inserts the element if it is not yet in the heap.
   */
  private int updateHeap(int element) {
    // Linear scan for the element, so each update costs O(n) in the heap size.
    int i = 0;
    while (i < heapSize && heap[i] != element) {
      i++;
    }
    if (i == heapSize) {
      return insert(element);
    } else {
      // Only one of the two sifts moves the element, since its key changed in one direction.
      return bubbleDown(bubbleUp(i));
    }
  }

  private int bubbleUp(int i) {
    while (i > 0) {
      int parent = (i - 1) / 2;

      if (dist[heap[parent]] < dist[heap[i]]) {
        break;
      }

      int temp = heap[parent];
      heap[parent] = heap[i];
      heap[i] = temp;

      i = parent;
    }
    return i;
  }

  private int bubbleDown(int i) {
    while (true) {
      int left = 2 * i + 1;
      int right = 2 * i + 2;
      int j;
      // Picks the smaller child, or the right one on a tie. With only a left child j is left, and
      // j >= heapSize means there are no children.
      if ((right < heapSize) && (dist[heap[left]] >= dist[heap[right]])) {
        j = right;
      } else {
        j = left;
      }

      if (j >= heapSize || dist[heap[i]] < dist[heap[j]]) {
        break;
      }
      int temp = heap[i];
      heap[i] = heap[j];
      heap[j] = temp;

      i = j;
    }
    return i;
  }

  public int estimateMaxDistance(FastBoard board) {
    // Example for a 7x7 board with default costs: (7 + 7) * (2 + 2) = 56.
    return (board.getWidth() + board.getHeight())*(2*costWall + 2*costBlank);
  }

  /**
   * Builds a seeded four-player board and prints distances from (0, 0) and (6, 6).
   */
  public static void main(String[] args) {
    LufBoard board = new OriginalBoardBuilder().setNumPlayers(4).setSeed(5).build();
    System.out.println("Board: ");
    System.out.println(board.toString());
    System.out.println("");
    ConnectivityQuery query = new ConnectivityQuery().costFree(1).costWall(10).costEdge(10000);
    int[] distances = query.execute(new FastBoard(board, null), Position.create(0, 0));
    for (int i = 0; i < distances.length; i++) {
      System.out.print(distances[i] + "  ");
      // Breaks the line every 7 values, printing one row per seven cells.
      if (i%7 == 6) {
        System.out.println("");
      }
    }
    System.out.println("");
    distances = query.execute(new FastBoard(board, null), Position.create(6, 6));
    for (int i = 0; i < distances.length; i++) {
      System.out.print(distances[i] + "  ");
      if (i%7 == 6) {
        System.out.println("");
      }
    }
  }
}
