/*
 * Computes the probability that at least a given number of independent events occur, by summing
 * the probability of every subset of events, each encoded as a bitmask. combinations lists the
 * masks with k set bits in ascending order, and choose sizes that list.
 */
package tools;

public class Probabilities {

  public static double collectAtLeast(int numObjectives, double[] probs) {
    int n = probs.length;
    assert n < 20;
    if (numObjectives > n) {
      return 0;
    } else {
      double invProd = 1;
      for (int i = 0; i < n; i++) {
        // An event with probability 1 always occurs, so it lowers the target and is zeroed in the
        // caller's array.
        if (probs[i] == 1) {
          probs[i] = 0;
          numObjectives--;
        } else {
          invProd *= (1 - probs[i]);
        }
      }
      double res = 0;
      for (int k = numObjectives; k <= n; k++) {
        int[] combs = combinations(n, k);
        double prob = 0;
        for (int i = 0; i < combs.length; i++) {
          int bits = combs[i];
          // Starting from the product of every (1 - p) and swapping each chosen event's factor to
          // p gives that subset's exact probability.
          double p = invProd;
          for (int b = 0; b < n; b++) {
            if (((bits >> b) & 1) == 1) {
              p *= probs[b] / (1 - probs[b]);
            }
          }
          prob += p;
        }
        res += prob;
      }
      return res;
    }
  }

  public static int[] combinations(int n, int k) {
    int[] res = new int[choose(n, k)];
    // The smallest mask with k bits comes first; for k=2 the masks run 0b11, 0b101, 0b110.
    res[0] = (1 << k) - 1;
    for (int i = 1; i < res.length; i++) {
      final int v = res[i - 1]; // get previous combination
      // next larger bit pattern with the same number of set bits
      final int t = (v | (v - 1)) + 1;
      res[i] = t | ((((t & -t) / (v & -v)) >> 1) - 1);
    }
    return res;
  }

  public static int choose(int n, int k) {
    if (n <= 1 || k == 0 || k == n) {
      return 1;
    }
    if (k == 1) {
      return n;
    }
    if (k > n - k) {
      return choose(n, n - k);
    }
    // After the symmetry step, k is 2 here, or 3 for n=6, giving 15 and 20.
    if (n == 4) {
      return 6;
    }
    if (n == 5) {
      return 10;
    }
    if (n == 6) {
      return (k + 1) * 5;
    }
    return choose(n - 1, k - 1) + choose(n - 1, k);
  }

  public static void main(String[] args) {
    // The certain first event leaves one more needed, so this prints 0.5.
    double p = Probabilities.collectAtLeast(2, new double[]{1, .5});
    System.out.println(p);
  }
}
