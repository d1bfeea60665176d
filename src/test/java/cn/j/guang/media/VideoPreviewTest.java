/*
 * Checks the video preview screen from launch to result. A frame is registered for the clip path
 * and the screen is launched with that path and a picked entity. Once the select button has a
 * listener, a tap finishes the screen with an OK result. That result carries the frame's width,
 * the original duration and a non-empty thumbnail file.
 */
package cn.j.guang.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.post.VideoPreviewActivity;
import cn.j.hers.business.model.post.VideoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Previewing a picked video: its first frame is saved as the thumbnail and selecting hands the video back. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest extends AppTestBase {

    @Test
    public void selectingHandsBackTheVideoWithItsThumbnail() {
        String path = "/sdcard/DCIM/clip.mp4";
        // The shadow retriever returns this 320x180 bitmap for the path at time 500, and its 320
        // width is what the returned entity must report.
        ShadowMediaMetadataRetriever.addFrame(path, 500, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        VideoEntity picked = new VideoEntity();
        picked.path = path;
        picked.duration = 9000;
        VideoPreviewActivity a = launch(VideoPreviewActivity.class, new Intent()
                .putExtra("KEY_VIDEO_URL", path).putExtra("KEY_UI_TYPE", 1).putExtra("exo_video_entity", picked));

        // The test waits up to five seconds for the select button to get a click listener, because
        // tapping a button without one does nothing.
        assertTrue(waitFor(() -> shadowOf((View) a.findViewById(R.id.tv_select)).getOnClickListener() != null, 5000));
        tap(a.findViewById(R.id.tv_select));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        VideoEntity back = (VideoEntity) shadowOf(a).getResultIntent().getSerializableExtra("exo_video_entity");
        assertEquals(320, back.width);
        assertEquals(9000, back.duration);
        assertTrue(new File(back.preViewImg).length() > 0);
    }
}
