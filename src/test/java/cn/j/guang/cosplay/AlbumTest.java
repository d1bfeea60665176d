/*
 * Robolectric tests for the album guide and the two camera screens, run with DeviceCamera as a
 * shadow so the test decides which cameras the device reports. The guide test moves the main
 * looper's clock forward and checks the screen the guide starts, with its extras. The camera test
 * grants the camera permission and declares only a back camera, then uses shoot twice. Both calls
 * share that setup, so the back-only device applies to both screens.
 */
package cn.j.guang.cosplay;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.media.DeviceCamera;
import cn.j.guang.ui.activity.cosplay.MagicCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumCameraActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumGuideActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumHomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album guide that moves on to the album home, and the magic and album cameras that hand a shot to the face change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class AlbumTest extends AppTestBase {

    /**
     * Launches a camera screen of the given type, taps its shutter and returns the next activity
     * it started, or null if it started none.
     */
    private static Intent shoot(Class<? extends MagicCameraActivity> type, Intent in) {
        MagicCameraActivity a = launch(type, in);
        tap(a.findViewById(R.id.takepicture));
        // Runs the work the tap posted to the main thread before the started activity is read.
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void guideMovesOnToTheAlbumHomeWithItsExtras() {
        Intent in = new Intent().putExtra("itemId", "501").putExtra("preUrl", server.baseUrl() + "/pic/guide501.png")
                .putExtra("imageCount", 5).putExtra("otype", "Album");
        MakeAlbumGuideActivity g = launch(MakeAlbumGuideActivity.class, in);
        // idleFor advances the main looper's clock by five seconds and runs whatever the guide
        // posted with a delay up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // it moves on by itself
        Intent home = shadowOf(g).getNextStartedActivity();
        assertEquals(MakeAlbumHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("501", home.getStringExtra("itemId"));
        // The default of 0 makes a missing extra fail the comparison with 5.
        assertEquals(5, home.getIntExtra("imageCount", 0));
        // The guide must close itself once it has started the home.
        assertTrue(g.isFinishing());
    }

    @Test
    public void shotGoesToTheFaceChangeAndWithoutAFrontCameraTheBackOneIsUsed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Only a back-facing camera is declared, which is the case that raises the toast checked
        // below.
        DeviceCamera.has(Camera.CameraInfo.CAMERA_FACING_BACK);

        Intent change = shoot(MagicCameraActivity.class, new Intent().putExtra("itemId", "501"));
        assertEquals("未检测到前置摄像头...", ShadowToast.getTextOfLatestToast());
        assertEquals(MagicChangeFaceActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("501", change.getStringExtra("itemId"));
        // File.length gives 0 both for a missing file and for an empty one, so either fails this
        // check.
        assertTrue(new File(change.getStringExtra("imagePath")).length() > 0);

        Intent album = shoot(MakeAlbumCameraActivity.class, new Intent().putExtra("itemId", "502"));
        assertEquals(MakeAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("502", album.getStringExtra("itemId"));
        // The album path is told that its picture came from the camera.
        assertEquals("photo", album.getStringExtra("PATH_FROM"));
    }
}
