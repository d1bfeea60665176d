/*
 * Feeds a ListView that shows one forum post: a first-floor root row (given the video layout when
 * the root entity is a video), a reply tab row, then reply rows in which the hot replies from a
 * separate list come ahead of the ordinary items. getCount, getItem and getItemViewType share one
 * position map built from items, replies and the hide and show flags, and getView relies on that
 * map to choose a layout, reuse a ViewHolder and pass each row to the bind helpers. The adapter
 * reads and writes state on the owning PostDetailActivity, such as groupList, hotPosts,
 * navigatingAway, reportPending, replyTarget, parentId and postFrom. It reports rendering events
 * through AdapterCallback. Flags, replies and extra data should be set before
 * notifyDataSetChanged, since every count and binding reads them at render time.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.widget.MostListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.favorite.PostReleFavorritesActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.dialog.post.PostReplyDetailDialog;
import cn.j.guang.ui.dialog.post.PostReplyMenuDialog;
import cn.zendador.ui.helper.AtClickHelper;
import cn.zendador.ui.helper.MenuHelper;
import cn.j.guang.ui.view.LinkLayout;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.j.guang.ui.view.post.EllipTextView;
import cn.j.guang.ui.view.post.EmojiTextView;
import cn.j.guang.ui.view.post.PlayerView;
import cn.j.guang.ui.view.post.PostContentView;
import cn.j.guang.ui.view.post.VoteOptionLinearLayout;
import cn.j.guang.ui.view.user.UserLabelsView;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.j.hers.business.model.post.PostDetailReplyEntity;
import cn.j.hers.business.model.post.PostDetailRootEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.util.EventReporter;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor keeps the caller's list object itself, so changes the caller makes to that list
 * appear on the next notifyDataSetChanged without being passed in again.
 */
public class PostDetailAdapter extends BaseAdapter {

    /**
     * Row types returned by getItemViewType. Their values 0 to 3 must stay below getViewTypeCount,
     * which returns 4, because the ListView recycler indexes its scrap views by type.
     */
    private static final int TYPE_ROOT = 0;

    /**
     * Used only for position 0 when the root entity is a video, so that row inflates the video
     * layout instead of the plain root layout.
     */
    private static final int TYPE_VIDEO = 1;

    /**
     * The type of the single reply tab row. It has no ViewHolder and is passed to
     * AdapterCallback.onReplyTabAttached on every bind.
     */
    private static final int TYPE_ALL_TAB = 2;

    private static final int TYPE_REPLY = 3;

    public interface OnPositionChangedListener {
        void onPositionChanged(int y);
    }

    /** ListView rendering callback */
    public interface AdapterCallback {

        /** reply tab */
        void onReplyTabAttached(ViewGroup tab);

        /** video item */
        void onVideoBound(BaseMediaEntity media, BackgroudMediaPlayerView playerView);

        /** bottom of video changed */
        void onVideoBottomChanged(int bottom);

        /** like a reply */
        void onReplyLiked(PostDetailReplyEntity reply);

        /** data refreshed */
        void onDataRefreshed();

        /** full screen button clicked */
        void onFullScreenClick(int uiType);

    }

    /**
     * Receives a reply that was added to the first floor; it is stored through setLikeListener and
     * handed back by getLikeListener.
     */
    static public interface ReplyLikeListener {

        public void onAddToFirst(PostDetailReplyEntity reply);

    }

    /** data list */
    private List<PostDetailBaseItemEntity> items = new ArrayList<PostDetailBaseItemEntity>();
    /** reply list */
    private List<PostDetailReplyEntity> replies = new ArrayList<PostDetailReplyEntity>();
    /**
     * The owning screen. Rows read counts, the group id, the root entity and lists from it, and
     * they set its navigation and report flags before starting other screens.
     */
    private PostDetailActivity activity;

    /**
     * The three flags below change getCount. With only the root item, or with no items at all, any
     * one of them adds the tab row. hideHotReply or hideAllReply also remove the hot replies from
     * the position map.
     */
    private boolean showReplyTab;
    private boolean hideHotReply;
    private boolean hideAllReply;
    /**
     * 1 selects post mode and 2 selects reply mode (see isPostMode and isReplyMode); any other
     * value counts as neither.
     */
    private int listMode;
    /**
     * When true, the related-group strip and the user labels are hidden, and taps on a portrait or
     * a name do nothing.
     */
    private boolean locked;

    /**
     * Passed to the audio player on every bind. The video view receives it only when it is
     * nonzero.
     */
    private int playMode3G;

    /** video initialized */
    boolean videoInitialized = false;

    private AdapterCallback callback;

    /**
     * Given to both the audio PlayerView and the video view, so media events from either one reach
     * the same handler.
     */
    private MediaPlayerCallback mediaCallback;

    /**
     * Bound only on the root row; a null or empty list hides the recommendation block and its
     * separator line.
     */
    private List<PostDetailEntity.RecommendEntity> recommendList;

    /**
     * The folder block is shown only when this is non-null and its folder count is nonzero.
     */
    private PostDetailEntity.FolderFavEntity folderFav;

    /**
     * Holds the most recent menu dialog opened from a reply row. reportReply and openReply dismiss
     * it, so one of these dialogs must have been created before either method runs.
     */
    private PostReplyMenuDialog replyDialog; // 更多按钮跳出来的dialog

    private ReplyLikeListener likeListener;

    /**
     * Only its isAllowAddToFirst flag is read here, when the add-to-first list adapter is built;
     * the list entries themselves come from the activity's interaction data.
     */
    private PostDetailEntity.Interaction.AddToFirstInfo addToFirstInfo;


    /**
     * Replaces the empty default list with the caller's list, so the caller and the adapter share
     * items. replies stays empty until setReplies is called.
     */
    public PostDetailAdapter(PostDetailActivity activity, List<PostDetailBaseItemEntity> entities, MediaPlayerCallback mediaCallback) {
        super();
        this.activity = activity;
        this.items = entities;
        this.mediaCallback = mediaCallback;
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Read on the next bind of the root row, when createAddToFirstAdapter decides whether entries
     * may be added to the first floor.
     */
    public void setAddToFirstInfo(PostDetailEntity.Interaction.AddToFirstInfo addToFirstInfo) {
        this.addToFirstInfo = addToFirstInfo;
    }

    public PostDetailEntity.Interaction.AddToFirstInfo getAddToFirstInfo() {
        return this.addToFirstInfo;
    }

    public void setHideHotReply(boolean hideHotReply) {
        this.hideHotReply = hideHotReply;
    }

    public void setShowReplyTab(boolean showReplyTab) {
        this.showReplyTab = showReplyTab;
    }

    public void setHideAllReply(boolean hideAllReply) {
        this.hideAllReply = hideAllReply;
    }

    /**
     * set 3g video play mode
     */
    public void set3GPlayMode(int playMode) {
        this.playMode3G = playMode;
    }

    public void setCallback(AdapterCallback callback) {
        this.callback = callback;
    }

    public void setLikeListener(ReplyLikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public ReplyLikeListener getLikeListener() {
        return this.likeListener;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the argument list are
     * not seen. The argument must not be null, because addAll would throw on it.
     */
    public void setReplies(List<PostDetailReplyEntity> replies) {
        this.replies.clear();
        this.replies.addAll(replies);
    }

    public void setFolderFav(PostDetailEntity.FolderFavEntity folderFav) {
        this.folderFav = folderFav;
    }

    public void setRecommendList(List<PostDetailEntity.RecommendEntity> recommendList) {
        this.recommendList = recommendList;
    }

    /** is post mode */
	private boolean isPostMode() {
        return listMode == 1;
    }

    /**
     * In reply mode the root row hides its post content and shows sign-in data instead.
     */
    public boolean isReplyMode() {
        return listMode == 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // The refresh callback is posted 100 ms later through a Handler bound to the calling
        // thread's Looper, so this method must be called on a thread with a Looper, normally the
        // UI thread. Each call schedules its own callback, so several quick calls produce several
        // onDataRefreshed calls.
        super.notifyDataSetChanged();

        // notify callback finish
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDataRefreshed();
                }
            }
        }, 100);
    }

    /** contains root item? */
    public boolean hasRootItem() {
        // Only the first element is checked; a root entity anywhere else in the list is treated as
        // an ordinary item.
        return items != null && items.size() > 0 && items.get(0).isRoot();
    }

    @Override
    public int getCount() {

        // With a root and more items, the count is the items plus one tab row plus the hot
        // replies, unless hot or all replies are hidden. For example, a root with three replies in
        // items and two hot replies gives 4 + 1 + 2 = 7 rows. A root alone gets a tab only when
        // one of the three flags is set; otherwise the list is just the root.
        if (hasRootItem()) {
            if (items.size() > 1) {
                return items.size() + 1 + (hideHotReply || hideAllReply ? 0 : replies.size());
            } else if (items.size() == 1 && (hideHotReply || showReplyTab || hideAllReply)){
                return items.size() + 1;
            } else {
                return items.size();
            }
        } else {
            // Without a root, the tab sits at position 0 ahead of every item. An empty list shows
            // only the tab when a flag is set, and nothing otherwise.
            if (items.size() > 0) {
                return items.size() + 1;
            } else {
                if (hideHotReply || showReplyTab || hideAllReply) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Positions must match getCount: position 0 is the root, and position 1 is the tab, which
        // is returned as a marker string rather than an entity.
        if (hasRootItem()) {
            if (position == 0) {
                return items.get(position);
            }
            if (position == 1) {
                return "reply_tab";
            }

            // With hot replies hidden, position p maps to items[p - 1], so position 2 is items[1],
            // the first entry after the root.
            if (hideHotReply || hideAllReply) {
                return items.get(position - 1);
            }

            // hot replies come before the other items
            if (replies.size() > 0) {

                // Setting the flag here is what later makes getView, bindTopLayout and
                // bindUserLabels treat the entity as hot. The flag stays set on the shared reply
                // object after this call.
                if (position - 2 < replies.size()) {
                    PostDetailReplyEntity item = replies.get(position - 2);
                    item.isHotReply = true;
                    return item;
                } else {
                    // hot reply count
                    int hotReplyCount = replies.size();
                    // Skips the tab and the hot rows. With two hot replies, position 4 gives
                    // items[4 - 1 - 2] = items[1].
                    return items.get(position - 1 - hotReplyCount);
                }
            } else {
                return items.get(position - 1);
            }

        } else {
            // With no root, the tab moves to position 0 and the hot-reply list is not used at all,
            // even when it is non-empty.
            if (position == 0) {
                return "reply_tab";
            }
            return items.get(position - 1);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must stay at 4 to cover root, video, tab and reply rows; the ListView only passes back a
        // recycled view of the same type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the root row can be TYPE_VIDEO. Hot replies and ordinary replies share TYPE_REPLY
        // and are told apart later by isHotReply.
        if (hasRootItem()) {
            if (position == 0) {
                if (items.get(0).isVideo()) {
                    return TYPE_VIDEO;
                }
                return TYPE_ROOT;
            }
            if (position == 1) {
                return TYPE_ALL_TAB;
            }
            return TYPE_REPLY;
        } else {
            if (position == 0) {
                return TYPE_ALL_TAB;
            }
            return TYPE_REPLY;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows are inserted above it; BaseAdapter
        // does not report stable ids by default.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // holder stays null for the tab row, which caches no views; the bind switch below never
        // reads it for that type.
        ViewHolder holder = null;
        if (view == null) {
            // The type is computed once here for inflation. Because a recycled view is only passed
            // in for the same type, the else branch can cast its tag straight to ViewHolder.
            final int type = getItemViewType(position);
            switch (type) {
                case TYPE_ROOT:
                case TYPE_VIDEO:

                    if (type == TYPE_VIDEO) {
                        view = LayoutInflater.from(activity).inflate(R.layout.post_detail_item_root_video, null);
                    } else {
                        view = LayoutInflater.from(activity).inflate(R.layout.post_detail_item_root, null);
                    }

                    holder = new ViewHolder();

                    // bindViews fills the fields shared with reply rows, and the lines below add
                    // the root-only fields. Fields that belong only to the reply layout stay null
                    // in this holder.
                    bindViews(holder, view);

                    // video, audio
                    holder.playerView = (PlayerView) view.findViewById(R.id.player);
                    holder.videoView = (BackgroudMediaPlayerView) view.findViewById(R.id.videoview);

                    // tongxingquan, refeedback
                    holder.littleGroupLayout = (LinearLayout) view.findViewById(R.id.littlegroup_layout);
                    holder.littleGroupsLine = (View) view.findViewById(R.id.little_groups_line);
                    holder.refeedbackList = (MostListView) view.findViewById(R.id.grupdetail_item_refeedback_list);

                    // land lord bottom
                    holder.landLordBottom = (LinearLayout) view.findViewById(R.id.land_lord_bottom_activity_group_detail);
                    holder.reportButton = (LinearLayout) view.findViewById(R.id.report_button_land_lord);
                    holder.sortsShow = (TextView) view.findViewById(R.id.sorts_show);
                    holder.sortsIcon = (ImageView) view.findViewById(R.id.sorts_icon);

                    // daka and chepiao
                    holder.dakaLayout = (RelativeLayout) view.findViewById(R.id.layout_daka_list_all);
                    holder.dakaTimes = (TextView) view.findViewById(R.id.tv_daka_times);

                    holder.huoche1Times = (TextView) view.findViewById(R.id.huoche1_times);
                    holder.huoche1Data = (TextView) view.findViewById(R.id.huoche1_data);

                    holder.huoche2Times = (TextView) view.findViewById(R.id.huoche2_times);
                    holder.huoche2Data = (TextView) view.findViewById(R.id.huoche2_data);

                    holder.huoche3Times = (TextView) view.findViewById(R.id.huoche3_times);
                    holder.huoche3Data = (TextView) view.findViewById(R.id.huoche3_data);

                    holder.huoche4Times = (TextView) view.findViewById(R.id.huoche4_times);
                    holder.huoche4Data = (TextView) view.findViewById(R.id.huoche4_data);

                    holder.dongHeartIcon = (ImageView) view.findViewById(R.id.donghua_heart);
                    holder.huoche1Layout = (RelativeLayout) view.findViewById(R.id.huoche_1);
                    holder.huoche2Layout = (RelativeLayout) view.findViewById(R.id.huoche_2);
                    holder.huoche3Layout = (RelativeLayout) view.findViewById(R.id.huoche_3);

                    // vote
                    holder.voteLayout = (VoteOptionLinearLayout) view.findViewById(R.id.groupsdetail_listitem_multioption);

                    // link
                    holder.linkLayout = (LinkLayout) view.findViewById(R.id.groupsdetail_listitem_linkLayout);
                    holder.bottomLinkLayout = (LinkLayout) view.findViewById(R.id.groupsdetail_listitem_bottom_linkLayout);

                    // reply
                    holder.replyButton = (TextView) view.findViewById(R.id.reply_button_reply);

                    // recommend
                    holder.recommendLayoutRoot = (LinearLayout) view.findViewById(R.id.recommend_layout_root);

                    // ad
                    holder.postAdView = (NativeAdView) view.findViewById(R.id.post_content_ad_view);

                    holder.favFolderLayout = (LinearLayout) view.findViewById(R.id.fav_folder_layoutall);
                    holder.replyLayout = (LinearLayout) view.findViewById(R.id.layout_post_replay);
                    holder.userLineText = (TextView) view.findViewById(R.id.tv_user_line);
                    holder.favListLayout = (LinearLayout) view.findViewById(R.id.fav_list_layout);
                    holder.favNumText = (TextView) view.findViewById(R.id.fv_num);

                    view.setTag(holder);
                    break;
                case TYPE_ALL_TAB:
                    view = LayoutInflater.from(activity).inflate(R.layout.post_detail_item_reply_tab, null);
                    // Inflating with a null parent drops the XML layout size, so the tab row is
                    // given explicit list layout params with a height of 45 dp converted to
                    // pixels.
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ActivityUtils.dipToPx(activity, 45.0F)));
                    break;
                case TYPE_REPLY:
                    view = LayoutInflater.from(activity).inflate(R.layout.post_detail_item_reply, null);

                    holder = new ViewHolder();
                    bindViews(holder, view);
                    // Reply rows use the same ViewHolder class but fill only these reply-specific
                    // views; root-only fields such as the player, vote and group views remain null
                    // for them.
                    holder.hotReplyContent = (EllipTextView) view.findViewById(R.id.post_detail_hot_reply_content);
                    holder.hotPostIcon = (SimpleDraweeView) view.findViewById(R.id.img_reply_jinghua_hotpost);
                    holder.moreButton = (LinearLayout) view.findViewById(R.id.btn_item_more);

                    // hot-reply
                    holder.replyTopLayout = (RelativeLayout) view.findViewById(R.id.reply_item_top_layout);
                    holder.replyTopIcon = (ImageView) view.findViewById(R.id.reply_item_top_ic);
                    holder.replyTopText = (TextView) view.findViewById(R.id.reply_item_top_tv);

                    // for reference reply
                    holder.referenceLayout = (LinearLayout) view.findViewById(R.id.reference_layout_activity_group_detail);
                    holder.referenceUser = (TextView) view.findViewById(R.id.reference_user_name_activity_group_detail);
                    holder.referenceTime = (TextView) view.findViewById(R.id.reference_time_activity_group_detail);
                    holder.referenceContent = (EmojiTextView) view.findViewById(R.id.reference_content_activity_group_detail);

                    // jubao
                    holder.jubaoButton = (LinearLayout) view.findViewById(R.id.jubao_button_reply);
                    holder.reportStatus = (TextView) view.findViewById(R.id.report_status);
                    holder.reportReportStatus = (TextView) view.findViewById(R.id.report_report_status);
                    holder.replyButton = (TextView) view.findViewById(R.id.reply_button_reply);
                    holder.addTopText = (TextView) view.findViewById(R.id.groupdetail_txt_addtop);
                    holder.centerClickLayout = (LinearLayout) view.findViewById(R.id.center_layout_all_clickto_dialog);

                    holder.itemDivider = (View) view.findViewById(R.id.item_divider_line);

                    // show more
                    holder.sepHotReply = (LinearLayout) view.findViewById(R.id.sep_hotreply);
                    holder.sepAllReply = (LinearLayout) view.findViewById(R.id.sep_allreply);

                    view.setTag(holder);

                    break;
            }
        } else {
            // The tab type sets no tag, so only the three holder types read one back.
            switch (getItemViewType(position)) {
                case TYPE_ROOT:
                case TYPE_VIDEO:
                case TYPE_REPLY:
                    holder = (ViewHolder) view.getTag();
            }

        }

        switch (getItemViewType(position)) {
            case TYPE_ROOT:
            case TYPE_VIDEO:
                // getItem returns the root entity at position 0, so this cast holds for both root
                // types.
                PostDetailRootEntity item = (PostDetailRootEntity) getItem(position);

                // first floor audio or video
                bindMedia(holder, item);

                // user info
                bindUserInfo(holder, item);

                // 回复状态，可能是评论或者投票
                final int count;
                Drawable checkableDr;
                // In post mode with a loaded root entity, the counter shows total votes with a
                // vote icon. Otherwise it shows the activity's reply count with a reply icon. A
                // missing vote object counts as 0, which hides the counter.
                if (this.activity.getRootEntity() != null && isPostMode()) {
                    count = this.activity.getRootEntity().vote != null ? this.activity.getRootEntity().vote.totalVote : 0;
                    checkableDr = ActivityUtils.getDrawable(this.activity, R.drawable.ltj_tzxq_toupiao);
                    // setBounds is required because setCompoundDrawables, unlike
                    // setCompoundDrawablesWithIntrinsicBounds, draws nothing without bounds. The
                    // top offset of 3 px moves the icon down relative to the text.
                    checkableDr.setBounds(0, 3, checkableDr.getMinimumWidth(), checkableDr.getMinimumHeight());
                    holder.huifuCountText.setCompoundDrawables(checkableDr, null, null, null);
                } else {
                    count = this.activity.getReplyCount();
                    checkableDr = ActivityUtils.getDrawable(this.activity, R.drawable.ltj_tzxq_huifu);
                    checkableDr.setBounds(0, 3, checkableDr.getMinimumWidth(), checkableDr.getMinimumHeight());
                    holder.huifuCountText.setCompoundDrawables(checkableDr, null, null, null);
                }
                // A count of zero or less hides the label instead of showing 0.
                if (count > 0) {
                    holder.huifuCountText.setText(StringFormatUtils.formatCount(count));
                    holder.huifuCountText.setVisibility(View.VISIBLE);
                } else {
                    holder.huifuCountText.setVisibility(View.GONE);
                }

                // see count
                if (this.activity.getReadCount() > 0) {
                    checkableDr = ActivityUtils.getDrawable(this.activity, R.drawable.ltj_tzxq_liulan);
                    checkableDr.setBounds(0, 2, checkableDr.getMinimumWidth(), checkableDr.getMinimumHeight());
                    holder.seeCountText.setCompoundDrawables(checkableDr, null, null, null);
                    holder.seeCountText.setText(StringFormatUtils.formatCount(this.activity.getReadCount()));
                    holder.seeCountText.setVisibility(View.VISIBLE);
                } else {
                    holder.seeCountText.setVisibility(View.GONE);
                }

                // The root is always labeled as floor 1, while reply rows use their own level.
                holder.floorText.setText("1楼");

                // The root's session data is URL-encoded and stored on the activity. Empty or null
                // data leaves the activity's previous value in place.
                if(!TextUtils.isEmpty(item.sessionData)) {
                    try {
                        activity.requestSessionData = java.net.URLEncoder.encode(item.sessionData,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The sign-in block is hidden at the start of every bind so a recycled row does
                // not keep it. bindSignin shows it again only in reply mode, and only when sign-in
                // data exists.
                holder.dakaLayout.setVisibility(View.GONE);


                // sign-in info in reply mode
                if (isReplyMode()) {
                    bindSignin(holder, item);
                }

                // vote option
                bindVote(holder.voteLayout, item);

                // content
                final String content = item.showContent;

                holder.jinghuaIcon.setVisibility(View.GONE);

                // Content is hidden in reply mode or when it is empty, and its child views are
                // removed so a recycled row carries nothing over.
                if (isReplyMode() || TextUtils.isEmpty(content)) {
                    holder.contentView.setVisibility(View.GONE);
                    holder.contentView.removeAllViews();
                } else {
                    holder.contentView.setVisibility(View.VISIBLE);
                    long entityId = item.id;
                    long groupId = this.activity.getGroupId();
                    // rebuild content only when it changed
                    if (view != null && (view.getTag(R.id.tag_post_content) == null || !view.getTag(R.id.tag_post_content).equals(item.showContent))) {
                        // The row view is tagged with the last content string it rendered. Equal
                        // text skips removeAllViews and addContent, so rebinding the same root
                        // after a scroll keeps its existing child views.
                        holder.contentView.removeAllViews();
                        holder.contentView.addContent(activity, item, new ContentStatListener(entityId, groupId));
                        view.setTag(R.id.tag_post_content, item.showContent);
                    }
                }

                // add to first list
                bindAddToFirst(holder.refeedbackList, view);

                // Related groups come straight from the activity's groupList; a locked post or a
                // null or empty list hides the strip.
                List<PostDetailEntity.GroupListEntity> groupEntities = this.activity.groupList;

                if (locked ||
                    groupEntities == null || groupEntities.size() == 0) {
                    holder.littleGroupLayout.setVisibility(View.GONE);
                } else {
                    holder.littleGroupLayout.setVisibility(View.VISIBLE);
                    // Old chips are removed first because the strip is rebuilt on every bind of
                    // the row.
                    holder.littleGroupLayout.removeAllViews();

                    // At most three groups are shown, and the loop stops before adding the first
                    // group whose title pushes the running character total past 18. Titles of 8, 7
                    // and 5 characters give totals of 8, 15 and 20, so only the first two appear.
                    int maxCount = 3;
                    int textCount = 0;
                    for (int i = 0, size = groupEntities.size() > maxCount ? maxCount : groupEntities.size();
                         i < size && i <  groupEntities.size(); i++) {
                        final PostDetailEntity.GroupListEntity group = groupEntities.get(i);
                        textCount += group.title.length();
                        if (textCount > 18) {
                            break;
                        }
                        View convertView = LayoutInflater.from(this.activity).inflate(R.layout.detail_littlegroup_item, null);
                        TextView tongxingquan = (TextView) convertView.findViewById(R.id.headview_btn);
                        tongxingquan.setText(group.title + "");
                        tongxingquan.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the group's post list with its id as a string, its sign-in
                                // flag and its URL-encoded session data. navigatingAway is set on
                                // the activity just before the screen starts.
                                Intent intent0 = new Intent(PostDetailAdapter.this.activity, PostListActivity.class);
                                intent0.putExtra(PostListActivity.GROUP_ID_KEY, group.id + "");
                                intent0.putExtra("tbsignin", group.isSignin);
                                intent0.putExtra("request_from", "post");
                                if (group.sessionData != null && !group.sessionData.equals("")) {
                                    try {
                                        intent0.putExtra("sessionData", java.net.URLEncoder.encode(group.sessionData, "UTF-8"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                PostDetailAdapter.this.activity.navigatingAway = true;
                                PostDetailAdapter.this.activity.startActivity(intent0);

                            }
                        });
                        holder.littleGroupLayout.addView(convertView);
                    }
                }

                // jubao
                this.activity.updateReportMenu();
                // The activity refreshes its report menu on every root bind, before the root's
                // report button receives its listener.
                bindReportClick(holder, item, position);

                // reply
                bindReplyButton(holder.replyButton, item);

                // Links come from the activity's root entity. bindLinks also sets the content
                // view's top margin: 7 dp when there are links and 25 dp when there are none.
                bindLinks(holder.contentView, holder.linkLayout, holder.bottomLinkLayout,item);

                // These checks read the visibility of the fav-folder and recommendation blocks
                // before bindFavFolder and bindRecommend run below, so they see the state left by
                // this view's previous bind or the layout's defaults. The group strip's visibility
                // was already set above. With both blocks gone, the separator is hidden, and if
                // the strip is also gone, the reply area is hidden and the user line loses its
                // bottom margin.
                if(holder.favFolderLayout.getVisibility() == View.GONE&&holder.recommendLayoutRoot.getVisibility() == View.GONE){
                    holder.littleGroupsLine.setVisibility(View.GONE);
                    if(holder.littleGroupLayout.getVisibility() ==View.GONE){
                        holder.replyLayout.setVisibility(View.GONE);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.userLineText.getLayoutParams();
                        params.bottomMargin = ScreenUtils.dipToPx(0.0F);
                        holder.userLineText.setLayoutParams(params);
                    }
                }else if(holder.recommendLayoutRoot.getVisibility() == View.GONE){
                    if(holder.littleGroupLayout.getVisibility() ==View.GONE){
                        holder.littleGroupsLine.setVisibility(View.GONE);
                    }else {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.littleGroupsLine.getLayoutParams();
                        params.bottomMargin = ScreenUtils.dipToPx(10.0F);
                        holder.littleGroupsLine.setLayoutParams(params);
                    }
                }

                // bind native ad
                bindNativeAd(holder, item);

                // recommend
                bindRecommend(holder, recommendList);

                // fav folder
                bindFavFolder(holder, item);
                break;
            case TYPE_REPLY:
                // A TYPE_REPLY position can still map to an item that is not a reply. The
                // instanceof check guards the cast and leaves such rows with whatever they showed
                // before.
                if (getItem(position) instanceof PostDetailReplyEntity) {
                    final PostDetailReplyEntity reply = (PostDetailReplyEntity) getItem(position);

                    // add label: hot reply / all reply on the top
                    bindTopLayout(holder, position);

                    // user info
                    bindUserInfo(holder, reply);

                    // 点赞开始
                    holder.likesText.setText(reply.thumbsUpCount == 0 ? "" : reply.thumbsUpCount + "");
                    // A like count of zero shows as empty text rather than 0, and the count turns
                    // red when the current user has already liked the reply.
                    int textColor = reply.givenThumbsUp ?
                            this.activity.getResources().getColor(R.color.post_red) : this.activity.getResources().getColor(R.color.msg_text_read);
                    holder.likesText.setTextColor(textColor);

                    final CheckBox likeButton = holder.likeButton;
                    holder.likeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A CheckBox toggles itself when clicked, so this resets it to the
                            // model's state. The visible check changes only after the reply's
                            // givenThumbsUp changes and the row is bound again.
                            likeButton.setChecked(reply.givenThumbsUp);
                            if (callback != null) {
                                callback.onReplyLiked(reply);
                            }
                        }
                    });
                    // Applies this reply's like state, replacing whatever a recycled row showed.
                    holder.likeButton.setChecked(reply.givenThumbsUp);
                    // 点赞结束

                    holder.floorText.setText(reply.level + "楼");

                    holder.likesText.setVisibility(View.VISIBLE);
                    holder.likeButton.setVisibility(View.VISIBLE);

                    // add label    精彩推荐 hot posts
                    bindHotPosts(holder, position);

                    // Runs after bindTopLayout and sets the divider again from the ad state: it is
                    // hidden when the reply carries an ad and shown otherwise.
                    bindAdInfo(holder, reply);

                    bindReplyDialog(this.activity, holder, reply);

                    final String hotContent = reply.showContent;

                    // Empty content hides every content view. Otherwise, hot replies use the
                    // collapsible text view with a more link, and plain replies rebuild the full
                    // content view.
                    if (TextUtils.isEmpty(hotContent)) {
                        holder.contentView.setVisibility(View.GONE);
                        holder.contentView.removeAllViews();
                        holder.hotReplyContent.setVisibility(View.GONE);
                        holder.jinghuaIcon.setVisibility(View.GONE);
                        holder.hotPostIcon.setVisibility(View.GONE);
                    } else {
                        // Hot replies show condensed text. The picture flag tells the text view
                        // that the reply also has images, and tapping more opens a detail dialog
                        // with the full reply.
                        if (reply.isHotReply) {
                            holder.contentView.setVisibility(View.GONE);
                            holder.jinghuaIcon.setVisibility(View.GONE);
                            holder.contentView.removeAllViews();
                            holder.hotReplyContent.setVisibility(View.VISIBLE);
                            holder.hotPostIcon.setVisibility(View.VISIBLE);
                            boolean hasPic = reply.picInfos != null && reply.picInfos.size() > 0;
                            holder.hotReplyContent.setContent(hotContent, hasPic);
                            holder.hotReplyContent.setOnAtClickListener(new AtClickHelper.OnAtClickListener() {
                                @Override
                                public void onUserClick(long userId) {
                                    PostDetailAdapter.this.activity.navigatingAway = true;
                                    MyInfoCenterActivity.openUserCenter(String.valueOf(userId), "post", PostDetailAdapter.this.activity);
                                }
                            });
                            // The ids are captured here so that link statistics from the detail
                            // dialog carry this reply's id and the current group id.
                            final long entityId = reply.id;
                            final long groupId = this.activity.getGroupId();
                            holder.hotReplyContent.setOnClickMoreListener(new EllipTextView.OnClickMoreListener() {
                                @Override
                                public void onMoreClick(String content) {
                                    PostReplyDetailDialog.create(PostDetailAdapter.this.activity, reply,
                                            new ContentStatListener(entityId, groupId)).show();
                                }
                            });
                            loadPostIcon(holder.hotPostIcon, reply);
                        } else {
                            // Plain replies always rebuild their content view, because the
                            // tag-based cache used for the root row is not applied to reply rows.
                            holder.hotReplyContent.setVisibility(View.GONE);
                            holder.hotPostIcon.setVisibility(View.GONE);
                            holder.contentView.setVisibility(View.VISIBLE);
                            holder.jinghuaIcon.setVisibility(View.VISIBLE);
                            holder.contentView.removeAllViews();
                            final long entityId = reply.id;
                            final long groupId = this.activity.getGroupId();
                            holder.contentView.addContent(this.activity,reply, new ContentStatListener(entityId, groupId));
                            loadPostIcon(holder.jinghuaIcon, reply);
                        }
                    }

                    // refrence
                    if (reply.parent == null || reply.isHotReply) {
                        // The quoted parent block shows only for replies that are not hot and that
                        // have a parent.
                        holder.referenceLayout.setVisibility(View.GONE);
                    } else {
                        holder.referenceLayout.setVisibility(View.VISIBLE);
                        // Appending an empty string turns a null nickname or time into the text
                        // "null" instead of throwing.
                        holder.referenceUser.setText(reply.parent.user.nickName + "");
                        holder.referenceTime.setText(reply.parent.dealTimeInfo + "");

                        // buildReferenceText needs this text view's paint to measure where the
                        // quote must be cut.
                        holder.referenceContent.setText(buildReferenceText(reply, holder.referenceContent));
                    }
                }
                break;
            case TYPE_ALL_TAB:
                // The tab row is passed to the callback on every bind, including rebinds of a
                // recycled tab view.
                if (callback != null) {
                    callback.onReplyTabAttached((ViewGroup) view);
                }
                break;
        }

        return view;
    }

    /**
     * first floor audio or video
     */
    private void bindMedia(ViewHolder holder,PostDetailRootEntity item){

        // Both players are hidden first and only the matching one is shown, so a recycled root row
        // never keeps the other media view.
        holder.playerView.setVisibility(View.GONE);
        holder.videoView.setVisibility(View.GONE);
        if (item.isAudio()) {
            holder.playerView.setVisibility(View.VISIBLE);
            // Audio is rebound on every call, unlike video, using the group id as a string and the
            // 3G mode.
            holder.playerView.bindVoice(item, String.valueOf(activity.getGroupId()), playMode3G, mediaCallback);
        } else if (item.isVideo()) {
            holder.videoView.setVisibility(View.VISIBLE);

            // A mode of zero is not forwarded, which leaves the view's own setting in place.
            if (playMode3G != 0) {
                holder.videoView.setIs3Gplay(playMode3G);
            }

            // initialize video once
            if( !videoInitialized){

                // calculate video height
                holder.videoView.fitToWidth(item.videos.get(0).width, item.videos.get(0).height,
                        (int) ScreenUtils.getScreenWidth());
                // Only the first video entry is used. Its raw width and height are stored on the
                // view alongside the screen-width fit applied above.
                holder.videoView.setvWidth(item.videos.get(0).width);
                holder.videoView.setvHeight(item.videos.get(0).height);
                Logger.logDebug("setMultiMedia", "initialize video");
                // The flag is set before notifyDataSetChanged below, so the rebind that the
                // refresh triggers skips this block instead of repeating setup.
                videoInitialized = true;
                holder.videoView.setPath(item.videos.get(0).url);
                holder.videoView.setThumbnail(item.videos.get(0).thumbPic);
                holder.videoView.setUiType(BackgroudMediaPlayerView.UI_TYPE_NORMAL);
                holder.videoView.setFullScreenOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onFullScreenClick(BackgroudMediaPlayerView.UI_TYPE_NORMAL);
                    }
                });
                holder.videoView.initBackgroundMediaPlayer(mediaCallback);
                if (callback != null) {// init video first
                    callback.onVideoBound(item, holder.videoView);
                    // The extra refresh happens only when a callback is set, and it runs getView
                    // again after the callback has received the video view.
                    notifyDataSetChanged();
                }
            }
            // bottom changed
            if(callback!=null && holder.videoView.getBottom()!=0){
                // A bottom of 0 means the view has not been laid out yet, so the callback only
                // receives real positions. It is sent on every bind of the video row.
                callback.onVideoBottomChanged(holder.videoView.getBottom());
                Logger.logDebug("bottom  ",holder.videoView.getBottom()+"");
            }
        }
    }
    /**
     * 加载横幅图片
     */
    public void loadPostIcon(SimpleDraweeView iconView, PostDetailReplyEntity reply) {
        // Only the first icon URL is loaded. With no URL, the view gets a transparent color
        // resource so a recycled row does not show an old banner.
        if (reply!=null && reply.postIconUrls != null && reply.postIconUrls.size() > 0) {
            ImageLoader.loadImage(iconView, reply.postIconUrls.get(0));
        } else {
            iconView.setImageResource(R.color.transparent);
        }
    }

    /** 引用回复的格式 */
    public SpannableStringBuilder buildReferenceText(PostDetailReplyEntity reply, TextView contentTextView) {

        // A null parent text becomes empty. When the parent has pictures, the image tag string is
        // appended once, unless the text already ends with it.
        String parentText = reply.parent.showContent != null ? reply.parent.showContent.trim() : "";

        if (reply.parent.picInfos != null && !reply.parent.picInfos.isEmpty()) {
            String imgTag = activity.getString(R.string.content_img_tag);
            if (!parentText.endsWith(imgTag)) {
                parentText +=  imgTag;
            }
        }

        // The available width for one line is the screen width minus 93 dp.
        float textWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(93.0F);

        // two lines minus the width of the time text
        Paint textPaint = new Paint();
        textPaint.setTextSize(ScreenUtils.dipToPx(12.0F));
        // The quote may fill two lines, less the width of three spaces and the time text measured
        // at 12 dp. On a 1080 px screen at 3x density, one line is 1080 - 279 = 801 px, and two
        // lines give 1602 px minus the width of the time text.
        textWidth = textWidth * 2 - textPaint.measureText("   " + reply.parent.dealTimeInfo);

        // cut
        parentText = (String) TextUtils.ellipsize(reply.parent.user.nickName + " : " + parentText,
                contentTextView.getPaint(), textWidth, TextUtils.TruncateAt.END);

        SpannableStringBuilder ssb = null;
        ssb = new SpannableStringBuilder(parentText + "   " + reply.parent.dealTimeInfo);
        // color
        int userNameLength = reply.parent.user.nickName.length() + 3;
        int contentLength = parentText.length();
        int timeLength = contentLength + reply.parent.dealTimeInfo.length() + 3;
        ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.msg_text_light)),
                0, userNameLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.reference_content)),
                userNameLength, contentLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The time part is drawn at 12 dp, the same size that was used to measure it above.
        ssb.setSpan(new AbsoluteSizeSpan(ScreenUtils.dipToPx(12.0F)), contentLength, timeLength,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.time)),
                contentLength, timeLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ssb;
    }

    /** views shared by root and reply items */
    private void bindViews(final ViewHolder holder, View view) {
        // Looks up views whose ids appear in both the root and reply layouts; findViewById returns
        // null for an id that a layout lacks.
        holder.userLayout = (RelativeLayout) view.findViewById(R.id.post_detail_user_layout);
        holder.userPortrait = (SimpleDraweeView) view.findViewById(R.id.post_detail_user_portrait);
        holder.userName = (TextView) view.findViewById(R.id.post_detail_user_name);
        holder.userLabels = (UserLabelsView) view.findViewById(R.id.post_detail_user_label);
        holder.vestIcon = (ImageView) view.findViewById(R.id.post_detail_user_vestaccount);
        holder.ownerIcon = (ImageView) view.findViewById(R.id.post_detail_user_owner_ic);
        holder.floorText = (TextView) view.findViewById(R.id.post_detail_user_floor);
        holder.timeText = (TextView) view.findViewById(R.id.post_detail_user_time);
        holder.likesText = (TextView) view.findViewById(R.id.post_detail_user_likes);
        holder.likeButton = (CheckBox) view.findViewById(R.id.post_detail_user_like_btn);
        holder.accDescText = (TextView) view.findViewById(R.id.post_detail_user_acc_desc);

        // content
        holder.contentView = (PostContentView) view.findViewById(R.id.post_detail_content_view);

        holder.jinghuaIcon = (SimpleDraweeView) view.findViewById(R.id.img_reply_jinghua);

        holder.seeCountText = (TextView) view.findViewById(R.id.post_detail_post_see);
        holder.huifuCountText = (TextView) view.findViewById(R.id.post_detail_post_huifu);
        holder.recommendLayout = (LinearLayout) view.findViewById(R.id.recommend_layout);
        holder.recommendRootView = (LinearLayout) view.findViewById(R.id.recommend_root_view);
        holder.recommendMoreView = (LinearLayout) view.findViewById(R.id.recommand_more_view);
        holder.recommendMoreTitle = (TextView) view.findViewById(R.id.recommand_more_title);
        holder.recommendTitle = (TextView) view.findViewById(R.id.item_jiaochatuijian_title);

        holder.gdtAdView = (NativeAdView) view.findViewById(R.id.gdtadview);

    }

    /** show user info */
    private void bindUserInfo(ViewHolder holder, PostDetailBaseItemEntity item) {
        // Portrait and name are set only when a user is present, but the label, click and time
        // steps below run in every case.
        if (item != null && item.user != null) {
            ImageLoader.loadImage(holder.userPortrait, item.user.headUrl);
            holder.userName.setText(item.user.nickName);
        }

        // user label
        if (!locked) {
            // A locked post hides the labels entirely. Otherwise, bindUserLabels also sets the
            // vest, owner and description views.
            bindUserLabels(holder, item);
        } else {
            holder.userLabels.setVisibility(View.GONE);
        }

        // user click
        bindUserClick(holder, item);

        holder.timeText.setText(item.dealTimeInfo + "");
    }

    /** ad info of reply */
    private void bindAdInfo(ViewHolder holder, NativeAdRef item) {
        // The reply itself serves as the ad reference. The divider is hidden when an ad exists,
        // and the ad view is bound with 1 here, while the root's ad view receives -1 in
        // bindNativeAd.
        if (item != null && item.isAdExists()) {
            //隐藏分割线
            holder.itemDivider.setVisibility(View.GONE);
        } else {
            holder.itemDivider.setVisibility(View.VISIBLE);
        }

        holder.gdtAdView.bindNativeAdRef(item, 1);

    }

    /** user click event */
    private void bindUserClick(ViewHolder holder, final PostDetailBaseItemEntity item) {
        // One listener serves both the portrait and the name. It checks locked at click time, so
        // locking after binding still blocks navigation, and only users with a positive id open
        // the user center.
        OnClickListener userClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (item != null && item.user != null && item.user.id > 0) {
                    PostDetailAdapter.this.activity.navigatingAway = true;
                    MyInfoCenterActivity.openUserCenter(String.valueOf(item.user.id), "post", PostDetailAdapter.this.activity);
                }
            }
        };
        holder.userPortrait.setOnClickListener(userClickListener);
        holder.userName.setOnClickListener(userClickListener);
    }

    /** show user labels */
    private void bindUserLabels(ViewHolder holder, PostDetailBaseItemEntity item) {
        // The label key joins the item id and the floor level, for example 42_3 for item 42 on
        // floor 3.
        holder.userLabels.setLabels(item.user.userLabels, item.id + "_" + item.level);
        if (item.user.vestAccount == 1) {
            holder.vestIcon.setVisibility(View.VISIBLE);
        } else {
            holder.vestIcon.setVisibility(View.GONE);
        }
        // Any admin value other than -1 hides both the labels and the vest icon, overriding the
        // vestAccount check above.
        if (item.user.admin != -1) {
            holder.userLabels.setVisibility(View.GONE);
            holder.vestIcon.setVisibility(View.GONE);
        }

        // The owner icon marks items written by the root post's author, so it needs the activity's
        // root entity to be loaded.
        if (item.user.id == activity.getRootEntity().user.id) {
            holder.ownerIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ownerIcon.setVisibility(View.GONE);
        }

        // account desc
        if (TextUtils.isEmpty(item.user.description) || (item instanceof PostDetailReplyEntity && ((PostDetailReplyEntity)item).isHotReply)) {
            // The description is hidden when it is empty and on hot replies. Otherwise it is shown
            // in quotes, with a 15 dp left margin on the root and 60 dp on replies.
            holder.accDescText.setVisibility(View.GONE);
        } else {
            holder.accDescText.setVisibility(View.VISIBLE);
            holder.accDescText.setText("\"" + item.user.description + "\"");
            if(item.isRoot()) {
                ((LinearLayout.LayoutParams) holder.accDescText.getLayoutParams()).leftMargin = ScreenUtils.dipToPx(15.0F);
            } else {
                ((LinearLayout.LayoutParams) holder.accDescText.getLayoutParams()).leftMargin = ScreenUtils.dipToPx(60.0F);
            }
        }
    }

    /** add label hotreply & all reply */
    private void bindTopLayout(ViewHolder holder, int position) {
        // The divider is reset to visible first, so only the branch below that hides it changes a
        // recycled row.
        holder.itemDivider.setVisibility(View.VISIBLE);
        if (hasRootItem()) {
            if (hideHotReply || hideAllReply) {
                // With hot replies hidden, only the first reply row (position 2) carries a label,
                // and it always reads as all replies.
                if (position == 2) {
                    holder.replyTopLayout.setVisibility(View.VISIBLE);
                    bindHotReplyLabel(holder, false);
                } else {
                    holder.replyTopLayout.setVisibility(View.GONE);
                }
            } else {
                final PostDetailReplyEntity reply = (PostDetailReplyEntity) getItem(position);
                // Position 2 is the first row after the tab: it gets the hot label when it holds a
                // hot reply, and the all-reply label otherwise. With two hot replies, position 3
                // is the last hot row and loses its divider, and position 4, the first ordinary
                // item, gets the all-reply label. Because position 2 is checked first, a single
                // hot reply keeps its divider.
                if (position == 2) {
                    holder.replyTopLayout.setVisibility(View.VISIBLE);
                    bindHotReplyLabel(holder, reply.isHotReply);
                } else if (replies.size() > 0 && position == replies.size() + 1) {
                    holder.replyTopLayout.setVisibility(View.GONE);
                    // hide divider line
                    holder.itemDivider.setVisibility(View.GONE);
                }else if (replies.size() > 0 && position == replies.size() + 2) {
                    holder.replyTopLayout.setVisibility(View.VISIBLE);
                    bindHotReplyLabel(holder, false);
                } else {
                    holder.replyTopLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // Without a root there is no hot section, so no row shows a label.
            holder.replyTopLayout.setVisibility(View.GONE);
        }
    }

    /** hotreply label */
    private void bindHotReplyLabel(ViewHolder holder, boolean isHot) {
        // Switches the icon, the text and which of the two separators is visible; exactly one
        // separator is shown either way.
        if (isHot) {
            holder.replyTopIcon.setImageResource(R.drawable.ltj_tzxq_ju);
            holder.replyTopText.setText(activity.getString(R.string.post_detail_label_hot_reply));
            holder.sepHotReply.setVisibility(View.VISIBLE);
            holder.sepAllReply.setVisibility(View.GONE);
        } else {
            holder.replyTopIcon.setImageResource(R.drawable.ltj_tzxq_hong);
            holder.replyTopText.setText(activity.getString(R.string.post_detail_label_all_reply));
            holder.sepHotReply.setVisibility(View.GONE);
            holder.sepAllReply.setVisibility(View.VISIBLE);
        }
    }

    /** daka ka */
    private void bindSignin(ViewHolder holder, PostDetailRootEntity item) {
        // Nothing happens without sign-in data, so the block stays hidden as getView left it. Each
        // counter reads recent/times, for example 3/5 when recent1 is 3 and times is 5.
        CommListEntity.Signin signin = item.signin;
        if (signin != null) {
            holder.dakaLayout.setVisibility(View.VISIBLE);
            String huocheInfo1 = signin.recent1 + "/" + signin.times;
            String huocheInfo2 = signin.recent2 + "/" + signin.times;
            String huocheInfo3 = signin.recent3 + "/" + signin.times;
            String huocheInfo4 = signin.recent4 + "/" + signin.times;
            holder.huoche1Times.setText(huocheInfo1);
            holder.huoche2Times.setText(huocheInfo2);
            holder.huoche3Times.setText(huocheInfo3);
            holder.huoche4Times.setText(huocheInfo4);
            // Only the first three counters get a date label; the fourth counter's date text is
            // not set here.
            holder.huoche1Data.setText(StringFormatUtils.getYesterdayDate());
            holder.huoche2Data.setText(StringFormatUtils.getDateBeforeTwoDays());
            holder.huoche3Data.setText(StringFormatUtils.getDateBeforeThreeDays());
            holder.dakaTimes.setText("共打卡 " + signin.total + " 次");
            // The first three layouts turn green when their recent count is positive and grey
            // otherwise; the holder keeps no fourth layout to color.
            if (signin.recent1 > 0) {
                holder.huoche1Layout.setBackgroundResource(R.drawable.ic_daka_huoche_green);
            } else {
                holder.huoche1Layout.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
            }
            if (signin.recent2 > 0) {
                holder.huoche2Layout.setBackgroundResource(R.drawable.ic_daka_huoche_green);
            } else {
                holder.huoche2Layout.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
            }
            if (signin.recent3 > 0) {
                holder.huoche3Layout.setBackgroundResource(R.drawable.ic_daka_huoche_green);
            } else {
                holder.huoche3Layout.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
            }
        }
    }

    private void bindRecommend(ViewHolder holder, List<PostDetailEntity.RecommendEntity> list){
        // A null or empty list hides the block and its separator line. Otherwise both are shown
        // and the helper fills the block.
        if (list == null || list.size() == 0){
            holder.recommendLayoutRoot.setVisibility(View.GONE);
            holder.littleGroupsLine.setVisibility(View.GONE);
            return;
        }
        holder.recommendLayoutRoot.setVisibility(View.VISIBLE);
        holder.littleGroupsLine.setVisibility(View.VISIBLE);
        MenuHelper.addRecommendViews(activity, holder.recommendLayoutRoot, list);
    }

    /** native ad */
    private void bindNativeAd(ViewHolder holder, PostDetailRootEntity item) {
        holder.postAdView.bindNativeAdRef(item, -1);
    }

    /** megazine and fav-list */
    private void bindFavFolder(ViewHolder holder, final PostDetailBaseItemEntity item) {
        if (folderFav != null && folderFav.favoriteFolderCount != 0) {
            holder.favFolderLayout.setVisibility(View.VISIBLE);
            // Below five folders, the count's parent row is made INVISIBLE, which keeps its space
            // in the layout.
            if (folderFav.favoriteFolderCount < 5) {
                ((ViewGroup)holder.favNumText.getParent()).setVisibility(View.INVISIBLE);
            }
            MenuHelper.bindFavoriteFolders(activity, holder.favListLayout, holder.favNumText, folderFav);

            holder.favNumText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the count opens the related-favorites screen for this item's id.
                    Intent intent = new Intent(PostDetailAdapter.this.activity, PostReleFavorritesActivity.class);
                    intent.putExtra("msgPostId", item.id);
                    intent.putExtra("request_from","post");
                    PostDetailAdapter.this.activity.startActivity(intent);
                }
            });
        } else {
            holder.favFolderLayout.setVisibility(View.GONE);
        }
    }

    /** jubao */
    private void bindReportClick(ViewHolder holder, final PostDetailBaseItemEntity item, final int position) {
        holder.reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast for both statuses says the item cannot be reported again, so only the
                // toast is shown and reportPending is left unchanged.
                if(item.status == -4){
                    DialogUtils.showToast("不能重复举报");
                }else if(item.status == 2){
                    DialogUtils.showToast("不能重复举报");
                }else{

                    // reportPending is set before the login and profile checks, so it stays set on
                    // the activity even when the user is sent to log in or to edit the profile.
                    PostDetailAdapter.this.activity.reportPending=true;
                    if(UserSession.isLoggedIn()){
                        // A complete profile reports with the root post id; an incomplete one edits the profile first. Users who are not
                        // logged in are sent to the login screen.
                        if(!UserSession.isProfileComplete()){
                            try {
                                // The session data is URL-encoded for the request. Any exception,
                                // including one from null session data, is only printed and no
                                // screen opens.
                                PostDetailAdapter.this.activity.startProfileEditForAction(item.id,item.user.id,java.net.URLEncoder.encode(item.sessionData,"UTF-8"),item.curPageNo,item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }else{
                            try {
                                // Unlike the profile-edit path, the report dialog also receives
                                // the root post's id.
                                PostDetailAdapter.this.activity.showReportDialog(item.id,item.user.id,java.net.URLEncoder.encode(item.sessionData,"UTF-8"),PostDetailAdapter.this.activity.getRootEntity().id, item.curPageNo, item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        Intent intent = new Intent(PostDetailAdapter.this.activity, MyLoginActivity.class);
                        PostDetailAdapter.this.activity.navigatingAway = true;
                        PostDetailAdapter.this.activity.startActivity(intent);
                    }
                }
            };
        });
    }

    //for dialog  举报按钮点击
    public void reportReply(PostDetailReplyEntity reply) {
        // Called from the reply menu dialog. It closes that dialog first, then applies the same
        // status, login and profile checks as the root's report button. replyDialog must already
        // have been created by a tap on a reply row.
        replyDialog.dismiss();
        if (reply.status == -4) {
            DialogUtils.showToast("不能重复举报");
        } else if (reply.status == 2) {
            DialogUtils.showToast("不能重复举报");
        } else {
            activity.reportPending = true;
            if (UserSession.isLoggedIn()) {
                if (!UserSession.isProfileComplete()) {
                    try {
                        activity.startProfileEditForAction(reply.id, reply.user.id, java.net.URLEncoder.encode(reply.sessionData, "UTF-8"), reply.curPageNo, reply);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        activity.showReportDialog(reply.id, reply.user.id, java.net.URLEncoder.encode(reply.sessionData, "UTF-8"), activity.getRootEntity().id, reply.curPageNo, reply);
                    } catch (Exception e) {
                    }
                }
            } else {
                Intent intent = new Intent(activity, MyLoginActivity.class);
                activity.navigatingAway = true;
                activity.startActivity(intent);
            }
        }
    }

    /** hot posts */
    private void bindHotPosts(ViewHolder holder, int position) {
        // The block starts hidden and is shown only at the end, once hot posts have been found for
        // this row.
        holder.recommendLayout.setVisibility(View.GONE);

        if (!(getItem(position) instanceof PostDetailReplyEntity)) {
            return;
        }

        // The map key is position - replies.size() + 1, so with two hot replies, position 5 looks
        // up key 4. Negative keys are never looked up.
        int recommendPosition = position - (replies.size() + 1) + 2;
        if (recommendPosition >= 0 && activity.hotPosts.containsKey(recommendPosition)) {
            GroupDetailEntity.HotPosts hotPosts = activity.hotPosts.get(recommendPosition);
            if (hotPosts == null || ListUtils.isEmpty(hotPosts.list)) {
                return;
            }
            // Old entries are removed so recycling does not stack posts from earlier binds.
            holder.recommendRootView.removeAllViews();
            for (int i = 0; i < hotPosts.list.size(); i++) {
                final GroupDetailEntity.HotPostsEntity hotPost = hotPosts.list.get(i);
                View convertView = LayoutInflater.from(activity).inflate(R.layout.recommend_item_view, null);
                TextView title = (TextView) convertView.findViewById(R.id.recomment_item_title);
                SimpleDraweeView img = (SimpleDraweeView) convertView.findViewById(R.id.recomment_item_image);

                Resources resources = activity.getResources();
                // Each image gets its own hierarchy with a 30 ms fade, 3 dp rounded corners, and
                // the default image as both placeholder and failure image.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(resources).setFadeDuration(30)
                        .setRoundingParams(RoundingParams.fromCornersRadius((float)ScreenUtils.dipToPx(3.0F)))
                        .setPlaceholderImage(resources.getDrawable(R.drawable.ic_imgload_default))
                        .setFailureImage(resources.getDrawable(R.drawable.ic_imgload_default))
                        .build();
                img.setHierarchy(hierarchy);
                if( hotPost.picUrls!=null&&hotPost.picUrls.size()>0){
                    img.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(img, hotPost.picUrls.get(0));
                }else{
                    img.setVisibility(View.GONE);
                }

                title.setText(hotPost.contentWithoutPics);

                // Without a schema URI, the post opens in a new detail screen; with one, an
                // ACTION_VIEW intent on that URI is started. Both paths report a click event, set
                // navigatingAway and use request code 200.
                convertView.findViewById(R.id.recommend_item_content).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("type", "click");
                        EventReporter.reportEventWithParams(PostDetailAdapter.this.activity, "forum_inter_recommend", params);

                        if(hotPost.schemaUri==null||hotPost.schemaUri.equals("")){
                            Intent intent0 = new Intent(PostDetailAdapter.this.activity, PostDetailActivity.class);
                            intent0.putExtra("", hotPost.id);
                            intent0.putExtra("request_from","post_recommend");
                            try {
                                intent0.putExtra("sessionData", java.net.URLEncoder.encode(hotPost.sessionData,"UTF-8"));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            intent0.putExtra("tbsignin", hotPost.isSignin);
                            PostDetailAdapter.this.activity.navigatingAway = true;
                            PostDetailAdapter.this.activity.startActivityForResult(intent0,200);
                        }else{
                            String schema = hotPost.schemaUri;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
                            intent.putExtra("request_from", "post_recommend");
                            try {

                                intent.putExtra("sessionData",
                                        URLEncoder.encode(hotPost.sessionData, "UTF-8"));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            PostDetailAdapter.this.activity.navigatingAway = true;
                            PostDetailAdapter.this.activity.startActivityForResult(intent,200);
                        }
                    }
                });

                // A show event is reported for each post every time the row binds, so scrolling
                // back to the row counts it again.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", "show");
                EventReporter.reportEventWithParams(activity, "forum_inter_recommend", params);

                holder.recommendRootView.addView(convertView);
            }
            // With a group attached, the group title and a more link to that group's post list are
            // shown; otherwise the more link is hidden.
            if (hotPosts.group != null) {
                holder.recommendTitle.setText(hotPosts.group.title);
                holder.recommendMoreView.setVisibility(View.VISIBLE);
                holder.recommendMoreTitle.setText("进入" + hotPosts.group.title + ">>");
                holder.recommendMoreView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("type", "click");
                        EventReporter.reportEventWithParams(PostDetailAdapter.this.activity, "forum_inter_recommend", params);


                        Intent intent0 = new Intent(PostDetailAdapter.this.activity, PostListActivity.class);
                        intent0.putExtra(PostListActivity.GROUP_ID_KEY, hotPosts.group.id + "");
                        intent0.putExtra("tbsignin", hotPosts.group.isSignin);
                        intent0.putExtra("request_from","post_recommend_more");
                        try {
                            intent0.putExtra("sessionData", java.net.URLEncoder.encode(hotPosts.group.sessionData,"UTF-8"));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        PostDetailAdapter.this.activity.navigatingAway = true;
                        PostDetailAdapter.this.activity.startActivityForResult(intent0,200);

                    }
                });
            } else {
                holder.recommendMoreView.setVisibility(View.GONE);
            }
            holder.recommendLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindLinks(View view,LinkLayout linkLayout,LinkLayout bottomLinkLayout, final PostDetailBaseItemEntity item) {
        // The content view's layout params are cast to RelativeLayout params, so that view must
        // sit inside a RelativeLayout. Links always come from the root entity, while clicks report
        // the passed item's id, or 0 when the item is null.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        PostDetailRootEntity rootItem = activity.getRootEntity();
        if (rootItem != null) {
            List<PostDetailBaseItemEntity.Link> postLinks = rootItem.getLinks();
            if (!StringFormatUtils.isEmpty(postLinks)) {
                layoutParams.topMargin = ScreenUtils.dipToPx(7.0F);
                view.setLayoutParams(layoutParams);
                linkLayout.setVisibility(View.VISIBLE);
                bottomLinkLayout.setVisibility(View.VISIBLE);
                linkLayout.setLayoutLinks(postLinks);
                linkLayout.setLinkItemClickLinstener(new LinkLayout.OnLinkItemClickListener() {
                    @Override
                    public void onLinkItemClick(LinkLayout.LinkModel model) {
                        onLinkClicked(model, item == null? 0: item.id);
                    }
                });
                bottomLinkLayout.setLayoutLinks(postLinks);
                bottomLinkLayout.setLinkItemClickLinstener(new LinkLayout.OnLinkItemClickListener() {
                    @Override
                    public void onLinkItemClick(LinkLayout.LinkModel model) {
                        onLinkClicked(model, item == null ? 0 : item.id);
                    }
                });
                return;
            }
        }
        // Without a root entity or without links, both link rows are hidden.
        linkLayout.setVisibility(View.GONE);
        bottomLinkLayout.setVisibility(View.GONE);
        layoutParams.topMargin = ScreenUtils.dipToPx(25.0F);
    }

    private void onLinkClicked(LinkLayout.LinkModel model, long postId) {
        // Records the click with the post and group ids, reports an analytics event, marks the
        // activity as navigating away and opens the link in the web view under its title.
        if (activity != null && model != null) {
            StatsRecorder.recordLinkClick(activity, 2, model.getLink(),
                    String.valueOf(postId), String.valueOf(activity.getGroupId()));
            EventReporter.reportEventLabel(activity, "post_link_click", "click");

            activity.navigatingAway = true;
            MineNavigator.getInstance().openWebViewWithType(activity, 18, model.getTitle(), model.getLink());
        }
    }

    /** reply */
    public void bindReplyButton(TextView replyButton, final PostDetailBaseItemEntity item) {
        // A root item ends up hidden on both branches. Only a non-root item gets the reply label
        // and a click that opens the reply input.
        if (isPostMode() && item.isRoot()) {
            replyButton.setVisibility(View.GONE);
        } else {
            if (!item.isRoot()) {
                replyButton.setText(ActivityUtils.getString(activity, R.string.reply));
                replyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openReply(item);
                    }
                });
            } else {
                replyButton.setVisibility(View.GONE);
            }
        }
    }

    /** vote */
    private void bindVote(VoteOptionLinearLayout voteLayout, final PostDetailBaseItemEntity item) {
        // Options show only for the root in post mode with at least one option. The layout
        // receives the options, whether the user already voted and the selected option, and taps
        // are forwarded to activity.vote.
        if (isPostMode() && item.isRoot()) {
            PostDetailRootEntity root = (PostDetailRootEntity) item;
            if (root.vote != null && root.vote.getVoteOptionsSize() > 0) {
                voteLayout.setVisibility(View.VISIBLE);
                voteLayout.bindOptions(root.vote.getVoteOptionList(), root.vote.alreadyVoted(), root.vote.selectedOption);
                voteLayout.setVoteOptionClickListener(new VoteOptionLinearLayout.OnVoteOptionClickListener() {
                    @Override
                    public void onOptionClick(View itemView, int groupPos, int childPosition) {
                        activity.vote(groupPos, childPosition);
                    }
                });
                return;
            }
        }
        // Clearing the listener keeps a recycled row from sending votes meant for an earlier
        // binding.
        voteLayout.setVisibility(View.GONE);
        voteLayout.setVoteOptionClickListener(null);
    }

    /** 添加到一楼 */
    private void bindAddToFirst(MostListView view, View parent) {
        if (parent == null) {
            return;
        }
        if (view == null) {
            return;
        }
        // A new adapter is built on every bind, but it is attached only when the tag changes. The
        // tag joins the list's hashCode with its count, so a hash of 12345 and 3 entries give
        // 123453, and an unchanged list keeps the adapter already attached.
        PostReplyAdapter adapter = createAddToFirstAdapter();
        if (adapter != null) {
            String randomTag = adapter.getItems().hashCode() + String.valueOf(adapter.getCount());
            String cacheTag = null;
            if ((cacheTag = (String) parent.getTag(R.id.tag_post_addtofirst)) == null ||
                    !cacheTag.equals(randomTag)) {
                view.setAdapter(adapter);
                adapter.setItemListener(this.activity.getReplyActionListener());
                parent.setTag(R.id.tag_post_addtofirst, randomTag);
            }
            // The list is shown only when it has entries. A null adapter or an empty list hides it
            // and detaches its adapter.
            if (adapter.getCount() > 0) {
                view.setVisibility(View.VISIBLE);
                return;
            }
          }
        view.setVisibility(View.GONE);
        view.setAdapter(null);
    }

    private PostReplyAdapter createAddToFirstAdapter() {
        // Requires a non-empty items list and add-to-first info in the activity's interaction
        // data. The entries come from the activity, while permission comes from this adapter's own
        // addToFirstInfo and is false when that is null.
        if (items != null && items.size() > 0) {
            if (activity.getInteraction() != null && activity.getInteraction().getAddToFirstInfo() != null) {
                List<PostDetailReplyEntity> addToFirstList
                        = activity.getInteraction().getAddToFirstInfo().getAddToFirstList();
                if (addToFirstList == null) {
                    return null;
                }
                return new PostReplyAdapter(activity, addToFirstList,
                        addToFirstInfo != null && addToFirstInfo.isAllowAddToFirst());
            }
        }
        return null;
    }

    /** dialog */
    private void bindReplyDialog(final Context context, ViewHolder holder, final PostDetailReplyEntity reply) {
        // more-options dialog
        holder.centerClickLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    // A new menu dialog is created on each tap and stored in replyDialog,
                    // replacing the previous one, so reportReply and openReply dismiss the latest
                    // dialog.
                    replyDialog = new PostReplyMenuDialog(context, reply, PostDetailAdapter.this);
                    replyDialog.show();
                }
        });
    }


    /**
     * 回复对话框
     */
    private void openReply(PostDetailBaseItemEntity item) {
        // Dismisses the menu dialog first, so replyDialog must exist. The activity's reply target
        // and parent id are set before the keyboard opens; the parent id is the item id for
        // replies and "0" for the root.
        replyDialog.dismiss();
        activity.replyTarget = item;
        activity.parentId = !item.isRoot() ? String.valueOf(item.id) : "0";

        try{
            // postFrom is URL-encoded in place on the activity; if encoding throws, the value is
            // left as it was.
            activity.postFrom = URLEncoder.encode(activity.postFrom,"UTF-8" );
        }catch(Exception e){

        }

        activity.sendFragment.openKeyboardInput();
    }

    public void updateThumbsUp(PostDetailReplyEntity replyEntity) {
        // Marks every entry with a matching id as liked and adds one to its count. A reply flagged
        // as hot is searched for in items; any other reply is searched for in replies. Only the
        // entities change, so the list must be refreshed to show the new state.
        if (replyEntity.isHotReply) {
            for (PostDetailBaseItemEntity reply : items) {
                if (reply.id == replyEntity.id) {
                    PostDetailReplyEntity replyToUpdate = (PostDetailReplyEntity) reply;
                    replyToUpdate.givenThumbsUp = true;
                    replyToUpdate.thumbsUpCount += 1;
                }
            }
        } else {
            for (PostDetailReplyEntity reply : replies) {
                if (reply.id == replyEntity.id) {
                    PostDetailReplyEntity replyToUpdate = reply;
                    replyToUpdate.givenThumbsUp = true;
                    replyToUpdate.thumbsUpCount += 1;
                }
            }
        }
    }

    public void updateAddedToFirst(PostDetailReplyEntity replyEntity) {

        // Copies the added-to-first state to every entry with the same id in both lists, so an id
        // present in both gets the same state in each.
        for (PostDetailBaseItemEntity reply : items) {
            if (reply.id == replyEntity.id) {
                PostDetailReplyEntity replyToUpdate = (PostDetailReplyEntity) reply;
                replyToUpdate.setAddedToFirst(replyEntity.isAddedToFirst());
            }
        }

        for (PostDetailReplyEntity reply : replies) {
            if (reply.id == replyEntity.id) {
                reply.setAddedToFirst(replyEntity.isAddedToFirst());
            }
        }
    }

    /** holder */
    private static class ViewHolder {
        /**
         * One holder type serves both root and reply rows. Each field is filled only by the layout
         * that contains it and stays null otherwise, so a bind helper should touch only the fields
         * set for its row type.
         */
        LinearLayout landLordBottom;
        // userinfo
        RelativeLayout userLayout;
        SimpleDraweeView userPortrait;
        TextView userName;
        UserLabelsView userLabels;
        ImageView vestIcon;
        ImageView ownerIcon;
        TextView floorText;
        TextView timeText;
        CheckBox likeButton;
        TextView likesText;
        TextView accDescText;

        PostContentView contentView;

        PlayerView playerView;
        BackgroudMediaPlayerView videoView;

        LinearLayout replyLayout;
        TextView userLineText;
        LinearLayout favFolderLayout;
        LinearLayout favListLayout;
        TextView favNumText;
        LinkLayout linkLayout;
        VoteOptionLinearLayout voteLayout;

        LinearLayout referenceLayout;
        TextView referenceUser;
        TextView referenceTime;
        EmojiTextView referenceContent;

        TextView replyButton;

        ImageView sortsIcon;
        TextView sortsShow;
        LinearLayout reportButton;

        MostListView refeedbackList;
        View littleGroupsLine;
        LinearLayout littleGroupLayout;

        LinearLayout recommendLayoutRoot;

        SimpleDraweeView jinghuaIcon;
        TextView seeCountText;
        TextView huifuCountText;
        TextView recommendTitle;
        TextView recommendMoreTitle;
        LinearLayout recommendLayout;
        LinearLayout recommendRootView;
        LinearLayout recommendMoreView;
        RelativeLayout dakaLayout;
        RelativeLayout huoche1Layout;
        RelativeLayout huoche2Layout;
        RelativeLayout huoche3Layout;
        TextView dakaTimes;
        ImageView dongHeartIcon;
        TextView huoche1Times;
        TextView huoche2Times;
        TextView huoche3Times;
        TextView huoche4Times;
        TextView huoche1Data;
        TextView huoche2Data;
        TextView huoche3Data;
        TextView huoche4Data;

        // jubao
        LinearLayout jubaoButton;
        TextView reportStatus;
        TextView reportReportStatus;
        TextView addTopText;

        LinkLayout bottomLinkLayout;
        NativeAdView gdtAdView;
        NativeAdView postAdView;


        // divider line
        View itemDivider;

        // show more button
        LinearLayout moreButton;
        LinearLayout centerClickLayout;

        // show more reply type label
        LinearLayout sepHotReply;
        LinearLayout sepAllReply;

        // add label hotreply& allreply
        RelativeLayout replyTopLayout;
        ImageView replyTopIcon;
        TextView replyTopText;

        // hot post icon
        SimpleDraweeView hotPostIcon;
        EllipTextView hotReplyContent;
    }

    /**
     * Passed to content views along with the row's post and group ids. onLinkFound reports a show
     * event for each link found, and onLinkOpen reports a click event.
     */
    private class ContentStatListener implements RichTextUtils.LinkCallback {

        private long postId;
        private long groupId;

        public ContentStatListener(long postId, long groupId) {
            this.postId = postId;
            this.groupId = groupId;
        }

        @Override
        public void onLinkFound(String target) {
            // statistics
            EventReporter.reportEventLabel(JcnApplication.getAppContext(), "forum_detail_link", "show");
        }

        @Override
        public void onLinkOpen(final String target) {
            EventReporter.reportEventLabel(JcnApplication.getAppContext(), "forum_detail_link", "click");

            // The click is recorded with StatsRecorder only when at least one id is positive; when
            // both are 0 or below, only the analytics event above is sent.
            if (postId <= 0 && groupId <= 0) {
                return;
            }
            StatsRecorder.recordLinkClick(activity, 1, target, String.valueOf(postId), String.valueOf(groupId));
        }

    }
}
