/*
 * Title-cases text word by word in one pass over a lower-cased copy, using whitespace as the only
 * word separator.
 */
package com.quavitec.privacy.utils.blanket;

/**
 * Word-case helpers.
 */
public class WordUtils {

    private WordUtils() {
    }

    /**
     * Lower-cases the text and then upper-cases the first letter of every whitespace-separated
     * word, e.g. "READ contacts" becomes "Read Contacts". Null and empty text are returned as
     * they are.
     */
    public static String capitalizeFully(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Lower-casing uses the default locale; punctuation does not start a word, so
        // "o'neil-smith" becomes "O'neil-smith".
        char[] chars = str.toLowerCase().toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toTitleCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }
}
