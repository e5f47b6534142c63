/*
 * Static, null-tolerant string helpers. They cover case-insensitive equality, joining two arrays
 * into a fresh one, and numeric-aware comparison of dotted version strings. The comparison returns
 * a negative, zero or positive result like Comparable.
 */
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
            // A reference comparison here is true only when both are null.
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
        // The length is the sum of both inputs; arraycopy is skipped for empty inputs, so a null
        // array is never read.
        String[] joined = new String[firstLength + secondLength];
        if (firstLength > 0) {
            System.arraycopy(first, 0, joined, 0, firstLength);
        }
        if (secondLength > 0) {
            System.arraycopy(second, 0, joined, firstLength, secondLength);
        }
        return joined;
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers, so "1.10"
     * comes after "1.9". A missing part counts as 0.
     */
    public static int compareVersions(String first, String second) {
        // first and second must not be null. The split is on literal dots, so "2.0" gives
        // ["2","0"].
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // Missing trailing parts become "0", so "1.0" and "1" compare equal.
            String firstPart = i < firstParts.length ? firstParts[i].trim() : "0";
            String secondPart = i < secondParts.length ? secondParts[i].trim() : "0";
            int order;
            try {
                // Numeric path: "1.10" against "1.9" compares 10 with 9 and returns a positive
                // value.
                order = Long.compare(Long.parseLong(firstPart), Long.parseLong(secondPart));
            } catch (NumberFormatException e) {
                // If either part is not a number, for example "4-beta", the parts compare as text,
                // where "10" sorts before "9".
                order = firstPart.compareTo(secondPart);
            }
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
