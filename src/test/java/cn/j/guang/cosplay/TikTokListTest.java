/*
 * Opens the song list with no intent and expects two of the server's songs, 夏日恋曲 and 晚风小调, to be
 * shown.
 */
package cn.j.guang.cosplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.j.guang.AppTestBase;
import cn.j.guang.ui.activity.cosplay.TikTokListActivity;

import static org.junit.Assert.assertTrue;

/** The TikTok list: the song effects that the server offers. */
@RunWith(RobolectricTestRunner.class)
public class TikTokListTest extends AppTestBase {

    @Test
    public void listShowsTheServersSongs() {
        TikTokListActivity a = launch(TikTokListActivity.class, null);
        assertTrue(waitFor(() -> findByText(top(a), "夏日恋曲") != null, 5000));
        // The second title is checked only after the first has appeared, so both come from the
        // same load.
        assertTrue(texts(top(a)).contains("晚风小调"));
    }
}
