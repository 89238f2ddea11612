package org.vp.android.apps.search.common.helpers;

/**
 * Null-safe string checks and conversions.
 */
public class StringHelper {

    /**
     * True only for a CharSequence that is not blank.
     */
    public static boolean isStringValid(Object o) {
        return o instanceof CharSequence && o.toString().trim().length() > 0;
    }

    /**
     * null gives "". Anything that is not a CharSequence is cast, so it throws ClassCastException.
     */
    public static String strSafe(Object o) {
        if (o == null) {
            return "";
        }
        return o instanceof CharSequence ? o.toString() : (String) o;
    }

    /**
     * null, blank or non-numeric gives 0. A decimal is truncated.
     */
    public static int intValue(String s) {
        return (int) doubleValue(s);
    }

    /**
     * A Number gives its value, anything else is parsed from its text; unparsable gives 0.
     */
    public static double doubleValue(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(o.toString().trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static float floatValue(Object o) {
        return (float) doubleValue(o);
    }
}
