package com.evsalia.tabook.util;

/**
 * Small string helpers.
 */
public class StringHelper {

    private StringHelper() {
    }

    /**
     * First character upper case, the rest as given; null and "" are returned as they are.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean containsWhitespace(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
