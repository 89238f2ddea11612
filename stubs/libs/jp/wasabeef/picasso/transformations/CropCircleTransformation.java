// Stand-in for the picasso-transformations class of the same name: crops the centred square and
// clears everything outside its inscribed circle, drawing through a circular clip.
package jp.wasabeef.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import com.squareup.picasso.Transformation;

/**
 * Circular crop: a square of side min(width, height), transparent outside the circle.
 */
public class CropCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Path circle = new Path();
        circle.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        canvas.drawBitmap(source, -(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f, null);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "CropCircleTransformation()";
    }
}
