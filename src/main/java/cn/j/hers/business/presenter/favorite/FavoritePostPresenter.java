/*
 * Pages through a user's favorited posts for a FavoritePostView and sends follow, unfollow, report
 * and unfavorite requests. One string cursor and a volatile loading flag guard paging. The refresh
 * and load-more entry points clear the cursor, the next-page entry point continues from it, and
 * all three go through the synchronized requestPostList, which drops calls while a load is
 * running. Refresh-type loads also record the attention state, report reasons and owner user id
 * for the getters. Action results come back through showSuccess by request ids 18, 21, 22 and 23.
 * A folder id cached per user in CacheManager is used to flag a split item in loaded pages.
 */
package cn.j.hers.business.presenter.favorite;

import android.text.TextUtils;

import cn.talrolor.hers.business.login.CacheManager;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.fav.FavoritePostListEntity;
import cn.j.hers.business.model.fav.FavotitePostItemEntity;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.favorite.view.FavoritePostView;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class FavoritePostPresenter extends BasePresenter<FavoritePostView> {
    /**
     * Report reasons from the last refresh-type load; getAccusedReasons replaces null with an
     * empty list.
     */
    private List<ReportReason> accusedReasons;
    /**
     * "" restarts from page one, and "-1" means there are no further pages.
     */
    private String pageRecord;
    private volatile boolean loading;
    /**
     * Value of next stored by the last refresh-type load; refreshPostList sends its opposite,
     * while the other two entry points send it unchanged.
     */
    private boolean hasMore = true;
    /**
     * User id of the page's personal user on a refresh-type load, or -1 when the response has
     * none.
     */
    private long personalUserId;
    /**
     * Set by loadCachedFolderId and compared with post ids in markSplitPost; -1 or 0 turns the
     * marking off.
     */
    private long cachedFolderId;
    /**
     * Following state of the viewed user; set by each refresh-type load and by follow or unfollow
     * success, and read by toggleAttention.
     */
    private boolean attention = false;
    private int pageSize = 10;

    /**
     * Flips next on each refresh. For example, with hasMore true it sends next=false, and a
     * success or an error then stores false, so the following refresh sends true. The token is
     * passed as "".
     */
    public void refreshPostList(long dataUserId, String searchKey) {
        if (!loading) {
            pageRecord = "";
        }
        boolean pullDown = true;
        boolean next = !hasMore();
        requestPostList(pullDown, dataUserId, searchKey, next, "");
    }

    /**
     * Also a refresh (pullDown true, cursor cleared when idle), but next stays equal to hasMore
     * and the token is passed through.
     */
    public void loadMorePostList(long dataUserId, String searchKey, String token) {
        if (!loading) {
            pageRecord = "";
        }
        boolean pullDown = true;
        boolean next = hasMore();
        requestPostList(pullDown, dataUserId, searchKey, next, token);
    }

    /**
     * 加载下一页
     */
    public void loadNextPostPage(long dataUserId, String searchKey, String token) {
        // Stops at "-1". With pullDown false, hasMore and the first-page fields stay as they are,
        // and errors map to 4042.
        if (isNoMorePages()) {
            return;
        }
        boolean pullDown = false;
        boolean next = hasMore();
        requestPostList(pullDown, dataUserId, searchKey, next, token);
    }

    public boolean isNoMorePages() {
        return !TextUtils.isEmpty(pageRecord) && "-1".equals(pageRecord);
    }

    /**
     * Synchronized so that two callers cannot both pass the loading check before it is set. The
     * view gets setLoading(pullDown) before the request goes out, and the flag is later cleared by
     * whichever handler runs.
     */
    private synchronized void requestPostList(final boolean pullDown, final long dataUserId,
            final String searchKey, final boolean next, String token) {
        if (loading) {
            return;
        }

        if (isViewAttached()) {
            getView().setLoading(pullDown);
        }
        loading = true;

        String url = FavoritePostListEntity.buildFavoritePostListUrl(dataUserId,
                searchKey,
                next,
                pageRecord,
                pageSize,
                token);

        HttpClient.getObject(url,
                FavoritePostListEntity.class,
                new Response.Listener<FavoritePostListEntity>() {
                    @Override
                    public void onResponse(FavoritePostListEntity response) {
                        handlePostListResponse(response, pullDown, next);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed refresh still records next, the same as the success path.
                        if (pullDown) {
                            setHasMore(next);
                        }
                        notifyPostListError(null, pullDown ? 4041 : 4042);
                    }
                },
                this);
    }

    private void handlePostListResponse(FavoritePostListEntity response, boolean pullDown, boolean next) {
        // Records next before any checks, so even a null response updates hasMore on a refresh.
        if (pullDown) {
            setHasMore(next);
        }

        if (response == null) {
            // A null response ends the list ("-1") instead of keeping the cursor, so
            // loadNextPostPage stops until the next refresh.
            pageRecord = "-1";
            notifyPostListError(null, pullDown ? 4041 : 4042);
            return;
        }

        String nextPageRecord = response.getNextPageRecord();
        // An absent cursor is treated as the end ("-1").
        if (TextUtils.isEmpty(nextPageRecord)) {
            nextPageRecord = "-1";
        }
        pageRecord = nextPageRecord;

        // A non-zero errCode is passed to the view together with the response; the cursor has
        // already been advanced by then.
        if (response.getErrCode() != 0) {
            if (isViewAttached()) {
                getView().showPostList(response, response.getErrCode());
            }
            loading = false;
            return;
        }

        // Only refresh-type loads update the attention state, report reasons and owner id.
        if (pullDown) {
            attention = response.isAttention();
            accusedReasons = response.getAccusedReasonList();
            personalUserId = response.getPersonalUser() != null ? response.getPersonalUser().getUserId() : -1L;
        }

        List<FavotitePostItemEntity> postIds = response.getPostList();
        // An empty page ends the list and reports 4043, passing the response along.
        if (UrlSigner.isEmpty(postIds)) {
            pageRecord = "-1";
            notifyPostListError(response, 4043);
            return;
        }

        // Flags the cached split item; next decides whether the split sits at its top.
        markSplitPost(postIds, cachedFolderId, next);

        if (isViewAttached()) {
            // 2002 when the cursor is "-1", otherwise 2001.
            getView().showPostListPage(response, "-1".equals(nextPageRecord) ? 2002 : 2001, pullDown, next);
        }
        loading = false;
    }

    /**
     * Calls the view only if it is attached, but always clears the loading flag.
     */
    private void notifyPostListError(FavoritePostListEntity response, int resultCode) {
        if (isViewAttached()) {
            getView().showPostList(response, resultCode);
        }
        loading = false;
    }

    /**
     * Flags only the first item whose post id equals splitPostId. Ids of zero or below, including
     * the -1 from readCachedFolderId, skip the scan.
     */
    private void markSplitPost(List<FavotitePostItemEntity> postIds, long splitPostId, boolean uiSplitTopLocation) {
        if (UrlSigner.isEmpty(postIds) || splitPostId <= 0) {
            return;
        }

        for (int i = 0, size = postIds.size(); i < size; i++) {
            FavotitePostItemEntity postEntity = postIds.get(i);
            if (postEntity.getPostId() == splitPostId) {
                postEntity.setUiIsDisplaySplit(true);
                postEntity.setUiSplitTopLocation(uiSplitTopLocation);
                break;
            }
        }
    }

    /**
     * Ignores non-positive ids. userId goes with the request as callback data; case 18 of
     * showSuccess caches status 1 under a Long response's value.
     */
    public void reportPost(long userId, long postId) {
        if (userId <= 0 || postId <= 0) {
            return;
        }

        postRequestWithCallback(18, FavoritePostListEntity.buildFavoriteReportUrl(userId, postId), userId);
    }

    /**
     * Success with id 21 sets attention to true and calls onFollowed.
     */
    public void followUser(long userId, String token) {
        postRequestWithId(21, FavoritePostListEntity.buildAttentionOnUrl(userId, token));
    }

    /**
     * Success with id 22 sets attention to false and calls onUnfollowed.
     */
    public void unfollowUser(long userId, String token) {
        postRequestWithId(22, FavoritePostListEntity.buildAttentiCancelOnUrl(userId, token));
    }

    /**
     * Ignores non-positive ids; success with id 23 calls showEmpty.
     */
    public void cancelPostFavorite(long favoriteFolderId, long postId, String token) {
        if (favoriteFolderId <= 0 || postId <= 0) {
            return;
        }

        postRequestWithId(23, FavoritePostListEntity.buildPostAttentiCancelUrl(favoriteFolderId, postId, token));
    }

    /**
     * Picks follow or unfollow from the stored attention flag. The flag changes only when a
     * success arrives while a view is attached, so a second call before then sends the same
     * request again.
     */
    public void toggleAttention(long userId, String token) {
        if (userId <= 0) {
            return;
        }
        if (!isAttention()) {
            followUser(userId, token);
        } else {
            unfollowUser(userId, token);
        }
    }

    public boolean isAttention() {
        return attention;
    }

    public void setAttention(boolean attention) {
        this.attention = attention;
    }

    public List<ReportReason> getAccusedReasons() {
        if (accusedReasons == null) {
            accusedReasons = new ArrayList<ReportReason>(1); // 确保不要为NULL，否则要多余地检测
        }
        return accusedReasons;
    }

    public long getPersonalUserId() {
        return personalUserId;
    }

    /**
     * Answers from the CacheManager status stored under the post id; non-positive ids give false.
     */
    public boolean isPostFavorited(long postId) {
        return postId > 0 ? CacheManager.getInstance().hasStatus(String.valueOf(postId)) : false;
    }

    @Override
    public void destroy() {
        ImageDownloader.cancelAll(this);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    protected <T> void showSuccess(int bid, String message, T response) {
        // Only case 18 also falls through to the base handling. Cases 21 and 22 change attention
        // only while a view is attached, so a success that arrives with no view leaves the flag
        // unchanged.
        switch (bid) {
            case 18: {
                if (response instanceof Long) {
                    CacheManager.getInstance().saveStatus(String.valueOf(response), 1);
                }
                super.showSuccess(bid, message, response);
                break;
            }

            case 21: {
                if (isViewAttached()) {
                    setAttention(true);
                    getView().onFollowed(message);
                }
                break;
            }

            case 22: {
                if (isViewAttached()) {
                    setAttention(false);
                    getView().onUnfollowed(message);
                }
                break;
            }

            case 23: {
                if (isViewAttached()) {
                    getView().showEmpty();
                }
                break;
            }

            default: {
                super.showSuccess(bid, message, response);
                break;
            }
        } // end switch
    }

    /**
     * Stores userId to folderId as strings in CacheManager, read back by readCachedFolderId;
     * non-positive ids are not stored.
     */
    public void cacheFolderMapping(long userId, long folderId) {
        if (userId > 0 && folderId > 0) {
            CacheManager.getInstance().saveRefValue(String.valueOf(userId), String.valueOf(folderId));

        }
    }

    /**
     * Has to run before pages load for the split flag to apply; it yields -1 when nothing usable
     * is cached.
     */
    public void loadCachedFolderId(long userId) {
        cachedFolderId = readCachedFolderId(userId);
    }

    /**
     * Returns -1 for a non-positive user id, a missing entry, or a non-numeric string (the
     * exception is printed and swallowed); for example, a cached "123" gives 123.
     */
    private long readCachedFolderId(long userId) {
        if (userId <= 0) {
            return -1;
        }

        String cachedId = CacheManager.getInstance().getRefValue(String.valueOf(userId));
        if (TextUtils.isEmpty(cachedId)) {
            return -1;
        }

        long value = -1;
        try {
            value = Long.valueOf(cachedId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

}
