/*
 * Opens the gallery on two image URLs from the test server, starting at index 1, and checks the
 * page counter and the saved file. The save button must write only the image being shown into
 * hers/download under external storage, and the toast is awaited before the directory is read.
 */
package cn.j.guang.media;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.GalleryUrlActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's images open in the gallery at the one tapped, and the one shown is saved to the device. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    @Test
    public void showsThePostsImagesAndSavesTheShownOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] urls = {server.baseUrl() + "/pic/g1", server.baseUrl() + "/pic/g2"};
        // Index 1 is the second of the two URLs, so the counter must read 2/2.
        GalleryUrlActivity a = launch(GalleryUrlActivity.class, new Intent().putExtra("urls", urls).putExtra("item", 1));
        assertEquals("2/2", ((TextView) a.findViewById(R.id.page_number_gallery)).getText().toString());

        tap(a.findViewById(R.id.image_down_load_button));
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存成功~"), 5000)); // written whole, not only begun
        File dir = new File(Environment.getExternalStorageDirectory(), "hers/download");
        // Exactly one file, whose name starts with the second URL's last segment, shows that the
        // shown image was saved and the first one was not.
        assertTrue(waitFor(() -> dir.list() != null && dir.list().length == 1 && dir.list()[0].startsWith("g2"), 5000));
    }
}
