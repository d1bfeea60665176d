/*
 * Binds one CommListEntity post into a user-center style list row. initViews looks up the row's
 * child views once. bindDataLegacy, which carries the binding in place of the empty bindData, then
 * prepares the title text and status icons and calls the helper binders in a fixed order: flowers,
 * thumbs-up, reply count, images or signin strip, header, and then the video or multimedia area.
 * The binders set views both visible and gone so a recycled row carries nothing over from a
 * previous post. The header binder reads ownList, the item listener and isMyCenterVisible from the
 * adapter, so the adapter must be a PostListAdapter.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import cn.j.guang.ui.view.group.ListVideoLayout;
import cn.j.guang.ui.view.group.MultiMediaView;
import cn.j.guang.ui.view.image.CountedImageView;
import cn.j.guang.ui.view.pop.PopupMenu;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.PostListAdapter;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StatusBarUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.group.CommListEntity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PostListItemView extends BaseItemView<CommListEntity> {

    private SimpleDraweeView headerImage;
    private ImageButton authButton;
    private TextView nicknameText;
    private LinkDraweeTextView titleText;
    private TextView timeText;
    private TextView thumbsUpText;
    private TextView flowerCountText;
    private TextView replyCountText;
    private MultiMediaView multiMediaView;
    private ImageView newIcon;
    private ImageView statusIcon;
    private ListVideoLayout videoLayout;
    /**
     * Area hidden for video posts and shown for all others by bindContent.
     */
    private View rightImgLayout;
    private LinearLayout picLayout;
    /**
     * Signin strip, shown in place of picLayout for signin posts.
     */
    private RelativeLayout signinLayout;
    private TextView signinTimesText;
    private TextView recentText1;
    private TextView recentText2;
    private TextView recentText3;
    private TextView recentText4;
    private TextView recentData1;
    private TextView recentData2;
    private TextView recentData3;
    private TextView recentData4;
    private RelativeLayout signinBox1;
    private RelativeLayout signinBox2;
    private RelativeLayout signinBox3;

    //绑定打赏回来的总的红花数
    public void bindRewardFlowers(final CommListEntity comm) {
        // Hides the flower counter for zero or negative counts, so a recycled row never keeps an
        // older post's number.
        if (comm.rewardFlowerCount <= 0) {
            flowerCountText.setVisibility(View.GONE);
        } else {
            flowerCountText.setVisibility(View.VISIBLE);
            flowerCountText.setText(String.valueOf(comm.rewardFlowerCount));
        }
    }

    //绑定点赞
    public void bindThumbsUp(final CommListEntity comm) {
        // Uses the same rule as the flower counter: the label is shown only for a positive root
        // thumbs-up count, and its text comes from getThumbsUpCountForRootText rather than the raw
        // number.
        if (comm.thumbsUpCountForRoot <= 0) {
            thumbsUpText.setVisibility(View.GONE);
        } else {
            thumbsUpText.setVisibility(View.VISIBLE);
            thumbsUpText.setText(comm.getThumbsUpCountForRootText());
        }
    }


    //回复或者投票
    public void bindReplyCount(Context context, final CommListEntity comm, int position) {
        // Picks one of three counts and a matching icon. A vote post of CLASS_TYPE_POST_VOTE shows
        // totalVote with the ranking icon, a competition post shows likeNum with the like icon,
        // and anything else shows reply with the reply icon. The position argument is not used.
        Drawable drawable;
        int rsid = R.drawable.reply;
        if (comm.isVote() && comm.classType == CommListEntity.CLASS_TYPE_POST_VOTE) {
            replyCountText.setText(String.valueOf(comm.totalVote));
            rsid = R.drawable.ltj_toupiaolb_paihang;
        } else if (comm.isCompetitionPost()) {
            replyCountText.setText(String.valueOf(comm.likeNum));
            rsid = R.drawable.ltj_lb_zanicon;
        } else {
            replyCountText.setText(String.valueOf(comm.reply));
        }
        drawable = context.getResources().getDrawable(rsid);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; without them the icon would have empty bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        replyCountText.setCompoundDrawables(drawable, null, null, null);
    }

    //绑定图片或者签到
    public void bindImagesOrSignin(Context context, final CommListEntity comm) {
        // 显示签到
        if (comm.isSignin) {
            // Signin posts replace the picture strip with the signin strip; its labels and boxes
            // are updated only when comm.signin is non-null.
            signinLayout.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.GONE);
            CommListEntity.Signin signin = comm.signin;
            if (null != signin) {
                // Each label is a recent value over the period total, e.g. recent1 = 2 and times =
                // 3 gives "2/3".
                String recent1 = signin.recent1 + "/" + signin.times;
                String recent2 = signin.recent2 + "/" + signin.times;
                String recent3 = signin.recent3 + "/" + signin.times;
                String recent4 = signin.recent4 + "/" + signin.times;

                recentText1.setText(recent1);
                recentText2.setText(recent2);
                recentText3.setText(recent3);
                recentText4.setText(recent4);
                recentData1.setText(StringFormatUtils.getDateBeforeThreeDays());
                recentData2.setText(StringFormatUtils.getDateBeforeTwoDays());
                recentData3.setText(StringFormatUtils.getYesterdayDate());
                signinTimesText.setText("共打卡 " + signin.total + " 次");
                // Boxes 1 to 3 use the green background when their recent value is above zero and
                // the grey one when it is zero or less.
                if (signin.recent1 > 0) {
                    signinBox1.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    signinBox1.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

                if (signin.recent2 > 0) {
                    signinBox2.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    signinBox2.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

                if (signin.recent3 > 0) {
                    signinBox3.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    signinBox3.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

            }
        } else
        // 显示图片
        {
            signinLayout.setVisibility(View.GONE);
            ArrayList<ImgEntity> infoList = comm.imgInfoList;

            // Pictures are drawn only when imgInfoList has entries and the post is neither
            // multimedia nor a competition post, since those show their media through
            // multiMediaView in bindContent.
            if (StringFormatUtils.isListEmpty(infoList) == false && !(comm.isMultimedia()) && !comm.isCompetitionPost()) {
                // Old thumbnails are removed first because this layout is reused across rows.
                picLayout.removeAllViews();
                picLayout.setVisibility(View.VISIBLE);
                // Three square tiles share the screen width minus 60dp: if the screen is 1080px
                // and 60dp comes to 180px, sc is 900 and each tile is 300px, with a 2dp left and
                // an 8dp right margin.
                int sc = (int) ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(60.0f);
                int width = sc / 3;
                int count = comm.picUrls.size();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.setMargins(ScreenUtils.dp2px(2.0F), 0, ScreenUtils.dp2px(8.0f), 0);
                SimpleDraweeView draweeView;
                CountedImageView countedImageView;
                for (int i = 0; i < count; i++) {
                    String url = infoList.get(i).url;
                    String urlType = infoList.get(i).type;
                    // The loop runs to picUrls.size() and reads the same index from imgInfoList.
                    // Indexes 0 and 1 become plain image tiles, index 2 becomes a CountedImageView
                    // labelled with the full count, and later indexes add nothing. With 5 pictures
                    // the row shows two images and a third tile marked 5.
                    if (i < 2) {
                        GenericDraweeHierarchy abstractDraweeControllerBuilder = ImageLoader.buildDefaultHierarchy(context);
                        draweeView = new SimpleDraweeView(context, abstractDraweeControllerBuilder);
                        draweeView.setLayoutParams(params);
                        ImageLoader.loadImage(draweeView, url, urlType);
                        picLayout.addView(draweeView);
                    } else if (i == 2) {
                        countedImageView = new CountedImageView(context);
                        countedImageView.setLayoutParams(params);
                        countedImageView.setText(count);
                        GenericDraweeHierarchy abstractDraweeControllerBuilder = ImageLoader.buildDefaultHierarchy(context);
                        countedImageView.setHierarchy(abstractDraweeControllerBuilder);
                        countedImageView.loadImage(url, urlType);
                        picLayout.addView(countedImageView);
                    }
                }
            } else {
                picLayout.setVisibility(View.GONE);
            }
        }
    }


    //绑定头像
    public void bindHeader(final Context context, final CommListEntity comm, final PostListAdapter adapter) {
        // 是否是我发布的帖子
        boolean fromMyself = adapter.ownList;
        // The listener is read once here and captured by the popup callbacks below; it may be
        // null, so each callback checks it before use.
        final ActionListener itemListener = adapter.getItemListener();

        Resources r = context.getResources();
        int nametextMarginLeft = (int) r.getDimension(R.dimen.myinfocenter_item_actiontxt_marginleft);
        int nametextMarginRight = (int) r.getDimension(R.dimen.myinfocenter_item_actiontxt_marginright);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nicknameText.getLayoutParams();
        // Own posts take their right margin from a different dimension than other posts; only own
        // posts show the action button beside the name.
        if (fromMyself) {
            lp.setMargins(nametextMarginLeft, 0, nametextMarginRight, 0);
        } else {
            lp.setMargins(nametextMarginLeft, 0, nametextMarginLeft, 0);
        }

        int textcolor = r.getColor(R.color.groupdetail_item_clique_txt);
        // The header text is built as the nickname, then optionally "在 " plus a clickable group
        // name, then optionally " 给 " plus a clickable user name, and last a space and the post
        // title. For example, own post, group G and user U give the "me" string followed by "在 G 给
        // U" and the title.
        String nickname = fromMyself ? ActivityUtils.getString(context, R.string.me) : comm.nickName;

        SpannableStringBuilder nickSpanBuilder = new SpannableStringBuilder(nickname);
        if (comm.fromGroupId > 0 && !TextUtils.isEmpty(comm.fromGrouName)) {
            nickSpanBuilder.append("在 ");
            // start is taken after "在 " is appended, so the click span covers exactly the group
            // name and not the text before it.
            final int start = nickSpanBuilder.length();
            nickSpanBuilder.append(comm.fromGrouName);
            NoLineClickSpan clickSpan1 = new NoLineClickSpan(comm.fromGrouName, textcolor, new NoLineClickSpan.SpanClickListener() {
                @Override
                public void onSpanClick(View view, String string) {
                    openPostList(context, comm, comm.fromGroupId);
                }
            });
            final int start1 = start;
            nickSpanBuilder.setSpan(clickSpan1, start1, nickSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (comm.forUserId > 0 && !TextUtils.isEmpty(comm.forUserName)) {
            nickSpanBuilder.append(" 给 ");
            final int start2 = nickSpanBuilder.length();
            nickSpanBuilder.append(comm.forUserName);
            NoLineClickSpan clickSpan = new NoLineClickSpan(comm.forUserName, textcolor, new NoLineClickSpan.SpanClickListener() {
                @Override
                public void onSpanClick(View view, String string) {
                    openUserActivity(context, comm.forUserId);
                }
            });
            final int start3 = start2;
            nickSpanBuilder.setSpan(clickSpan, start3, nickSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        nickSpanBuilder.append(" ").append(comm.title);
        // LinkMovementMethod routes taps on the text to its click spans, which open the group's
        // post list or the user's center.
        nicknameText.setMovementMethod(LinkMovementMethod.getInstance());
        nicknameText.setLongClickable(false);
        nicknameText.setText(nickSpanBuilder);
        headerImage.setImageURI(Uri.parse(comm.userHeadUrl));

        // Other users' posts hide the button and drop its listener, since a recycled row may still
        // carry the listener set for an own post.
        if (!fromMyself) {
            authButton.setVisibility(View.GONE);
            authButton.setOnClickListener(null);
        } else {
            // Top and hide options are offered only when the adapter reports the my-center view as
            // not visible; the value is fixed when the row binds, not when the button is tapped.
            final boolean stickVisible = !(adapter.isMyCenterVisible());
            authButton.setVisibility(View.VISIBLE);
            authButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final PopupMenu popupMenu = new PopupMenu(context);
                    final View contentView = popupMenu.getContentView();
                    popupMenu.setHideState(comm.isHidden == 1);
                    // Hidden posts, and rows where those options are not offered, get the option
                    // rows hidden; otherwise the menu shows the post's current stick state.
                    if (!stickVisible || comm.isHidden == 1) {
                        popupMenu.hideOptionRows();
                    } else {
                        popupMenu.setTopState(comm.isStick);
                    }

                    // The menu is anchored to a copy of the button inside a full-screen dimmed
                    // dialog. target gets the button's size and padding and is placed at the
                    // button's x and at its grandparent's y minus the button height; the
                    // grandparent must be a LinearLayout for the cast. The menu then drops down
                    // from target, shifted left by its measured width and up by its measured
                    // height less half the button height plus 3dp and the status bar height.
                    final int xOff = contentView.getMeasuredWidth();
                    final int yOff = contentView.getMeasuredHeight() - (v.getMeasuredHeight() / 2) + ScreenUtils.dp2px(3f) + StatusBarUtils.getStatusBarHeight(context);
                    final Dialog dialog = new Dialog(context, R.style.FillscreenPopupDialog);
                    dialog.setCanceledOnTouchOutside(true);
                    ViewGroup rootLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.news_backgroud_dialog, null);
                    final View target = rootLayout.getChildAt(0);
                    AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) target.getLayoutParams();
                    alp.height = v.getHeight();
                    alp.width = v.getWidth();
                    alp.x = (int) v.getX();
                    ViewParent parent = v.getParent().getParent();
                    alp.y = (int) (((LinearLayout) parent).getY()) - v.getHeight();
                    target.setLayoutParams(alp);
                    target.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
                    dialog.setContentView(rootLayout);
                    Window dialogWindow = dialog.getWindow();
                    dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialogWindow.setGravity(Gravity.TOP);
                    WindowManager wlManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wlManager.getDefaultDisplay();
                    dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, display.getHeight());
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.alpha = 0.4f;
                    lp.dimAmount = 0.4f;
                    dialogWindow.setAttributes(lp);

                    // The menu is shown from onShow so that target is already attached to the
                    // dialog window when the popup anchors to it.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            popupMenu.showAsDropDown(target, -xOff, -yOff);
                        }
                    });
                    dialog.show();
                    popupMenu.setSettingListener(new PopupMenu.PopupListener() {
                        @Override
                        public void onTopChanged(boolean isChecked) {
                            // Forwards only when a listener exists, passing the inverse of the
                            // checked state.
                            if (itemListener != null) {
                                itemListener.onHiddenToggled(comm, !isChecked);
                            }
                        }

                        @Override
                        public void onHideChanged(boolean isChecked) {
                            if (itemListener != null) {
                                itemListener.onStickToggled(comm, !isChecked);
                            }
                        }

                        @Override
                        public void onDismissed() {
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onShown() {
                        }
                    });
                }
            });

            // Anonymous posts with a recommendGroup keep the button visible but swap its image and
            // clear the click listener set just above, so tapping it does nothing.
            if (comm.recommendGroup != null && comm.anonymous) {
                authButton.setImageResource(R.drawable.ltj_grzx_yingcanganniu);
                authButton.setOnClickListener(null);
            }
        }
    }

    /**
     * Opens the user center for uid, tagging the request source as user_activity.
     */
    private void openUserActivity(Context context, long uid) {
        MyInfoCenterActivity.openUserCenter(String.valueOf(uid), "user_activity", context);
    }

    /**
     * Launches the group's post list with the group id as a string, the post's signin flag, the
     * user_activity source and sessionData URL-encoded as UTF-8; a null sessionData is sent as an
     * empty string.
     */
    private void openPostList(Context context, CommListEntity comm, long gid) {
        Intent intent = new Intent(context, PostListActivity.class);
        intent.putExtra(PostListActivity.GROUP_ID_KEY, String.valueOf(gid));
        intent.putExtra("tbsignin", comm.isSignin);
        intent.putExtra("request_from", "user_activity");
        String sessionData = "";
        try {
            sessionData = URLEncoder.encode(comm.sessionData == null ? "" : comm.sessionData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // unreachable
        }
        intent.putExtra("sessionData", sessionData);
        context.startActivity(intent);
    }

    //绑定多媒体，多图片
    public void bindMultiMedia(final CommListEntity comm) {
        // Shows the multimedia view only for multimedia posts and hides it otherwise, so recycled
        // rows do not keep old media.
        if (comm.isMultimedia()) {
            multiMediaView.setVisibility(View.VISIBLE);
            multiMediaView.setData(comm);
        } else {
            multiMediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the child views once per row; the bind methods use these fields without null
     * checks, so this must run before any bind. The head image gets the user-head hierarchy here
     * rather than on each bind.
     */
    @Override
    public void initViews(View view, int type) {
        headerImage = (SimpleDraweeView) view.findViewById(R.id.my_infocenter_listitem_bigheader);
        headerImage.setHierarchy(ImageLoader.buildUserHeadHierarchy(getContext()));
        authButton = (ImageButton) view.findViewById(R.id.my_infocenter_listitem_authbtn);
        nicknameText = (TextView) view.findViewById(R.id.my_infocenter_listitem_nickname);
        flowerCountText = (TextView) view.findViewById(R.id.groupdetail_item_flower_txt);
        titleText = (LinkDraweeTextView) view.findViewById(R.id.title);
        timeText = (TextView) view.findViewById(R.id.time);
        replyCountText = (TextView) view.findViewById(R.id.replay_count);
        thumbsUpText = (TextView) view.findViewById(R.id.groupdetail_item_thumb_txt);
        newIcon = (ImageView) view.findViewById(R.id.new_icon_circlelist);
        multiMediaView = (MultiMediaView) view.findViewById(R.id.multiplayerview);
        statusIcon = (ImageView) view.findViewById(R.id.my_infocenter_listitem_status);
        rightImgLayout = view.findViewById(R.id.layout_right_img);
        videoLayout = (ListVideoLayout) view.findViewById(R.id.layout_list_video);

        picLayout = (LinearLayout) view.findViewById(R.id.pic_layout);
        signinLayout = (RelativeLayout) view.findViewById(R.id.layout_daka_list_all);
        signinTimesText = (TextView) view.findViewById(R.id.tv_daka_times);
        recentText1 = (TextView) view.findViewById(R.id.huoche1_times);
        recentData1 = (TextView) view.findViewById(R.id.huoche1_data);
        recentText2 = (TextView) view.findViewById(R.id.huoche2_times);
        recentData2 = (TextView) view.findViewById(R.id.huoche2_data);
        recentText3 = (TextView) view.findViewById(R.id.huoche3_times);
        recentData3 = (TextView) view.findViewById(R.id.huoche3_data);
        recentText4 = (TextView) view.findViewById(R.id.huoche4_times);
        recentData4 = (TextView) view.findViewById(R.id.huoche4_data);
        signinBox1 = (RelativeLayout) view.findViewById(R.id.huoche_1);
        signinBox2 = (RelativeLayout) view.findViewById(R.id.huoche_2);
        signinBox3 = (RelativeLayout) view.findViewById(R.id.huoche_3);
    }

    /**
     * hAdapter must be a PostListAdapter, because it is cast to that type when handed to
     * bindHeader.
     */
    @Override
    public void bindDataLegacy(ItemAdapter hAdapter, Context context, final CommListEntity comm, int position, int viewType) {
        String title = "";
        titleText.setVisibility(View.VISIBLE);

        // Signin posts take the title from the signin content and hide the title view when that
        // text is empty; other posts use contentWithoutPics.
        if (comm.isSignin) {
            if (null != comm.signin) {
                if (comm.signin.content != null) {
                    title = title + comm.signin.content.pureText;
                } else {
                    title = "";
                }

                if (TextUtils.isEmpty(title)) {
                    title = "";
                    titleText.setVisibility(View.GONE);
                }
            }

        } else {
            title = comm.contentWithoutPics;
        }

        // Tabs, carriage returns and newlines are stripped so the title text carries no line
        // breaks.
        String tmpcontentWithoutPics = Pattern.compile("\t|\r|\n").matcher(title).replaceAll("");
        int length = 50;
        // Titles over 50 characters are cut only when the post has a recommendGroup with a
        // positive id and a title. The cut leaves room for the group title: 50 - 6 minus its
        // length, or 50 - 10 when essenceStatus or recommendStatus is 1. For example, a
        // 4-character group title keeps 40 characters, or 36, followed by "...".
        if (tmpcontentWithoutPics.length() > length && comm.recommendGroup != null && comm.recommendGroup.id > 0 && comm.recommendGroup.title != null) {
            if (comm.essenceStatus != 1 && comm.recommendStatus != 1) {
                tmpcontentWithoutPics = tmpcontentWithoutPics.substring(0, length - 6 - comm.recommendGroup.title.length()) + "...";
            } else {
                tmpcontentWithoutPics = tmpcontentWithoutPics.substring(0, length - 10 - comm.recommendGroup.title.length()) + "...";
            }
        }

        // Only newPostStatus 5 shows the new icon.
        if (comm.newPostStatus == 5) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }

        timeText.setText(comm.dealTimeInfo == null ? "" : comm.dealTimeInfo);

        // Stick takes precedence over hidden; with neither, the icon is hidden and its image
        // cleared.
        if (comm.isStick) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ltj_grzx_zhidingtb);
        } else if (comm.isHidden == 1) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ltj_grzx_yincangtb);
        } else {
            statusIcon.setVisibility(View.GONE);
            statusIcon.setImageResource(0);
        }

        Resources resources = JcnApplication.getInstance().getResources();
        PostDetailDao postDetailDao = PostDetailDao.getInstance();
        // Posts whose id is cached in PostDetailDao get the grey title color, and the rest get the
        // normal font color.
        long itemId = UrlSigner.toLongSafe("" + comm.id);
        boolean isViewed = postDetailDao.isCached(itemId);
        titleText.setTextColor(isViewed ? resources.getColor(R.color.grey_txt) : resources.getColor(R.color.common_font_color));

        // The trimmed title also goes to bindContent, where video posts pass it to the video
        // layout.
        String pureText = tmpcontentWithoutPics;
        titleText.setTextWithImages(pureText, comm.postIconUrls);

        bindRewardFlowers(comm);
        bindThumbsUp(comm);
        bindReplyCount(context, comm, position);
        bindImagesOrSignin(context, comm);
        bindHeader(context, comm, (PostListAdapter) hAdapter);
        bindContent(comm, pureText);
    }

    /**
     * Video posts hide the right image area and give the video layout the trimmed title and icon
     * URLs. Other posts show the right image area: competition posts always show multiMediaView,
     * and the rest defer to bindMultiMedia.
     */
    public void bindContent(CommListEntity comm, String pureText) {
        //帖子是视频时，显示视频
        if (comm.isVideo()) {
            rightImgLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.bindData(comm, pureText, comm.postIconUrls, 15);
        } else {
            rightImgLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            if (comm.isCompetitionPost()) {
                multiMediaView.setVisibility(View.VISIBLE);
                multiMediaView.setData(comm);
            }else {
                bindMultiMedia(comm);
            }
        }
    }

    /**
     * Inflated with no parent; initViews then finds its children by id.
     */
    @Override
    public View createView(LayoutInflater inflater, int flag) {
        return inflater.inflate(R.layout.myinfocenter_list_item, null);
    }

    /**
     * Callbacks for the owner's stick and hide actions; bindHeader obtains the implementation from
     * the adapter's getItemListener and may find none.
     */
    public static interface ActionListener {
        public void onStickToggled(CommListEntity comm, boolean isStick);

        public void onHiddenToggled(CommListEntity comm, boolean isHidden);
    }

    /**
     * Not used: PostListItemView binds everything in bindDataLegacy instead.
     */
    @Override
    public void bindData(Context context, CommListEntity comm, int position, int viewType) {
    }
}
