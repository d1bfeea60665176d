/*
 * Opens the market item page for an item id and reads its texts. Item 9003 shows its name, a
 * reviewer line and a purchase count, and tapping 收藏 toasts success and relabels the button 已收藏.
 * Item 1 makes the page finish with a gone toast.
 */
package cn.j.guang.media;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.market.DetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The market's item page shows the item the server holds; an item that is gone closes the page. */
@RunWith(RobolectricTestRunner.class)
public class MarketDetailTest extends AppTestBase {

    private static DetailActivity open(String itemId) {
        // detail-intent carries the item id. The from value is fixed to Stream in both tests.
        return launch(DetailActivity.class, new Intent().putExtra("detail-intent", itemId).putExtra("detail-action-from", "Stream"));
    }

    @Test
    public void showsTheItemWhichIsFavourited() {
        DetailActivity a = open("9003");
        assertTrue(waitFor(() -> texts(a.getWindow().getDecorView()).contains("百搭白色帆布鞋"), 5000));
        assertTrue(texts(a.getWindow().getDecorView()).contains("选款师阿萌点评"));
        // The purchase count may vary, so it is matched by a pattern, for example 已有12人购买. On
        // failure, all the page's texts are printed.
        assertTrue(texts(a.getWindow().getDecorView()).toString(), texts(a.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("已有\\d+人购买")));
        tap(a.findViewById(R.id.activity_detail_collection_0)); // 收藏
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a.getWindow().getDecorView()).contains("已收藏"));
    }

    @Test
    public void anItemThatIsGoneClosesThePage() {
        DetailActivity a = open("1");
        // The test waits for the page to finish first, and only then reads the toast.
        assertTrue(waitFor(a::isFinishing, 5000));
        assertEquals("该宝贝已下架！", ShadowToast.getTextOfLatestToast());
    }
}
