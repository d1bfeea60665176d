/*
 * Resolves a shop link through the scheme screen to the shop-redirect activity. That activity asks
 * the server for the item and either starts the buy screen with the item page URL or finishes with
 * a gone toast. The buy screen loads buy-url into its web view and shows its no-data view when the
 * URL is absent. With the AddButton open type, its button hands the URL to a browser.
 */
package cn.j.guang.media;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.market.BuyActivity;
import cn.j.guang.ui.activity.market.GoTaobaoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shop link resolves the item on the server and opens its shop page; buying happens on that web page. */
@RunWith(RobolectricTestRunner.class)
public class MarketShopTest extends AppTestBase {

    /**
     * Asserts the scheme screen's target before returning its intent, so a wrong route fails here
     * rather than later.
     */
    private static Intent shopLink(String itemId) {
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://gotaobao/itemId=" + itemId)));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(GoTaobaoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aShopLinkOpensTheItemsShopPage() throws Exception {
        GoTaobaoActivity g = launch(GoTaobaoActivity.class, shopLink("9003"));
        // peek leaves the intent queued; the get on the next line removes it.
        assertTrue(waitFor(() -> shadowOf(g).peekNextStartedActivity() != null, 5000));
        Intent buy = shadowOf(g).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/html/item/9003", buy.getStringExtra("buy-url"));

        BuyActivity b = launch(BuyActivity.class, buy);
        // The web view shadow records the last loaded URL; it does not fetch the page.
        assertEquals(server.baseUrl() + "/html/item/9003", shadowOf((WebView) b.findViewById(R.id.activity_webview_view)).getLastLoadedUrl());
        assertEquals(View.GONE, b.findViewById(R.id.activity_buy_nohave_data).getVisibility());
        // The page is fetched directly from the test server and decoded as UTF-8 to find the
        // item's name.
        try (java.io.InputStream page = new java.net.URL(buy.getStringExtra("buy-url")).openStream()) { // the page the web view shows
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("百搭白色帆布鞋"));
        }
    }

    @Test
    public void anItemThatIsGoneIsToldAndAShopPageWithoutUrlShowsNothing() {
        GoTaobaoActivity g = launch(GoTaobaoActivity.class, shopLink("1"));
        assertTrue(waitFor(g::isFinishing, 5000));
        assertEquals("该宝贝已下架", ShadowToast.getTextOfLatestToast());

        // An empty intent, so there is no buy-url.
        BuyActivity b = launch(BuyActivity.class, new Intent());
        assertEquals(View.VISIBLE, b.findViewById(R.id.activity_buy_nohave_data).getVisibility());
    }

    @Test
    public void anAddButtonPageOffersTheBrowser() {
        BuyActivity b = launch(BuyActivity.class, new Intent().putExtra("buy-url", server.baseUrl() + "/html/item/9001")
                .putExtra("buy-openType", "AddButton").putExtra("buy-bidUrl", "b").putExtra("itemId", "9001"));
        // With the AddButton open type, this button starts an ACTION_VIEW intent on buy-url.
        tap(b.findViewById(R.id.common_right_buy_layout_button));
        Intent view = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "/html/item/9001", view.getDataString());
    }
}
