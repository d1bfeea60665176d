/*
 * Writes two tiny PNGs under the app's external files DCIM/Camera folder, hands their paths to
 * DeviceMedia, and opens the photo picker. The picker allows one photo and has the camera tile on.
 * The grid lists the camera tile and then both photos. Tapping the third cell's photo view returns
 * result 200 with only that path.
 */
package cn.j.guang.media;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SelectPhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking one photo (as a competition entry does) lists the device's images and hands the tapped one back. */
@RunWith(RobolectricTestRunner.class)
public class SelectPhotoTest extends AppTestBase {

    /**
     * Creates parent folders first. An 8×8 PNG is enough for a listed image.
     */
    private static String picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.getPath();
    }

    @Test
    public void theTappedPhotoIsHandedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String a1 = picture("a.png"), b1 = picture("b.png");
        DeviceMedia.photos(List.of(a1, b1));

        // maxCount 1 limits the pick to one photo, and withTakephoto adds the camera tile counted
        // below.
        SelectPhotoActivity a = launch(SelectPhotoActivity.class, new Intent().putExtra("maxCount", 1).putExtra("withTakephoto", true));
        GridView grid = a.findViewById(R.id.photogridview);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3, 5000)); // the camera tile, then the two photos

        // Child 2 is b.png: the camera tile is at 0 and a.png is at 1, in the order given to
        // DeviceMedia.
        tap(grid.getChildAt(2).findViewById(R.id.photo));
        assertEquals(200, shadowOf(a).getResultCode());
        List<String> picked = shadowOf(a).getResultIntent().getStringArrayListExtra("loadimagepath");
        assertEquals(List.of(b1), picked);
    }
}
