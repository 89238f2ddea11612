/*
 * A Picasso transformation that draws a fixed text onto the loaded sign bitmap. Its static
 * drawSign method does the drawing and is also called directly, with a chosen colour, outside
 * Picasso.
 */
package org.vp.android.apps.search.common.views.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.squareup.picasso.Transformation;

import org.vp.android.apps.search.common.helpers.StringHelper;

/**
 * Draws a price onto a map sign image. The coordinates only tell cached results apart.
 */
public class DrawSignTransformation implements Transformation {

    private final String text;
    private final String coordinateKey;

    public DrawSignTransformation(Context ctx, String text, String coordinateKey) {
        this.text = StringHelper.strSafe(text);
        this.coordinateKey = coordinateKey;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = drawSign(source, text, Color.WHITE);
        // Picasso expects transform to recycle the source when it returns a different bitmap.
        // drawSign always returns a copy.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso caches transformed images by this key, so the coordinates keep two signs with
        // the same text apart.
        return "DrawSignTransformation(" + text + "," + coordinateKey + ")";
    }

    /**
     * Returns a mutable copy of sign with text centred on its board, sized to fit the image.
     */
    public static Bitmap drawSign(Bitmap sign, String text, int color) {
        // The copy is mutable ARGB_8888 because a Canvas can only draw into a mutable bitmap.
        Bitmap result = sign.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
        // The starting size is a quarter of the height: 25 px on a 100 px sign.
        paint.setTextSize(result.getHeight() / 4f);
        float maxWidth = result.getWidth() * 0.9f;
        float width = paint.measureText(text);
        if (width > maxWidth) {
            // Wide text shrinks in proportion. On a 100 px wide sign, maxWidth is 90, so text
            // measuring 120 goes from 25 to 25 × 90 / 120 = 18.75.
            paint.setTextSize(paint.getTextSize() * maxWidth / width);
        }
        // With CENTER alignment, x is the middle of the text. y is the baseline, placed at 45% of
        // the height.
        new Canvas(result).drawText(text, result.getWidth() / 2f, result.getHeight() * 0.45f, paint);
        return result;
    }
}
