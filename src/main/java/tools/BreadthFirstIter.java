/*
 * Walks the graph lazily: each call to next polls one node and only then asks expand for its
 * neighbours.
 */
package tools;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates breadth first over every node reachable from the start, each
 * once, the start first.
 */
public class BreadthFirstIter<T> implements Iterator<T> {

  public interface Expand<T> {
    List<T> expand(T mid);
  }

  private final Expand<T> expand;
  private final ArrayDeque<T> queue = new ArrayDeque<>();
  private final HashSet<T> seen = new HashSet<>();

  public BreadthFirstIter(T start, Expand<T> expand) {
    this.expand = expand;
    queue.add(start);
    seen.add(start);
  }

  @Override
  public boolean hasNext() {
    return !queue.isEmpty();
  }

  @Override
  public T next() {
    if (queue.isEmpty()) {
      throw new NoSuchElementException();
    }
    T res = queue.poll();
    for (T node : expand.expand(res)) {
      // Nodes are marked seen when queued, not when returned, so a node reached by two paths is
      // queued once; with A to B and C, and B to C, next yields A, B, C.
      if (seen.add(node)) {
        queue.add(node);
      }
    }
    return res;
  }
}
