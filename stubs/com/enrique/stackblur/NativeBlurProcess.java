// Stand-in for the StackBlur library: blurs a mutable bitmap in place, handing on to Fresco's box blur
// (IterativeBoxBlurFilter, one pass: a horizontal, then a vertical box average).
package com.enrique.stackblur;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.filter.IterativeBoxBlurFilter;

public class NativeBlurProcess {
    /** Blurs the bitmap in place over the given radius in pixels; returns it. */
    public Bitmap a(Bitmap bitmap, float radius) {
        int r = Math.round(radius);
        // One box-blur pass, not StackBlur's stack blur, so the falloff differs.
        if (r >= 1 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) IterativeBoxBlurFilter.boxBlurBitmapInPlace(bitmap, 1, r);
        return bitmap;
    }
}
