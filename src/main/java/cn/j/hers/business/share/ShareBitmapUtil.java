/*
 * Turns bitmaps into JPEG bytes under a size limit and decodes files or drawable resources into
 * thumbnails. The decode methods read the bounds first, then pick a sample size from the target
 * box and a pixel budget. They decode, scale so one side matches the box and, when crop is set,
 * cut out the center. WeChatMiniProgramShare decodes a thumbnail here and then passes it to
 * compressUnder128K with recycle set, which frees the bitmap after encoding. Throughout,
 * scaleHeight sets the output width and scaleWidth the output height.
 */
package cn.j.hers.business.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;

class ShareBitmapUtil {

    /**
     * Encodes bmp once. Recycling happens only after compress has written every byte, so the
     * returned array stays valid.
     */
    static byte[] compressToJpeg(Bitmap bmp, int quality, boolean recycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
        if (recycle) {
            bmp.recycle();
        }

        byte[] array = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * The limit is 32767 bytes, one below 32K.
     */
    static byte[] compressUnder32K(Bitmap bmp, boolean recycle) {
        return compressToMaxSize(bmp, recycle, 32 * 1024 - 1);
    }

    /**
     * The limit is 131072 bytes.
     */
    static byte[] compressUnder128K(Bitmap bmp, boolean recycle) {
        return compressToMaxSize(bmp, recycle, 128 * 1024);
    }

    /**
     * Tries qualities 100, 90 and so on down to 20, nine passes, and stops at the first encoding
     * no larger than maxSize. If even quality 20 is too large, that oversized result is returned.
     * Example: with maxSize 131072, 200K at 100 and 120K at 90 returns the quality 90 bytes.
     */
    static byte[] compressToMaxSize(Bitmap bmp, boolean recycle, int maxSize) {
        byte[] result = new byte[0];
        for (int quality = 100; quality > 10; quality -= 10) {
            // recycle is false here because the same bitmap is encoded again on the next pass; it
            // is freed once after the loop.
            result = compressToJpeg(bmp, quality, false);
            if (result != null && result.length > maxSize) {
                Log.e("ShareUtil",
                        "bmpToByteArray -> continue -> size -> " + result.length / 1024 + "K");
                continue;
            } else {
                break;
            }
        }

        if (recycle) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }

        return result;
    }

    public static Bitmap decodeThumbnailFile(String path, int scaleWidth, int scaleHeight, boolean crop) {
        return decodeThumbnailFileConfig(path, scaleWidth, scaleHeight, crop, false);
    }

    public static Bitmap decodeThumbnailFileConfig(String path, int scaleWidth, int scaleHeight,
                                                   boolean crop, boolean is32Bit) {
        // Assert.assertTrue throws an AssertionFailedError for an empty path or a non-positive
        // size, before any decoding.
        Assert.assertTrue(path != null && !path.equals("") && scaleWidth > 0 && scaleHeight > 0);
        BitmapFactory.Options ops = new BitmapFactory.Options();

        try {
            // This pass only fills outWidth and outHeight; no pixels are allocated.
            ops.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, ops);
            if (bitmap != null) {
                bitmap.recycle();
            }

            Log.d("ShareUtil", "extractThumbNail: round=" + scaleHeight + "x" + scaleWidth + ", crop=" + crop);
            final double beY = ops.outHeight * 1.0 / scaleWidth;
            final double beX = ops.outWidth * 1.0 / scaleHeight;
            Log.d("ShareUtil", "extractThumbNail: extract beX = " + beX + ", beY = " + beY);
            // Crop takes the smaller ratio so the decoded image still covers the whole box;
            // otherwise it takes the larger so the image fits inside. The cast drops the fraction.
            // Example: a 4000x3000 file with scaleWidth 224 and scaleHeight 280 gives beY 13.39
            // and beX 14.29, so crop samples by 13.
            ops.inSampleSize = (int) (crop ? (beY > beX ? beX : beY) : (beY < beX ? beX : beY));
            ops.inPreferredConfig = is32Bit ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            if (ops.inSampleSize <= 1) {
                ops.inSampleSize = 1;
            }

            int memory = 2764800;
            // Caps the pixel count divided by inSampleSize at 2764800. A 4000x3000 image sampled
            // by 1 climbs to 5, since 12000000/4 is still above the cap and 12000000/5 is 2400000.
            while (ops.outHeight * ops.outWidth / ops.inSampleSize > memory) {
                ops.inSampleSize++;
            }

            int desWidth = scaleHeight;
            int desHeight = scaleWidth;
            // One side of the scaled bitmap equals the box and the other keeps the source aspect
            // ratio. In the 4000x3000 crop example beY is not above beX, so the height stays 224
            // and the width becomes 224*4000/3000, truncated to 298.
            if (crop) {
                if (beY > beX) {
                    desHeight = (int) (scaleHeight * 1.0 * ops.outHeight / ops.outWidth);
                } else {
                    desWidth = (int) (scaleWidth * 1.0 * ops.outWidth / ops.outHeight);
                }
            } else {
                if (beY < beX) {
                    desHeight = (int) (scaleHeight * 1.0 * ops.outHeight / ops.outWidth);
                } else {
                    desWidth = (int) (scaleWidth * 1.0 * ops.outWidth / ops.outHeight);
                }
            }

            ops.inJustDecodeBounds = false;
            Log.i("ShareUtil", "bitmap required size=" + desWidth + "x" + desHeight + ", orig=" + ops.outWidth + "x"
                    + ops.outHeight + ", sample=" + ops.inSampleSize);
            // The second pass decodes real pixels with the sample size and pixel config chosen
            // above; null means the file could not be decoded.
            Bitmap bmp = BitmapFactory.decodeFile(path, ops);
            if (bmp == null) {
                Log.e("ShareUtil", "bitmap decode failed");
                return null;
            } else {
                Log.i("ShareUtil", "bitmap decoded size=" + bmp.getWidth() + "x" + bmp.getHeight());
                // createScaledBitmap can return the same object, and recycling it then would
                // destroy the result, hence the identity check.
                Bitmap temp = Bitmap.createScaledBitmap(bmp, desWidth, desHeight, true);
                if (temp != null) {
                    if (temp != bmp) {
                        bmp.recycle();
                    }
                    bmp = temp;
                }
            }

            if (crop) {
                // The offsets halve the overflow on each side, so the 298x224 example is cut at x
                // 9, y 0 to a centered 280x224.
                Bitmap temp = Bitmap.createBitmap(bmp, (bmp.getWidth() - scaleHeight) >> 1,
                        (bmp.getHeight() - scaleWidth) >> 1, scaleHeight, scaleWidth);
                if (temp == null) {
                    return bmp;
                }
                if (bmp != temp) {
                    bmp.recycle();
                }
                Log.i("ShareUtil", "bitmap croped size=" + temp.getWidth() + "x" + temp.getHeight());
                bmp = temp;
            }
            return bmp;
        } catch (OutOfMemoryError e) {
            Log.e("ShareUtil", "decode bitmap failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * This mirrors decodeThumbnailFileConfig for a resource id, always with RGB_565. It recycles
     * the source only when the scaled or cropped bitmap is a new object.
     */
    static Bitmap decodeThumbnailResource(Context context, int resId, int scaleWidth, int scaleHeight, boolean crop) {
        // Same preconditions as the file version, plus a positive resId and a non-null context.
        Assert.assertTrue(resId > 0 && scaleWidth > 0 && scaleHeight > 0 && context != null);
        BitmapFactory.Options ops = new BitmapFactory.Options();

        try {
            ops.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, ops);
            if (bitmap != null) {
                bitmap.recycle();
            }

            Log.d("ShareUtil", "extractThumbNail: round=" + scaleHeight + "x" + scaleWidth + ", crop=" + crop);
            final double beY = ops.outHeight * 1.0 / scaleWidth;
            final double beX = ops.outWidth * 1.0 / scaleHeight;
            Log.d("ShareUtil", "extractThumbNail: extract beX = " + beX + ", beY = " + beY);
            ops.inSampleSize = (int) (crop ? (beY > beX ? beX : beY) : (beY < beX ? beX : beY));
            ops.inPreferredConfig = Bitmap.Config.RGB_565;

            if (ops.inSampleSize <= 1) {
                ops.inSampleSize = 1;
            }

            int memory = 2764800;
            // Same pixel budget loop as the file version.
            while (ops.outHeight * ops.outWidth / ops.inSampleSize > memory) {
                ops.inSampleSize++;
            }

            int desWidth = scaleHeight;
            int desHeight = scaleWidth;
            if (crop) {
                if (beY > beX) {
                    desHeight = (int) (scaleHeight * 1.0 * ops.outHeight / ops.outWidth);
                } else {
                    desWidth = (int) (scaleWidth * 1.0 * ops.outWidth / ops.outHeight);
                }
            } else {
                if (beY < beX) {
                    desHeight = (int) (scaleHeight * 1.0 * ops.outHeight / ops.outWidth);
                } else {
                    desWidth = (int) (scaleWidth * 1.0 * ops.outWidth / ops.outHeight);
                }
            }

            ops.inJustDecodeBounds = false;
            Log.i("ShareUtil", "bitmap required size=" + desWidth + "x" + desHeight + ", orig=" + ops.outWidth + "x"
                    + ops.outHeight + ", sample=" + ops.inSampleSize);
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId, ops);
            if (bmp == null) {
                Log.e("ShareUtil", "bitmap decode failed");
                return null;
            } else {
                Log.i("ShareUtil", "bitmap decoded size=" + bmp.getWidth() + "x" + bmp.getHeight());
                Bitmap temp = Bitmap.createScaledBitmap(bmp, desWidth, desHeight, true);
                if (temp != null) {
                    if (temp != bmp) {
                        bmp.recycle();
                    }
                    bmp = temp;
                }
            }

            if (crop) {
                Bitmap temp = Bitmap.createBitmap(bmp, (bmp.getWidth() - scaleHeight) >> 1,
                        (bmp.getHeight() - scaleWidth) >> 1, scaleHeight, scaleWidth);
                if (temp == null) {
                    return bmp;
                }
                if (bmp != temp) {
                    bmp.recycle();
                }
                Log.i("ShareUtil", "bitmap croped size=" + temp.getWidth() + "x" + temp.getHeight());
                bmp = temp;
            }
            return bmp;
        } catch (OutOfMemoryError e) {
            Log.e("ShareUtil", "decode bitmap failed: " + e.getMessage());
            return null;
        }
    }
}
