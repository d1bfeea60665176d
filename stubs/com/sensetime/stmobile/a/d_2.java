// Stand-in for the SenseTime face SDK (short names): file and image helpers: asset copies, the licence path, RGBA bytes of a bitmap, point lists as floats.
package com.sensetime.stmobile.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class d_2 {
    private static final String LICENCE = "SenseME.lic";

    /** Copies an asset into the files folder unless it is there already; false when there is no such asset. */
    public static boolean a(String name, Context context) {
        File dest = new File(b(name, context));
        if (dest.exists()) return true;
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    /** Path in the files folder for the named file; an empty name means the licence file. */
    public static String b(String name, Context context) {
        return new File(context.getFilesDir(), name == null || name.isEmpty() ? LICENCE : name).getAbsolutePath();
    }

    /** The bitmap's pixels as RGBA bytes. */
    public static byte[] a(Bitmap bitmap) {
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buf = ByteBuffer.allocate(rgba.getRowBytes() * rgba.getHeight());
        rgba.copyPixelsToBuffer(buf);
        return buf.array();
    }

    /** The points as x0, y0, x1, y1 ...; null for null. */
    public static float[] a(PointF[] points) {
        if (points == null) return null;
        float[] out = new float[points.length * 2];
        for (int n = 0; n < points.length; n++) {
            out[2 * n] = points[n].x;
            out[2 * n + 1] = points[n].y;
        }
        return out;
    }
}
