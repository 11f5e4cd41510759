/*
 * Checks that a property name is 1 to 100 ASCII characters long, starts with a letter, '$' or '_',
 * and continues with letters, digits, '$' or '_'.
 */
package com.sensorsdata.logagent.utils;

public final class NamingUtil {
    /**
     * Returns whether the sequence of characters is a valid property-name.
     */
    public static boolean isPropertyNameValid(String name) {
        int len = name.length();
        // An empty string fails here, and a null name throws on length().
        if (len < 1 || len > 100) {
            return false;
        }
        char ch = name.charAt(0);
        if ((ch < 'a' || ch > 'z') && ch != '$' && (ch < 'A' || ch > 'Z') && ch != '_') {
            return false;
        }
        for (int i = 1; i < len; ++i) {
            ch = name.charAt(i);
            // Unlike the first character, later characters may be digits, so "a1" passes while
            // "1a" fails above.
            if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z')
                && ch != '$' && ch != '_') {
                return false;
            }
        }

        return true;
    }

    private NamingUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
