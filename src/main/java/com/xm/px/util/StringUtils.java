/*
 * Null-tolerant string checks and a conversion that turns any object into a non-null string.
 */
package com.xm.px.util;

public class StringUtils {

    /**
     * Never null: null and empty text give the literal "" (some callers compare with == ""),
     * anything else its toString(), e.g. a Long 12 gives "12", an Editable its text.
     */
    public static String chagneToString(Object o) {
        if (o == null) {
            return "";
        }
        String s = o.toString();
        // The literal "" is returned for empty text so that callers comparing with == see the
        // interned constant.
        return s.length() == 0 ? "" : s;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        // trim removes every char up to the space character, so tabs and newlines also count as
        // blank.
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }
}
