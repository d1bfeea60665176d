/*
 * Loads three paged favorite lists (the linking, favorites and post tabs) over HTTP and reports
 * them to a FavoriteItemsView. Each tab keeps its own page cursor and volatile loading flag. A
 * load call clears the cursor and a loadMore call continues from it; both go through a request
 * method that drops the call while that tab is already loading. Every response and error ends in
 * handleFolderResponse or notifyErrorMessage, which update the cursor, call the view if it is
 * attached and clear the tab's loading flag. Each request passes the presenter as its last
 * argument, the same object destroy hands to ImageDownloader.cancelAll.
 */
package cn.j.hers.business.presenter.favorite;

import android.text.TextUtils;

import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.FollowingStatusEntity;
import cn.j.hers.business.model.fav.FavoriteItemEntity;
import cn.j.hers.business.model.fav.FavoriteListEntity;
import cn.j.hers.business.model.fav.PostFavEntity;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.favorite.view.FavoriteItemsView;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

public class FavoriteListPresenter extends BasePresenter<FavoriteItemsView> {
    /**
     * Selects which cursor and loading flag setPageRecord and clearLoading change, and is passed
     * back to the view so it knows which tab a result belongs to.
     */
    public enum TabType {
        linking,
        favorites,
        post
    }

    /**
     * Cursor for the linking tab: "" starts from the first page, "-1" marks the end, and any other
     * value is passed into the next page URL.
     */
    private String linkingPageRecord;
    /**
     * Set before a linking request is sent and cleared by clearLoading once its outcome is
     * handled; while it is true, further linking requests are dropped.
     */
    private volatile boolean linkingLoading;

    /**
     * Same cursor and flag pair for the favorites tab.
     */
    private String favoritesPageRecord;
    private volatile boolean favoritesLoading;

    /**
     * Same cursor and flag pair for the post tab.
     */
    private String postPageRecord;
    private volatile boolean postLoading;

    /**
     * Page size sent with every list request.
     */
    private int pageSize = 10;

    @Override
    public void destroy() {
        ImageDownloader.cancelAll(this);
    }

    /**
     * Only the exact string "-1" counts as the end; a null or empty cursor never does.
     */
    public boolean isLinkingEnd() {
        return !TextUtils.isEmpty(linkingPageRecord) && "-1".equals(linkingPageRecord);
    }

    public boolean isFavoritesEnd() {
        return !TextUtils.isEmpty(favoritesPageRecord) && "-1".equals(favoritesPageRecord);
    }

    public boolean isPostEnd() {
        return !TextUtils.isEmpty(postPageRecord) && "-1".equals(postPageRecord);
    }

    /**
     * The cursor is cleared only when no linking request is running, so a request in flight keeps
     * its cursor; requestFolders then drops this call.
     */
    public void loadFolders(String token) {
        if (!linkingLoading) {
            linkingPageRecord = "";
        }
        requestFolders(true, token);
    }

    /**
     * Stops once the cursor is "-1"; otherwise it sends with pullDown false, so a failure is
     * reported as 4042 and a failed page keeps its cursor for a retry.
     */
    public void loadMoreFolders(String token) {
        if (isLinkingEnd()) {
            return;
        }
        requestFolders(false, token);
    }

    /**
     * Marks the tab as loading before building the URL from the current cursor; both listeners
     * hand off to shared handlers, which clear the flag.
     */
    private void requestFolders(final boolean pullDown, String token) {
        if (linkingLoading) {
            return;
        }
        linkingLoading = true;
        String url = FavoriteListEntity.buildMyFavoriteFoldersUrl(linkingPageRecord, pageSize, token);
        HttpClient.getObject(url,
                FavoriteListEntity.class,
                new Response.Listener<FavoriteListEntity>() {
                    @Override
                    public void onResponse(FavoriteListEntity response) {
                        handleFolderResponse(response, pullDown, TabType.linking);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure code 4041 for a refresh and 4042 for a later page.
                        notifyError(pullDown ? 4041 : 4042, TabType.linking);
                    }
                },
                this);
    }

    /**
     * Favorites counterpart of loadFolders, with the dataId passed into the URL.
     */
    public void loadFavorites(String dataId, String token) {
        if (!favoritesLoading) {
            favoritesPageRecord = "";
        }
        requestFavorites(true, dataId, token);
    }

    public void loadMoreFavorites(String dataId, String token) {
        if (isFavoritesEnd()) {
            return;
        }
        requestFavorites(false, dataId, token);
    }

    /**
     * Same flow as requestFolders, but it uses the favorites cursor and flag.
     */
    private void requestFavorites(final boolean pullDown, String dataId, String token) {
        if (favoritesLoading) {
            return;
        }
        favoritesLoading = true;
        String url = FavoriteListEntity.buildPersonalAttentionFavoriteListUrl(favoritesPageRecord, pageSize, dataId, token);
        HttpClient.getObject(url,
                FavoriteListEntity.class,
                new Response.Listener<FavoriteListEntity>() {
                    @Override
                    public void onResponse(FavoriteListEntity response) {
                        handleFolderResponse(response, pullDown, TabType.favorites);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyError(pullDown ? 4041 : 4042, TabType.favorites);
                    }
                },
                this);
    }

    /**
     * Post-tab counterpart of loadFolders, with the same cursor-clearing rule.
     */
    public void loadPostFolders(String dataId, String token) {
        if (!postLoading) {
            postPageRecord = "";
        }
        requestPostFolders(true, dataId, token);
    }

    public void loadMorePostFolders(String dataId, String token) {
        if (isPostEnd()) {
            return;
        }
        requestPostFolders(false, dataId, token);
    }

    /**
     * Same flow as requestFolders, but it uses the post cursor and flag.
     */
    private void requestPostFolders(final boolean pullDown, String dataId, String token) {
        if (postLoading) {
            return;
        }
        postLoading = true;
        String url = FavoriteListEntity.buildpostFavoriteFolderListUrl(postPageRecord, pageSize, dataId, token);
        HttpClient.getObject(url,
                FavoriteListEntity.class,
                new Response.Listener<FavoriteListEntity>() {
                    @Override
                    public void onResponse(FavoriteListEntity response) {
                        handleFolderResponse(response, pullDown, TabType.post);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyError(pullDown ? 4041 : 4042, TabType.post);
                    }
                },
                this);
    }

    /**
     * Writes a cursor value to the field for the given tab; resetPageRecord passes "" so the next
     * load starts from page one.
     */
    private void setPageRecord(String pageRecord, TabType tab) {
        switch (tab) {
            case linking: {
                linkingPageRecord = pageRecord;
                break;
            }
            case favorites: {
                favoritesPageRecord = pageRecord;
                break;
            }
            case post: {
                postPageRecord = pageRecord;
                break;
            }
        }
    }

    private void resetPageRecord(TabType tab) {
        setPageRecord("", tab);
    }

    /**
     * Releases the tab's guard; each response and error path reaches this, so a tab never stays
     * locked after its outcome is handled.
     */
    private void clearLoading(TabType tab) {
        switch (tab) {
            case linking: {
                linkingLoading = false;
                break;
            }
            case favorites: {
                favoritesLoading = false;
                break;
            }
            case post: {
                postLoading = false;
                break;
            }
        }
    }

    /**
     * Shared outcome handler for all three tabs. A missing or failed response resets the cursor
     * only for a refresh; a failed later page keeps its cursor so the same page can be requested
     * again.
     */
    private void handleFolderResponse(FavoriteListEntity response, boolean pullDown, TabType tab) {
        if (response == null || response.isError()) {
            if (pullDown) resetPageRecord(tab);
            notifyError(pullDown ? 4041 : 4042, tab);
            return;
        }

        FollowingStatusEntity statusEntity = response.getAttentionConfigMsg();
        // When the attention status reports an error, it is reported with the server message: 505
        // for a permission error whatever pullDown is, otherwise 4041 or 4042.
        if (statusEntity != null && statusEntity.isExistError()) {
            if (pullDown) resetPageRecord(tab);
            int resultCode;
            if (statusEntity.isPermissionDenied()) {
                resultCode = 505;
            } else {
                resultCode = pullDown ? 4041 : 4042;
            }
            notifyErrorMessage(resultCode, tab, statusEntity.getMessage());
            return;
        }

        // An absent next cursor is stored as "", not as "-1", so a later loadMore is not blocked
        // and sends an empty cursor.
        String nextPageRecord = response.getNextPageRecord();
        if (TextUtils.isEmpty(nextPageRecord)) {
            nextPageRecord = "";
        }
        setPageRecord(nextPageRecord, tab);

        List<FavoriteItemEntity> folders = response.getFavoriteFolderList();
        // An empty page ends the tab ("-1") and reports 4043 instead of showing any items.
        if (UrlSigner.isEmpty(folders)) {
            setPageRecord("-1", tab);
            notifyError(4043, tab);
            return;
        }

        // 2002 tells the view that the server cursor was "-1" (the last page) and 2001 that more
        // remain; for example, five folders with next cursor "-1" give 2002. The loading flag is
        // cleared even when no view is attached.
        if (isViewAttached()) {
            getView().showItemList(folders, "-1".equals(nextPageRecord) ? 2002 : 2001, pullDown, tab);
        }
        clearLoading(tab);
    }

    /**
     * Error report with an empty message.
     */
    private void notifyError(int resultCode, TabType tab) {
        notifyErrorMessage(resultCode, tab, "");
    }

    /**
     * Calls the view only if it is attached, but always clears the tab's loading flag so the next
     * request can start.
     */
    private void notifyErrorMessage(int resultCode, TabType tab, String message) {
        if (isViewAttached()) {
            getView().showFavoriteItems(resultCode, tab, message);
        }
        clearLoading(tab);
    }

    /**
     * Stores the current time under a preference key before sending, then passes the PostFavEntity
     * to showPostFav or calls onLoadFailed. No loading flag guards it, so repeated calls send
     * repeated requests.
     */
    public void favoritePost(int currentPostId,
                             int tabIndex,
                             String platformId,
                             String selectUserId) {
        PrefUtils.put("api_request_performance_key_group", DateFormatUtil.getCurrentMillis());

        String url = PostFavEntity.buildUrl(currentPostId, tabIndex, platformId, selectUserId);
        HttpClient.getObject(url,
                PostFavEntity.class,
                new Response.Listener<PostFavEntity>() {
                    @Override
                    public void onResponse(PostFavEntity response) {
                        if (isViewAttached()) {
                            getView().showPostFav(response);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isViewAttached()){
                            getView().onLoadFailed();
                        }
                    }
                },
                this);
    }

    /**
     * Sent through the base class with request id 23; showSuccess below drops the success for that
     * id.
     */
    public void cancelAttention(long guestUserId, String guestToken, String platform, long postId) {
        String url = FavoriteListEntity.buildAttentionCancelUrl(guestUserId, guestToken, platform, postId);
        postRequestWithId(23, url);
    }

    /**
     * A success for id 23 produces no view callback; every other id goes to the base handling.
     */
    @Override
    protected <T> void showSuccess(int bid, String message, T response) {
        if (bid == 23) {
            return;
        }

        super.showSuccess(bid, message, response);
    }
}
