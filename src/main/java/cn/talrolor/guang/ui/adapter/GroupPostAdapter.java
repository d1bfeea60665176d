/*
 * Adapts a list of forum posts into rows of four layouts: vote posts, multimedia posts,
 * live-stream posts, and the default text/picture/check-in layout. createItemView and initItemView
 * inflate a row and cache its child views in a ViewHolder stored as the view's tag, and
 * prepareRecycledView reads that holder back for a reused row. bindItem then fills the row through
 * the shared viewHolder field, handing off to the vote, media, live, check-in and recommendation
 * binders by row type. A map of recommended hot-post blocks, filled by the owner through
 * putHotPosts, is checked against position + 2 to decide which rows show an inline recommendation
 * panel. Clicks open post, group or URI screens with startActivityForResult on the hosting
 * PostListActivity, always with request code 200.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.hers.business.util.UrlSigner;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.widget.text.NoLineClickSpan;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.group.GroupPostListView;
import cn.j.guang.ui.view.group.ListVideoLayout;
import cn.j.guang.ui.view.group.MultiMediaView;
import cn.j.guang.ui.view.group.VoteImgLinearLayout;
import cn.j.guang.ui.view.image.CachedDrawableSpan;
import cn.j.guang.ui.view.image.CountedImageView;
import cn.j.guang.ui.view.post.VoteOptionLinearLayout;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.ads.CommonNative;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 圈子内帖子列表的Adapter
 */
public class GroupPostAdapter extends BaseListAdapter<CommListEntity> {
    /**
     * Holder of the row currently being set up or bound; every bind helper reads this field, so
     * initItemView or prepareRecycledView must have run for the same row view just before
     * bindItem.
     */
    private ViewHolder viewHolder;
    /**
     * 推荐的置顶帖
     */
    private Map<Integer, GroupDetailEntity.HotPosts> hotPostsMap = new HashMap<>();

    public GroupPostAdapter(Context context, List<CommListEntity> dataList) {
        super(context, dataList);
    }

    /**
     * Stores a hot-post block under an index key; a row at position p shows the block stored under
     * p + 2, so index 5 appears under row 3, and a second put at the same index replaces the
     * first.
     */
    public void putHotPosts(Integer index, GroupDetailEntity.HotPosts hotPosts) {
        if (hotPostsMap != null) {
            hotPostsMap.put(index, hotPosts);
        }
    }

    /**
     * Removes every hot-post block, so no row shows a recommendation panel until new blocks are
     * put.
     */
    public void clearHotPosts() {
        if (hotPostsMap != null) {
            hotPostsMap.clear();
        }
    }

    /**
     * Owner list view that supplies the group type and live flag used to choose row types,
     * receives vote clicks, and holds the hasNewIts flag for the check-in animation; it may be
     * null, and every use checks for that.
     */
    private GroupPostListView groupCallback;

    public void setGroupCallback(GroupPostListView groupCallback) {
        this.groupCallback = groupCallback;
    }

    /**
     * Picks the layout from the row type returned by getItemViewType: 1 vote, 2 multimedia, 3
     * live, and any other value the default post layout.
     */
    @Override
    protected View createItemView(LayoutInflater paramLayoutInflater, int type) {
        View view =  null;
        if (type == 1){
        	view = paramLayoutInflater.inflate(R.layout.groups_vote_list_item, null);
        }
        else if(type == 2){
        	view = paramLayoutInflater.inflate(R.layout.circle_list_record_item, null);
        }
        else if(type == 3){
        	view = paramLayoutInflater.inflate(R.layout.circle_list_live_item, null);
        }
        else{
        	view = paramLayoutInflater.inflate(R.layout.circle_list_item, null);
        }
        return view;
    }

    /**
     * 根据类型初始化不同的视图
     */
    @Override
    protected void initItemView(View view, int type) {
        // A new holder is made for each inflated row, because its fields point at that row's own
        // child views.
        viewHolder = new ViewHolder();
        //初始化通用的视图控件
        initCommonViews(view, viewHolder);
        //初始化多媒体类型的控件
        if(type == 2){
        	initMediaViews(view);
            initRecommendViews(view);
        }
        //初始化投票类型
        else if (type == 1) {
            initVoteViews(view);
        }
        //初始化直播相关的控件
        else if(type == 3){
        	initLiveViews(view);
            initRecommendViews(view);
        }
        else {
        	//初始化帖子列表的图片区域
            initPicLayout(view);
            //初始化签到相关的视图
            initSigninViews(view);
            initRecommendViews(view);
        }
        // The tag is what prepareRecycledView reads back when this view is reused for another
        // position of the same type.
        view.setTag(viewHolder);
    }
    
	/**
	 * Multimedia rows hold both a right-side image area and a video area; bindMedia shows exactly
	 * one of them per post.
	 */
	private void initMediaViews(View view) {
		viewHolder.multiMediaView = (MultiMediaView) view.findViewById(R.id.multiplayerview);
		viewHolder.rightImgLayout = (View) view.findViewById(R.id.layout_right_img);
		viewHolder.listVideoLayout = (ListVideoLayout) view.findViewById(R.id.layout_list_video);
	}

    /**
     * 初始化通用的视图，标题，发帖人，发帖时间等
     */
    private void initCommonViews(View view, ViewHolder viewHolder) {
    	viewHolder.itemLayout = (ViewGroup) view.findViewById(R.id.layout_all);
        viewHolder.title = (LinkDraweeTextView) view.findViewById(R.id.title);
        viewHolder.userFace = (SimpleDraweeView) view.findViewById(R.id.username_face);
        viewHolder.userName = (TextView) view.findViewById(R.id.username);
        viewHolder.time = (TextView) view.findViewById(R.id.time);
        viewHolder.replyCount = (TextView) view.findViewById(R.id.replay_count);
        viewHolder.flowerText = (TextView) view.findViewById(R.id.groupdetail_item_flower_txt);
        viewHolder.thumbText = (TextView) view.findViewById(R.id.groupdetail_item_thumb_txt);
        viewHolder.newIcon = (View) view.findViewById(R.id.new_icon_circlelist);
        viewHolder.topSeparator= (View) view.findViewById(R.id.item_group_topsep_view);
        viewHolder.nativeAdView = (NativeAdView) view.findViewById(R.id.gdtadview);
    }

    /**
     * 初始化帖子列表的图片区域控件
     */
    private void initPicLayout(View view) {
        viewHolder.picLayout = (LinearLayout) view.findViewById(R.id.pic_layout);
    }

    /**
     * 初始化置顶视图
     */
    private void initRecommendViews(View view) {
        viewHolder.recommendRootView = (LinearLayout) view.findViewById(R.id.recommend_root_view);
        viewHolder.recommendMoreView = (LinearLayout) view.findViewById(R.id.recommand_more_view);
        viewHolder.recommendMoreTitle = (TextView) view.findViewById(R.id.recommand_more_title);
        viewHolder.recommendTitle = (TextView) view.findViewById(R.id.item_jiaochatuijian_title);
        viewHolder.recommendLayout = (LinearLayout) view.findViewById(R.id.recommend_layout);
    }

    /**
     * 初始化签到相关的视图
     */
    private void initSigninViews(View view) {
        viewHolder.signinLayout = (RelativeLayout) view.findViewById(R.id.layout_daka_list_all);
        viewHolder.signinTimes = (TextView) view.findViewById(R.id.tv_daka_times);
        viewHolder.train1Times = (TextView) view.findViewById(R.id.huoche1_times);
        viewHolder.train1Date = (TextView) view.findViewById(R.id.huoche1_data);
        viewHolder.train2Times = (TextView) view.findViewById(R.id.huoche2_times);
        viewHolder.train2Date = (TextView) view.findViewById(R.id.huoche2_data);
        viewHolder.train3Times = (TextView) view.findViewById(R.id.huoche3_times);
        viewHolder.train3Date = (TextView) view.findViewById(R.id.huoche3_data);
        viewHolder.train4Times = (TextView) view.findViewById(R.id.huoche4_times);
        viewHolder.train4Date = (TextView) view.findViewById(R.id.huoche4_data);
        viewHolder.heartImage = (ImageView) view.findViewById(R.id.donghua_heart);
        viewHolder.train1 = (RelativeLayout) view.findViewById(R.id.huoche_1);
        viewHolder.train2 = (RelativeLayout) view.findViewById(R.id.huoche_2);
        viewHolder.train3 = (RelativeLayout) view.findViewById(R.id.huoche_3);
    }
    
    /**
     * Runs after initCommonViews and overwrites title, userName, userFace and replyCount with the
     * live layout's own ids, so the later lookups are the ones kept; here the reply field shows
     * the thumbs-up count.
     */
    private void initLiveViews(View view){
    	viewHolder.title = (LinkDraweeTextView) view.findViewById(R.id.tv_title);
        viewHolder.userName = (TextView) view.findViewById(R.id.tv_user_name);
        viewHolder.userFace = (SimpleDraweeView) view.findViewById(R.id.dv_photo);
        viewHolder.liveCover = (SimpleDraweeView) view.findViewById(R.id.dv_live_cover);
        viewHolder.liveState = (TextView) view.findViewById(R.id.tv_live_state);
        viewHolder.replyCount = (TextView) view.findViewById(R.id.tv_favor);

    }

    /**
     * The vote layout also gets a video area, used only when a vote post has no pictures but is a
     * video.
     */
    private void initVoteViews(View view) {
        viewHolder.voteImgLayout = (VoteImgLinearLayout) view.findViewById(R.id.groups_vote_list_item_list_multiimg);
        viewHolder.voteOptionLayout = (VoteOptionLinearLayout) view.findViewById(R.id.groups_vote_list_item_list_multioption);
        viewHolder.voteImage = (SimpleDraweeView) view.findViewById(R.id.groups_vote_list_item_img);
        viewHolder.voteSpeakText = (TextView) view.findViewById(R.id.groups_vote_list_item_speak);
        viewHolder.listVideoLayout = (ListVideoLayout) view.findViewById(R.id.layout_list_video);
    }

    @Override
    protected void prepareRecycledView(View convertView) {
        // Reuses the holder cached by initItemView so the bind helpers write into the recycled
        // row's views instead of finding them again.
        viewHolder = (ViewHolder) convertView.getTag();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void bindItem(final CommListEntity bean, final int position, final int type) {
        // The title is reset to visible first, because a recycled row may have had it hidden by an
        // empty check-in text.
        viewHolder.title.setVisibility(View.VISIBLE);
        Resources res = JcnApplication.getInstance().getResources();
        // A post counts as already read when PostDetailDao has its id cached; read posts get the
        // grey title color and unread ones the normal font color.
        boolean isLooked = PostDetailDao.getInstance().isCached(UrlSigner.toLongSafe(bean.id + ""));
        viewHolder.title.setTextColor(res.getColor(isLooked ? R.color.grey_txt : R.color.common_font_color));
        
        // Live rows have their own binder and skip the ad, title-span and count logic below.
        if(type == 3){
        	bindLiveItem(bean, position);
        	return;
        }
        else{
        	// An ad row keeps the same layout but hides the post content, recommendation panel and
        	// separator and shows only the native ad view.
        	if (bean.postType == 1 && viewHolder.nativeAdView != null) {
				if (viewHolder.itemLayout != null) {
					viewHolder.itemLayout.setVisibility(View.GONE);
				}
				if (viewHolder.recommendLayout != null) {
					viewHolder.recommendLayout.setVisibility(View.GONE);
				}
				if (viewHolder.topSeparator != null) {
					viewHolder.topSeparator.setVisibility(View.GONE);
				}
				// The ad object is created once per entity and kept on the bean, so binding the
				// same position again reuses it.
				if (bean.getNativeAd() == null) {
					bean.setNativeAd(new CommonNative(bean,
							AdConfig.Area.list, position));
				}

				// Returning here leaves the post content hidden; the next non-ad bind of this view
				// makes itemLayout and topSeparator visible again below.
				viewHolder.nativeAdView.bindNativeAdRef(bean, 4);
				return;
			}
         }
        
        if (viewHolder.itemLayout != null) {
			viewHolder.itemLayout.setVisibility(View.VISIBLE);
		}
        
        if (viewHolder.topSeparator != null){
        	viewHolder.topSeparator.setVisibility(View.VISIBLE);
        }
        
        //初始化控件显示
        //标题部分,优先显示签到信息，没有的话显示普通帖子，如果都为空则隐藏
        String title = "";
        // For check-in posts the title is the check-in text, and an empty one hides the title
        // view; if the check-in data itself is null the title stays empty but visible.
        if (bean.isSignin) {
            if (bean.signin != null) {
                title = (bean.signin.content == null ? "" : bean.signin.content.pureText + "");
                if (TextUtils.isEmpty(title)) {
                    title = "";
                    viewHolder.title.setVisibility(View.GONE);
                }
            }
        } else {
            title = bean.contentWithoutPics;
        }
        if (!TextUtils.isEmpty(title)) {
            //去除多余的制表符、换行符
            title = Pattern.compile("\t|\r|\n").matcher(title).replaceAll("");
            // Long titles are cut only when a recommended group will be appended, to leave room
            // for its name; all tabs, CRs and LFs were just removed so the length counts only
            // printable text.
            if(title.length()>50 && bean.recommendGroup!=null && bean.recommendGroup.id>0 && bean.recommendGroup.title!=null){
              if(bean.essenceStatus==1||bean.recommendStatus==1) {
                // Essence or recommended posts keep 4 fewer characters: for a 60-character title
                // and group title "Cats" (4 chars) this keeps 36 characters here and 40 in the
                // other branch, then adds "...".
                title = title.substring(0, 40 - bean.recommendGroup.title.length()) + "...";
              } else {
                title = title.substring(0, 44 - bean.recommendGroup.title.length()) + "...";
              }
            }
            
            
        }
        if(type == 1){
        	// Vote rows never show the group link; the field is cleared on the bean itself, so it
        	// stays null for later binds of this entity too.
        	bean.recommendGroup = null;
        }
        
        // Without a recommended group this span is just the plain title; with one it is rebuilt
        // below as title + " group " + group title.
        SpannableString ss = new SpannableString(title);
        if (bean.recommendGroup != null && bean.recommendGroup.id > 0 && bean.recommendGroup.title != null) {
            final long longGroupid = bean.recommendGroup.id;
            
            // beforeSize marks where the appended text starts; span offsets below are counted from
            // it.
            int beforeSize = ss.length();
            
            final String titlestr = bean.recommendGroup.title;
            // With title "Hi" and group "Cats" the text is "Hi group Cats", 13 characters long.
            String ssstr = ss + " group " + titlestr;
            ss = new SpannableString(ssstr);

           //设置圈子图标
                Drawable d = getContext().getResources().getDrawable(R.drawable.guangchang_icon);
                // Bounds must be set before the drawable is used in a span, or it would be drawn
                // with zero size; here it is a 15dp square.
                d.setBounds(0, 0, ScreenUtils.dp2px(15), ScreenUtils.dp2px(15));

                int afterSize = ss.length();

                // Offsets beforeSize + 1 to beforeSize + 6 cover the five letters of "group", so
                // the icon replaces that word: in "Hi group Cats" that is 3 to 8.
                ss.setSpan(new CachedDrawableSpan(d), beforeSize + 1, beforeSize + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // setp points at the space before the group name: 13 - 4 - 1 = 8, so the click and
                // color spans cover " Cats" from 8 to 13.
                int setp = (afterSize - titlestr.length() - 1);

                //设置圈子名的点击事件
                ss.setSpan(new NoLineClickSpan(String.valueOf(longGroupid), new NoLineClickSpan.SpanClickListener() {

                    @Override
                    public void onSpanClick(View view, String s) {
                        // The span's text is the group id from NoLineClickSpan, parsed as a Uri
                        // and passed as a string extra to open that group's post list.
                        EventReporter.reportEventKeyValue(getContext(), "forum_list_littlegroup", "type", "click");
                        Uri uri = Uri.parse(s);
                        Intent intent = new Intent(getContext(), PostListActivity.class);
                        intent.putExtra(PostListActivity.GROUP_ID_KEY, uri + "");
                        intent.putExtra("request_from", "group_content_group");
                        // Needs the adapter's context to be a PostListActivity; the result comes
                        // back to that activity with request code 200.
                        getPostListActivity().startActivityForResult(intent, 200);
                    }
                }), setp, afterSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                //设置文本样式
                ss.setSpan(new ForegroundColorSpan(Color.rgb(188, 188, 188)), setp, afterSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The link movement method is needed for the click span to receive touches, and
                // long clicks are turned off so a press on the title does not start text
                // selection.
                viewHolder.title.setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
                viewHolder.title.setLongClickable(false);

            }

        // Post icon URLs are passed with the span text so the title view can draw them alongside
        // it.
        viewHolder.title.setSpannableWithImages(ss, bean.postIconUrls);
        viewHolder.title.setLongClickable(false);

        //显示新帖标签
        if (bean.newPostStatus == 5) {
            // Only newPostStatus 5 shows the new-post badge; any other value hides it, which also
            // clears a badge left on a recycled row.
            viewHolder.newIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newIcon.setVisibility(View.GONE);
        }
        //显示发帖时间
        viewHolder.time.setText(bean.dealTimeInfo + "");

        // Flower and thumbs-up counts are bound for all non-live rows, each hidden when its value
        // is zero or below.
        bindFlowerCount(bean);
        bindThumbsUpCount(bean);
        
        //根据帖子的类型加载相应的视图和数据
        if (type == 1) {
        	// Vote rows bind counts, name and pictures in bindVote; media rows also get the media
        	// area, and default rows get the check-in or picture area through bindSignin.
        	bindVote(bean, position);
        }
        else if(type == 2){
        	bindReplyAndRecommend(bean, position);
        	bindSignin(bean, position);
        	bindMedia(bean, ss,position);
        }
        else {
        	bindReplyAndRecommend(bean, position);
            bindSignin(bean, position);
        }
        
        //设置广告
        if(viewHolder.nativeAdView != null){
        	// Non-ad rows also get the entity bound to the ad view when the layout has one.
        	viewHolder.nativeAdView.bindNativeAdRef(bean, 4);
        }

    }
    
    /**
     * Videos hide the right-side image and play in the list video layout, which also receives the
     * already built title span; other posts show the multimedia view.
     */
    public void bindMedia(CommListEntity bean, Spannable content, int position){
    	if(bean.isVideo()){
    		viewHolder.rightImgLayout.setVisibility(View.GONE);
    		viewHolder.listVideoLayout.setVisibility(View.VISIBLE);
    		viewHolder.listVideoLayout.bindData(bean, content, bean.postIconUrls, 18);
    	}
    	else{
    		viewHolder.rightImgLayout.setVisibility(View.VISIBLE);
    		viewHolder.listVideoLayout.setVisibility(View.GONE);
    		viewHolder.multiMediaView.setData(bean);
    	}
		
	}
    
    /**
     * Live rows show the plain title text, without the group span, icons or line-break removal
     * used for other rows.
     */
    public void bindLiveItem(CommListEntity bean, int position){
    	if (!TextUtils.isEmpty(bean.title)) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(bean.title);
        } else {
            viewHolder.title.setVisibility(View.GONE);
        }
        Resources res = JcnApplication.getInstance().getResources();
        boolean isLooked = PostDetailDao.getInstance().isCached(UrlSigner.toLongSafe(bean.id + ""));
        viewHolder.title.setTextColor(res.getColor(isLooked ? R.color.grey_txt : R.color.common_font_color));
        ImageLoader.loadImage(viewHolder.userFace, bean.userHeadUrl);
        // An empty URL is loaded when there is no background picture, so a recycled row does not
        // keep the previous cover.
        String coverUrl="";
        if (bean.liveBackgroundPic != null && !TextUtils.isEmpty(bean.liveBackgroundPic.url)) {
            coverUrl=bean.liveBackgroundPic.url;
        }
        ImageLoader.loadImage(viewHolder.liveCover,coverUrl);
        // The label reads live only when the stream is on and is not a rerun; in every other case
        // it reads replay.
        String liveStateText=(bean.inLive && !bean.isRelive)?"直播":"回放";
        viewHolder.liveState.setText(liveStateText);
        viewHolder.replyCount.setText(bean.thumbupCount+"");
        viewHolder.userName.setText(bean.nickName);
        //显示推荐的置顶贴
        if(viewHolder.recommendLayout != null){
        	// The live layout only shows or hides the recommendation area and does not fill it;
        	// the lookup uses the same position + 2 key as bindReplyAndRecommend.
        	if (hotPostsMap.containsKey(position + 2)) {
            	viewHolder.recommendLayout.setVisibility(View.VISIBLE);
            } else {
            	viewHolder.recommendLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A count of zero or less hides the flower label, so rows without rewards take no space for
     * it.
     */
    private void bindFlowerCount(CommListEntity bean) {
        if (bean.rewardFlowerCount <= 0) {
            viewHolder.flowerText.setVisibility(View.GONE);
        } else {
            viewHolder.flowerText.setVisibility(View.VISIBLE);
            viewHolder.flowerText.setText(bean.rewardFlowerCount + "");
        }
    }

    /**
     * The label text comes from the entity's own formatted value, not from the raw count tested
     * here.
     */
    private void bindThumbsUpCount(CommListEntity bean) {
        if (bean.thumbsUpCountForRoot <= 0) {
            viewHolder.thumbText.setVisibility(View.GONE);
        } else {
            viewHolder.thumbText.setVisibility(View.VISIBLE);
            viewHolder.thumbText.setText(bean.getThumbsUpCountForRootText());
        }
    }

    /**
     * 初始化评论数和推荐帖子
     */
    private void bindReplyAndRecommend(final CommListEntity bean, final int position) {
        // A vote post shown in a non-vote row displays its total votes with the ranking icon; all
        // other posts show the reply count with the reply icon.
        int resId = R.drawable.reply;
        if (bean.isVote()) {
            viewHolder.replyCount.setText("" + bean.totalVote);
            resId = R.drawable.ltj_toupiaolb_paihang;
        } else {
            viewHolder.replyCount.setText(bean.reply + "");
        }
        Drawable replyDrawable = getContext().getResources().getDrawable(resId);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first.
        replyDrawable.setBounds(0, 0, replyDrawable.getMinimumWidth(), replyDrawable.getMinimumHeight());

        viewHolder.replyCount.setCompoundDrawables(replyDrawable, null, null, null);

        // The block for this row is the one stored under position + 2, matching the key used by
        // putHotPosts.
        if (hotPostsMap.containsKey(position + 2)) {
            final GroupDetailEntity.HotPosts hotPosts = hotPostsMap.get(position + 2);
            viewHolder.recommendLayout.setVisibility(View.VISIBLE);
            //填充热门帖子列表
            if (hotPosts.list != null && hotPosts.list.size() > 0) {
                // The list is rebuilt on each bind; clearing first stops items from piling up when
                // a recycled row is bound again.
                viewHolder.recommendRootView.removeAllViews();
                for (int i = 0; i < hotPosts.list.size(); i++) {
                    final GroupDetailEntity.HotPostsEntity entity = hotPosts.list.get(i);
                    // Each hot post gets its own inflated item showing its first picture, if any,
                    // and its text.
                    View recommand_item_view = LayoutInflater.from(getContext()).inflate(R.layout.recommend_item_view, null);
                    TextView title = (TextView) recommand_item_view.findViewById(R.id.recomment_item_title);
                    SimpleDraweeView image = (SimpleDraweeView) recommand_item_view.findViewById(R.id.recomment_item_image);
                    if (entity.picUrls != null && entity.picUrls.size() > 0) {
                        image.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(image, entity.picUrls.get(0));
                    } else {
                        image.setVisibility(View.GONE);
                    }
                    title.setText(entity.contentWithoutPics);
                    viewHolder.recommendRootView.addView(recommand_item_view);
                    // The click listener is on the item's content view, not the whole item, and
                    // opens the post through openRecommendPost.
                    recommand_item_view.findViewById(R.id.recommend_item_content).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            EventReporter.reportEventKeyValue(getContext(), "forum_inter_recommend", "type", "click");
                            openRecommendPost(entity);
                        }
                    });
                    // A show event is reported for every item on every bind, so scrolling a row
                    // back into view counts again.
                    EventReporter.reportEventKeyValue(getContext(), "forum_inter_recommend", "type", "show");
                }

            }
            //填充其他推荐到的圈子信息
            if (hotPosts.group != null && !hotPosts.group.equals("")) {
                // The more-view names the recommended group and opens it through openGroupMore;
                // without a group it is hidden.
                viewHolder.recommendMoreView.setVisibility(View.VISIBLE);
                viewHolder.recommendMoreTitle.setText("进入" + hotPosts.group.title + ">>");
                viewHolder.recommendTitle.setText(hotPosts.group.title);
                viewHolder.recommendMoreView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventReporter.reportEventKeyValue(getContext(), "forum_inter_recommend", "type", "click");
                        openGroupMore(hotPosts);
                    }
                });
            } else {
                viewHolder.recommendMoreView.setVisibility(View.GONE);
            }
        } else if (hotPostsMap.containsKey(position + 2)) {
            viewHolder.recommendLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.recommendLayout.setVisibility(View.GONE);
        }

        viewHolder.recommendLayout.setOnClickListener(new View.OnClickListener() {
            //点击推荐贴栏目
            @Override
            public void onClick(View v) {
               
            }
        });

    }

    /**
     * 打开推荐的帖子
     */
    private void openRecommendPost(GroupDetailEntity.HotPostsEntity entity) {

        // A post with a schema URI opens through an ACTION_VIEW intent for that URI; without one
        // it opens PostDetailActivity directly.
        if (!TextUtils.isEmpty(entity.schemaUri)) {
            String schemeUri = entity.schemaUri;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUri));
                intent.putExtra("request_from", "group_recommend");

                if (!TextUtils.isEmpty(entity.sessionData)) {
                    // Session data is URL-encoded as UTF-8 before being attached, so it travels as
                    // one escaped string.
                    intent.putExtra("sessionData", URLEncoder.encode(entity.sessionData, "UTF-8"));
                }
                getPostListActivity().startActivityForResult(intent, 200);
            } catch (ClassCastException ex) {
                // A ClassCastException from starting the activity, including from the context cast
                // in getPostListActivity, is handled by clearing the cache in KeyboardUtils; no
                // screen opens in that case.
                KeyboardUtils.clearArrayMapCache();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {

            Intent intent = new Intent(getContext(), PostDetailActivity.class);
            intent.putExtra("", entity.id);
            intent.putExtra("tbsignin", entity.isSignin);
            intent.putExtra("request_from", "group_recommend");
            try {
                if (entity.sessionData != null) {
                    intent.putExtra("sessionData", URLEncoder.encode(entity.sessionData, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Both branches report back to the list activity with request code 200, the same code
            // used by the group-link and more-group launches.
            getPostListActivity().startActivityForResult(intent, 200);
        }
    }

    /**
     * 打开置顶帖里面的推荐圈子
     */
    private void openGroupMore(GroupDetailEntity.HotPosts hotPosts) {
        // Opens the recommended group's post list with its id, check-in flag and encoded session
        // data; the caller only reaches this when hotPosts.group is non-null.
        Intent intent = new Intent(getContext(), PostListActivity.class);
        intent.putExtra(PostListActivity.GROUP_ID_KEY, hotPosts.group.id + "");
        intent.putExtra("tbsignin", hotPosts.group.isSignin);
        intent.putExtra("request_from", "group_recommend_more");
        try {
            if (hotPosts.group.sessionData != null) {
                intent.putExtra("sessionData", URLEncoder.encode(hotPosts.group.sessionData, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        getPostListActivity().startActivityForResult(intent, 200);
    }

    /**
     * Check-in posts show the check-in panel and hide pictures, and their name comes from
     * item.user; multimedia posts set only face and name; all other posts hide the check-in panel
     * and show up to three pictures.
     */
    private void bindSignin(final CommListEntity item, final int position) {
        if (item.isSignin) {
            viewHolder.signinLayout.setVisibility(View.VISIBLE);
            viewHolder.picLayout.setVisibility(View.GONE);
            if (item.user != null) {
                ImageLoader.loadImage(viewHolder.userFace, item.user.headUrl);
                bindUserName(viewHolder.userName, item, true);
            }
            if (item.signin != null) {
                // Each label reads recent count over total times; with recent1 = 2 and times = 3
                // the first label reads "2/3".
                String huoche1 = item.signin.recent1 + "/" + item.signin.times;
                String huoche2 = item.signin.recent2 + "/" + item.signin.times;
                String huoche3 = item.signin.recent3 + "/" + item.signin.times;
                String huoche4 = item.signin.recent4 + "/" + item.signin.times;
                viewHolder.train1Times.setText(huoche1);
                viewHolder.train2Times.setText(huoche2);
                viewHolder.train3Times.setText(huoche3);
                viewHolder.train4Times.setText(huoche4);

                // Dates are set for the first three trains only: three days ago, two days ago and
                // yesterday; the fourth date label is left as it is.
                viewHolder.train1Date.setText(StringFormatUtils.getDateBeforeThreeDays());
                viewHolder.train2Date.setText(StringFormatUtils.getDateBeforeTwoDays());
                viewHolder.train3Date.setText(StringFormatUtils.getYesterdayDate());
                viewHolder.signinTimes.setText("共打卡 " + item.signin.total + " 次");

                // A train turns green when that day's recent count is above zero and grey at zero
                // or below.
                if (item.signin.recent1 > 0) {
                    viewHolder.train1.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    viewHolder.train1.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

                if (item.signin.recent2 > 0) {
                    viewHolder.train2.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    viewHolder.train2.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

                if (item.signin.recent3 > 0) {
                    viewHolder.train3.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    viewHolder.train3.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

                // The heart animation plays only on the first row and only while the owner's
                // hasNewIts is set; the listener clears that flag when the animation ends.
                if (position == 0 && groupCallback != null && groupCallback.hasNewIts) {
                    viewHolder.heartImage.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.daka_anim);
                    animation.setAnimationListener(new DakaAnimationListener(viewHolder.heartImage));
                    viewHolder.heartImage.startAnimation(animation);
                }
            }
        } else if(item.isMultimedia()){
        	// Multimedia rows leave the check-in and picture views alone because their layout is
        	// not read for them.
        	ImageLoader.loadImage(viewHolder.userFace, item.userHeadUrl);
            bindUserName(viewHolder.userName, item, false);
        }
        else {
            //非签到帖隐藏签到视图，显示帖子图片
            ImageLoader.loadImage(viewHolder.userFace, item.userHeadUrl);
            bindUserName(viewHolder.userName, item, false);
            viewHolder.signinLayout.setVisibility(View.GONE);
            ArrayList<ImgEntity> picUrls = item.imgInfoList;

            // A post with no pictures hides the picture row; the multimedia test is false here
            // since multimedia posts take the branch above.
            if (!StringFormatUtils.isListEmpty(picUrls) && !item.isMultimedia()) {
                viewHolder.picLayout.removeAllViews();
                viewHolder.picLayout.setVisibility(View.VISIBLE);
                int size = picUrls.size();
                Context context = getContext();
                int imagSize = getImageSize();
                //设置每个图片尺寸的样式
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imagSize, imagSize);
                imageLayoutParams.setMargins(0, 0, ScreenUtils.dp2px(10), 0);
                // The first two pictures are plain images with a 10dp right margin; the third
                // shows the total count, and pictures after it are not shown, so 5 pictures give
                // two plain images and a third labelled 5.
                for (int i = 0; i < size; i++) {
                    ImgEntity imgEntity = picUrls.get(i);
                    String url = imgEntity.url;
                    String type = imgEntity.type;

                    if (i < 2) {
                        //初始化前两张图片
                        SimpleDraweeView draweeView = new SimpleDraweeView(context, ImageLoader.buildDefaultHierarchy(context));
                        draweeView.setLayoutParams(imageLayoutParams);
                        ImageLoader.loadImage(draweeView, url, type);
                        viewHolder.picLayout.addView(draweeView);
                    } else if (i == 2) {
                        //初始化第三张图片
                        CountedImageView countedImageView = new CountedImageView(context);
                        // The third image has no margin since nothing follows it in the row.
                        countedImageView.setLayoutParams(new LinearLayout.LayoutParams(imagSize, imagSize));
                        countedImageView.setText(size);
                        countedImageView.setHierarchy(ImageLoader.buildDefaultHierarchy(context));
                        countedImageView.loadImage(url, type);
                        viewHolder.picLayout.addView(countedImageView);
                    } 
                }
            } else {
                viewHolder.picLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 帖子列表中每张图片的尺寸
     */
    private int getImageSize() {
        // Three images share the screen width minus 50dp: on a 1080px screen where 50dp is 150px
        // each image is 930 / 3 = 310px square.
        float allWight = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(50);
        return (int) (allWight / 3);
    }

    /**
     * Caps the name width so the counts and time on the same line fit: each character of the
     * formatted vote or reply count, the flower count and the time text reserves 12dp.
     */
    public void bindUserName(TextView mUsernameTV, CommListEntity listData, boolean isSignin, boolean isVote) {
        int w = ScreenUtils.dp2px(12) * StringFormatUtils.formatCount(isVote ? listData.totalVote : listData.reply).length();
        w += ScreenUtils.dp2px(12) * StringFormatUtils.formatCount(listData.rewardFlowerCount).length();
        w += ScreenUtils.dp2px(12) * listData.dealTimeInfo.length();

        // With 2, 1 and 5 such characters w is 8 × 12dp = 96dp, so the name may use the screen
        // width minus 226dp.
        int width = (int) (ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(130)) - (w);
        mUsernameTV.setMaxWidth(width);
        // Check-in posts take the nickname from the attached user object; the other posts use the
        // nickname on the entity.
        if (isSignin) {
            mUsernameTV.setText(listData.user.nickName);
        } else {
            mUsernameTV.setText(listData.nickName);
        }
    }

    /**
     * Uses the reply count for the width estimate, as for a non-vote post.
     */
    public void bindUserName(TextView mUsernameTV, CommListEntity listData, boolean isSignin) {
        bindUserName(mUsernameTV, listData, isSignin, false);
    }

    /**
     * Binds a vote row: the total-vote count, the option list, the voter and either a video, a
     * single large picture or a picture grid.
     */
    private void bindVote(final CommListEntity bean, int position) {
        viewHolder.replyCount.setText("" + bean.totalVote);
        // After voting the speak text takes the place of the vote count.
        if (bean.alreadyVoted()) {
            viewHolder.voteSpeakText.setVisibility(View.VISIBLE);
            viewHolder.replyCount.setVisibility(View.GONE);
        } else {
            viewHolder.voteSpeakText.setVisibility(View.GONE);
            viewHolder.replyCount.setVisibility(View.VISIBLE);
        }

        // Options are drawn with the voted state and the chosen option, so a voted post shows its
        // selection.
        viewHolder.voteOptionLayout.bindOptions(bean.getVoteOptionList(), bean.alreadyVoted(), bean.selectedOption);

        //投票事件
        viewHolder.voteOptionLayout.setVoteOptionClickListener(new VoteOptionLinearLayout.OnVoteOptionClickListener() {
            @Override
            public void onOptionClick(View option, int imgIndex, int selectIndex) {
                // A vote click passes the image index, the selected option and the post to the
                // owner list view, which handles the vote itself.
                if (groupCallback != null) {
                    groupCallback.vote(imgIndex, selectIndex, bean);
                }
            }
        });

        ImageLoader.loadImage(viewHolder.userFace, bean.userHeadUrl);
        bindUserName(viewHolder.userName, bean, false, true);

        List<String> picUrls = bean.picUrls;
        // No pictures means the vote row shows either the video with no title span and no icons,
        // or neither media view.
        if (StringFormatUtils.isListEmpty(picUrls)) {
            viewHolder.voteImage.setVisibility(View.GONE);
            viewHolder.voteImgLayout.setVisibility(View.GONE);
            if(bean.isVideo()){
        	   viewHolder.listVideoLayout.setVisibility(View.VISIBLE);
        	   viewHolder.listVideoLayout.bindData(bean, null, null, 18);
           } else {
        	   viewHolder.listVideoLayout.setVisibility(View.GONE);
           }
        } else {
        	viewHolder.listVideoLayout.setVisibility(View.GONE);
            if (picUrls.size() == 1) {
                viewHolder.voteImage.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = viewHolder.voteImage.getLayoutParams();
                // A single picture is given a height of the screen width minus 36dp, about the
                // width it is shown at.
                layoutParams.height = (int) ScreenUtils.getScreenWidth() - ActivityUtils.dip2px(getContext(), 36);
                viewHolder.voteImage.setLayoutParams(layoutParams);

                ImageLoader.loadImage(viewHolder.voteImage, picUrls.get(0));
                viewHolder.voteImgLayout.setVisibility(View.GONE);
            } else {
                // Two or more pictures go to the grid layout and the single image is hidden.
                viewHolder.voteImage.setVisibility(View.GONE);
                viewHolder.voteImgLayout.setVisibility(View.VISIBLE);
                viewHolder.voteImgLayout.setVoteImgProperties(bean.picUrls);
            }
        }
    }

    /**
     * Casts the adapter's context, so every launch from this adapter needs the adapter to be built
     * with a PostListActivity.
     */
    private PostListActivity getPostListActivity() {
        return (PostListActivity) getContext();
    }

    /**
     * Reporting false makes the list ask the adapter whether each row is enabled instead of
     * treating all rows as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Caches the child views of one row; which fields are filled depends on the row type, and
     * fields not looked up for that type stay null.
     */
    public static class ViewHolder {
		LinkDraweeTextView title;
	    SimpleDraweeView userFace;
	    TextView userName;
	    TextView time;
	    TextView replyCount;
	    LinearLayout picLayout;
	    LinearLayout recommendLayout;
	    LinearLayout recommendRootView;
	    TextView recommendMoreTitle;
	    LinearLayout recommendMoreView;
	    View newIcon;
	    TextView recommendTitle;
	    RelativeLayout signinLayout;
	    TextView signinTimes;
	    TextView train1Times;
	    TextView train2Times;
	    TextView train3Times;
	    TextView train4Times;
	    TextView train1Date;
	    TextView train2Date;
	    TextView train3Date;
	    TextView train4Date;
	    ImageView heartImage;
	    RelativeLayout train1;
	    RelativeLayout train2;
	    RelativeLayout train3;
	    SimpleDraweeView liveCover;
	    TextView liveState;
	    VoteImgLinearLayout voteImgLayout;
	    VoteOptionLinearLayout voteOptionLayout;
	    SimpleDraweeView voteImage;
	    TextView voteSpeakText;
	    TextView flowerText;
	    TextView thumbText;
	    NativeAdView nativeAdView;
	    ViewGroup itemLayout;
	    MultiMediaView multiMediaView;
	    View rightImgLayout;
	    ListVideoLayout listVideoLayout;
	    
	    View topSeparator;
    }
	/**
	 * Declares five view types while getItemViewType returns only 0 to 3, so every returned type
	 * falls within the declared range.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	/**
	 * The vote type needs a group of type 2 and a vote post; multimedia wins over live, and in a
	 * live group every other post is drawn as a live row.
	 */
	@Override
	public int getItemViewType(int position) {
		//投票
		if (groupCallback != null && groupCallback.getGroupType() == 2 && getItem(position).isVote()) {
			return 1;
		}
		else if(getItem(position).isMultimedia()){
			return 2;
		}
		else if(groupCallback != null && groupCallback.isLive()){
			return 3;
		}
		return 0;
	}

    /**
     * Shows the check-in heart for the length of the animation and then hides it again.
     */
    private class DakaAnimationListener implements Animation.AnimationListener {

        View view;

        public DakaAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        /**
         * Clearing hasNewIts on the owner stops the heart from playing again when the first row is
         * bound later.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
            if (groupCallback != null) {
                groupCallback.hasNewIts = false;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

}
