package app.util;

/**
 * Core string utility functions.
 */
public abstract class Strings {

    /**
     * Convert a string to camel case.
     *
     * @param s             input string.
     * @param startWithCaps set to true for the first character to be upercase
     * @return new camelcase string.
     */
    public static String toCamelCase(String s, boolean startWithCaps) {
        return Strings.toCamelCaseWithOptions(s, startWithCaps, false);
    }

    /**
     * Convert a string to camel case.
     *
     * @param s             input string.
     * @param startWithCaps set to true for the first character to be upercase
     * @param injectSpaces set to true to add inter-word spaces.
     * @return new camelcase string.
     */
    public static String toCamelCaseWithOptions(String s, boolean startWithCaps, boolean injectSpaces) {
        if (isNullOrEmpty(s))
            return "";

        StringBuilder sb = new StringBuilder();
        boolean upper = startWithCaps;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Underscores and spaces are dropped and only mark the next character for upper case;
            // repeated separators can inject several spaces.
            if (c == '_' || c == ' ') {
                upper = true;
                if (injectSpaces && i > 0) sb.append(' ');
            } else {
                // Characters not after a separator are lower-cased, so "HTTP_URL" becomes
                // "httpUrl" when startWithCaps is false.
                sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return sb.toString();
    }

    public static String nonEmptyOr(String s, String defaultValue) {
        return s!=null && !s.isEmpty() ? s : defaultValue;
    }

    /** Returns true if string is null or empty */
    public static boolean isNullOrEmpty(String s) {
        return s==null || s.isEmpty();
    }

    /** Returns true if string is not null and not empty */
    public static boolean isNotEmpty(String s) {
        return s!=null && !s.isEmpty();
    }

    /**
     * Null items are written as the text null; an empty array gives an empty string.
     */
    public static String join(String delimiter, Object... items) {
        StringBuilder sb = new StringBuilder();

        for(Object item : items) {
            // Empty item strings append nothing, so a delimiter goes in only once output is
            // non-empty; leading empty items are joined without delimiters.
            if (sb.length() > 0) sb.append(delimiter);
            sb.append(item == null ? "null" : item.toString());
        }

        return sb.toString();
    }

    public static String nullToEmpty(String value) {
        return nullToDefault(value, "");
    }

    public static String nullToDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String toStringSafe(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * A negative maxLength makes substring throw StringIndexOutOfBoundsException.
     */
    public static String truncate(String s, int maxLength) {
        String value = nullToEmpty(s);
        if (value.length() <= maxLength) return value;
        return value.substring(0, maxLength);
    }
}
