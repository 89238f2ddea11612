/*
 * Scans the string left to right for runs shaped {attrs|text}. Each run's text is appended and
 * then styled by applyFont over just that range. Text between runs is copied unchanged. A run
 * needs a '{', then a '|', then a '}'. From the first point where that chain cannot be completed,
 * the rest of the string is copied literally.
 */
package org.vp.android.apps.search.listingsearch.helpers;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/**
 * Turns the server's "mush" markup into styled text. A run {font:Family,12pt|text} gets the
 * size (dp) and the face of its font attribute; attributes before '|' are separated by ';'
 * and unknown ones are ignored. Text outside braces, and a brace without a run, stay as they are.
 */
public class MushParser {

    public static Spannable attributedStringFromMush(String mush) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int i = 0;
        // Null input returns an empty builder.
        while (mush != null && i < mush.length()) {
            int open = mush.indexOf('{', i);
            int bar = open < 0 ? -1 : mush.indexOf('|', open);
            int close = bar < 0 ? -1 : mush.indexOf('}', bar);
            // No complete run is left, so the tail is copied and the scan stops: "a{b" stays
            // "a{b".
            if (close < 0) {
                sb.append(mush, i, mush.length());
                break;
            }
            String attrs = mush.substring(open + 1, bar);
            // A brace inside the attribute part means this '{' cannot open the run. In "{x
            // {font:Bold|y}", the first '{' is copied and the scan resumes after it. "x " is then
            // copied and the inner '{' opens the run.
            if (attrs.indexOf('{') >= 0 || attrs.indexOf('}') >= 0) {
                sb.append(mush, i, open + 1);
                i = open + 1;
                continue;
            }
            sb.append(mush, i, open);
            // start marks where this run's text begins in the output, so the spans cover only that
            // text.
            int start = sb.length();
            sb.append(mush, bar + 1, close);
            for (String attr : attrs.split(";")) {
                int c = attr.indexOf(':');
                // Only the font key applies, and it needs a name before the ':'. It also needs
                // non-empty run text, so {font:Bold|} adds no span.
                if (c > 0 && attr.substring(0, c).trim().equals("font") && sb.length() > start) {
                    applyFont(sb, start, attr.substring(c + 1).split(","));
                }
            }
            i = close + 1;
        }
        return sb;
    }

    private static void applyFont(SpannableStringBuilder sb, int start, String[] font) {
        // The face is matched by substrings of the lowercased family: "Helvetica-BoldOblique"
        // gives bold italic.
        String family = font[0].toLowerCase();
        boolean bold = family.contains("bold");
        boolean italic = family.contains("italic") || family.contains("oblique");
        if (bold || italic) {
            set(sb, start, new StyleSpan(bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : Typeface.ITALIC));
        }
        // If the family names both light and medium, light is used.
        if (family.contains("light") || family.contains("medium")) {
            set(sb, start, new TypefaceSpan(family.contains("light") ? "sans-serif-light" : "sans-serif-medium"));
        }
        // Every part after the first comma is tried as a size. "12pt" gives a 12 dp span and
        // "10.6pt" rounds to 11. A part such as "12px" is ignored. Several sizes each add their
        // own span.
        for (int k = 1; k < font.length; k++) {
            String size = font[k].trim();
            if (size.endsWith("pt")) {
                try {
                    set(sb, start, new AbsoluteSizeSpan(Math.round(Float.parseFloat(size.substring(0, size.length() - 2))), true));
                } catch (NumberFormatException e) {
                    // not a size: ignored
                }
            }
        }
    }

    private static void set(SpannableStringBuilder sb, int start, Object span) {
        // Exclusive at both ends, so text appended later is not covered and the next run does not
        // inherit this style.
        sb.setSpan(span, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
