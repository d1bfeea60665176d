/*
 * Binds each post in a feed list to a row view. Each row's views are looked up once into a
 * ViewHolder kept in the row's tag. bindItem then fills them from a CommListEntity through helpers
 * for title, counts, pictures, header and media. Every helper writes through the single shared
 * holder field, so that field must point at the row being bound before bindItem runs. Signin posts
 * show a progress strip instead of thumbnails. Names, group names and avatars carry click handlers
 * that open a user centre or a group post list, and isSelf switches the author label to the
 * localized "me" text.
 */
package cn.jalrevik.guang.ui.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.widget.text.NoLineClickSpan;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.j.guang.ui.view.group.ListVideoLayout;
import cn.j.guang.ui.view.group.MultiMediaView;
import cn.j.guang.ui.view.image.CountedImageView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.group.CommListEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostListAdapter extends BaseListAdapter<CommListEntity> {
    /**
     * Holder of the row currently being set up or bound. initItemView creates it and
     * prepareRecycledView restores it from the view tag; every bind helper reads it instead of
     * taking it as a parameter.
     */
    private ViewHolder holder;
    /**
     * When true, the author is shown as the "me" string, and the nickname gets the right-margin
     * resource on its right side instead of the left one.
     */
    private boolean isSelf;

    public PostListAdapter(Context context, List<CommListEntity> datas, boolean isSelf) {
        super(context, datas);
        this.isSelf = isSelf;
    }

    /**
     * Appends to the adapter's own list in place. If getItems() returns null the items are
     * dropped. No change notification is sent here, so the caller must refresh the list.
     */
    public void addItems(List<CommListEntity> items) {
        List<CommListEntity> datas = getItems();
        if (datas != null) {
            datas.addAll(items);
        }
    }

    public void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    @Override
    protected void initItemView(View rootView, int position) {
        // A fresh holder for each inflated row, stored as the tag so a recycled row can get its
        // own holder back in prepareRecycledView.
        holder = new ViewHolder();
        bindViews(rootView, holder);
        // bindSigninViews writes through the holder field rather than a parameter, so it must run
        // after holder is assigned above.
        bindSigninViews(rootView);
        rootView.setTag(holder);
    }

    private void bindViews(View rootView, ViewHolder holder) {
        holder.bigHeader = (SimpleDraweeView) rootView
                .findViewById(R.id.my_infocenter_listitem_bigheader);
        holder.header = (SimpleDraweeView) rootView.findViewById(R.id.feed_list_item_header);
        holder.nicknameText = (TextView) rootView
                .findViewById(R.id.my_infocenter_listitem_nickname);
        holder.flowerText = (TextView) rootView.findViewById(R.id.groupdetail_item_flower_txt);
        holder.titleText = (LinkDraweeTextView) rootView.findViewById(R.id.title);
        holder.rightImgLayout = rootView.findViewById(R.id.layout_right_img);
        holder.videoLayout = (ListVideoLayout) rootView.findViewById(R.id.layout_list_video);
        holder.timeText = (TextView) rootView.findViewById(R.id.time);
        holder.replyCountText = (TextView) rootView.findViewById(R.id.replay_count);
        // 点赞数量
        holder.thumbUpText = (TextView) rootView.findViewById(R.id.groupdetail_item_thumb_txt);
        holder.newIcon = rootView.findViewById(R.id.new_icon_circlelist);
        holder.multiMediaView = (MultiMediaView) rootView.findViewById(R.id.multiplayerview);
    }

    private void bindSigninViews(View rootView) {
        holder.picLayout = (LinearLayout) rootView.findViewById(R.id.pic_layout);
        holder.signinLayout = (RelativeLayout) rootView.findViewById(R.id.layout_daka_list_all);
        holder.signinTotalText = (TextView) rootView.findViewById(R.id.tv_daka_times);
        holder.huoche1TimesText = (TextView) rootView.findViewById(R.id.huoche1_times);
        holder.huoche1DataText = (TextView) rootView.findViewById(R.id.huoche1_data);
        holder.huoche2TimesText = (TextView) rootView.findViewById(R.id.huoche2_times);
        holder.huoche2DataText = (TextView) rootView.findViewById(R.id.huoche2_data);
        holder.huoche3TimesText = (TextView) rootView.findViewById(R.id.huoche3_times);
        holder.huoche3DataText = (TextView) rootView.findViewById(R.id.huoche3_data);
        holder.huoche4TimesText = (TextView) rootView.findViewById(R.id.huoche4_times);
        holder.huoche4DataText = (TextView) rootView.findViewById(R.id.huoche4_data);
        holder.huoche1Layout = (RelativeLayout) rootView.findViewById(R.id.huoche_1);
        holder.huoche2Layout = (RelativeLayout) rootView.findViewById(R.id.huoche_2);
        holder.huoche3Layout = (RelativeLayout) rootView.findViewById(R.id.huoche_3);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        // Inflating with a null parent drops the layout_* attributes of the root of
        // feed_list_item, so the list gives the row default layout params.
        return inflater.inflate(R.layout.feed_list_item, null);
    }

    @Override
    protected void prepareRecycledView(View rootView) {
        // Without this the holder field would still point at the previously bound row, and
        // bindItem would write into the wrong views.
        holder = (ViewHolder) rootView.getTag();
    }

    @Override
    protected void bindItem(final CommListEntity entity, int position, int extra) {
        //在状态列表中，默认显示标题
        holder.titleText.setVisibility(View.VISIBLE);
        // Starts empty, so a signin post whose signin block is null ends with an empty title while
        // the title view stays visible.
        String content = "";
        if (entity.isSignin) {
            //打卡类型的帖子，内容显示打卡的内容。如果打卡帖子没有填写任何文字内容，那么现在列表中就无需显示内容了
            if (entity.signin != null) {
                if (entity.signin.content == null) {
                    content = "";
                } else {
                    content = content + entity.signin.content.pureText;
                }
                // A signin post with no text hides the title view. It reappears on the next bind
                // because every bind starts by making it visible.
                if (TextUtils.isEmpty(content)) {
                    content = "";
                    holder.titleText.setVisibility(View.GONE);
                }
            }
        } else {
            //普通的帖子
            content = entity.contentWithoutPics;
        }
        // Tabs, carriage returns and newlines are removed rather than replaced by spaces, so
        // "a\nb" becomes "ab".
        Pattern p = Pattern.compile("\t|\r|\n");
        Matcher m = p.matcher(content);
        // 去除制表符和回车换行
        content = m.replaceAll("");
        // Long content beside a recommended group is cut to make room for the group title. With a
        // 6-character group title, 60 characters of content become 34 characters plus "..." for
        // essence or recommended posts (40 − 6), and 38 plus "..." otherwise (44 − 6). Content of
        // 50 characters or fewer is never cut.
        if (content.length() > 50 && entity.recommendGroup != null && entity.recommendGroup.id > 0
                && entity.recommendGroup.title != null) {
            if (entity.essenceStatus == 1 || entity.recommendStatus == 1) {
                content = content.substring(0,
                        (40 - entity.recommendGroup.title.length())) + "...";
            } else {
                content = content.substring(0,
                        (44 - entity.recommendGroup.title.length())) + "...";
            }
        }
        // Only status 5 shows the new-post icon. Any other value hides it, so a recycled row does
        // not keep it.
        if (entity.newPostStatus == 5) {
            holder.newIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newIcon.setVisibility(View.GONE);
        }
        holder.timeText.setText((null == entity.dealTimeInfo) ? ""
                : entity.dealTimeInfo);
        // Each helper below sets both the visibility and the content of its views, since a
        // recycled row may still show another post's state.
        bindTitle(entity, content);
        bindRewardCount(entity);
        bindThumbsUp(entity);
        setCountAndIcon(entity, position);
        bindPictures(entity, position);
        bindHeader(entity, position);
        bindMedia(entity, content);
    }

    /**
     * Video posts hide the right image area and show the video layout, bound with the cleaned
     * content. Other posts show the right image area; competition posts always show the multimedia
     * view, and the rest defer to bindMultimedia.
     */
    public void bindMedia(CommListEntity entity, String content) {
        if (entity.isVideo()) {
            holder.rightImgLayout.setVisibility(View.GONE);
            holder.videoLayout.setVisibility(View.VISIBLE);
            holder.videoLayout.bindData(entity, content, entity.postIconUrls, 25);
        } else {
            holder.rightImgLayout.setVisibility(View.VISIBLE);
            holder.videoLayout.setVisibility(View.GONE);
            if (entity.isCompetitionPost()) {
                holder.multiMediaView.setVisibility(View.VISIBLE);
                holder.multiMediaView.setData(entity);

            } else {
                bindMultimedia(entity);
            }
        }
    }

    public void bindMultimedia(CommListEntity entity) {
        if (entity.isMultimedia()) {
            holder.multiMediaView.setVisibility(View.VISIBLE);
            holder.multiMediaView.setData(entity);
        } else {
            holder.multiMediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the nickname margins according to isSelf, gives the nickname view a clickable span
     * text, and shows exactly one of the two avatar views.
     */
    private void bindHeader(final CommListEntity entity, int postion) {
        final Resources resources = getContext().getResources();
        int marginLeft = (int) resources.getDimension(R.dimen.myinfocenter_item_actiontxt_marginleft);
        int marginRight = (int) resources.getDimension(R.dimen.myinfocenter_item_actiontxt_marginright);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) holder.nicknameText.getLayoutParams();
        if (isSelf) {
            layoutParams.setMargins(marginLeft, 0, marginRight, 0);
        } else {
            layoutParams.setMargins(marginLeft, 0, marginLeft, 0);
        }

        holder.nicknameText.setLongClickable(false);
        // LinkMovementMethod routes taps on the NoLineClickSpan ranges to their listeners. Without
        // it the spans would draw but never receive clicks.
        holder.nicknameText.setMovementMethod(LinkMovementMethod.getInstance());

        holder.nicknameText.setText(buildContentText(entity, resources));

        // messageType 1 shows the small group avatar. All other types show the author's avatar in
        // the big header view.
        if (entity.messageType == 1) {
            holder.header.setVisibility(View.VISIBLE);
            holder.bigHeader.setVisibility(View.GONE);
            ImageLoader.loadImage(holder.header, entity.groupHeadUrl);
        } else {//默认加载用户的头像
            holder.bigHeader.setVisibility(View.VISIBLE);
            holder.header.setVisibility(View.GONE);
            ImageLoader.loadImage(holder.bigHeader, entity.userHeadUrl);
        }

        // The listener checks messageType again at click time. It opens the group for type 1 and
        // the author's user centre otherwise.
        holder.bigHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (entity.messageType == 1) {
                    openGroup(entity, entity.fromGroupId);
                } else {
                    openUserProfile(entity.userId);
                }
            }
        });

    }

    /**
     * Only the displayed text is replaced. The click span in buildContentText still opens
     * entity.userId.
     */
    private String getDisplayName(String realName) {
        if (isSelf) {
            //自己的内容显示为“我”
            return ActivityUtils.getString(getContext(), R.string.me);
        }
        return realName;
    }

    /**
     * For messageType 1, builds "<group> <title>". Otherwise builds "<name>", then " 在 <group>"
     * when the group id is positive and its name non-empty, then " 给 <target user>" under the same
     * rule, then " <title>". Nickname A, group G and title T give "A 在 G T", with A and G each
     * clickable.
     */
    private SpannableStringBuilder buildContentText(final CommListEntity entity, Resources resources) {
        int color = resources.getColor(R.color.vote_button_normal);
        SpannableStringBuilder ssb = null;
        if (entity.messageType == 1) {
            ssb = new SpannableStringBuilder();
            appendGroupName(ssb, entity, color);
            ssb.append(" ").append(entity.title);
        } else {
            String nickname = getDisplayName(entity.nickName);
            ssb = new SpannableStringBuilder(nickname);
            NoLineClickSpan.SpanClickListener listener = new NoLineClickSpan.SpanClickListener() {
                @Override
                public void onSpanClick(View widget, String span) {
                    openUserProfile(entity.userId);
                }
            };
            NoLineClickSpan span = new NoLineClickSpan(entity.nickName, color, listener);
            // Exclusive-exclusive bounds keep text appended later out of this span, so only the
            // name itself is clickable.
            ssb.setSpan(span, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (entity.fromGroupId > 0 && !TextUtils.isEmpty(entity.fromGrouName)) {
                ssb.append(" 在 ");
                appendGroupName(ssb, entity, color);
            }
            if (entity.forUserId > 0 && !TextUtils.isEmpty(entity.forUserName)) {
                ssb.append(" 给 ");
                // start is taken before appending, so the span covers just the target user's name
                // and not the " 给 " separator.
                int start = ssb.length();
                ssb.append(entity.forUserName);
                NoLineClickSpan noTextSpan = new NoLineClickSpan(entity.forUserName, color,
                        new NoLineClickSpan.SpanClickListener() {

                            @Override
                            public void onSpanClick(View widget, String span) {
                                openUserProfile(entity.forUserId);
                            }
                        });
                ssb.setSpan(noTextSpan, start, ssb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ssb.append(" ").append(entity.title);
        }
        return ssb;
    }

    /**
     * Appends entity.fromGrouName and makes just that range open the group with
     * entity.fromGroupId.
     */
    private void appendGroupName(SpannableStringBuilder ssb, final CommListEntity entity, int color) {

        int begin = ssb.length();
        ssb.append(entity.fromGrouName);
        NoLineClickSpan span = new NoLineClickSpan(entity.fromGrouName, color, new NoLineClickSpan.SpanClickListener() {

            @Override
            public void onSpanClick(View widget, String span) {
                openGroup(entity, entity.fromGroupId);
            }
        });
        ssb.setSpan(span, begin, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openUserProfile(long userId) {
        // Ids of zero or below are ignored, so a tap on a row without a real user does nothing.
        if (userId <= 0) {
            return;
        }
        MyInfoCenterActivity.openUserCenter(String.valueOf(userId), "stream_tab_follow", getContext());
    }

    private void openGroup(CommListEntity entity, long groupId) {
        // Non-positive group ids are ignored. PostListActivity receives the id as a string, the
        // signin flag and the source tag.
        if (groupId <= 0) {
            return;
        }
        String content = "";
        Intent intent = new Intent(getContext(), PostListActivity.class);
        intent.putExtra(PostListActivity.GROUP_ID_KEY, String.valueOf(groupId));
        intent.putExtra("tbsignin", entity.isSignin);
        intent.putExtra("request_from", "stream_tab_follow");
        try {
            // sessionData is URL-encoded as UTF-8, and null becomes "". Every Java platform must
            // support UTF-8, so the catch branch is not expected to run; if it did, content would
            // stay "".
            content = URLEncoder.encode(entity.sessionData == null ? "" : entity.sessionData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        intent.putExtra("sessionData", content);
        getContext().startActivity(intent);
    }

    /**
     * Chooses which count the reply label shows and its icon: total votes with the ranking icon
     * for vote posts of the vote class, likes for competition posts, and the reply count with the
     * reply icon otherwise.
     */
    private void setCountAndIcon(CommListEntity entity, int position) {
        int drawableId = R.drawable.reply;
        if (entity.isVote() && entity.classType == CommListEntity.CLASS_TYPE_POST_VOTE) {
            holder.replyCountText.setText(String.valueOf(entity.totalVote));
            drawableId = R.drawable.ltj_toupiaolb_paihang;
        } else if (entity.isCompetitionPost()) {
            holder.replyCountText.setText(String.valueOf(entity.likeNum));
            drawableId = R.drawable.ltj_lb_zanicon;
        } else {
            holder.replyCountText.setText(String.valueOf(entity.reply));
        }
        Drawable replyIcon = getContext().getResources().getDrawable(
                drawableId);
        // 设置图片大小
        replyIcon.setBounds(0, 0, replyIcon.getMinimumWidth(), replyIcon.getMinimumHeight());
        // setCompoundDrawables draws nothing for a drawable without bounds, which is why the
        // bounds are set from its minimum size just above.
        holder.replyCountText.setCompoundDrawables(replyIcon, null, null, null);
    }

    /**
     * Signin posts show the signin strip and hide thumbnails. Other posts hide the strip and show
     * up to three thumbnails, or none when there are no images or the post is multimedia or
     * competition.
     */
    private void bindPictures(final CommListEntity entity, int position) {
        int i = 0;
        if (entity.isSignin) {
            holder.signinLayout.setVisibility(View.VISIBLE);
            holder.picLayout.setVisibility(View.GONE);
            CommListEntity.Signin signin = entity.signin;
            if (signin != null) {
                // Each slot reads recentN/times; recent1 of 2 and times of 3 give "2/3".
                String recent1Times = signin.recent1 + "/" + signin.times;
                String recent2Times = signin.recent2 + "/" + signin.times;
                String recent3Times = signin.recent3 + "/" + signin.times;
                String recent4Times = signin.recent4 + "/" + signin.times;
                holder.huoche1TimesText.setText(recent1Times);
                holder.huoche2TimesText.setText(recent2Times);
                holder.huoche3TimesText.setText(recent3Times);
                holder.huoche4TimesText.setText(recent4Times);
                // Only the first three slots get dates: three days back, two days back and
                // yesterday. The fourth slot's date text is not set here.
                holder.huoche1DataText.setText(StringFormatUtils.getDateBeforeThreeDays());
                holder.huoche2DataText.setText(StringFormatUtils.getDateBeforeTwoDays());
                holder.huoche3DataText.setText(StringFormatUtils.getYesterdayDate());
                holder.signinTotalText.setText("共打卡 " + signin.total + " 次");

                // A slot with a positive recent count gets the green background, otherwise grey.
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

        } else {
            holder.signinLayout.setVisibility(View.GONE);
            ArrayList<ImgEntity> srcUrls = entity.imgInfoList;
            if (StringFormatUtils.isListEmpty(srcUrls) || entity.isMultimedia()
                    || entity.isCompetitionPost()) {
                holder.picLayout.setVisibility(View.GONE);
            } else {
                // A recycled row still holds the previous post's thumbnails, so the layout is
                // emptied before new ones are added.
                holder.picLayout.removeAllViews();
                holder.picLayout.setVisibility(View.VISIBLE);
                int picWidth = getPicSize();
                final int pn = entity.picUrls.size();
                Context context = getContext();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picWidth,
                        picWidth);
                // The first two thumbnails share one params object with a 10dp right margin. The
                // third gets its own params without a margin.
                int margin = ScreenUtils.dpToPx(10.0F);
                params.setMargins(0, 0, margin, 0);
                // 前两张直接显示，第三张显示图片总数
                for (i = 0; i < pn; i++) {
                    String url = srcUrls.get(i).url;
                    String type = srcUrls.get(i).type;
                    // Indices 0 and 1 become plain thumbnails, and index 2 becomes a
                    // CountedImageView labelled with the full count; later indices add nothing.
                    // With 5 pictures the row shows two images and a third marked 5.
                    if (i < 2) {
                        SimpleDraweeView img = new SimpleDraweeView(context, ImageLoader.buildDefaultHierarchy(context));
                        img.setLayoutParams(params);
                        ImageLoader.loadImage(img, url, type);
                        holder.picLayout.addView(img);
                    } else if (i == 2) {
                        CountedImageView img = new CountedImageView(context);
                        img.setLayoutParams(new LinearLayout.LayoutParams(picWidth, picWidth));
                        img.setText(pn);
                        img.setHierarchy(ImageLoader.buildDefaultHierarchy(context));
                        img.loadImage(url, type);
                        holder.picLayout.addView(img);
                    }
                }
            }
        }
    }

    /**
     * Three squares fit the screen width after 50dp is taken off. On a 1080px screen where 50dp is
     * 150px, each side is (1080 − 150) / 3 = 310px.
     */
    private int getPicSize() {
        return (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0F)) / 3.0f);
    }

    /**
     * Posts the DAO reports as cached are drawn in the grey colour and others in the common font
     * colour. The id passes through a string to toLongSafe before the lookup.
     */
    public void bindTitle(CommListEntity entity, String content) {
        Resources resources = JcnApplication.getInstance().getResources();
        PostDetailDao dao = PostDetailDao.getInstance();
        long postIdString = StringFormatUtils.toLongSafe("" + entity.id);
        final boolean isCached = dao.isCached(postIdString);
        holder.titleText.setTextColor(isCached ? resources.getColor(R.color.grey_txt) :
                resources.getColor(R.color.common_font_color));
        // Receives the content already cleaned and possibly cut in bindItem, plus the post icon
        // URLs.
        holder.titleText.setTextWithImages(content, entity.postIconUrls);

    }

    private void bindRewardCount(CommListEntity entity) {
        // Zero or negative flower counts hide the label instead of showing 0.
        if (entity.rewardFlowerCount <= 0) {
            holder.flowerText.setVisibility(View.GONE);
        } else {
            holder.flowerText.setVisibility(View.VISIBLE);
            holder.flowerText.setText(String.valueOf(entity.rewardFlowerCount));
        }
    }

    private void bindThumbsUp(CommListEntity entity) {
        // The thumbs-up label follows the same rule: it is hidden at zero or below, and otherwise
        // shows the entity's own formatted text rather than the raw number.
        if (entity.thumbsUpCountForRoot <= 0) {
            holder.thumbUpText.setVisibility(View.GONE);
        } else {
            holder.thumbUpText.setVisibility(View.VISIBLE);
            holder.thumbUpText.setText(entity.getThumbsUpCountForRootText());
        }

    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Views of one row, looked up once in initItemView and kept in the row's tag.
     */
    private static class ViewHolder {
        /**
         * 大头像
         */
        SimpleDraweeView bigHeader;
        /**
         * 圈子头像
         */
        SimpleDraweeView header;
        /**
         * 昵称
         */
        TextView nicknameText;
        /**
         * 鲜花数量
         */
        TextView flowerText;
        /**
         * 点赞数量
         */
        TextView thumbUpText;
        /**
         * 新tag标志
         */
        View newIcon;
        /**
         * 帖子标题内容
         */
        LinkDraweeTextView titleText;
        /**
         * 时间
         */
        TextView timeText;
        /**
         * 宫格布局
         */
        LinearLayout picLayout;

        /**
         * 右侧图片区域
         */
        View rightImgLayout;
        /**
         * Shown instead of the right image area for video posts.
         */
        ListVideoLayout videoLayout;
        /**
         * 回复的数量
         */
        TextView replyCountText;

        /**
         * 打卡样式
         */
        RelativeLayout signinLayout;
        /**
         * Shows the signin total as "共打卡 N 次".
         */
        TextView signinTotalText;

        /**
         * Four slots of the signin strip, each with a recentN/times text and a date text.
         */
        TextView huoche1TimesText;
        TextView huoche2TimesText;
        TextView huoche3TimesText;
        TextView huoche4TimesText;

        TextView huoche1DataText;
        TextView huoche2DataText;
        TextView huoche3DataText;
        TextView huoche4DataText;

        /**
         * Background layouts exist only for the first three slots.
         */
        RelativeLayout huoche1Layout;
        RelativeLayout huoche2Layout;
        RelativeLayout huoche3Layout;

        /**
         * 多媒体内容
         */
        MultiMediaView multiMediaView;

    }


}
