package cn.j.guang.cosplay;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.media.DeviceCamera;
import cn.j.guang.ui.activity.cosplay.TikTokDetailActivity;
import cn.j.guang.ui.activity.cosplay.TikTokListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A TikTok song: from the list that the cos tab opens, its template fetched from the server and unpacked, then the record screen. */
@RunWith(RobolectricTestRunner.class)
public class TikTokDetailTest extends AppTestBase {

    /** The song 夏日恋曲 of the list that the cos tab opens, downloaded and tapped: the record screen's intent. */
    static Intent fromList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a card with room on it
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        Intent open = CosplayFlowTest.fromCosTab("音乐视频");
        assertEquals(TikTokListActivity.class.getName(), open.getComponent().getClassName());
        TikTokListActivity list = launch(TikTokListActivity.class, open);
        assertTrue(waitFor(() -> findByText(top(list), "夏日恋曲") != null, 5000));
        View cell = (View) findByText(top(list), "夏日恋曲").getParent();
        tap(((View) cell.getParent()).findViewById(R.id.adapter_timeline_zhedangceng)); // download
        assertTrue(waitFor(() -> {
            View song = findByText(top(list), "夏日恋曲"); // under the loading dialog while its package unpacks
            if (song != null && shadowOf(list).peekNextStartedActivity() == null) tap((View) song.getParent()); // opens once downloaded
            return shadowOf(list).peekNextStartedActivity() != null;
        }, 10000));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(TikTokDetailActivity.class.getName(), detail.getComponent().getClassName());
        return detail;
    }

    @Test
    public void templateIsFetchedUnpackedAndRecordingNeedsFfmpeg() {
        DeviceCamera.has(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Intent detail = fromList();
        assertTrue(new File(detail.getStringExtra("tempPath"), "audio.txt").isFile()); // the unpacked template

        TikTokDetailActivity d = launch(TikTokDetailActivity.class, detail);
        assertTrue(waitFor(() -> d.findViewById(R.id.iv_record).isShown(), 5000));
        assertEquals(View.GONE, d.findViewById(R.id.adapter_timeline_zhedangceng).getVisibility());
        tap(d.findViewById(R.id.iv_record));
        assertEquals(d.getString(R.string.ffmpeg_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).peekNextStartedActivity());
    }

    @Test
    public void songThatCannotBeDecodedLeavesNoPcmForThePlayer() {
        Intent detail = fromList();
        TikTokDetailActivity d = launch(TikTokDetailActivity.class, detail);
        assertTrue(waitFor(() -> d.findViewById(R.id.iv_record).isShown(), 5000)); // extraction has ended
        // this phone's extractor reads no track of the song, so no decoded (or header-only) file may stand for it
        assertEquals(0, new File(detail.getStringExtra("tempPath")).list((dir, name) -> name.endsWith(".pcm")).length);
    }
}
