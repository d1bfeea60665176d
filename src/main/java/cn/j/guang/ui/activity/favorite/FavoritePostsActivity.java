/*
 * Shows the posts saved in one favorite folder as a pull-to-refresh list, under a header that
 * describes the folder and its owner. The folder id comes from the extras. onPrepareProperties
 * asks the presenter for a cached folder id on a background executor, then requests the first page
 * back on the UI thread. The presenter answers through the FavoritePostView methods:
 * showPostListPage delivers pages of posts, and showPostList handles non-page statuses. The shared
 * state is favoriteFolderId, which a refreshed page can replace; favoritePostList, which backs the
 * header; and the lazily built presenter, which onDestroy releases.
 */
package cn.j.guang.ui.activity.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.FavoritePostItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.j.guang.ui.view.pop.ActionSheet;
import cn.j.guang.ui.view.pop.PopupMenu2;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.LikeAnimHelper;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.fav.FavoritePostListEntity;
import cn.j.hers.business.model.fav.FavotitePostItemEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.user.SimpleUser;
import cn.j.hers.business.presenter.favorite.FavoritePostPresenter;
import cn.j.hers.business.presenter.favorite.view.FavoritePostView;
import cn.j.hers.business.util.EventReporter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FavoritePostsActivity extends BasePullToRefreshListActivity implements FavoritePostView {
    private ProgressBar loadingBar;

    /**
     * Holds -1 when the "favid" extra is absent. A refreshed page with a positive id replaces it,
     * and the more menu and its popup items act only while it is positive.
     */
    private long favoriteFolderId; // 收藏夹id
    /**
     * Set only when the screen was opened from a scheme intent, otherwise null; every presenter
     * load receives it with the folder id.
     */
    private String folderTag;

    private TextView headerTitle;
    private TextView headerTotal;
    private Button editButton;
    private LinearLayout attentionLayout;
    private ImageView attentionPlug;
    private TextView attentionText; // 加关注布局title
    private SimpleDraweeView authorAvatar;
    private TextView authorName;
    private ImageView privateIcon; // 是否隐私状态
    private ImageButton sortButton;
    private ImageButton moreButton;
    private LinearLayout emptyLayout;
    private TextView emptyText;

    /**
     * The entity last bound to the header. The edit screen receives it, and applyFolderModel
     * patches it after an edit returns.
     */
    private FavoritePostListEntity favoritePostList;
    private FavoritePostPresenter presenter;
    /**
     * Builds the presenter on first use and attaches this activity as its view. Because onDestroy
     * nulls the field, code should go through this getter rather than read the field.
     */
    public FavoritePostPresenter getPresenter() {
        if(presenter == null){
            presenter = new FavoritePostPresenter();
            presenter.setView(this);
        }
        return presenter;
    }

    /**
     * Attached to the no-data view from showNoDataView, so tapping it reloads the folder from the
     * first page.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadFavorites();
        }
    };

    @Override
    protected ViewGroup createHeaderView(LayoutInflater layoutInflater) {
        return createHeaderLayout(layoutInflater);
    }

    @Override
    public BaseAdapter getAdapter() {
        return getItemAdapter();
    }

    @Override
    protected BaseAdapter createAdapter() {
        return createItemAdapter();
    }

    /**
     * Inflated with no parent, and its child views are cached for bindHeader, setAttentionState
     * and toggleEmptyView. The empty layout lives inside this header, so showing the empty state
     * grows the header instead of replacing the list.
     */
    protected LinearLayout createHeaderLayout(LayoutInflater layoutInflater) {
        LinearLayout headView = (LinearLayout) layoutInflater.inflate(R.layout.item_favorite_post_header, null);
        headerTitle = (TextView) headView.findViewById(R.id.item_fav_post_header_title);
        editButton = (Button) headView.findViewById(R.id.item_fav_post_header_edit);
        attentionLayout = (LinearLayout) headView.findViewById(R.id.item_fav_post_header_attention_layout);
        attentionPlug = (ImageView) attentionLayout.findViewById(R.id.item_fav_post_header_plug);
        attentionText = (TextView) attentionLayout.findViewById(R.id.item_fav_post_header_att);
        headerTotal = (TextView) headView.findViewById(R.id.item_fav_post_header_total);
        authorAvatar = (SimpleDraweeView) headView.findViewById(R.id.item_fav_post_header_author_avatar);
        authorName = (TextView) headView.findViewById(R.id.item_fav_post_header_author_title);
        privateIcon = (ImageView) headView.findViewById(R.id.item_fav_post_header_author_private);
        emptyLayout = (LinearLayout) headView.findViewById(R.id.item_fav_post_header_viewstub_emp);
        emptyText = (TextView) emptyLayout.findViewById(R.id.common_empty_text);
        
        editButton.setOnClickListener(headerClickListener); 
        attentionLayout.setOnClickListener(headerClickListener); 
        authorAvatar.setOnClickListener(headerClickListener);
        return headView;
    }
    
    /**
     * Edit opens the folder editor with the current header entity and 1. The attention row must
     * pass through runWithLogin before toggling. The avatar opens the info center of the user id
     * the presenter reports.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override 
        public void onClick(View view) {
            if (view.getId() == R.id.item_fav_post_header_edit) { // 编辑
                MineNavigator.getInstance().openCreateFolder(FavoritePostsActivity.this, FavoritePostsActivity.this.favoritePostList, 1);
            } else if (view.getId() == R.id.item_fav_post_header_attention_layout) { // 是否关注
                FavoritePostsActivity.this.runWithLogin(view);
            } else if (view.getId() == R.id.item_fav_post_header_author_avatar) { // 点击进入个人中心
                MineNavigator.getInstance().openMyInfoCenter((Context) FavoritePostsActivity.this, FavoritePostsActivity.this.getPresenter().getPersonalUserId(), "favourite");
            }
        } 
    };

    /**
     * Items in the more popup are ignored until a real folder id is known. Otherwise they pass
     * through runWithLogin and end in onLoginSucceeded, which dispatches on the clicked view's id.
     */
    private PopupMenu2.PopupItemClickListener popupItemListener = new PopupMenu2.PopupItemClickListener() {
        @Override
        public void onItemClick(View view) {
            if (FavoritePostsActivity.this.favoriteFolderId > 0) FavoritePostsActivity.this.runWithLogin(view); 
        }
    };

    public ItemAdapter getItemAdapter() {
        return (ItemAdapter) super.getAdapter();
    }

    /**
     * Starts with an empty list, and rows are created by FavoritePostItemView instances from the
     * provider. showPostListPage fills it later.
     */
    protected ItemAdapter createItemAdapter() {
        return new ItemAdapter<FavotitePostItemEntity, FavoritePostItemView>(this, new ArrayList<FavotitePostItemEntity>(),
                new ItemViewProvider() {
                    @Override
                    public BaseItemView getItemView() {
                        return new FavoritePostItemView();
                    }
                }) {
            @Override
            public int getViewTypeCount() {
                return FavoritePostItemView.getViewTypeCount();
            }

            // Sign-in items map to type 2, audio or video items to 1, and everything else to 0.
            // Sign-in is tested first, so a sign-in item that is also a video is still type 2.
            // Every value returned here must stay below getViewTypeCount.
            @Override
            public int getItemViewType(int position) {
                FavotitePostItemEntity item = getItem(position);
                if (item.isSignin()) {
                    return 2;
                } else if (item.isAudio() || item.isVideo()) {
                    return 1;
                }
                return 0;
            }
        };
    }

    @Override
    protected void onPrepareExtras(Bundle saved) {
        super.onPrepareExtras(saved);
        // The -1 default marks a screen opened without a folder id.
        favoriteFolderId = saved.getLong("favid", -1L);
    }

    @Override
    protected void onExtrasLoaded(Bundle saved) {
        super.onExtrasLoaded(saved);
        // Only scheme-intent launches carry the tag and the sort flag. The flag is stored through
        // setHasMore, and onClickSortButton later reads it back through hasMore.
        if (saved.getSerializable("scheme-intent") != null) {
            folderTag = saved.getString("its");
            boolean sortDesc = saved.getBoolean("sortDesc"); // 排序
            getPresenter().setHasMore(sortDesc);
        }
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // The cached folder id is loaded off the main thread; the first page is then requested on
        // the UI thread, tagged with the source the screen was opened from.
        JcnApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                getPresenter().loadCachedFolderId(favoriteFolderId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPosts(getRsFrom());
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Copies the field locally, destroys the presenter, and clears the field. Any later
        // getPresenter call then builds a new presenter instead of reusing the destroyed one.
        FavoritePostPresenter presenter1 = presenter;
        if (presenter1 != null) {
            presenter1.destroy();
            presenter = null;
        }
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        loadingBar = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
        sortButton = (ImageButton) findViewById(R.id.news_appbar_sort_imgbtn);
        moreButton = (ImageButton) findViewById(R.id.news_appbar_more_imgbtn);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.avtivity_fav_postlist);
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.circle_list_view_my);
    }

    /**
     * Loads the next page when the last visible index equals the total, or falls exactly four
     * short of it. For example, first 10 and visible 6 give 16, which fires for a total of 16 or
     * 20 but not 18. It also requires more pages and an adapter that is not empty.
     */
    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
        int lastVisibleIndex = firstVisibleItem + visibleItemCount;
        if (totalItemCount <= 0) {
            return;
        }
        if (visibleItemCount <= 0) {
            return;
        }
        if (lastVisibleIndex + 4 == totalItemCount
                || lastVisibleIndex == totalItemCount) {
            if (!getPresenter().isNoMorePages()) {
                if (!StringFormatUtils.isEmpty(getItemAdapter().getItems())) {
                    loadMorePosts("favorite_folder"); 
                }
            }
        }
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {
        reloadFavorites();
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list reports two leading rows before the adapter's items, so list position 2 becomes
        // item 0. The bounds check then drops clicks on those leading rows.
        position -= 2; // headerView
        if (position < getItemCount() && position >= 0) {
            FavotitePostItemEntity item = (FavotitePostItemEntity) getItemAdapter().getItem(position);
            MineNavigator.getInstance().openPostDetail(this, item.getPostId(), "favorite_folder", item.isSignin());
            // Remembers which folder the opened post came from, after the detail screen has been
            // launched.
            getPresenter().cacheFolderMapping(favoriteFolderId, item.getPostId());
        }
    }

    @Override
    public void showPostListPage(FavoritePostListEntity entity, int status, boolean refresh, boolean sortDesc) {
        if (isFinishing() || entity == null) {
            return;
        }
        final ItemAdapter adapter = getItemAdapter();
        if (refresh) {
            if (entity.getFavoriteFolderId() > 0) {
                favoriteFolderId = entity.getFavoriteFolderId();
            }
            hideEmptyView();
            setLoadingVisible(false);
            bindHeader(entity);
            applyEntityToAdapter(entity);
            setSortIcon(sortDesc);
            setMoreButtonVisible(true);
            setSortButtonVisible(true);
            completeRefresh();
            if(adapter != null){
                adapter.clear();
            }
        }
        if (adapter != null) {
            adapter.addAll(entity.getPostList());
            adapter.notifyDataSetChanged();
        }
        if (status != 2002) {
            setFooterState(0);
        } else {
            setFooterState(2);
        }
    }

    /**
     * Marks the viewer as the owner when the login id string equals the owner's numeric id as
     * text, for example "123" against 123. A missing user or an id of 0 or below counts as not the
     * owner. The flag reaches item views through the "iv_e_isself" bundle key.
     */
    private void applyEntityToAdapter(FavoritePostListEntity entitiy) {
        String loginId = UserSession.getUserId();
        SimpleUser user = entitiy.getPersonalUser();
        if (hasNoAdapter()) {
            return;
        }
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(loginId) && user != null
                && user.getUserId() > 0 && loginId.equals(String.valueOf(user.getUserId()))) {
            bundle.putBoolean("iv_e_isself", true);
        } else {
            bundle.putBoolean("iv_e_isself", false);
        }
        getItemAdapter().setListener(itemActionListener);
        getItemAdapter().setBundle(bundle);
    }

    /**
     * Runs once an item's removal animation finishes. The post leaves the adapter's list at once
     * and the cancel request goes to the presenter afterward, so the row is gone before the server
     * answers. The footer switches to state 3 when the last row is removed.
     */
    private ItemActionListener itemActionListener = new ItemActionListener() {
        @Override
        public void onAnimationDone(Object object) { // 移除自己的收藏
            if (!(object instanceof FavotitePostItemEntity)) {
                return;
            }
            FavotitePostItemEntity entity = (FavotitePostItemEntity) object;
            if (getItemAdapter() == null || StringFormatUtils.isEmpty(getItemAdapter().getItems())) {
                return;
            }
            List entityList = getItemAdapter().getItems();
            entityList.remove(entity);
            notifyAdapterChanged();
            if (entityList.isEmpty()) {
                setFooterState(3);
            }
            getPresenter().cancelPostFavorite(favoriteFolderId, 
                    entity.getPostId(), "favorite_folder");
        }
    };

    /**
     * Joins the item-view host and the like-animation callback, so one listener object can serve
     * as both.
     */
    private interface ItemActionListener extends BaseItemView.Host, LikeAnimHelper.Callback {
    }

    /**
     * Handles non-page statuses. 5002 keeps the rows and shows a network toast. 4041 and 5001
     * install a tap-to-reload empty view and hide the toolbar buttons. 4043 shows the empty
     * message inside the header but still binds the header. Any other status shows a generic load
     * error.
     */
    @Override
    public void showPostList(FavoritePostListEntity entity, int status) {
        if (isFinishing()) {
            return;
        }
        setLoadingVisible(false);
        switch (status) {
            case 5002:
                setFooterState(1);
                showToast(R.string.netlinkerror);
                break;
            case 4041:
            case 5001:
                showNoDataView();
                setFooterState(3);
                setMoreButtonVisible(false);
                setSortButtonVisible(false);
                showToast(R.string.network_click_retry);
                completeRefresh();
                break;
            case 80001: // 已删除
                if (!isListEmpty()) {
                    getItemAdapter().clear();
                    notifyAdapterChanged();
                }
                setMoreButtonVisible(false);
                setSortButtonVisible(false);
                showEmptyState(R.string.fav_item_removed); 
                break;
            case 4043:
                toggleEmptyView(true, getString(R.string.fav_item_empty));
                setFooterState(3);
                bindHeader(entity);
                completeRefresh();
                break;
            default:
                setFooterState(1);
                showToast(R.string.post_detail_load_err);
                break;
        }
    }

    /**
     * Sets the list's empty view, which the list shows only while the adapter has no rows; tapping
     * it calls reloadFavorites.
     */
    private void showNoDataView() {
        View emptyView = LayoutInflater.from(this)
                .inflate(R.layout.layout_nodata_load, null);
        emptyView.setOnClickListener(reloadListener);
        getListView().setEmptyView(emptyView);
    }

    // 显示空态
    private void showEmptyState(@StringRes int resId) {
        // Builds the shared empty layout with the given message and sets it as the list's empty
        // view. For status 80001 the adapter is cleared first, because an empty view only appears
        // when the adapter has no rows.
        final View emptyView = LayoutInflater.from(this)
                .inflate(R.layout.common_empty, null);
        ((ImageView) emptyView.findViewById(R.id.common_empty_img))
                .setImageResource(R.drawable.ltj_xiaolian);
        ((TextView) emptyView.findViewById(R.id.common_empty_text))
                .setText(getString(resId));
        getListView().setEmptyView(emptyView);
    }

    /**
     * Only ever shows the progress bar. It is hidden again in showPostListPage and showPostList.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            setLoadingVisible(true);
        }
    }

    @Override
    public void onFollowed(String message) {
        // Closes the loading dialog that onLoginSucceeded opened before the follow toggle.
        dismissLoadingDialog();
        showToast(R.string.stream_recommend_attention_sus);
        setAttentionState(true);
    }

    @Override
    public void onUnfollowed(String message) {
        // Closes the same dialog as onFollowed, here after an unfollow.
        dismissLoadingDialog();
        showToast(R.string.myinfocenter_alert_cancelfollow);
        setAttentionState(false);
    }

    @Override
    public void showEmpty() { // 显示空态界面
        // Shows the empty message only when no rows remain, so rows already shown are not covered.
        if (isListEmpty()) {
            toggleEmptyView(true, getString(R.string.fav_item_empty));
            setFooterState(3);
        }
    }

    private void reloadFavorites() {
        loadPosts("favorite_folder");
    }

    /**
     * Both loaders set footer state 3 before calling the presenter. This one calls
     * loadMorePostList for a first load or a reload, while loadMorePosts calls loadNextPostPage to
     * append the next page.
     */
    private void loadPosts(String from) {
        setFooterState(3);
        getPresenter().loadMorePostList(favoriteFolderId, folderTag, from);
    }

    private void loadMorePosts(String from) {
        setFooterState(3);
        getPresenter().loadNextPostPage(favoriteFolderId, folderTag, from);
    }

    private void setLoadingVisible(boolean visible) {
        if (loadingBar != null) {
            loadingBar.setVisibility(visible ? View.VISIBLE : View.GONE); 
        }
    }

    /**
     * Chooses the sort icon from the sort flag in the latest refreshed page.
     */
    private void setSortIcon(boolean sortDesc) {
        if (sortButton != null) {
            sortButton.setImageResource(sortDesc ? R.drawable.ltj_daohang_zhengxu
                    : R.drawable.ltj_daohang_daoxu);
        }
    }

    private void setMoreButtonVisible(boolean visible) {
        if (moreButton != null) {
            moreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setSortButtonVisible(boolean visible) {
        if (sortButton != null) {
            sortButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the entity as the header source, then fills the title, total count, avatar, name and
     * privacy icon. The avatar is made visible only when an owner is present and is never hidden
     * here. The owner sees the edit button, and any other viewer sees the follow toggle styled
     * from isAttention, using the same id comparison as applyEntityToAdapter.
     */
    private void bindHeader(FavoritePostListEntity entitiy) {
        if (entitiy == null) {
            return;
        }
        favoritePostList = entitiy; 
        headerTitle.setText(TextUtils.isEmpty(entitiy.getFavoriteFolderName()) ? "" : entitiy.getFavoriteFolderName());
        headerTotal.setVisibility(View.VISIBLE);
        headerTotal.setText(String.format(getString(R.string.fav_item_header_totalpostcount), String.valueOf(entitiy.getTotalPostCount())));
        if (entitiy.getPersonalUser() != null) {
            authorAvatar.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(authorAvatar, entitiy.getPersonalUser().getHeadUrl());
            String name = entitiy.getPersonalUser().getNickName();
            authorName.setText(name == null ? "" : name);
        }
        privateIcon.setVisibility(entitiy.isPrivacy() ? View.VISIBLE : View.GONE);
        final String loginId = UserSession.getUserId();
        SimpleUser boss = entitiy.getPersonalUser();
        if (!TextUtils.isEmpty(loginId) && boss != null && boss.getUserId() > 0
                && loginId.equals(String.valueOf(boss.getUserId()))) {
            editButton.setVisibility(View.VISIBLE);
            attentionLayout.setVisibility(View.GONE);
        } else {
            attentionLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            setAttentionState(entitiy.isAttention());
        }
    }

    public void onClickBackButton(View view) {
        finish();
    }

    public void onClickMoreButton(View view) {
        if (favoriteFolderId <= 0) {
            return;
        }
        // The popup is built with the presenter's answer to whether this folder is favorited. Its
        // x offset is minus the popup width plus the common margin, so with a width of 300 and a
        // margin of 16 it sits 316 pixels to the left of the anchor.
        PopupMenu2 popupMenu = PopupMenu2.create(this, getPresenter().isPostFavorited(favoriteFolderId));
        popupMenu.setListener(popupItemListener);
        int xoffset = -(popupMenu.getWidth() + getResources().getDimensionPixelOffset(R.dimen.common_margin));
        popupMenu.showAtAnchor(view, xoffset);
    }

    public void onClickSortButton(View view) {
        // Reports the ascend event only while hasMore is true, then always asks the presenter to
        // refresh the folder.
        if (getPresenter().hasMore()) {
            EventReporter.reportEvent(this, 
                    "favorite_floder_ascend");
        }
        getPresenter().refreshPostList(favoriteFolderId, folderTag); 
    }

    @Override
    protected void onLoggedInAction(View view) {
        onLoginSucceeded(view);
    }

    @Override
    protected void onLoginSucceeded(View clickView) {
        // Dispatches on the clicked view's id: the report item opens the reason sheet, and the
        // header's attention row toggles the follow.
        if (R.id.popwind_report_layout == clickView.getId()) { // 举报
            showReportMenu();
        } else if (R.id.item_fav_post_header_attention_layout == clickView.getId()) {
            // The loading dialog is dismissed in onFollowed or onUnfollowed once the follow request
            // answers.
            mLoadingDialog = ActivityUtils.showLoadingDialog((Context) this);
            getPresenter().toggleAttention(favoriteFolderId, "favorite_folder");
        }
    }

    /**
     * Lists the presenter's report reasons. Choosing one shows the loading dialog and reports the
     * folder with that reason's id, and a null choice does nothing.
     */
    private void showReportMenu() {
        new ActionSheet(this)
                .setReasons(getPresenter().getAccusedReasons())
                .setCancelText(getString(R.string.actionsheet_cancel))
                .addHeader(getString(R.string.actionsheet_report))
                .setReasonListener(new ActionSheet.ReasonListener() { 
                    @Override
                    public void onReasonSelected(ReportReason item) { 
                        if (item != null) {
                            mLoadingDialog = ActivityUtils.showLoadingDialog((Context) FavoritePostsActivity.this);
                            getPresenter().reportPost(favoriteFolderId, item.id);
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After request 3010 returns OK, the result and data are passed on to this screen's
        // caller. An empty folder name closes the screen, and any other name updates the header.
        // The data must be non-null and must carry a FolderModel under "bean".
        if (requestCode == 3010 &&
                resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            FolderModel folderModel = (FolderModel) data.getSerializableExtra("bean");
            if (TextUtils.isEmpty(folderModel.favoriteFolderName)) {
                finish();
            } else {
                applyFolderModel(folderModel);
            }
        }
    }

    private void applyFolderModel(FolderModel folderModel) {
        // Skipped when no page has been bound yet. Otherwise it copies the edited id, name and
        // privacy onto the cached entity and binds the header again.
        if (favoritePostList == null)
            return;
        favoritePostList.setFavoriteFolderId(folderModel.favoriteFolderId);
        favoritePostList.setFavoriteFolderName(folderModel.favoriteFolderName);
        favoritePostList.setPrivacy(folderModel.privacy);
        bindHeader(favoritePostList);
    }

    private void setAttentionState(boolean attentioned) {
        // Returns when the screen is finishing or the header has not been inflated. A followed
        // state hides the plus icon and shows the cancel-follow text and background, and an
        // unfollowed state restores the plus icon and the follow styling.
        if (isFinishing() || attentionLayout == null || attentionPlug == null || attentionText == null) {
            return;
        }
        attentionLayout.setVisibility(View.VISIBLE);
        if (attentioned) {
            attentionPlug.setVisibility(View.GONE);
            attentionText.setText(R.string.myinfocenter_funcbar_follow_cancel);
            attentionText.setTextColor(ActivityUtils.getColor(getContext(), R.color.text_item_bottom_bar));
            attentionLayout.setBackgroundResource(R.drawable.ltj_tzxq_yiguanzhu_bg);
        } else {
            attentionPlug.setVisibility(View.VISIBLE);
            attentionText.setText(R.string.myinfocenter_followlist);
            attentionText.setTextColor(ActivityUtils.getColor(getContext(), R.color.actionbar_segment_txt));
            attentionLayout.setBackgroundResource(R.drawable.ltj_grzx_fenxiang_bg_red);
        }
    }

    private void hideEmptyView() {
        // Passes a null message, which is safe because the hide branch never reads it.
        toggleEmptyView(false, null);
    }

    private void toggleEmptyView(boolean show, String message) {
        // Both branches need the header and its empty layout, so the method returns when either is
        // missing.
        final View headerView = getHeaderView();
        if (headerView == null)
            return;
        if (emptyLayout == null || emptyText == null)
            return;
        // To fill the screen, the header's minimum height is the visible frame's bottom minus its
        // top, the title bar height and the footer height. For example, a top of 60, a bottom of
        // 1920, a title bar of 144 and a footer of 100 give 1616; hiding resets the minimum height
        // to 0.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int screenHeight = frame.bottom;
        int viewHeight = (int) (screenHeight - statusBarHeight - this.getResources().getDimension(R.dimen.title_bar_height)) - getFooterHeight();
        if (show) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(message);
            headerView.setMinimumHeight(viewHeight);
        } else {
            headerView.setMinimumHeight(0);
            emptyLayout.setVisibility(View.GONE);
        }
    }
}
