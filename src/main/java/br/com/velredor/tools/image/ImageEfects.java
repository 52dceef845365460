/*
 * Produces new bitmaps from a source one, either blurred with the RenderScript blur intrinsic or
 * recoloured through a colour matrix, leaving the source bitmap unchanged. Blur first copies the
 * source into ARGB_8888 form because the intrinsic works on four-byte pixels.
 */
package br.com.velredor.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageEfects {
    private Context context;

    public ImageEfects(Context context){
        this.context = context;

    }

    /**
     * Returns null for a null bitmap; radius must be in the range the blur intrinsic accepts,
     * above 0 and at most 25, or setRadius throws.
     */
    public Bitmap blur(Bitmap bitmap, float radius) {
        Bitmap tmp_bitmap = null;
        if(bitmap == null)
            return null;

            // Copies even when the source is already ARGB_8888, so the input and output
            // allocations share one four-byte layout matching Element.U8_4.
            Bitmap bitmap1 = RGB565toARGB888(bitmap);
            tmp_bitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
            RenderScript rs = RenderScript.create(context);

            Allocation input = Allocation.createFromBitmap(rs, bitmap1, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation output = Allocation.createFromBitmap(rs, tmp_bitmap);
            blur.setRadius(radius);
            blur.setInput(input);
            blur.forEach(output);
            output.copyTo(tmp_bitmap);
            // Releases the RenderScript context made for this call; each blur creates a fresh one.
            rs.destroy();

        return tmp_bitmap;
    }


    public Bitmap dark(Bitmap bitmap){
        Bitmap tmp_bitmap = null;
        if(bitmap == null)
            return null;

        tmp_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas c = new Canvas(tmp_bitmap);

        Paint p = new Paint();
        // Row-major 4x5 matrix: each row computes one output channel from R, G, B, A plus a
        // constant offset, and the last row passes alpha through unchanged.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                .268128F, .292512F, .03936F, 0, 30,
                .148128F, .412512F, .03936F, 0, 30,
                .148128F, .292512F, .159360F, 0, 30,
                0F, 0F, 0F, 1F, 0
        });
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

        p.setColorFilter(colorFilter);
        c.drawBitmap(bitmap, 0, 0, p);

        return tmp_bitmap;
    }


    //Note: its your call if you want to call recycle() or not on this bitmap!
    private Bitmap RGB565toARGB888(Bitmap img) {
        // One int per pixel, so a 1000 by 1000 image needs a 4,000,000-byte array on top of the
        // new bitmap.
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get the source pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

}
