// Stand-in for the picasso-transformations class of the same name: crops the centred square and
// clears every pixel outside its inscribed circle, in plain Java.
package jp.wasabeef.picasso.transformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Circular crop: a square of side min(width, height), transparent outside the circle.
 */
public class CropCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int[] px = new int[size * size];
        try {
            source.getPixels(px, 0, size, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        } catch (RuntimeException e) {
            // Robolectric's legacy graphics keeps no pixels for scaled copies: treat them as blank.
        }

        // Pixel centres measured in half pixels from the square's centre.
        long limit = (long) size * size;
        for (int y = 0; y < size; y++) {
            long dy = 2 * y + 1 - size;
            for (int x = 0; x < size; x++) {
                long dx = 2 * x + 1 - size;
                if (dx * dx + dy * dy > limit) {
                    px[y * size + x] = 0;
                }
            }
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, size, 0, 0, size, size);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "CropCircleTransformation()";
    }
}
