package de.selvodor.tools;

import java.util.Collection;
import java.util.Objects;

/**
 * Small helpers for arrays, collections and strings.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * @return the first index of an element equal to element, or -1
	 */
	public static <T> int indexOf(T[] array, T element) {
		if (null != array) {
			for (int i = 0; i < array.length; i++) {
				if (Objects.equals(array[i], element)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reverses the order of the elements of the array in place.
	 */
	public static <T> void revert(T[] array) {
		if (null == array) {
			return;
		}
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			T tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return null == c || c.isEmpty();
	}

	public static boolean isNullOrEmpty(String s) {
		return null == s || s.isEmpty();
	}
}
