/*
 * Opens the market timeline list with a type query and checks which products come back. Type 11
 * lists two dresses but not the canvas shoe, and a row's favourite button works. A search link,
 * resolved by the scheme screen, lists the shoe and not the dress. Type 999 shows the empty
 * message.
 */
package cn.j.guang.media;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.market.TimelineListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market's list shows the server's products of the type asked for; a row's 收藏 favourites its product. */
@RunWith(RobolectricTestRunner.class)
public class MarketListTest extends AppTestBase {

    /**
     * Builds every row's view from the adapter with no recycled view, one line per row. The checks
     * therefore cover rows that are not laid out on screen.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        return out.toString();
    }

    @Test
    public void listsTheProductsOfTheType() {
        TimelineListActivity a = launch(TimelineListActivity.class,
                new Intent().putExtra("requestUri", "&tid=11").putExtra("title_name", "连衣裙"));
        ListView list = a.findViewById(R.id.timeline_list_no_update);
        assertTrue(waitFor(() -> rows(list).contains("碎花雪纺连衣裙"), 5000));
        String shown = rows(list);
        assertTrue(shown, shown.contains("法式方领长裙"));
        assertFalse(shown.contains("百搭白色帆布鞋"));
        // findByText returns a single view, so only one row's favourite is tapped.
        tap(findByText(a.getWindow().getDecorView(), "收藏")); // a row's 收藏
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a.getWindow().getDecorView()).contains("已收藏"));

        // The scheme screen only starts the next activity. The list screen is launched by hand
        // from the intent it started, so its results can be read.
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://list_search/keyWord=%E5%B8%86%E5%B8%83%E9%9E%8B"))); // a search link (帆布鞋)
        TimelineListActivity found = launch(TimelineListActivity.class, shadowOf(s).getNextStartedActivity());
        ListView results = found.findViewById(R.id.timeline_list_no_update);
        assertTrue(waitFor(() -> rows(results).contains("百搭白色帆布鞋"), 5000));
        assertFalse(rows(results).contains("碎花雪纺连衣裙"));
    }

    @Test
    public void aTypeWithNoProductsSaysSo() {
        TimelineListActivity a = launch(TimelineListActivity.class,
                new Intent().putExtra("requestUri", "&tid=999").putExtra("title_name", "泳衣"));
        // A type with no products shows the empty-data text instead of rows.
        assertTrue(waitFor(() -> texts(a.getWindow().getDecorView()).contains("暂无数据"), 5000));
    }
}
