package cn.j.guang.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text and bitmaps of effect resources: raw resources, assets and files of a downloaded folder.
 * Text comes back null when it cannot be read.
 */
public class ResourceUtils {

    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static String readRawText(Context context, int rawId) {
        try {
            return read(context.getResources().openRawResource(rawId));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readRawResource(Context context, int rawId) {
        return readRawText(context, rawId);
    }

    /** Text of the file name in the folder dir. */
    public static String readText(String dir, String name) {
        try {
            return FileUtils.readTextFile(new File(dir, name).getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFileText(String dir, String name) {
        return readText(dir, name);
    }

    public static String readFileFromDir(String dir, String name) {
        return readText(dir, name);
    }

    public static Bitmap decodeFileBitmap(String dir, String name) {
        return BitmapFactory.decodeFile(new File(dir, name).getAbsolutePath());
    }

    public static Bitmap decodeAssetBitmap(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
