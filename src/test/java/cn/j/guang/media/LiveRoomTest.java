/*
 * Opens the live player on room ids served by the test server and checks what each room shows. The
 * checks are the anchor's name once loaded, a hidden follow button, the share sheet, a second
 * comment going through, and a replay comment appearing as the fake media player runs. openRoom
 * sets Wi-Fi and a saved login before launch and waits for the anchor's name, so tests built on it
 * start from a loaded room.
 */
package cn.j.guang.media;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.LivePlayerActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live room: it loads the room from the server, and shares it; a replay room shows its comments as its video plays. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest extends AppTestBase {

    /**
     * Fakes a connected Wi-Fi network as the active one through the connectivity shadow. It is
     * called before launch, so the player already sees Wi-Fi when it opens.
     */
    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Live room 7001, opened on Wi-Fi by 阿萌, once its anchor has loaded. */
    private LivePlayerActivity openRoom() {
        // User 102 is stored both under the member-id pref and in the session, before launch, so
        // the room loads for that viewer.
        onWifi();
        PrefUtils.put("Member-jcnuserid", "102");
        UserSession.saveAccount("102", "1", "阿萌", "", "", "2", "");
        LivePlayerActivity a = launch(LivePlayerActivity.class, new Intent().putExtra("KEY_LIVE_ID", 7001L));
        // Polls for up to 5 s until the name view holds the anchor's name. contentEquals compares
        // directly against the view's CharSequence.
        assertTrue(waitFor(() -> "小雨".contentEquals(((TextView) a.findViewById(R.id.tv_name)).getText()), 5000));
        return a;
    }

    @Test
    public void theRoomLoadsFromTheServerAndItsShareOpensTheSheet() {
        LivePlayerActivity a = openRoom();
        assertEquals(View.GONE, a.findViewById(R.id.tv_care).getVisibility()); // 阿萌 follows the anchor already: no follow button
        tap(a.findViewById(R.id.iv_share));
        // top(a) is searched because the sheet opens above the activity. Two of its labels are
        // enough to identify it.
        assertTrue(texts(top(a)).containsAll(Arrays.asList("微信好友", "微博"))); // the share sheet, for the room's share
    }

    @Test
    public void aViewerWhoCommentedCanCommentAgain() {
        LivePlayerActivity a = openRoom();
        // The input is tapped before text is set into it.
        tap(a.findViewById(R.id.input_et));
        ((TextView) a.findViewById(R.id.input_et)).setText("好看");
        tap(a.findViewById(R.id.send_btn));
        ((TextView) a.findViewById(R.id.input_et)).setText("再来一个");
        tap(a.findViewById(R.id.send_btn));
        Toast toast = ShadowToast.getLatestToast(); // the first comment is no longer in flight: no "too fast"
        // Passes if there is no toast at all, or if the latest toast lacks the rate-limit text.
        assertFalse(toast != null && texts(toast.getView()).contains("您回复频率过快，请稍后再试"));
    }

    @Test
    public void aReplayRoomListsItsCommentsAsItsVideoReachesThem() {
        onWifi();
        // Every media source reports an 8000 ms duration with no preparation delay, so the
        // replay's clock can pass the comment's 1 s mark.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0)); // the replay's video plays
        LivePlayerActivity a = launch(LivePlayerActivity.class, new Intent().putExtra("KEY_LIVE_ID", 7002L));
        // endsWith leaves room for anything the row shows before the sender and the text.
        assertTrue(waitFor(() -> texts(a.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith("阿萌: 蛋糕看起来好松软")), 5000)); // sent 1 s into the room
    }
}
