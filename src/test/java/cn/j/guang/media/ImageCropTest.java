/*
 * Drives the crop screen with image files written to the app cache, passing the source path in the
 * id extra; the result path comes back in the same extra. One test confirms a 600×600 red picture
 * and checks that the result is RESULT_OK and that the returned file decodes to a square within 8
 * pixels. The other loads a 1200×1600 portrait, draws the zoom view once, and checks that the
 * drawn bitmap lies within the view's width.
 */
package cn.j.guang.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.ImageCropActivity;
import cn.j.guang.ui.view.image.ZoomImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cropping a picture (as the profile editor does for the avatar) writes the square and hands it back. */
@RunWith(RobolectricTestRunner.class)
public class ImageCropTest extends AppTestBase {

    @Test
    public void theCroppedSquareIsWrittenAndReturned() throws Exception {
        // A real PNG on disk is needed, because the activity is handed only a path, not a bitmap.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap b = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Intent i = new Intent();
        i.putExtra("id", photo.getPath());
        ImageCropActivity a = launch(ImageCropActivity.class, i);

        tap(a.findViewById(R.id.btn_conform));

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the header is read into size, so outWidth and
        // outHeight are filled without decoding pixels.
        BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("id"), size);
        assertTrue(size.outWidth > 0);
        // The delta of 8 allows for rounding in the crop: a 400×404 result passes, 400×410 fails.
        assertEquals(size.outWidth, size.outHeight, 8);
    }

    @Test
    public void aPortraitPhotoIsShownWhole() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.png");
        try (FileOutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ImageCropActivity a = launch(ImageCropActivity.class, new Intent().putExtra("id", photo.getPath()));
        ZoomImageView zoom = a.findViewById(R.id.zoomview);
        // The view is drawn once onto an off-screen canvas of its own size before its bitmap
        // location is read.
        zoom.draw(new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)));

        int[] shown = zoom.getBitmapLocation(); // fitted into the view, not cut off at the sides
        // Index 0 is read as the left edge and index 2 as the right. On failure the message prints
        // both, together with the width.
        assertTrue(shown[0] + " " + shown[2] + " in " + zoom.getWidth(), shown[0] >= 0 && shown[2] <= zoom.getWidth());
    }
}
