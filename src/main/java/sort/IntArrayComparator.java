package sort;

import java.util.Comparator;

// Orders int arrays by their first element.
public class IntArrayComparator implements Comparator<int[]> {
  @Override
  public int compare(final int[] array1, final int[] array2) {
    return Integer.compare(array1[0], array2[0]);
  }

  public IntArrayComparator(final IntArraySorter owner) {}
}
