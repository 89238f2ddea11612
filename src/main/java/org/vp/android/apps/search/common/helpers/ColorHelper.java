/*
 * Turns color strings into Android color ints. A leading "#" is added when missing, and for
 * eight-digit values a trailing alpha pair is moved to the front before Color.parseColor runs.
 */
package org.vp.android.apps.search.common.helpers;

import android.graphics.Color;

/**
 * Color related util methods.
 */
public class ColorHelper {

    private static final String _TAG = ColorHelper.class.getName();

    public static int parseColor(String source){

        return parseColor(source, Color.WHITE);
    }

    public static int parseColor(String source, int defaultColor){

        // source must not be null, because startsWith is called on it directly.
        if (!source.startsWith("#")){
            source = "#" + source;
        }
        //Color.parseColor expects the alpha value first; iOS colors put it last
        if (source.length() == 9){
            // For example, "#11223344" passes "11223344" to the translation and becomes
            // "#44112233", which puts alpha 44 first.
            source = "#" + translateiOSColor(source.substring(1, source.length()));
        }

        int retColor = Color.WHITE;

        try {
            retColor = Color.parseColor(source);
        } catch(IllegalArgumentException iae){
            VPLog.w(_TAG, "Could not parse color: " +  iae.toString());
            // Unparseable text yields defaultColor, which the one-argument overload sets to
            // Color.WHITE.
            retColor = defaultColor;
        }

        return retColor;
    }

    private static String translateiOSColor(String source){
        // move the trailing alpha pair to the front
        if (StringHelper.isStringValid(source) && source.length() > 2) {
            // When the input is invalid or two characters or fewer, a warning is logged and the
            // text is returned unchanged.
            return source.substring(source.length() - 2) + source.substring(0, source.length() - 2);
        }
        VPLog.w(_TAG, "Could not translate iOS color " + source);
        return source;
    }

}
