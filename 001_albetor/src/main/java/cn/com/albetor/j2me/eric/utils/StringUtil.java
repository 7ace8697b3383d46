/*
 * Splits a string on a literal separator, counting the matches first so the result array has
 * exactly the right size. A null string or null separator gives null, an empty string gives EMPTY,
 * and an empty separator gives the whole string as its only element.
 */
package cn.com.albetor.j2me.eric.utils;

public final class StringUtil {
    /**
     * Content-empty string array.
     */
    public static final String[] EMPTY = new String[0];

    public static String[] split(String str, String separator) {
        if (str == null) {
            return null;
        }
        int len = str.length();
        if (len == 0) {
            return EMPTY;
        }
        if (separator == null) {
            return null;
        }
        int sepLength = separator.length();
        if (sepLength == 0) {
            return new String[] { str };
        }
        int count = 0;
        int start = 0;
        int end = 0;
        // Matches do not overlap, because the search resumes just after each separator found.
        while ((end = str.indexOf(separator, start)) >= 0) {
            count++;
            start = end + sepLength;
        }
        count++;

        if (count == 1) {
            return new String[] { str };
        }

        String[] result = new String[count];
        count = 0;
        start = 0;
        end = 0;
        while ((end = str.indexOf(separator, start)) >= 0) {
            // Adjacent separators and separators at either end give empty strings; for example,
            // "a,,b," split on "," gives "a", "", "b" and "".
            result[count++] = (start == end) ? "" : str.substring(start, end);
            start = end + sepLength;
        }
        result[count] = (start == len) ? "" : str.substring(start);
        return result;
    }

}
