/*
 * Covers the magic photo and album entry points under Robolectric. deviceImage is shared with the
 * other cosplay tests: it writes a blank 300x400 PNG under the external cache and hands its path
 * to DeviceMedia as the device's photos. Two tests go from the home screen through the photo grid
 * to the change screen. They expect the no-face tip, nothing added, and a way back to the picker.
 * The third taps the camera tile, writes the shot through the FileProvider URI, and checks that
 * the change screen gets a file of the same size.
 */
package cn.j.guang.cosplay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.media.DeviceMedia;
import cn.j.guang.ui.activity.cosplay.MagicChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.MagicHomeActivity;
import cn.j.guang.ui.activity.cosplay.MagicSelectPhotoActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumHomeActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumSelectPhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Magic photo and album: the home screen, a photo picked from the device's images, the face change that finds no face. */
@RunWith(RobolectricTestRunner.class)
public class MagicPhotoTest extends AppTestBase {

    /** A PNG among the device's images (the media store's files). */
    static File deviceImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File png = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "DCIM/Camera/me.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            // Nothing is drawn on the bitmap, so it stays fully transparent and holds no face.
            // FaceResultTest.facePhoto overwrites this same file when a face is needed.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The File is returned so callers can overwrite it with a face or compare its path and
        // length.
        DeviceMedia.photos(List.of(png.getAbsolutePath()));
        return png;
    }

    @Test
    public void pickedPhotoWithoutAFaceOffersAnotherPick() throws Exception {
        File png = deviceImage();
        MagicHomeActivity home = launch(MagicHomeActivity.class, null);
        tap(home.findViewById(R.id.bt_pic));
        Intent select = shadowOf(home).getNextStartedActivity();
        assertEquals(MagicSelectPhotoActivity.class.getName(), select.getComponent().getClassName());

        MagicSelectPhotoActivity photos = launch(MagicSelectPhotoActivity.class, select);
        GridView grid = photos.findViewById(R.id.photogridview);
        // Both counts must be 1. The adapter count shows the data loaded, and the child count
        // shows the row is laid out, so getChildAt(0) works.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1, 5000));
        tap(grid.getChildAt(0).findViewById(R.id.photo));
        Intent change = shadowOf(photos).getNextStartedActivity();
        // The change screen receives the picked file's absolute path as imagePath.
        assertEquals(png.getAbsolutePath(), change.getStringExtra("imagePath"));

        MagicChangeFaceActivity face = launch(MagicChangeFaceActivity.class, change);
        TextView tip = face.findViewById(R.id.magic_tip_all);
        // The tip text is matched exactly, line break included. The wait leaves time for face
        // detection to run.
        assertTrue(waitFor(() -> "无法识别脸部\n小主,再拍张照片试试吧~".contentEquals(tip.getText()), 5000));
        // texts collects the screen's visible strings. The share label's absence shows no result
        // was produced.
        assertFalse(texts(face.getWindow().getDecorView()).contains("分享")); // no result to share
        // layout_pic leads back to the select screen for another pick.
        tap(face.findViewById(R.id.layout_pic));
        assertEquals(MagicSelectPhotoActivity.class.getName(), shadowOf(face).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTakePhotoTileHandsTheCamerasShotToTheFaceChange() throws Exception {
        File png = deviceImage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps a static cache of path settings per authority. Emptying it makes the
        // provider read this run's directories instead of ones cached by an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>()); // the provider's folders are this test's, not an earlier one's
        // The provider is created from the manifest entry for this authority, with its meta-data.
        // That way the capture URI the screen builds maps to a real file.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("cn.j.hers.fileprovider", PackageManager.GET_META_DATA));
        MagicSelectPhotoActivity photos = launch(MagicSelectPhotoActivity.class, new Intent().putExtra("withTakephoto", true));
        GridView grid = photos.findViewById(R.id.photogridview);
        // With withTakephoto the grid shows the camera tile ahead of the one device photo, hence
        // two children.
        assertTrue(waitFor(() -> grid.getChildCount() == 2, 5000));
        tap(grid.getChildAt(0).findViewById(R.id.photo)); // the take-photo tile
        // The camera is started for a result, so its intent is read with
        // getNextStartedActivityForResult.
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT holds the URI the screen chose. Writing to it through the content resolver
        // stands in for the camera app.
        try (OutputStream shot = photos.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(png.toPath(), shot); // the camera app writes its shot where it is told
        }
        // RESULT_OK comes with no data, so the screen must read the shot from its own output
        // location.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        Intent change = shadowOf(photos).getNextStartedActivity();
        assertEquals(MagicChangeFaceActivity.class.getName(), change.getComponent().getClassName());
        // Equal lengths show that the change screen gets the copied shot, at a path the app picks
        // itself.
        assertEquals(png.length(), new File(change.getStringExtra("imagePath")).length());
    }

    @Test
    public void albumPhotoWithoutAFaceOffersAnotherPick() throws Exception {
        File png = deviceImage();
        // itemId 501 is the same menu id that the album page URL ends with in AlbumFaceTest.
        MakeAlbumHomeActivity home = launch(MakeAlbumHomeActivity.class, new Intent().putExtra("itemId", "501"));
        // The entry button is found by its visible label, not by an id.
        tap(findByText(home.getWindow().getDecorView(), "相册"));
        Intent select = shadowOf(home).getNextStartedActivity();
        assertEquals(MakeAlbumSelectPhotoActivity.class.getName(), select.getComponent().getClassName());

        MakeAlbumSelectPhotoActivity photos = launch(MakeAlbumSelectPhotoActivity.class, select);
        GridView grid = photos.findViewById(R.id.photogridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 1, 5000));
        tap(grid.getChildAt(0).findViewById(R.id.photo));
        Intent make = shadowOf(photos).getNextStartedActivity();
        assertEquals(MakeAlbumActivity.class.getName(), make.getComponent().getClassName());
        // The item id is carried through the select screen to the album screen.
        assertEquals("501", make.getStringExtra("itemId"));

        MakeAlbumActivity album = launch(MakeAlbumActivity.class, make);
        TextView tip = album.findViewById(R.id.magic_tip_all);
        assertTrue(waitFor(() -> "无法识别脸部\n小主,再拍张照片试试吧~".contentEquals(tip.getText()), 5000));
        // The denominator here is 5, not the 2 seen when the menu opens from the cos tab. Zero are
        // added because no face was found.
        assertEquals("0/5", ((TextView) album.findViewById(R.id.tv_selected_num)).getText().toString()); // nothing added
        tap(album.findViewById(R.id.layout_pic));
        assertEquals(MakeAlbumSelectPhotoActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
    }
}
