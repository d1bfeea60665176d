/*
 * Checks the TikTok song list against the test server. The first test waits for one song title,
 * then looks for a second. The second prepares mounted storage with free space and taps the first
 * row's download cover. Once the cover hides, it taps the song, expects a loading dialog, and
 * expects that dialog gone once the detail screen starts.
 */
package cn.j.guang.cosplay;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.TikTokDetailActivity;
import cn.j.guang.ui.activity.cosplay.TikTokListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TikTok list: the song effects that the server offers. */
@RunWith(RobolectricTestRunner.class)
public class TikTokListTest extends AppTestBase {

    @Test
    public void listShowsTheServersSongs() {
        TikTokListActivity a = launch(TikTokListActivity.class, null);
        assertTrue(waitFor(() -> findByText(top(a), "夏日恋曲") != null, 5000));
        assertTrue(texts(top(a)).contains("晚风小调"));
    }

    @Test
    public void aDownloadedSongIsUnpackedWhileItsLoadingDialogShowsAndThenOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with room
        // Block counts are registered for the storage directory, so a free-space check on it finds
        // blocks available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TikTokListActivity a = launch(TikTokListActivity.class, null);
        assertTrue(waitFor(() -> findByText(top(a), "夏日恋曲") != null, 5000));
        // findViewById returns the first match in the tree, which is the first row's cover.
        tap(a.findViewById(R.id.adapter_timeline_zhedangceng)); // the first song's download cover
        assertTrue(waitFor(() -> a.findViewById(R.id.adapter_timeline_zhedangceng).getVisibility() == View.GONE, 10000));
        tap(findByText(top(a), "夏日恋曲"));
        // The dialog must already be showing right after the tap, while the package unpacks.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The lambda can only assign to an effectively final local, so a one-element array holds
        // the intent it polls for.
        Intent[] next = {null};
        assertTrue(waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        assertEquals(TikTokDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
