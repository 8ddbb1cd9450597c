package core.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the lists shown in the combo boxes and key views.
 */
public class Quicksort {

	/**
	 * Sorts the array in place, ascending by the comparator. Equal elements and empty arrays are
	 * fine.
	 *
	 * @param a the array to sort
	 * @param c the order
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void sort(Object[] a, Comparator c) {
		Arrays.sort(a, c);
	}
}
