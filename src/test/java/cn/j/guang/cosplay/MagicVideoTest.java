/*
 * Covers the magic-video flow: the home screen gets a photo by activity result, MagicVideoActivity
 * runs the face check, and with a face supplied the template becomes a video that is played, saved
 * and shared. Results are passed back by hand with receiveResult, because Robolectric only records
 * startActivityForResult. The face SDK finds no face here, so the tests call
 * CheckFaceFragment.processFace themselves, and call MagicVideoActivity.onResult with a cache file
 * and its size. The template comes from the test server as /pic/mv901.zip. For /pic/mv999.zip the
 * server sends something that is not an archive, which ends in the download-failure tip.
 */
package cn.j.guang.cosplay;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.DressingThemeActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoHomeActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoSelectPhotoActivity;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.fragment.cos.CheckFaceFragment;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Magic video: a picked photo goes to the face check; without a face it offers another pick, with one the template is fetched and the video played, saved and shared. */
@RunWith(RobolectricTestRunner.class)
public class MagicVideoTest extends AppTestBase {

    @Test
    public void pickedPhotoWithoutAFaceOffersAnotherPick() throws Exception {
        File png = MagicPhotoTest.deviceImage();
        MenuDetailEntity bean = new MenuDetailEntity(); // as DressingThemeActivity opens a video item
        bean.itemId = "901";
        bean.menuId = "90";
        // The home screen reads the template url from KEY_DOWN_LOAD_URL; item 901 and the
        // mv901.zip name go together throughout this class.
        MagicVideoHomeActivity home = launch(MagicVideoHomeActivity.class, new Intent().putExtra("bean", bean)
                .putExtra("KEY_DOWN_LOAD_URL", server.baseUrl() + "/pic/mv901.zip").putExtra("menu_id", "90"));
        tap(home.findViewById(R.id.bt_camera));
        // This consumes the camera's for-result intent, so the next for-result intent read below
        // is the picker's.
        assertEquals(MagicVideoCameraActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(home.findViewById(R.id.bt_pic));
        Intent select = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MagicVideoSelectPhotoActivity.class.getName(), select.getComponent().getClassName());

        MagicVideoSelectPhotoActivity photos = launch(MagicVideoSelectPhotoActivity.class, select);
        GridView grid = photos.findViewById(R.id.photogridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 1, 5000));
        tap(grid.getChildAt(0).findViewById(R.id.photo));
        // The picker finishes with result code 200, not RESULT_OK (-1), so the same 200 is fed
        // back to the home screen.
        assertEquals(200, shadowOf(photos).getResultCode());
        // receiveResult matches the result to the request through the very intent that was
        // started; only after it does the home screen start MagicVideoActivity.
        shadowOf(home).receiveResult(select, 200, shadowOf(photos).getResultIntent());
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(MagicVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(png.getAbsolutePath(), video.getStringExtra("imagePath"));
        // A photo picked from the grid reaches the video screen with FROM_ set to "file".
        assertEquals("file", video.getStringExtra("FROM_"));

        MagicVideoActivity check = launch(MagicVideoActivity.class, video);
        TextView tip = check.findViewById(R.id.magic_tip_all);
        // The tip is compared with the can_not_find_face resource rather than a literal, so a
        // change to the string text keeps the test valid.
        assertTrue(waitFor(() -> check.getString(R.string.can_not_find_face).contentEquals(tip.getText()), 5000));
        tap(check.findViewById(R.id.layout_pic));
        // Here layout_pic starts the picker for a result, not with startActivity as in the photo
        // flows.
        Intent again = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(MagicVideoSelectPhotoActivity.class.getName(), again.getComponent().getClassName());
        shadowOf(check).receiveResult(again, Activity.RESULT_CANCELED, null); // a cancelled pick keeps the choice
        // isShown is true only if the view and all its ancestors are visible, so the whole pick
        // area is still on screen.
        assertTrue(check.findViewById(R.id.layout_pic).isShown());
    }

    @Test
    public void photoWithAFaceIsMadeIntoAVideoThatIsPlayedSavedAndShared() throws Exception {
        File photo = FaceResultTest.facePhoto(MagicPhotoTest.deviceImage());
        // the cos tab's magic-video theme, its video item: the template to fetch and the menu with its share link
        DressingThemeActivity theme = launch(DressingThemeActivity.class, CosplayFlowTest.fromCosTab("魔法视频"));
        RecyclerView items = theme.findViewById(R.id.activity_home_timeline_two_columns);
        // At least two children means the header and the video item have both been added.
        assertTrue(waitFor(() -> items.getChildCount() >= 2, 5000));
        // A view holder for a position exists only once laid out, hence requestLayout before
        // waiting for position 1.
        items.requestLayout();
        assertTrue(waitFor(() -> items.findViewHolderForAdapterPosition(1) != null, 2000)); // header, the video item
        tap(items.findViewHolderForAdapterPosition(1).itemView);
        Intent open = shadowOf(theme).getNextStartedActivity();
        String url = open.getStringExtra("KEY_DOWN_LOAD_URL");
        assertEquals(server.baseUrl() + "/pic/mv901.zip", url);
        // Launching the home screen starts the download and unpacking into the folder that
        // getLocalUnzipFile reports for this url.
        launch(MagicVideoHomeActivity.class, open); // fetches and unpacks the template
        // This entity is built only to compute getLocalUnzipFile for the same downloadUrl; it is
        // not handed to any screen.
        ArTiezhiEntity template = new ArTiezhiEntity();
        template.downloadUrl = url;
        for (String f : new String[]{"params.txt", "mv901/video.mp4", "mv901/landmark.txt", "mv901/skin.txt"}) { // what the video maker reads
            // Each file gets its own 5000 ms wait, and its name is the failure message, so a
            // missing file is named in the report.
            assertTrue(f, waitFor(() -> new File(template.getLocalUnzipFile(), f).exists(), 5000));
        }

        // new Intent(open) copies the theme's extras, bean and url, and the photo path and FROM_
        // are added on top.
        MagicVideoActivity check = launch(MagicVideoActivity.class, new Intent(open).putExtra("imagePath", photo.getAbsolutePath()).putExtra("FROM_", "file"));
        TextView tip = check.findViewById(R.id.magic_tip_all);
        // the face SDK's licence check refuses, so it finds no face: the job goes on behind it with the points it would give
        assertTrue(waitFor(() -> check.getString(R.string.can_not_find_face).contentEquals(tip.getText()), 5000));
        CheckFaceFragment face = (CheckFaceFragment) check.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        // processFace is given the photo path and six floats as the face's points, which is what
        // moves the job on past the face check.
        face.processFace(photo.getAbsolutePath(), new float[]{144, 176, 216, 176, 180, 260});
        // the template's video is read with MediaExtractor, which finds no track here: the making stops at its error
        assertTrue(waitFor(() -> check.getString(R.string.trans_code_fail).contentEquals(tip.getText()), 5000));

        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made.mp4"); // the video as the processor hands it on
        Files.write(video.toPath(), "a made video".getBytes());
        // Registers a 3000 ms duration with no preparation delay for this file with the player
        // shadow, so the player can prepare and start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // onResult gets the made file's path with a 720 by 1280 size.
        check.onResult(video.getAbsolutePath(), 720, 1280);
        // idle runs the main-looper work that onResult posted, after which playback is expected to
        // have started.
        idle();
        BackgroudMediaPlayerView player = check.findViewById(R.id.tv_mediaplayer);
        assertTrue(player.getBackgroundMediaPlayer().getPlayer().isPlaying());
        tap(check.findViewById(R.id.share_save));
        // The saved copy keeps the made file's name, under the hers/ar_video_save folder.
        File saved = new File(ImageUtils.getDirFilePath("hers/ar_video_save", "made.mp4"));
        assertEquals("视频已保存到:" + saved, ShadowToast.getTextOfLatestToast());
        // Equal bytes show the file was copied, not recreated.
        assertEquals("a made video", new String(Files.readAllBytes(saved.toPath())));
        tap(check.findViewById(R.id.share_wx)); // uploads the video, then shares its link: no WeChat here
        // The wait is 10000 ms because the upload has to finish before the share is attempted.
        assertTrue(waitFor(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void templateThatIsNoArchiveEndsInADownloadError() throws Exception {
        File photo = FaceResultTest.facePhoto(MagicPhotoTest.deviceImage());
        MenuDetailEntity bean = new MenuDetailEntity();
        // Item 999 goes with mv999.zip; no menuId is set here.
        bean.itemId = "999";
        Intent open = new Intent().putExtra("bean", bean).putExtra("KEY_DOWN_LOAD_URL", server.baseUrl() + "/pic/mv999.zip"); // the server sends a picture
        // The home screen is launched only to start the template fetch that later fails.
        launch(MagicVideoHomeActivity.class, open);
        // No FROM_ extra is given here, unlike the first test.
        MagicVideoActivity check = launch(MagicVideoActivity.class, new Intent(open).putExtra("imagePath", photo.getAbsolutePath()));
        TextView tip = check.findViewById(R.id.magic_tip_all);
        assertTrue(waitFor(() -> check.getString(R.string.can_not_find_face).contentEquals(tip.getText()), 5000));
        ((CheckFaceFragment) check.getSupportFragmentManager().findFragmentById(R.id.layout_fragment)).processFace(photo.getAbsolutePath(), new float[]{144, 176, 216, 176, 180, 260});
        // After the face points are given, the failed template fetch replaces the tip with
        // res_download_fail.
        assertTrue(waitFor(() -> check.getString(R.string.res_download_fail).contentEquals(tip.getText()), 5000));
        assertTrue(check.findViewById(R.id.layout_pic).isShown()); // another pick is offered
    }
}
