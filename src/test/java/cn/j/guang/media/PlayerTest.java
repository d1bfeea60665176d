/*
 * Covers PlayerActivity and the video entity. One test passes a post holding one wide video, then
 * checks the requested orientation and that the button moves the same player object into the
 * second player view. The other test checks that reading a post's media type and thumbnail leaves
 * its URL decoded exactly once.
 */
package cn.j.guang.media;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.post.PlayerActivity;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.hers.business.model.BaseMediaEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** A video post plays full screen, turned to the video's shape; the button hands the same player to the small view. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {

    @Test
    public void aWideVideoPlaysInLandscapeAndMovesToTheSmallView() {
        BaseMediaEntity.VideoEntity video = new BaseMediaEntity.VideoEntity();
        video.url = server.baseUrl() + "/pic/clip.mp4";
        video.width = 1280;
        video.height = 720;
        BaseMediaEntity post = new BaseMediaEntity();
        post.videos = new ArrayList<>(List.of(video));
        PlayerActivity a = launch(PlayerActivity.class, new Intent().putExtra("bean", post));
        // 1280 wide by 720 high is wider than tall, so landscape must be requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        BackgroudMediaPlayerView main = a.findViewById(R.id.mv_mediaplayer);
        assertNotNull(main.getBackgroundMediaPlayer());
        tap(a.findViewById(R.id.btn));
        // assertSame checks identity: the small view must hold the very player the main view had,
        // not a new one.
        assertSame(main.getBackgroundMediaPlayer(), ((BackgroudMediaPlayerView) a.findViewById(R.id.mv_mediaplayer2)).getBackgroundMediaPlayer());
    }

    @Test
    public void aVideosAddressIsDecodedOnceHoweverOftenThePostIsChecked() {
        BaseMediaEntity.VideoEntity video = new BaseMediaEntity.VideoEntity();
        video.url = "http%3A%2F%2Fh%2F50%2525.mp4";
        video.thumbPic = "http%3A%2F%2Fh%2F50%2525.png";
        BaseMediaEntity post = new BaseMediaEntity();
        post.videos = new ArrayList<>(List.of(video));
        assertEquals(2, post.getMediaType());
        assertEquals("http://h/50%25.png", post.getThumbnail());
        // After both calls above have read the post, the URL must show a single decode.
        assertEquals("http://h/50%25.mp4", video.url);
    }
}
