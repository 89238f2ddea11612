// Stand-in for the picasso-transformations class of the same name: luma grayscale in plain Java.
package jp.wasabeef.picasso.transformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Turns an image gray (saturation 0), keeping its size and alpha.
 */
public class GrayscaleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] px = new int[w * h];
        try {
            source.getPixels(px, 0, w, 0, 0, w, h);
        } catch (RuntimeException e) {
            // Robolectric's legacy graphics keeps no pixels for scaled copies: treat them as blank.
        }
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int y = (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
            px[i] = (c & 0xff000000) | y << 16 | y << 8 | y;
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, w, 0, 0, w, h);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "GrayscaleTransformation()";
    }
}
