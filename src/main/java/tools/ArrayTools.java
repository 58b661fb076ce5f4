/*
 * Copies boxed numbers into primitive arrays of the same length and order; a null element fails
 * with NullPointerException when it is unboxed.
 */
package tools;

import java.util.Collection;
import java.util.List;

public class ArrayTools {

  public static int[] intArray(Collection<Integer> values) {
    return intArray(values.toArray(new Integer[0]));
  }

  public static int[] intArray(Integer[] values) {
    int[] res = new int[values.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = values[i];
    }
    return res;
  }

  public static float[] floatArray(List<Float> values) {
    float[] res = new float[values.size()];
    for (int i = 0; i < res.length; i++) {
      res[i] = values.get(i);
    }
    return res;
  }
}
