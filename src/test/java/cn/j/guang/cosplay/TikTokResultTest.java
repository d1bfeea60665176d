/*
 * Runs TikTokResultActivity on a recorded video set up on the mounted card, with a frame and
 * duration registered for the metadata shadow. Saving copies it into DCIM/camera. Sharing first
 * uploads and posts it in the menu's competition group 5, then tries to share its link. The new
 * post is found through the group's list and its detail, and is deleted at the end.
 */
package cn.j.guang.cosplay;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.j.guang.R;
import cn.j.guang.group.GroupTestSupport;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.guang.ui.activity.cosplay.TikTokResultActivity;
import cn.j.guang.ui.view.post.ARResultPlayerLayout;
import cn.j.hers.business.model.cos.MenuDetailEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TikTok result: the recorded video is saved to the camera folder, or uploaded and posted before it is shared. */
@RunWith(RobolectricTestRunner.class)
public class TikTokResultTest extends GroupTestSupport {

    @Test
    public void videoIsSavedAndShared() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The recording sits under hers/tiktok_video, and its name 1.mp4 is kept by the saved
        // copy.
        File video = new File(Environment.getExternalStorageDirectory(), "hers/tiktok_video/1.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), "a recorded video".getBytes());
        // A 54 by 96 frame at time 1 and a 5000 ms duration are registered so the preview can make
        // its thumbnail.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        signIn(101, "小雨");
        // the menu as the song list hands it on to TikTokDetailActivity: the song's share link, the menu's competition group
        MenuDetailEntity bean = (MenuDetailEntity) TikTokDetailTest.fromList().getSerializableExtra("bean");
        // The menu fromList hands on belongs to group 5, where the post is expected to appear.
        assertEquals(5, ((GroupEntity) bean.group).id);
        Intent intent = new Intent().putExtra("bean", bean).putExtra("mediaUrl", video.getAbsolutePath())
                .putExtra("postContent", "我的夏日恋曲").putExtra("name", "夏日恋曲").putExtra("type", 1).putExtra("request_from", "mdressing_ar");
        TikTokResultActivity r = launch(TikTokResultActivity.class, intent); // as TikTokDetailActivity opens it
        tap(findByText(top(r), "保存"));
        // The copy lands in DCIM/camera on the card under the same file name.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/camera/1.mp4");
        assertEquals("视频已保存到:" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals("a recorded video", new String(Files.readAllBytes(saved.toPath())));

        ARResultPlayerLayout preview = r.findViewById(R.id.previewlayout);
        // Sharing is tapped only once the preview holds its local video data.
        assertTrue(waitFor(() -> preview.getLocalResultVideoData() != null, 5000)); // its thumbnail is made
        tap(findByText(top(r), "微信")); // uploads the video and posts it before sharing
        // The post text 我的夏日恋曲 given as postContent must show in group 5's list for the user.
        assertTrue(waitFor(() -> held("newPostListV5?groupId=5", 101, "我的夏日恋曲"), 10000));
        // The list's text is split on nonSticky and the first "{"id": digits" after that marker is
        // the new post's id; without the marker, index 1 would throw.
        Matcher id = Pattern.compile("\\{\"id\":(\\d+)").matcher(api("newPostListV5?groupId=5", 101).split("nonSticky")[1]);
        assertTrue(id.find());
        // The detail's video url must start with the server's /pic/ address, URL-encoded as the
        // response holds it.
        assertTrue(held("postDetail?id=" + id.group(1), 101, "\"videos\":[{\"url\":\"" + java.net.URLEncoder.encode(server.baseUrl() + "/pic/")));
        assertTrue(waitFor(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()), 5000)); // then its link is shared: no WeChat here
        // The author, 101, deletes the post.
        api("deleteFromMyGroup?postId=" + id.group(1), 101); // the competition's own tests take its newest entry, a picture
    }
}
