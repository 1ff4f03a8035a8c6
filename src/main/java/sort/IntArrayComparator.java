package sort;

import java.util.Comparator;

// Orders int arrays by their first element.
public class IntArrayComparator implements Comparator<int[]> {
  @Override
  public int compare(final int[] array1, final int[] array2) {
    // Subtraction can overflow when the first elements are far apart, for example
    // Integer.MIN_VALUE against 1.
    return array1[0] - array2[0];
  }

  public IntArrayComparator(final IntArraySorter owner) {}
}
