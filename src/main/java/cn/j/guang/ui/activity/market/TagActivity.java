/*
 * Shows a paged list of items for either a tag or a shop, chosen by intent extras, in a
 * single-column ListView or a two-column MultiColumnListView that share one adapter and one items
 * list. onCreate reads the extras and calls loadData, which sends each request through
 * HomeListPresenter; showFirstPage then appends the returned items, moves pageOffset forward by 10
 * and picks the visible list from the server's column mode. For a shop, initBanner fills two
 * copies of a shop banner, one header per list, and wires favorite toggles and sort tabs that
 * empty the list and reload from offset 0. The loading and noMoreData flags gate the scroll
 * listeners so paging stops at the end. loadData and initBanner use views bound in initWidget, so
 * those views must exist before onCreate reaches them.
 */
package cn.j.guang.ui.activity.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.talrolor.guang.ui.adapter.HomeListAdapter;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.two_columns.MultiColumnListView;
import cn.j.guang.library.two_columns.PLA_AbsListView;
import cn.j.guang.library.two_columns.PLA_AdapterView;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.IoUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.jalrevik.guang.service.ShareHelper;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.shop.CollectionMixEntity;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.j.hers.business.model.shop.ShopEntity;
import cn.j.hers.business.model.stream.HomeListEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;
import cn.j.hers.business.presenter.shop.HomeListPresenter;
import cn.j.hers.business.presenter.shop.view.HomeListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TagActivity extends BaseFooterActivity implements View.OnClickListener, HomeListView {
    private ImageView bottomCollectionIcon;
    private ImageView bottomLevelIcon;
    /**
     * Banner inflated as the header of the single-column list; every "bottom" view below is looked
     * up inside it, while the "top" views come from twoColumnBannerView.
     */
    private View listBannerView;
    private LinearLayout bottomCollectionLayout;
    /**
     * 0 is the "new" tab, which adds sortType=CTimeDesc to the request URL in loadData; 1 is the
     * "hot" tab, which adds nothing.
     */
    private int sortType;
    private TextView topCollectionText;
    private TextView bottomCollectionText;
    private SimpleDraweeView topAvatar;
    private SimpleDraweeView topMainImage;
    private SimpleDraweeView bottomMainImage;
    private LinearLayout topCollectionLayout;
    private TextView topShopName;
    private TextView bottomShopName;

    private ImageView topCollectionIcon;
    private ImageView topLevelIcon;

    private SimpleDraweeView bottomAvatar;
    private RelativeLayout topBannerLayout;

    private RadioGroup topTabGroup;

    private RadioGroup bottomTabGroup;

    private RelativeLayout bottomBannerLayout;

    private RelativeLayout bottomBanner;

    private RelativeLayout topBanner;
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        title=this.getIntent().getStringExtra("tagact-data-title");
        // Read only on the shop path, where initBanner dereferences shopName and the level fields,
        // so a shop intent must carry this entity.
        shopDetail = (DetailEntity)this.getIntent().getSerializableExtra("tagact-entity");
        this.setContentView(R.layout.activity_catlist);
        // The same "tagact-data" extra becomes tagData for a tag or actionData (the shop id) for a
        // shop; the other field keeps its "" default, and both are passed to getShopListV4.
        boolean isTag=this.getIntent().getBooleanExtra("tagact-istag",false);
        if(isTag)
        {
           tagData=this.getIntent().getStringExtra("tagact-data");
        }
        else
        {
            actionData=this.getIntent().getStringExtra("tagact-data");
        }
        sessionData=this.getIntent().getStringExtra("tagact-session-data");

        sortType=0;
        // pageOffset is still 0 here, so this is a first-page load that clears items and shows the
        // loading bar.
        loadData(pageOffset);
        initBanner(isTag);
    }

    /**
     * Looks up the same view ids in both banner copies, because either list may be the one on
     * screen. For a tag both banners are hidden; for a shop they are shown, shop images are
     * requested, the name and rank icon are filled, and the favorite and sort-tab handlers are
     * attached.
     */
    public void initBanner(boolean isTag)
    {
         topBannerLayout=(RelativeLayout)twoColumnBannerView.findViewById(R.id.shop_banner_layoutall);
         topBanner=(RelativeLayout)twoColumnBannerView.findViewById(R.id.shop_banner_top);
         topAvatar=(SimpleDraweeView)twoColumnBannerView.findViewById(R.id.shop_banner_avaster);
         this.topMainImage=(SimpleDraweeView)twoColumnBannerView.findViewById(R.id.shop_banner_mainimg);
         this.topShopName=(TextView)twoColumnBannerView.findViewById(R.id.shop_banner_shopname);
         this.topLevelIcon=(ImageView)twoColumnBannerView.findViewById(R.id.shop_banner_shopdengji);
         this.topCollectionLayout=(LinearLayout) twoColumnBannerView.findViewById(R.id.shop_banner_collection_layout);
         this.topCollectionIcon=(ImageView)twoColumnBannerView.findViewById(R.id.shop_banner_collection_icon);
         this.topCollectionText=(TextView)twoColumnBannerView.findViewById(R.id.shop_banner_collection_txt);
         this.topTabGroup=(RadioGroup)twoColumnBannerView.findViewById(R.id.rap_banner_tab_radiogroup);
         bottomBannerLayout=(RelativeLayout)listBannerView.findViewById(R.id.shop_banner_layoutall);
         bottomBanner=(RelativeLayout)listBannerView.findViewById(R.id.shop_banner_top);
         bottomAvatar=(SimpleDraweeView)listBannerView.findViewById(R.id.shop_banner_avaster);
        bottomMainImage=(SimpleDraweeView)listBannerView.findViewById(R.id.shop_banner_mainimg);
        bottomShopName=(TextView)listBannerView.findViewById(R.id.shop_banner_shopname);
        bottomLevelIcon=(ImageView)listBannerView.findViewById(R.id.shop_banner_shopdengji);
        bottomCollectionLayout=(LinearLayout) listBannerView.findViewById(R.id.shop_banner_collection_layout);
        bottomCollectionIcon=(ImageView)listBannerView.findViewById(R.id.shop_banner_collection_icon);
        bottomCollectionText=(TextView)listBannerView.findViewById(R.id.shop_banner_collection_txt);
        bottomTabGroup=(RadioGroup)listBannerView.findViewById(R.id.rap_banner_tab_radiogroup);
        if(isTag)
        {
            this.topBannerLayout.setVisibility(View.GONE);
            this.topBanner.setVisibility(View.GONE);
            this.topTabGroup.setVisibility(View.GONE);
            topMainImage.setVisibility(View.GONE);

            this.bottomBannerLayout.setVisibility(View.GONE);
            this.bottomBanner.setVisibility(View.GONE);
            this.bottomTabGroup.setVisibility(View.GONE);
            bottomMainImage.setVisibility(View.GONE);
        }
        else
        {
            this.topBannerLayout.setVisibility(View.VISIBLE);
            this.topBanner.setVisibility(View.VISIBLE);
            this.topTabGroup.setVisibility(View.VISIBLE);
            topMainImage.setVisibility(View.VISIBLE);
            this.bottomBannerLayout.setVisibility(View.VISIBLE);
            this.bottomBanner.setVisibility(View.VISIBLE);
            this.bottomTabGroup.setVisibility(View.VISIBLE);
            bottomMainImage.setVisibility(View.VISIBLE);
            this.loadShopInfo();
            this.topShopName.setText(shopDetail.shopName);
            this.bottomShopName.setText(shopDetail.shopName);
            // Builds the asset name from the level fields; for shopLevel 3 and shopLevelDetail 2
            // this gives "s_3_2.png", which loadRankImage reads from "rank/s_3_2.png".
            loadRankImage((new StringBuilder()).append("s_").append(shopDetail.shopLevel).append("_").append(shopDetail.shopLevelDetail).append(".png").toString());
            // Only resets the favorite state when the shop id is empty; with a non-empty id both
            // icons keep their layout state.
            updateFavoriteIfEmpty(CollectionMixEntity.TYPE_SHOP, this.actionData);
            topCollectionLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // The icon's selected state tells whether the shop is already a favorite,
                    // so a click adds it when unselected and removes it when selected.
                    HomeListItemEntity homelistitementity = new HomeListItemEntity();
                    homelistitementity.typeId=CollectionMixEntity.TYPE_SHOP;
                    homelistitementity.itemId=actionData;
                    toggleFavorite(homelistitementity, !topCollectionIcon.isSelected(), topCollectionIcon, topCollectionText);
                }
            });
            // Mirrors the top handler but passes only the bottom icon and text, so toggleFavorite
            // updates only this banner's views.
            bottomCollectionLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    HomeListItemEntity homelistitementity = new HomeListItemEntity();
                    homelistitementity.typeId=CollectionMixEntity.TYPE_SHOP;
                    homelistitementity.itemId=actionData;
                    toggleFavorite(homelistitementity, !bottomCollectionIcon.isSelected(), bottomCollectionIcon, bottomCollectionText);
                }
            });
            // A tab change sets sortType and reloads from offset 0; a checked id other than the
            // two tabs leaves sortType as it was but still reloads.
            this.topTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup radiogroup, int checkedId)
                {
                    switch (checkedId)
                    {
                        case R.id.rdo_shop_banner_tab_hot:
                            sortType = 1;
                            break;

                        case R.id.rdo_shop_banner_tab_new:
                            sortType = 0;
                            break;
                    }
                    // Empties the adapter at once so the old order is not shown while the new
                    // request runs; loadData(0) separately clears items.
                    adapter.setItems(new ArrayList());
                    loadData(0);
                }
            });

            // Same handling for the tabs in the single-column list's banner, so either list can
            // change the sort order.
            this.bottomTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup radiogroup, int checkedId)
                {
                    switch (checkedId)
                    {
                        case R.id.rdo_shop_banner_tab_hot:
                            sortType = 1;
                            break;

                        case R.id.rdo_shop_banner_tab_new:
                            sortType = 0;
                            break;
                    }
                    adapter.setItems(new ArrayList());
                    loadData(0);
                }
            });
        }



    }
    /**
     * Fetches the shop record by actionData as a ShopEntity through HttpClient.getObject; on
     * response it keeps the entity in shopEntity and loads its main image and logo into both
     * banners.
     */
    public void loadShopInfo()
    {
        String s = ShopEntity.buildShopUrl(actionData);
        Logger.log("url ",s);
        HttpClient.getObject(s, ShopEntity.class, new Response.Listener()
        {

            public void onResponse(Object obj)
            {
                applyShopEntity((ShopEntity)obj);
            }

            public void applyShopEntity(ShopEntity shopentity)
            {
                shopEntity = shopentity;
                // A null parse result leaves the banner images as they were.
                if (shopEntity != null)
                {
                    ImageLoader.loadImage(topMainImage, shopEntity.mainImgUrl);
                    ImageLoader.loadImage(topAvatar, shopEntity.logoUrl);
                    ImageLoader.loadImage(bottomMainImage, shopEntity.mainImgUrl);
                    ImageLoader.loadImage(bottomAvatar, shopEntity.logoUrl);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, this);
    }
    /**
     * Acts only when the type or id is empty, then shows both banners as not favorited; otherwise
     * it returns without touching either banner.
     */
    private void updateFavoriteIfEmpty(String type, String id)
    {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id))
        {
            setFavoriteState(false);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Applies one selected state and its matching label to both banner copies, so the two headers
     * agree.
     */
    private void setFavoriteState(boolean flag)
    {
        if (!flag)
        {
            this.topCollectionIcon.setSelected(false);
            topCollectionText.setText(getString(R.string.add_to_fav));
        } else
        {
            this.topCollectionIcon.setSelected(true);
            topCollectionText.setText(getString(R.string.remove_from_fav));
        }
        if (!flag)
        {
            this.bottomCollectionIcon.setSelected(false);
            bottomCollectionText.setText(getString(R.string.add_to_fav));
        } else
        {
            this.bottomCollectionIcon.setSelected(true);
            bottomCollectionText.setText(getString(R.string.remove_from_fav));
        }

    }

    /**
     * Reads "rank/" plus the given name from assets and shows it in both level icons at a fixed
     * height of 15 times density and a width that keeps the bitmap's aspect ratio. A missing asset
     * or an image that fails to decode throws inside the try and is caught, leaving both icons as
     * they were; the stream is closed either way.
     */
    private  void loadRankImage(String s)
    {
        InputStream inputstream = null;
        try
        {
            inputstream = getAssets().open((new StringBuilder()).append("rank/").append(s).toString());
            Bitmap bitmap = BitmapFactory.decodeStream(inputstream);
            int i = bitmap.getWidth();
            int j = bitmap.getHeight();
            // For a 60x20 bitmap the ratio is 3, so the width passed to toPx is density*15*3,
            // three times the height value below.
            int k = DensityUtils.toPx(DailyNew.density * 15F * (float)i / (float)j);

            RelativeLayout.LayoutParams  lp= (RelativeLayout.LayoutParams) this.topLevelIcon.getLayoutParams();

            lp.width=k;
            lp.height=DensityUtils.toPx(DailyNew.density * 15F);
            topLevelIcon.setLayoutParams(lp);
            // The same bitmap instance is set on both icons, with matching layout sizes.
            topLevelIcon.setImageBitmap(bitmap);

            RelativeLayout.LayoutParams  lp2= (RelativeLayout.LayoutParams) this.bottomLevelIcon.getLayoutParams();
            lp2.width=k;
            lp2.height=DensityUtils.toPx(DailyNew.density * 15F);
            bottomLevelIcon.setLayoutParams(lp2);
            bottomLevelIcon.setImageBitmap(bitmap);

        }
        catch (Exception exception) {}
        finally
        {
            IoUtils.closeQuietly(inputstream);
        }
    }




    /**
     * Sets the title from the intent, makes the back button finish, selects the footer tab from
     * MainActivity's current tab, and makes the reset button clear and reload from offset 0.
     */
    @Override
    protected void initHeader() {
        this.showTitle(title);
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initFooterTabView(MainActivity.getCurrentTab());
        showRightResetButton(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                adapter.setItems(new ArrayList());
                loadData(0);
            }
        });

    }

    private MultiColumnListView twoColumnList;
    private View twoColumnBannerView;

    /**
     * Builds both lists: the pull-to-refresh list is hidden, and the plain ListView and the
     * two-column list each get their own banner header and footer before the shared adapter is
     * set.
     */
    @Override
    protected void initWidget() {
        refreshList = (PullToRefreshListView) findViewById(R.id.activity_home_timeline_listview);
        listView = (ListView) findViewById(R.id.timeline_list_no_update);
        loadingBar = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
        emptyLayout = (RelativeLayout) findViewById(R.id.activity_home_timeline_nohave);
        emptyImageText=(TextView)findViewById(R.id.activity_home_timeline_nohave_image);
        emptyText=(TextView)findViewById(R.id.activity_home_timeline_nohave_text);
        refreshList.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        View view = View.inflate(getApplicationContext(), R.layout.common_footer, null);
        listBannerView= View.inflate(getApplicationContext(), R.layout.common_shop_banner, null);
        refreshDateLayout = (LinearLayout) view.findViewById(R.id.layout_refresh_date);
        noMoreText = (TextView) view.findViewById(R.id.layout_refresh_no_more);
        // The banner header takes list position 0, which is why openItem subtracts one before
        // asking the adapter.
        listView.addHeaderView(listBannerView);
        listView.addFooterView(view);
        listAddMoreText = (TextView) view.findViewById(R.id.layout_refresh_click_to_add_more);
        listAddMoreText.setVisibility(View.GONE);
        // Tapping "add more" in the footer retries the next page at the current pageOffset, used
        // after an offline or failed later page.
        listAddMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(pageOffset);
            }
        });

        twoColumnList = (cn.j.guang.library.two_columns.MultiColumnListView) findViewById(R.id.activity_home_timeline_two_columns);

        View view1 = View.inflate(getApplicationContext(), R.layout.common_footer, null);
        twoColumnBannerView= View.inflate(getApplicationContext(), R.layout.common_shop_banner, null);
        twoColumnRefreshDateLayout = (LinearLayout) view1.findViewById(R.id.layout_refresh_date);
        twoColumnNoMoreText = (TextView) view1.findViewById(R.id.layout_refresh_no_more);
        twoColumnAddMoreText = (TextView) view1.findViewById(R.id.layout_refresh_click_to_add_more);
        twoColumnAddMoreText.setVisibility(View.GONE);
        twoColumnAddMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(pageOffset);
            }
        });

        twoColumnList.addHeaderView(twoColumnBannerView);

        twoColumnList.addFooterView(view1);
        twoColumnList.setVisibility(View.GONE);

        // One adapter backs both lists, so setItems and setLayoutType change whatever list is
        // visible.
        this.adapter = new HomeListAdapter(this.getApplicationContext(),new ItemActionHandler());
        adapter.setEditMode(false);

        listView.setAdapter(adapter);
        twoColumnList.setAdapter(adapter);

        twoColumnList.setOnItemClickListener(new cn.j.guang.library.two_columns.PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapterview, View parent, int position, long id) {

                openItem(position);
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView listview, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when exactly four rows remain below the visible ones, counting header and
                // footer; with first 10, visible 6 and total 20, 10+6+4 equals 20 and the next
                // page loads. The loading flag stops repeat calls while a request is out.
                if (firstVisibleItem + visibleItemCount + 4 == totalItemCount && totalItemCount > 0
                        && noMoreData == false && loading == false && items.size() > 0) {
                    refreshing = false;
                    loadData(pageOffset);
                }
            }

            public void onScrollStateChanged(AbsListView absListView, int state) {

            }
        });

        twoColumnList.setOnScrollListener(new cn.j.guang.library.two_columns.PLA_AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The two-column list also accepts three remaining rows, so a scroll that skips
                // one of the two counts can still trigger the load.
                if ((firstVisibleItem + visibleItemCount + 4 == totalItemCount || firstVisibleItem + visibleItemCount + 3 == totalItemCount) && totalItemCount > 0) {
                    if (noMoreData == false && loading == false && items.size() > 0) {
                        refreshing = false;
                        loadData(pageOffset);
                    }
                }
            }
        });


    }


    /**
     * Positions include the banner header, so position 0 is ignored and position 3 maps to adapter
     * index 2. A specific open type with a non-empty detailId other than "0" goes to the inherited
     * detail opener called below; any other item goes to openDetail.
     */
    private void openItem(int position) {

        if (position == 0) {
            return;
        }
        position--;
        HomeListItemEntity item = (HomeListItemEntity) adapter.getItem(position);
        if(item==null)
            return;
        if (!TextUtils.isEmpty(item.openType) && "Taobao".equals(item.openType) &&
                !TextUtils.isEmpty(item.detailId) && !item.detailId.equals("0")) {
            openTaobaoDetail(item, actionFrom.toString());
        } else {
            openDetail(item);
        }
    }

    /**
     * Starts DetailActivity with the item id, its session data and the action source, and forwards
     * this activity's EXT_TAB extra, defaulting to 0.
     */
    private void openDetail(HomeListItemEntity entity){
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("detail-intent", entity.itemId);
        intent.putExtra("detail-intent-session", entity.sessionData);
        intent.putExtra("detail-action-from", actionFrom.toString());
        intent.putExtra(EXT_TAB, getIntent().getIntExtra(EXT_TAB, 0));
        startActivity(intent);
    }

    @Override
    protected void initListener() {
        emptyLayout.setOnClickListener(this);
    }

    /**
     * Views tagged with a Dialog cancel that dialog first; a tap on the empty layout retries the
     * first page.
     */
    @Override
    public void onClick(View v) {
        Object obj = v.getTag();

        if (obj != null && (obj instanceof Dialog)) {
            Dialog dialog = (Dialog) obj;
            dialog.cancel();
        }

        switch (v.getId()) {
            case R.id.activity_home_timeline_nohave:
                loadData(0);
                break;

            default:

        }
    }

    protected void onResume(){
        super.onResume();
        // Rebinds all rows from current data whenever the activity returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets footers and empty views, then either clears state for a first page (offset 0) or
     * shows the footer loading row for a later page, builds the request URL and hands it to the
     * presenter. With no network it shows the empty layout for a first page or the tap-to-load
     * footer for a later one, without sending a request.
     */
    private void loadData(int offset) {
        listAddMoreText.setVisibility(View.GONE);
        twoColumnAddMoreText.setVisibility(View.GONE);

        emptyText.setText("暂无数据");
        emptyLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        //单栏的无更多数据提示条
        noMoreText.setVisibility(View.GONE);
        //两栏的无更多数据提示条
        twoColumnNoMoreText.setVisibility(View.GONE);
        // A first-page load clears noMoreData and items, so paging restarts after a reset, tab
        // change or retry.
        if (offset == 0) {
            refreshing = true;
            noMoreData = false;
            items.clear();
            loadingBar.setVisibility(View.VISIBLE);

        } else {
            refreshDateLayout.setVisibility(View.VISIBLE);

            twoColumnRefreshDateLayout.setVisibility(View.VISIBLE);
        }

        // Set before the request so the scroll listeners skip while it runs; showFirstPage and
        // onFirstPageError clear it.
        loading = true;
        String mAddr = "";

            mAddr = HomeListEntity.getShopListV4(tagData, this.actionData, offset, sessionData);


        // Appends with "&", so the URL from getShopListV4 must already carry a query string;
        // sortType 0 yields "...&sortType=CTimeDesc".
        if (sortType == 0) {
            mAddr = mAddr + "&sortType=CTimeDesc";
        }
        if (!NetworkUtils.isConnected(getApplicationContext())) {


            // Offline first page: empties the adapter, hides the single-column list and shows the
            // empty layout, whose tap calls loadData(0).
            if (offset == 0) {
                adapter.setItems(new ArrayList());
                listView.setVisibility(View.GONE);

                loadingBar.setVisibility(View.GONE);
                //无数据布局
                emptyLayout.setVisibility(View.VISIBLE);

                return;
            } else {
                // Offline later page: keeps the loaded items and shows the tap-to-load text in
                // both footers.
                switchColumnView();
                listAddMoreText.setVisibility(View.VISIBLE);
                twoColumnAddMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                twoColumnNoMoreText.setVisibility(View.GONE);
                refreshDateLayout.setVisibility(View.GONE);
                twoColumnRefreshDateLayout.setVisibility(View.GONE);
                return;
            }

        } else {
            // Every page, including later ones, goes through loadFirstPage, so showFirstPage and
            // onFirstPageError handle all results and tell pages apart by offset.
            presenter.loadFirstPage(mAddr, offset);
        }
    }


    /**
     * Handles every page result: hides loading indicators, clears loading, then treats a null
     * result like an error, sets the column mode on the first page, stops paging on an empty later
     * page, and appends items otherwise.
     */
    @Override
    public void showFirstPage(HomeListEntity listEntity, int offset) {
        loadingBar.setVisibility(View.GONE);
        refreshDateLayout.setVisibility(View.GONE);

        twoColumnRefreshDateLayout.setVisibility(View.GONE);

        loading = false;

        if (offset == 0) {
            // The pull-to-refresh list stays hidden but is still told the refresh finished on each
            // first page.
            refreshList.onRefreshComplete();
        }
        if (listEntity == null) {
            if (offset == 0) {
                refreshList.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                twoColumnList.setVisibility(View.GONE);

                emptyLayout.setVisibility(View.VISIBLE);


            } else {
                switchColumnView();
                listAddMoreText.setVisibility(View.VISIBLE);
                twoColumnAddMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                twoColumnNoMoreText.setVisibility(View.GONE);
                refreshDateLayout.setVisibility(View.GONE);
                twoColumnRefreshDateLayout.setVisibility(View.GONE);
            }
            return;

        }

        if (offset == 0) {

            // Column mode is taken only from the first page; later pages keep that layout until
            // the next offset-0 load.
            this.columnMode = listEntity.showColumn;
            adapter.setLayoutType(columnMode);
        }

        this.switchColumnView();


        // On a later page, an empty or missing item list marks the end of the data, so the scroll
        // listeners stop requesting further pages.
        if (offset != 0 && (listEntity.itemList == null || listEntity.itemList.size() == 0)) {
            noMoreText.setVisibility(View.VISIBLE);
            twoColumnNoMoreText.setVisibility(View.VISIBLE);
            noMoreData = true;
            return;
        }

        // An empty first page shows the no-data text set in loadData, while the list with its
        // banner stays visible.
        if (offset == 0 && (listEntity.itemList == null || listEntity.itemList.size() == 0)) {
            adapter.setItems(new ArrayList());
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        // The next request starts 10 past this one, 0 to 10 to 20, whatever number of items
        // actually arrived.
        pageOffset = offset + 10;
        // items is the same list passed to the adapter, so each page appends to what is shown.
        items.addAll(listEntity.itemList);
        adapter.setItems(items);
        // After a first page, both lists scroll back to the top so a new sort order starts at its
        // first item.
        if (offset == 0) {
            listView.setSelection(0);
            twoColumnList.scrollToPosition(0);
            twoColumnList.setSelection(0);
        }
    }


    /**
     * A failed first page hides all lists and shows the tap-to-retry empty layout; a failed later
     * page keeps the items and shows the tap-to-load footers.
     */
    @Override
    public void onFirstPageError(int offset) {
        loadingBar.setVisibility(View.GONE);
        refreshDateLayout.setVisibility(View.GONE);

        twoColumnRefreshDateLayout.setVisibility(View.GONE);

        loading = false;

        if (offset == 0) {
            refreshList.onRefreshComplete();
            refreshList.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            twoColumnList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);


        } else {
            switchColumnView();
            listAddMoreText.setVisibility(View.VISIBLE);
            twoColumnAddMoreText.setVisibility(View.VISIBLE);
            noMoreText.setVisibility(View.GONE);
            twoColumnNoMoreText.setVisibility(View.GONE);
            refreshDateLayout.setVisibility(View.GONE);
            twoColumnRefreshDateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This callback, and the three after it, have empty bodies; loadData only calls loadFirstPage,
     * so results arrive through showFirstPage and onFirstPageError.
     */
    @Override
    public void onNextPageError(int offset) {

    }

    @Override
    public void showNextPage(HomeListEntity listEntity, int offset) {

    }

    @Override
    public void onRefreshPageError(int offset) {

    }

    @Override
    public void showRefreshPage(HomeListEntity listEntity, int offset) {

    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Mode 1 shows the single-column ListView; every other value shows the two-column list.
     */
    public void switchColumnView(){
        if(columnMode == 1){
            listView.setVisibility(View.VISIBLE);
            twoColumnList.setVisibility(View.GONE);

        }else{
            listView.setVisibility(View.GONE);
            twoColumnList.setVisibility(View.VISIBLE);

        }
    }

    //implementation for itemactionListener
    private class ItemActionHandler implements HomeListAdapter.ItemActionListener {

        /**
         * Refuses to share items marked offline (offline == 1) with a toast; otherwise fills
         * shareInfo and opens the share menu, whose listener reads shareInfo when an option is
         * tapped.
         */
        @Override
        public void onShareClick(HomeListItemEntity entity) {
            if(entity.offline==1){
                Toast.makeText(getApplicationContext(), "该宝贝当前是下架状态，请稍后再分享！", Toast.LENGTH_SHORT).show();
                return;
            }

            shareInfo = new ShareInfoEntity();
            shareInfo.infoClass = entity.infoClass;
            shareInfo.typeId = entity.typeId;
            shareInfo.typeName = entity.typeName;
            shareInfo.itemId = entity.itemId;
            shareInfo.actionFrom = actionFrom;

            shareInfo.weiboCopywriter = entity.weiboCopywriter;
            shareInfo.otherCopywriter = entity.otherCopywriter;

            // INFO_NEW items carry their own share title, text, image, link and issue; other items
            // build the text from price and title, so price 59 and title "Bag" gives "￥59 Bag",
            // and a product page link from the item id.
            if(!TextUtils.isEmpty(entity.infoClass) && entity.infoClass.equals(HomeListItemEntity.INFO_NEW)){
                shareInfo.shareTitle = entity.shareTitle;
                shareInfo.shareDesc = entity.shareDescription;
                shareInfo.shareImage = entity.imgUrl;
                shareInfo.shareUrl = entity.shareUrl;
                shareInfo.issue = entity.issue;
            }else{
                shareInfo.shareDesc = new StringBuilder("￥").append(entity.price).append(" ").append(entity.title).toString();
                shareInfo.shareImage = entity.url;
                shareInfo.shareUrl = new StringBuilder("http://www.mall.example/m/product/").append(entity.itemId).append(".htm").toString();
            }

            DialogUtils.showShareMenu(TagActivity.this, shareClickListener);
        }

        @Override
        public void onCollectionClick(HomeListItemEntity entity, ImageView imageView, TextView textView) {
            // The icon's selected state is the current favorite state, so the click requests the
            // opposite.
            toggleFavorite(entity, !imageView.isSelected(), imageView, textView);
        }
    }

    /**
     * flag true adds a favorite and false removes it. The toast and the passed icon and label
     * change at once, before the request, and the POST to the favorite URL sends the flag, price
     * and action source with a null body.
     */
    private void toggleFavorite(HomeListItemEntity homelistitementity, boolean flag, ImageView imageView, TextView textView) {
        CollectionMixEntity collectionmixentity = new CollectionMixEntity();
        collectionmixentity.typeId = homelistitementity.typeId;
        collectionmixentity.itemId = homelistitementity.itemId;
        String s = getString(R.string.toast_fav_success);
        if (!flag) {
            s = getString(R.string.toast_fav_fail);
        } else {
            // Only an add gets a timestamp, taken in epoch milliseconds.
            collectionmixentity.date = (new Date()).getTime();
        }
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();

        if (!flag) {
            imageView.setSelected(false);
            textView.setText(getString(R.string.add_to_fav));
        } else {
            imageView.setSelected(true);
            textView.setText(getString(R.string.remove_from_fav));
        }
        HttpClient.postJson(DetailEntity.buildGetFavUrl(homelistitementity.typeId, homelistitementity.itemId, flag, homelistitementity.price, actionFrom.toString()), (org.json.JSONObject) null, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject jsonobject) {
                applyFavoriteResult(jsonobject);
            }

            public void applyFavoriteResult(JSONObject jsonobject) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, this);
    }

    /**
     * Kept hidden by initWidget; only its refresh-complete call is used.
     */
    private PullToRefreshListView refreshList = null;
    private ListView listView = null;

    private ProgressBar loadingBar = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyImageText = null;
    private TextView emptyText = null;

    /**
     * 单栏:一个“加载更多”布局
     */
    private LinearLayout refreshDateLayout = null;
    private TextView noMoreText = null;

    private LinearLayout twoColumnRefreshDateLayout = null;
    private TextView twoColumnNoMoreText = null;


    private HomeListAdapter adapter = null;
    /**
     * All loaded items across pages; cleared on each first-page load and appended by
     * showFirstPage.
     */
    private List<HomeListItemEntity> items = new ArrayList<HomeListItemEntity>();
    /**
     * Written by onShareClick and read by shareClickListener, so a share uses the item tapped most
     * recently.
     */
    private ShareInfoEntity shareInfo = null;
    private String title="";
    private DetailEntity shopDetail;
    private String tagData="";
    private String actionData="";
    private String sessionData="";
    /**
     * Set true by a first-page load and false by the scroll listeners before they request a later
     * page.
     */
    private boolean refreshing = false;
    /**
     * Set when a later page returns no items; it stops both scroll listeners until the next
     * offset-0 load.
     */
    private boolean noMoreData = false;
    private boolean loading = false;
    /**
     * Offset of the next page to request, advanced by 10 per non-empty page and read by scrolling
     * and the tap-to-load footers.
     */
    private int pageOffset = 0;
    private ShopEntity shopEntity;
    /**
     * Sent as a string with detail opens and favorite requests, and set on shared items.
     */
    private ActionFrom actionFrom = ActionFrom.List;
    /**
     * Built with this activity as its view, so its results call back into showFirstPage and
     * onFirstPageError.
     */
    private HomeListPresenter presenter = new HomeListPresenter(this);
    /**
     * 列表显示方式，单栏、双栏
     */
    private final int singleColumnMode = 1;
    private final int doubleColumnMode = 0;

    //当前显示的列表方式
    private int columnMode = singleColumnMode;

    private TextView listAddMoreText = null;


    private TextView twoColumnAddMoreText = null;


    /**
     * Cancels the dialog stored in the tapped view's tag, then passes shareInfo to ShareHelper
     * with a channel code from 1 to 5 matching the tapped option; ids not listed do nothing
     * further.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj != null && (obj instanceof Dialog)) {
                Dialog dialog = (Dialog) obj;
                dialog.cancel();
            }
            switch (v.getId()) {
                case R.id.layout_dialog_wxfriend:
                    ShareHelper.share(TagActivity.this, shareInfo, 1,
                            false, false, -1);
                    break;
                case R.id.layout_dialog_wxcircle:
                    ShareHelper.share(TagActivity.this, shareInfo, 2,
                            false, false, -1);
                    break;
                case R.id.layout_dialog_qqfriend:
                    ShareHelper.share(TagActivity.this, shareInfo, 3,
                            false, false, -1);
                    break;
                case R.id.layout_dialog_qqzone:
                    ShareHelper.share(TagActivity.this, shareInfo, 4,
                            false, false, -1);
                    break;
                case R.id.layout_dialog_sina:
                    ShareHelper.share(TagActivity.this, shareInfo, 5, false,
                            false, -1);
                    break;
            }
        }
    };
}
