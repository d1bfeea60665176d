/*
 * Opens the shop list and the tag list from item 9003's page, through the shop-name view and
 * through the 帆布鞋 text. Each TagActivity is launched by hand from the intent the detail page
 * started. Both lists must show the canvas shoe. The shop list must also show the shop's name and
 * no dress, and its favourite must toggle on and off. The tag list must not show the shop's name.
 */
package cn.j.guang.media;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.j.guang.ui.activity.market.TagActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From an item's page, its shop and its tag each open a list of the market's products that belong to them. */
@RunWith(RobolectricTestRunner.class)
public class MarketTagTest extends AppTestBase {

    /**
     * A viewId of 0 means the view is found by its text instead. The started intent must target
     * TagActivity, and the list counts as ready once the shoe's name appears.
     */
    private static TagActivity openFrom(DetailActivity d, int viewId, String text) {
        tap(viewId != 0 ? d.findViewById(viewId) : findByText(d.getWindow().getDecorView(), text));
        // getNextStartedActivity removes the intent from the queue, so the second call sees only
        // the intent from its own tap.
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
        TagActivity t = launch(TagActivity.class, next);
        assertTrue(waitFor(() -> texts(t.getWindow().getDecorView()).contains("百搭白色帆布鞋"), 5000));
        return t;
    }

    @Test
    public void theShopAndTagOfAnItemListTheirProducts() {
        DetailActivity d = launch(DetailActivity.class, new Intent().putExtra("detail-intent", "9003").putExtra("detail-action-from", "Stream"));
        // Waits until the tag text is on the page, so both taps below find their views.
        assertTrue(waitFor(() -> findByText(d.getWindow().getDecorView(), "帆布鞋") != null, 5000));

        TagActivity shop = openFrom(d, R.id.layout_activity_detail_shopname, null);
        List<String> shown = texts(shop.getWindow().getDecorView());
        assertTrue(shown.contains("阿萌鞋铺"));
        assertFalse(shown.contains("碎花雪纺连衣裙"));
        tap(shop.findViewById(R.id.shop_banner_collection_layout));
        assertEquals("已收藏", ((TextView) shop.findViewById(R.id.shop_banner_collection_txt)).getText().toString());
        tap(shop.findViewById(R.id.shop_banner_collection_layout)); // a second tap takes it out again
        assertEquals("收藏", ((TextView) shop.findViewById(R.id.shop_banner_collection_txt)).getText().toString());

        TagActivity tag = openFrom(d, 0, "帆布鞋");
        assertFalse(texts(tag.getWindow().getDecorView()).contains("阿萌鞋铺"));
    }
}
