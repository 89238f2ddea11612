// Stand-in for the picasso-transformations class of the same name: crops the centred square and
// clears every pixel outside its inscribed circle, in plain Java.
package jp.wasabeef.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.squareup.picasso.Transformation;

/**
 * Circular crop: a square of side min(width, height), transparent outside the circle.
 */
public class CropCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int[] px = new int[size * size];
        // Drawn into a bitmap of its own first: a scaled source (Picasso's resize) may not be
        // readable pixel by pixel on every graphics back end.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, -(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f, null);
        result.getPixels(px, 0, size, 0, 0, size, size);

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

        result.setPixels(px, 0, size, 0, 0, size, size);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "CropCircleTransformation()";
    }
}
