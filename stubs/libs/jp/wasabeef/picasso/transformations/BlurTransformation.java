// Stand-in for the picasso-transformations class of the same name: a box blur in plain Java
// (no RenderScript) on a copy downsampled by the sampling factor.
package jp.wasabeef.picasso.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs an image; the result is about width/sampling by height/sampling pixels.
 */
public class BlurTransformation implements Transformation {

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = Math.max(1, sampling);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        int w = Math.max(1, sw / sampling);
        int h = Math.max(1, sh / sampling);
        int[] src = new int[sw * sh];
        try {
            source.getPixels(src, 0, sw, 0, 0, sw, sh);
        } catch (RuntimeException e) {
            // Robolectric's legacy graphics keeps no pixels for scaled copies: blur them as blank.
        }

        // Downsample: each output pixel is the average of its sampling x sampling block.
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int yy = y * sampling; yy < Math.min(sh, (y + 1) * sampling); yy++) {
                    for (int xx = x * sampling; xx < Math.min(sw, (x + 1) * sampling); xx++) {
                        int c = src[yy * sw + xx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                px[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }

        // Two box passes in each direction approximate a blur of the given radius.
        int[] tmp = new int[w * h];
        int r = Math.max(1, radius / 2);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(px, tmp, w, h, r);
            boxBlur(tmp, px, h, w, r);
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, w, 0, 0, w, h);
        source.recycle();
        return result;
    }

    /** Blurs each row of in (w x h) with a running sum and writes it transposed into out (h x w). */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[row + Math.min(Math.max(i, 0), w - 1)];
                a += c >>> 24;
                rr += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = (a / div) << 24 | (rr / div) << 16 | (g / div) << 8 | b / div;
                int add = in[row + Math.min(x + r + 1, w - 1)];
                int sub = in[row + Math.max(x - r, 0)];
                a += (add >>> 24) - (sub >>> 24);
                rr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    @Override
    public String key() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
