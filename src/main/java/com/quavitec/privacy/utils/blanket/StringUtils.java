package com.quavitec.privacy.utils.blanket;

/**
 * String helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Case-insensitive comparison; two nulls are equal, a null and a non-null are not.
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equalsIgnoreCase(second);
    }

    /**
     * The elements of first followed by those of second. A null array counts as empty; the
     * result is a new array (empty when both are null).
     */
    public static String[] addArray(String[] first, String[] second) {
        int firstLength = first == null ? 0 : first.length;
        int secondLength = second == null ? 0 : second.length;
        String[] joined = new String[firstLength + secondLength];
        if (firstLength > 0) {
            System.arraycopy(first, 0, joined, 0, firstLength);
        }
        if (secondLength > 0) {
            System.arraycopy(second, 0, joined, firstLength, secondLength);
        }
        return joined;
    }
}
