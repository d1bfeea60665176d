/*
 * Feeds video rows to the device media through DeviceMedia and opens SelectVideoActivity on them.
 * The first test checks that tapping a tile either shows the duration alert and starts nothing, or
 * starts the preview for result with the file's path. The second writes a thumbnail file ahead of
 * time, named from the video's path, then checks that showing it leaves Fresco's in-use memory
 * where it was. It also checks that clearing the loader's memory cache does not recycle a bitmap
 * that is still shown.
 */
package cn.j.guang.media;

import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.CountingMemoryCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.ui.activity.post.SelectVideoActivity;
import cn.j.guang.ui.activity.post.VideoPreviewActivity;
import cn.jalrevik.guang.utils.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a video lists the device's videos; one too long is refused, a good one opens in the preview. */
@RunWith(RobolectricTestRunner.class)
public class SelectVideoTest extends AppTestBase {

    @Test
    public void aGoodVideoOpensInThePreviewAndATooLongOneIsRefused() {
        // One ten-minute video and one of fifteen seconds, both in Camera; the grid is expected to
        // list them in this order.
        DeviceMedia.holds("video", List.of(
                Map.of("bucket_display_name", "Camera", "_data", "/sdcard/DCIM/Camera/long.mp4", "duration", 10 * 60_000),
                Map.of("bucket_display_name", "Camera", "_data", "/sdcard/DCIM/Camera/short.mp4", "duration", 15_000)));
        SelectVideoActivity a = launch(SelectVideoActivity.class, null);
        GridView grid = a.findViewById(R.id.photogridview);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 2, 5000));

        // The long video must be refused with the duration toast, and no activity may be started.
        tap(grid.getChildAt(0));
        assertEquals(a.getString(R.string.post_alert_video_duration), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        tap(grid.getChildAt(1));
        ShadowActivity.IntentForResult preview = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VideoPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        // The preview must be started for result with request code 5001 and must get the chosen
        // path under KEY_VIDEO_URL.
        assertEquals(5001, preview.requestCode);
        assertEquals("/sdcard/DCIM/Camera/short.mp4", preview.intent.getStringExtra("KEY_VIDEO_URL"));
    }

    @Test
    public void aVideosThumbnailIsCachedWithoutBeingHeldAndStaysOnItsTile() throws Exception {
        String video = "/sdcard/DCIM/Camera/clip.mp4";
        // Named by the MD5 of the video path inside the hers/video_thumb cache folder.
        try (FileOutputStream out = new FileOutputStream(ImageUtils.getCachePath("hers/video_thumb", Md5Utils.md5(video)))) {
            Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); // made at an earlier visit
        }
        DeviceMedia.holds("video", List.of(Map.of("bucket_display_name", "Camera", "_data", video, "duration", 15_000)));
        CountingMemoryCache<?, ?> cache = Fresco.getImagePipelineFactory().getBitmapCountingMemoryCache();
        // The bytes Fresco counts as in use before the screen opens, the baseline for the later
        // check.
        int held = cache.getInUseSizeInBytes();
        GridView grid = launch(SelectVideoActivity.class, null).findViewById(R.id.photogridview);
        // The single tile must show a drawable, so the thumbnail has been loaded.
        assertTrue(waitFor(() -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0).findViewById(R.id.iv_photo)).getDrawable() != null, 5000));
        assertTrue(waitFor(() -> cache.getInUseSizeInBytes() == held, 5000)); // the cache may let it go, once the loader has stored it
        Bitmap shown = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888); // a thumbnail that its tile still shows
        // Stored in the loader's cache under another video's key, while the test keeps a reference
        // to the bitmap as a tile would.
        ImageLoader.cacheBitmap(shown, Md5Utils.md5("/sdcard/DCIM/Camera/other.mp4") + "_480_800");
        ImageLoader.clearMemoryCache();
        // Clearing the memory cache must drop its entries without recycling a bitmap that is still
        // shown.
        assertFalse(shown.isRecycled());
    }
}
