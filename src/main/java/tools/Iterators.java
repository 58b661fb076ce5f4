package tools;

import java.util.ArrayList;
import java.util.List;

public class Iterators {

  /**
   * @return one Iterable over the elements of a, then those of b.
   */
  public static <T> Iterable<T> join(List<? extends T> a, List<? extends T> b) {
    ArrayList<T> res = new ArrayList<>(a);
    res.addAll(b);
    return res;
  }
}
