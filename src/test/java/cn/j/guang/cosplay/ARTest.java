package cn.j.guang.cosplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.ARCameraActivity;
import cn.j.guang.ui.activity.cosplay.ARGuideActivity;
import cn.j.guang.ui.activity.cosplay.ARListActivity;
import cn.j.guang.ui.activity.post.SelectVideoActivity;
import cn.j.guang.ui.helper.cosplay.camera.CameraPreview;
import cn.j.hers.business.model.post.VideoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AR: the effects list (opened from the cos tab) from the server and a collection's own list, an effect's guide that fetches its video or a video picked from the device, then the AR camera. */
@RunWith(RobolectricTestRunner.class)
public class ARTest extends AppTestBase {

    @Test
    public void effectIsFetchedThenTheCameraOpens() {
        Intent open = CosplayFlowTest.fromCosTab("AR特效");
        assertEquals(ARListActivity.class.getName(), open.getComponent().getClassName());
        ARListActivity list = launch(ARListActivity.class, open);
        assertTrue(waitFor(() -> findByText(top(list), "猫耳特效") != null, 5000));
        assertTrue(texts(top(list)).contains("萌宠合集"));
        assertFalse(texts(top(list)).contains("兔耳特效")); // inside the collection
        tap(findByText(top(list), "萌宠合集"));
        ARListActivity collection = launch(ARListActivity.class, shadowOf(list).getNextStartedActivity());
        assertTrue(waitFor(() -> findByText(top(collection), "兔耳特效") != null, 5000)); // its own items, not the top level again
        assertFalse(texts(top(collection)).contains("猫耳特效"));
        tap(findByText(top(list), "猫耳特效"));
        Intent guide = shadowOf(list).getNextStartedActivity();
        assertEquals(ARGuideActivity.class.getName(), guide.getComponent().getClassName());

        ARGuideActivity g = launch(ARGuideActivity.class, guide);
        assertTrue(waitFor(() -> shadowOf(g).peekNextStartedActivity() != null, 5000));
        Intent camera = shadowOf(g).getNextStartedActivity();
        assertEquals(ARCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(new File(camera.getStringExtra("KEY_PATH")).length() > 0); // the fetched video
        assertFalse(launch(ARCameraActivity.class, camera).isFinishing());
    }

    @Test
    public void videoPickedFromTheDeviceGoesToTheCameraAndACancelledPickChangesNothing() {
        ARListActivity list = launch(ARListActivity.class, new Intent().putExtra("KEY_PARENT_ID", "0"));
        assertTrue(waitFor(() -> list.menuAdapter.getCount() > 1, 5000));
        int cell = list.gridView.getNumColumns() + 1; // the second cell, below the header's row
        waitFor(() -> list.gridView.getChildCount() > cell, 2000); // laid out
        tap(list.gridView.getChildAt(cell).findViewById(R.id.adapter_shiyi_grid_item_layoutall)); // the device's videos
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(SelectVideoActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(list).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(list).getNextStartedActivity());

        VideoEntity video = new VideoEntity();
        video.path = "/sdcard/DCIM/Camera/short.mp4";
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("exo_video_entity", video));
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(ARCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(video.path, camera.getStringExtra("KEY_PATH"));
    }

    @Test
    public void guideWithoutAVideoCloses() {
        ARGuideActivity g = launch(ARGuideActivity.class, new Intent());
        assertTrue(g.isFinishing());
    }

    @Test
    public void aCameraThatDoesNotOpenIsNotReportedAsPreviewing() {
        CameraPreview preview = new CameraPreview(Robolectric.setupActivity(Activity.class)); // a phone with no camera to open
        SurfaceTexture texture = new SurfaceTexture(0);
        assertFalse(preview.startFrontPreview(texture));
        assertFalse(preview.startBackPreview(texture));
    }
}
