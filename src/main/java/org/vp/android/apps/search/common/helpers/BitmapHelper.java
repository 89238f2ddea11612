/*
 * Makes a blurred copy of a bitmap with RenderScript's intrinsic blur. blur first copies the
 * source into an ARGB_8888 bitmap with RGB565toARGB888. It then runs the blur from an allocation
 * over that copy into an allocation over a new bitmap of the same size.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapHelper {

    /* Global Fields */

    private static final String _TAG = BitmapHelper.class.getName();

    public static Bitmap blur(Context context, Bitmap sentBitmap, int radius) {

        try {
            // If the conversion throws, the stack trace is printed and the original bitmap is used
            // unchanged.
            sentBitmap = RGB565toARGB888(sentBitmap);
        }catch(Exception e){
            e.printStackTrace();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                sentBitmap.getWidth(), sentBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(context);

        Allocation allocIn = Allocation.createFromBitmap(renderScript, sentBitmap);
        Allocation allocOut = Allocation.createFromBitmap(renderScript, bitmap);

        // U8_4 means four unsigned bytes per pixel, which matches the ARGB_8888 layout of both
        // allocations.
        ScriptIntrinsicBlur ins = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        ins.setInput(allocIn);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, and throws for values outside
        // that range.
        ins.setRadius(radius);
        ins.forEach(allocOut);

        allocOut.copyTo(bitmap);
        // A RenderScript context is created on each call and released here once the result has
        // been copied out.
        renderScript.destroy();

        return bitmap;
    }


    /**
     * Reads every pixel as a packed int and writes them into a new ARGB_8888 bitmap. The result
     * has four bytes per pixel whatever the source's own format was.
     */
    private static Bitmap RGB565toARGB888(Bitmap img) throws Exception {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

}
