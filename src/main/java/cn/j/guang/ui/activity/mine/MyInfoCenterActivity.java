/*
 * Builds a user's profile screen: a header with avatar, blurred background, nickname, flower
 * count, follow and fan counts and label icons, above a paged pull-to-refresh list of that user's
 * posts split into two tabs. onPrepareProperties starts the first load; loadPersonalNews builds a
 * request string and hands it to UserCenterPresenter, whose callback showUserInfo records per-tab
 * paging state in listViewState, picks footer and empty-view states through handleListResult and,
 * on a refresh, rebinds the header. Follow, blacklist, shield and report actions are dispatched by
 * view id in onLoggedInAction to ShieldUserPresenter, whose results come back through
 * onAttentionChanged, onBlackChanged and onUnblock and update the shared UserCenterInfo flags.
 * Changing the avatar chains photo selection (request 3), cropping (request 5) and an upload
 * through AccountPresenter, which reports back through onAvatarUpdated. The three presenters are
 * created lazily by their getters and destroyed in onDestroy.
 */
package cn.j.guang.ui.activity.mine;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;
import cn.j.guang.ui.activity.ImageCropActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.PostListAdapter;
import cn.talrolor.guang.ui.adapter.itemview.PostListItemView;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.model.PullListViewState;
import cn.j.guang.ui.view.list.FadePullToRefreshListView;
import cn.j.guang.ui.view.pop.ActionSheet;
import cn.j.guang.ui.view.pop.InfoCenterPopup;
import cn.jalrevik.guang.service.ShareActions;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StatusBarUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.AccountDao;
import cn.talrolor.hers.business.login.CacheManager;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.event.GroupEvents;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.model.user.BlackUserEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.presenter.my.AccountPresenter;
import cn.j.hers.business.presenter.my.UserCenterPresenter;
import cn.j.hers.business.presenter.my.view.MyInfoView;
import cn.j.hers.business.presenter.my.setting.ShieldUserPresenter;
import cn.j.hers.business.presenter.my.setting.view.AvatarView;
import cn.j.hers.business.presenter.my.setting.view.BansUserView;
import cn.j.hers.business.presenter.my.setting.view.ShieldActionView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/* 我的(个人)主页 */
public class MyInfoCenterActivity extends BasePullToRefreshListActivity implements MyInfoView, BansUserView, ShieldActionView, AvatarView {
    private TextView followCountText; //关注数
    private TextView fansCountText; // 粉丝数
    private TextView nickNameText; // 昵称
    private TextView flowerCountText; // 花朵数
    private TextView accDescText; // 描述
    private TextView emptyText; // 空文本信息
    private TextView titleText;
    private TextView tabTextOne; // 标签1
    private TextView tabTextTwo; //标签2
    private ImageView fgImage;

    private RelativeLayout flowerLayout; // 送花图标
    private LinearLayout followLayout; // 顶部关注按钮
    private LinearLayout emptyLayout;
    private FrameLayout tabIndicator; // tab 动画
    private ImageButton moreButton; // 更多按钮
    private LinearLayout levelLayout; //等级
    private SimpleDraweeView headerImage; //头像图片
    private SimpleDraweeView backgroundImage; //背景图片

    private LinearLayout followButtonLayout; // 关注按钮
    private RelativeLayout topLayout;
    /* 以下字段由启动参数传入,用于预先显示部分数据 */
    private String avatarUrl; // 头像URL
    private String nickName; // 昵称
    private int flowerCount; // 花朵数
    /**
     * Set true when a page request is sent and false in onLoadFinished; onListScroll checks it so
     * a second page request is not sent while one is still outstanding.
     */
    private volatile boolean isLoading = false;

    /**
     * Holds state for each tab, keyed by post type: whether the tab has loaded, whether its last
     * page was reached, the next-page cursor, how many posts were browsed, and the last status and
     * message from the server.
     */
    private PullListViewState listViewState;

    /**
     * Read from the "tifattentioned" intent extra with a default of 0 and sent as the "type"
     * parameter of the request.
     */
    private int attentionFlag; // 关注标记
    /**
     * Current tab type; it selects which slot of listViewState and which adapter list each load
     * uses, and the tab handlers copy it into lastPostType before switching so the indicator knows
     * where to animate from.
     */
    private int postType; // 动态类型
    private int lastPostType; // 上一个动态类型
    /**
     * Keeps the shield confirmation dialog so showBansDialog can dismiss an open one before
     * showing a new one.
     */
    private AlertView alertDialog;
    private AccountPresenter myInfoPresenter; // 个人Presenter
    private UserCenterPresenter userCenterPresenter; // 个人用户中心Presenter
    private ShieldUserPresenter settingPresenter; // 屏蔽用户Presenter
    /**
     * Loaded in onPrepareProperties and started by setFlowerCount the first time the flower badge
     * becomes visible, so it must exist before any setFlowerCount call.
     */
    private Animation fadeInAnim;

    /**
     * Forwards hide and stick toggles from post rows to applyHidden and applyStick; it is attached
     * to the adapter in onPrepareProperties.
     */
    private PostListItemView.ActionListener actionListener = new PostListItemView.ActionListener() {

        @Override
        public void onHiddenToggled(CommListEntity entity, boolean hidden) {
            applyHidden(entity, hidden);
        }

        @Override
        public void onStickToggled(CommListEntity entity, boolean stick) {
            applyStick(entity, stick);
        }
    };

    /**
     * Receives the list's fade value while scrolling and applies it to the app bar background,
     * foreground image, title and top follow button.
     */
    private FadePullToRefreshListView.AlphaListener alphaChangeListener = new FadePullToRefreshListView.AlphaListener() {

        @Override
        public void onAlphaChanged(float alpha) {
            if (backgroundImage != null) {
                backgroundImage.setAlpha(alpha);
            }
            if (fgImage != null) {
                fgImage.setAlpha(alpha);
            }
            if (titleText != null) {
                titleText.setAlpha(alpha);
            }
            // The top follow button is faded only while visible, that is, on another user's
            // profile where refreshFollowState shows it.
            if (followLayout != null && followLayout.getVisibility() == View.VISIBLE) {
                followLayout.setAlpha(alpha);
                // 透明度较低时禁用顶部关注按钮的点击
                if (alpha > 0.3) {
                    followLayout.setClickable(true);
                    followLayout.setEnabled(true);
                } else {
                    followLayout.setClickable(false);
                    followLayout.setEnabled(false);
                }
            }
        }
    };

    /**
     * Sets the scroll range over which the list fades the app bar, once the header has been laid
     * out and its height is known.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (refreshListView == null)
                return;
            //外层滑动高度区间
            View view = getHeaderView();
            if (view == null) {
                return;
            }
            // The fade starts one third of the way down the header and ends at its bottom; a
            // header bottom of 600 px gives a range from 200 to 600.
            int height = view.getBottom();
            int gradientStartHeight = height / 3;
            ((FadePullToRefreshListView) refreshListView).enableTransparent(gradientStartHeight, height);
            // Removes itself after the first pass with a header so the range is set once; when the
            // header is still null it stays registered and retries on the next layout.
            getHeaderView().getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
    };

    @Override
    protected ViewGroup createHeaderView(LayoutInflater inflater) {
        return createHeaderLayout(inflater);
    }

    @Override
    public BaseAdapter getAdapter() {
        return getPostAdapter();
    }

    @Override
    protected BaseAdapter createAdapter() {
        return createPostAdapter();
    }

    public int getPostType() {
        return postType;
    }

    /**
     * Created on first use with this activity as its avatar view; onDestroy destroys it and clears
     * the field, so a later call would create a new one.
     */
    public AccountPresenter getMyInfoPresenter() {
        if (myInfoPresenter == null) {
            myInfoPresenter = new AccountPresenter();
            myInfoPresenter.setAvatarView(this);
        }
        return myInfoPresenter;
    }

    public UserCenterPresenter getUserCenterPresenter() {
        if (userCenterPresenter == null) {
            userCenterPresenter = new UserCenterPresenter();
            userCenterPresenter.setView(this);
        }
        return userCenterPresenter;
    }

    /**
     * The same presenter reports both shield and follow actions and the blocked-user list, so it
     * is attached to this activity as both view types.
     */
    public ShieldUserPresenter getSettingPresenter() {
        if (settingPresenter == null) {
            settingPresenter = new ShieldUserPresenter();
            settingPresenter.attachActionView(this);
            settingPresenter.attachBansView(this);
        }
        return settingPresenter;
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_myinfocenter);
    }

    @Override
    protected void onPrepareExtras(Bundle bundle) {
        super.onPrepareExtras(bundle);
        // Launch extras used to fill the header before the server answers: avatar URL, nickname
        // and flower count.
        avatarUrl = bundle.getString("tsheader");
        nickName = bundle.getString("tsnick");
        flowerCount = bundle.getInt("flowercount");
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        attentionFlag = intent.getIntExtra("tifattentioned", 0);
        return super.onPrepareGetIntent(intent);
    }

    /**
     * Sets the request base used by every later page load, request_scheme_Data.
     */
    @Override
    protected void onExtrasLoaded(Bundle bundle) {
        SchemeInfoEntity info = (SchemeInfoEntity) bundle.getSerializable("scheme-intent");
        // When opened from a scheme link, the user id is taken from the link's "userId" parameter
        // and the link's query is reused as the request, with "userId" renamed to "personId".
        if (info != null) {
            userId = getIntentTitle(info.requestUri, "userId");
            request_scheme_Data = info.requestUri.replace("userId", "personId");
        } else {
            // Otherwise the query is built from the known id and attention flag; userId "42" with
            // flag 0 gives "&personId=42&type=0".
            request_scheme_Data = String.format("&personId=%s&type=%s", userId, attentionFlag);
        }
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        moreButton = (ImageButton) findViewById(R.id.news_appbar_more_imgbtn);
        backgroundImage = (SimpleDraweeView) findViewById(R.id.news_appbar_bg_imgview);
        fgImage = (ImageView) findViewById(R.id.news_appbar_fg_imgview);
        titleText = (TextView) findViewById(R.id.news_appbar_title_txtview);
        followLayout = (LinearLayout) findViewById(R.id.news_apbar_follow_layout);
        // Each helper this calls checks for null, so it runs whether or not the header views exist
        // yet; showUserInfo calls it again after each refresh.
        refreshFollowState();
        initHeaderLayout();
    }

    /* 条件满足时重设标题栏的高度与边距 */
    private void initHeaderLayout() {
        FrameLayout overrideLayout = (FrameLayout) findViewById(R.id.my_center_fl);
        RelativeLayout overrideLayout_two = (RelativeLayout) findViewById(R.id.news_appbar);
        RelativeLayout overrideLayout_three = (RelativeLayout) findViewById(R.id.appbar_header_rl);
        // When StatusBarUtils.isUnsupportedDarkMode is true, the container loses its padding, both
        // the container and the app bar get a fixed 50 dp height, and the inner header's margins
        // are cleared.
        if (StatusBarUtils.isUnsupportedDarkMode()) {
            overrideLayout.setPadding(0, 0, 0, 0);
            int paddingHeight = ActivityUtils.dpToPx(this, 50f);
            ViewGroup.LayoutParams params = overrideLayout.getLayoutParams();
            params.height = paddingHeight;
            overrideLayout.setLayoutParams(params);
            ViewGroup.LayoutParams params2 = overrideLayout_two.getLayoutParams();
            params2.height = paddingHeight;
            overrideLayout_two.setLayoutParams(params2);
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) overrideLayout_three.getLayoutParams();
            params3.setMargins(0, 0, 0, 0);
            overrideLayout_three.setLayoutParams(params3);
        }
    }

    /**
     * 创建列表headerView
     *
     * @param inflater
     * @return
     */
    protected LinearLayout createHeaderLayout(LayoutInflater inflater) {
        // Inflated without a parent so the base class can add it as the list header; every view
        // field below belongs to this header.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.myinfocenter_list_topitem, null);

        emptyLayout = (LinearLayout) layout.findViewById(R.id.my_infocenter_viewStub_emp);
        topLayout = (RelativeLayout) layout.findViewById(R.id.my_infocenter_top_rl);
        // The empty text is searched inside emptyLayout, so that layout must be present in the
        // header layout or this line throws.
        emptyText = (TextView) emptyLayout.findViewById(R.id.common_empty_text);

        levelLayout = (LinearLayout) layout.findViewById(R.id.my_infocenter_linear_level);
        followCountText = (TextView) layout.findViewById(R.id.my_infocenter_txt_followcount);
        fansCountText = (TextView) layout.findViewById(R.id.my_infocenter_txt_fanscount);
        nickNameText = (TextView) layout.findViewById(R.id.my_infocenter_txt_nickname);
        accDescText = (TextView) layout.findViewById(R.id.my_infocenter_txt_acc_desc);
        headerImage = (SimpleDraweeView) layout.findViewById(R.id.my_infocenter_imgview_header);

        followButtonLayout = (LinearLayout) layout.findViewById(R.id.my_infocenter_layout_follow);

        flowerCountText = (TextView) layout.findViewById(R.id.my_infocenter_txt_flowercount);
        flowerLayout = (RelativeLayout) layout.findViewById(R.id.myinfocenter_layout_flower);
        tabIndicator = (FrameLayout) layout.findViewById(R.id.msg_tab_indicator);
        tabTextTwo = (TextView) layout.findViewById(R.id.my_infocenter_tab_item_txt2);
        tabTextOne = (TextView) layout.findViewById(R.id.my_infocenter_tab_item_txt1);

        return layout;
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        ActivityUtils.init();
        // The row listener is attached before the first load so rows bound from the first result
        // already forward hide and stick actions.
        getPostAdapter().setItemListener(actionListener);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.common_fade_in);
        // listViewState must exist before reloadPosts, which resets and reads it.
        listViewState = new PullListViewState();
        reloadPosts();

        // Fills the header from launch extras so it shows something before the network result;
        // bindUserInfo later overwrites these with server values.
        loadHeaderImage(avatarUrl);
        setNickName(nickName);
        setFlowerCount(flowerCount);
        loadBackgroundImage(avatarUrl);
        // Needs both the header view and the list view, so it runs after they are created.
        bindScrollListeners();
        setAppbarClickListener();
    }

    private void setAppbarClickListener() {
        View appbar = findViewById(R.id.news_appbar);
        if (appbar == null) {
            return;
        }
        // An empty listener still makes the app bar clickable, so taps on it are consumed and do
        // not reach the list scrolling under it.
        appbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 仅消费点击,不做处理
            }
        });
    }

    private void setTitleText(String title) {
        TextView titleView = (TextView) findViewById(R.id.news_appbar_title_txtview);
        // A null title becomes an empty string so an earlier title is cleared rather than kept.
        titleView.setText(title == null ? "" : title);
    }

    private void bindScrollListeners() {
        // The layout listener computes the fade range once the header has a height; the alpha
        // listener applies the fade on every scroll.
        getHeaderView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        ((FadePullToRefreshListView) refreshListView).setAlphachangedListener(alphaChangeListener);
    }

    /**
     * Each presenter is destroyed and nulled only if its getter created it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myInfoPresenter != null) {
            myInfoPresenter.destroy();
            myInfoPresenter = null;
        }
        if (settingPresenter != null) {
            settingPresenter.destroy();
            settingPresenter = null;
        }
        if (userCenterPresenter != null) {
            userCenterPresenter.destroy();
            userCenterPresenter = null;
        }
    }

    @TargetApi(16)
    private void loadBackgroundImage(final String url) {
        // Returns early when the header has not been built or when there is no URL, leaving the
        // current background in place.
        if (headerImage == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SimpleDraweeView backgroundImage = (SimpleDraweeView) findViewById(R.id.my_infocenter_imgview_backgroud);
        // One blur postprocessor is made per URL and reused for both loads, so both show the same
        // blurred avatar.
        final UserCenterPresenter.BlurPostprocessor blurProcessor = UserCenterPresenter.createBlurProcessor(url);
        // The blurred image goes first into the header's own background view; when that image is
        // set, the listener loads the same URL and blur into the app bar background held in the
        // field.
        ImageLoader.loadImageWithRequest(url,
                backgroundImage, blurProcessor, new BaseControllerListener() {

                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                        ImageLoader.loadImageWithRequest(url, MyInfoCenterActivity.this.backgroundImage, blurProcessor);
                    }
                });
    }

    /**
     * A null or empty list leaves the current icons; otherwise all icons are removed and one is
     * added for each label's picture URL.
     */
    private void renderLabels(List<User.UserLabel> labels) {
        if (StringFormatUtils.isListEmpty(labels)) {
            return;
        }
        levelLayout.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            levelLayout.addView(createLevelIcon(labels.get(i).picUrl));
        }
    }

    /**
     * Stores the level in the local account only for the signed-in user's own profile and only
     * when it is positive.
     */
    private void updateAccountLevel(int level) {
        if (level <= 0) {
            return;
        }
        if (!isSelf()) {
            return;
        }
        Account account = AccountDao.getInstance().getCurrentAccount();
        if (account != null) {
            account.setLevel(level);
            // Writes only the "level" field of the stored account, with the level as a string.
            AccountDao.getInstance().updateAccountField(account, "level", String.valueOf(account.getLevel()));
        }
    }

    private SimpleDraweeView createLevelIcon(String url) {
        Resources resources = getResources();
        int marginRight = (int) resources.getDimension(R.dimen.myinfocenter_icon_marginleft);
        final int height = (int) resources.getDimension(R.dimen.myinfocenter_icon_hight);
        // Each icon starts as a square of the configured height with a right margin separating it
        // from the next one.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
        params.setMargins(0, 0, marginRight, 0);
        final SimpleDraweeView imgView = new SimpleDraweeView(this);
        imgView.setLayoutParams(params);
        ImageLoader.loadImageWithRequest(url, imgView, null, new BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                ImageInfo img = (ImageInfo) imageInfo;
                // Once the image size is known, the width is scaled to keep its aspect ratio;
                // height 48 and a 120 × 40 image give 48 * 120 / 40 = 144. The multiplication
                // comes before the integer division so precision is not lost early.
                params.width = height * img.getWidth() / img.getHeight();
                imgView.setLayoutParams(params);
            }
        });
        return imgView;
    }

    protected PostListAdapter createPostAdapter() {
        return new PostListAdapter(this, new ArrayList<CommListEntity>(), isSelf());
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.activity_myinfocenter_listview);
    }

    /**
     * Updates the icon and text of either follow button, the one in the header or the one in the
     * app bar; both contain the same child ids.
     */
    private void updateFollowButton(LinearLayout layout) {
        // Does nothing while the header follow button is hidden, which is the case on the user's
        // own profile.
        if (followButtonLayout == null || (followButtonLayout.getVisibility() != View.VISIBLE)) {
            return;
        }
        View imgViewView = layout.findViewById(R.id.news_follow_imgview);
        View txtViewView = layout.findViewById(R.id.news_follow_txtview);
        if (imgViewView == null || txtViewView == null) {
            return;
        }
        ImageView imgView = (ImageView) imgViewView;
        TextView txtView = (TextView) txtViewView;
        // Before user info arrives, both the icon and the text are hidden.
        if (getUserCenterPresenter().isUserCenterInfoNull()) {
            imgView.setVisibility(View.GONE);
            txtView.setVisibility(View.GONE);
        } else {
            UserCenterInfo userInfo = getUserCenterPresenter().getUserCenterInfo();
            // A shielded user shows a cancel-shield text, a followed user shows the unfollow text,
            // and any other user shows the follow icon and text.
            if (userInfo.shieldFlag) {
                imgView.setVisibility(View.GONE);
                txtView.setText(R.string.myinfocenter_pop_cancel_bansuser);
            } else if (userInfo.alreadyAttention) { //已关注
                imgView.setVisibility(View.GONE);
                String followed = getString(R.string.myinfocenter_funcbar_follow_cancel);
                txtView.setText(followed);
            } else { // 未关注
                imgView.setVisibility(View.VISIBLE);
                String follow = getString(R.string.myinfocenter_followlist);
                txtView.setText(follow);
            }
        }
    }

    /**
     * A null message falls back to the own-profile "nothing published" text.
     */
    private void showEmptyWithMessage(String message) {
        if (message == null) {
            message = ActivityUtils.getStringById(this, R.string.myinfocenter_empty_menopublish);
        }
        setFooterState(3);
        setEmptyViewVisible(true, message);
    }

    private void hideEmptyView() {
        setEmptyViewVisible(false, null);
    }

    private void setEmptyViewVisible(boolean visible, String emptyMsg) {
        View headerView = getHeaderView();
        if (headerView == null) {
            return;
        }
        if (emptyLayout == null || emptyText == null) {
            return;
        }
        // The visible window frame gives the usable screen height for the empty view.
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        float actionBarHeight = getResources().getDimension(R.dimen.title_bar_height);
        // The header's minimum height is set to the visible height minus the title bar and the
        // footer, so the empty message fills the screen; a frame from 0 to 1920 with a 144 px
        // title bar and a 120 px footer gives 1656.
        int expectedHeight = (int) (outRect.bottom - outRect.top - actionBarHeight)
                - getFooterHeight();
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMsg);
            headerView.setMinimumHeight(expectedHeight);
        } else {
            // Hiding resets the minimum height to 0 so the header shrinks back around the posts.
            headerView.setMinimumHeight(0);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /* 刷新隐藏其他用户关注Header */
    private boolean refreshFollowState() {
        // On the user's own profile the follow buttons and the more button are removed; on another
        // user's profile they are shown.
        boolean isSelf = isSelf();
        setViewVisible(followButtonLayout, !(isSelf));
        setViewVisible(moreButton, !(isSelf));
        setViewVisible(followLayout, !(isSelf));
        // Only the user's own avatar frame is clickable, since it leads to the avatar change.
        setHeaderClickable(getHeaderView(), isSelf);
        return isSelf;
    }

    /* 设置view 是否可见 */
    private void setViewVisible(View view, boolean clickable) {
        // true makes the view visible; false sets it to GONE so it takes no space.
        if (view == null) {
            return;
        }
        int visible;
        if (clickable) {
            visible = View.VISIBLE;
        } else {
            visible = View.GONE;
        }
        view.setVisibility(visible);
    }

    private void setHeaderClickable(View headerView, boolean isClickable) {
        if (headerView == null) {
            return;
        }
        FrameLayout view = (FrameLayout) headerView.findViewById(R.id.my_infocenter_frame_header);
        if (isClickable) {
            view.setClickable(true);
        } else {
            view.setClickable(false);
        }
    }

    // 是否自己的个人中心界面
    private boolean isSelf() {
        // An empty or null userId is never treated as the user's own profile.
        return !TextUtils.isEmpty(userId) && userId.equals(UserSession.getUserId());
    }

    private void bindUserInfo(UserCenterInfo userInfo) {
        // The follow count is the sum of four counts; 3 groups, 10 people, 2 folders and 1 plugin
        // show 16.
        int totalCount = userInfo.groupCount + userInfo.attentionPeopleCount + userInfo.favoriteFolderCount
                + userInfo.attentionPluginCount;
        followCountText.setText(StringFormatUtils.formatCount(totalCount));
        fansCountText.setText(StringFormatUtils.formatCount(userInfo.fansCount));
        User user = userInfo.getUser();
        // Counts are shown even without a user object; the remaining fields need it.
        if (user == null) {
            return;
        }
        setNickName(user.nickName);
        loadHeaderImage(user.headUrl);
        loadBackgroundImage(user.headUrl);
        setFlowerCount(user.rewardFlowerCount);
        setDescription(user.description);
        saveLabels(user.userLabels);
    }

    private void saveLabels(List<User.UserLabel> labels) {
        // Like updateAccountLevel, labels are stored locally only when there are some and only for
        // the user's own profile.
        if (labels == null) {
            return;
        }
        if (labels.size() == 0) {
            return;
        }
        if (!isSelf()) {
            return;
        }
        Account account = AccountDao.getInstance().getCurrentAccount();
        if (account != null) {
            account.setLabels(labels);
            AccountDao.getInstance().updateAccountField(account, "label", account.getLabelsStr());
        }

    }

    private void setNickName(String nickName2) {
        // Empty nicknames are ignored so the value from the launch extras stays.
        if (!TextUtils.isEmpty(nickName2)) {
            nickNameText.setText(nickName2);
        }
    }

    private void setFlowerCount(int flowerCount2) {
        // A negative count hides the flower badge entirely; 0 and above show it.
        if (flowerCount2 < 0) {
            flowerLayout.setVisibility(View.GONE);
            return;
        }
        // The fade-in plays only when the badge changes from hidden to visible, not on every count
        // update.
        if (flowerLayout.getVisibility() != View.VISIBLE) {
            flowerLayout.startAnimation(fadeInAnim);
            flowerLayout.setVisibility(View.VISIBLE);
        }
        String flowerCount = StringFormatUtils.formatCount(flowerCount2);
        flowerCountText.setText(flowerCount);
        if (!TextUtils.isEmpty(flowerCount) && flowerCount.contains("\u4e07")) {
            flowerCountText.getLayoutParams().width = ScreenUtils.dpToPx(45.0f);
        } else {
            flowerCountText.getLayoutParams().width = ScreenUtils.dpToPx(45.0f);
        }
    }

    private void loadHeaderImage(String avatarUrl2) {
        // Skips empty URLs so a missing server value does not clear the avatar from the launch
        // extras.
        if (!TextUtils.isEmpty(avatarUrl2) && headerImage != null) {
            headerImage.setImageURI(Uri.parse(avatarUrl2));
        }
    }

    private void setDescription(String description) {
        // The description view stays in its current state when the description is empty, and is
        // shown once text is set.
        if (!TextUtils.isEmpty(description)) {
            accDescText.setText(description);
            accDescText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions 0 and 1 are not posts, so adapter indexes are offset by 2: position 2 is
        // the first post, and positions 0 and 1 or any index past the end are ignored.
        int pos = position - 2;
        if (position <= 1 || isListEmpty() || getItemCount() <= pos) {
            return;
        }
        CommListEntity entity = (CommListEntity) getItemAt(pos);
        if (entity == null) {
            return;
        }
        // Competition posts open their own detail screen; other posts are opened for result 3003
        // so a flower sent there can be counted in onActivityResult.
        if (entity.isCompetitionPost()) {
            Intent intent = new Intent(this, CompetitionPostDetialActivity.class);
            intent.putExtra("postId", entity.id);
            startActivity(intent);
        } else {

            Intent intent = new Intent(this, PostDetailActivity.class);
            intent.putExtra("", entity.id);
            intent.putExtra("request_from", "user_activity");
            intent.putExtra("tbsignin", entity.isSignin);
            intent.putExtra("mediatype", entity.getMediaType());
            startActivityForResult(intent, 3003);
        }
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {
        reloadPosts();
    }

    /**
     * Called at the start of each load result callback so paging can resume and the
     * pull-to-refresh spinner stops.
     */
    private void onLoadFinished() {
        isLoading = false;
        completeRefresh();
    }

    private String getTargetUserId() {
        // An empty userId means the screen shows the signed-in user, so that id is used.
        return TextUtils.isEmpty(userId) ? UserSession.getUserId() : userId;
    }

    private void openCommonUserList(int infoType) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", getTargetUserId());
        // Info type 1 is the fan list, the one this screen opens.
        bundle.putInt("tiinfot", infoType);
        bundle.putString("rsfrom", "user_activity");
        ActivityUtils.startActivityWithBundle(this, CommonUserActivity.class, bundle);
    }

    public void onClickFansView(View view) //点击查看粉丝
    {
        UserCenterInfo userInfo = getUserCenterPresenter().getUserCenterInfo();
        // Ignored until user info has loaded, and when there are no fans.
        if (userInfo == null || userInfo.fansCount <= 0) {
            return;
        }
        openCommonUserList(1);
    }

    /**
     * 点击关注列表
     *
     * @param view
     */
    public void onClickFollowView(View view) {
        MineNavigator.getInstance().openFollowingList(this, "user_activity", getTargetUserId());
    }

    //点击更换头像
    public void onClickTackPictureButton(View view) {
        // Photo selection starts only after the storage permission is granted; request code 3 is
        // matched in onActivityResult.
        PermissionUtils.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(MyInfoCenterActivity.this, SelectPhotoActivity.class);
                intent.putExtra("maxCount", 1);
                MyInfoCenterActivity.this.startActivityForResult(intent, 3);
            }
        });
    }

    //点击关注
    public void onClickFollowButton(View view) {
        // Taps are ignored until the user info has loaded, because the action depends on its
        // follow and shield flags.
        boolean hasUserCenter = !getUserCenterPresenter().isUserCenterInfoNull();
        if (hasUserCenter) {
            performLoggedInAction(view);
        }
    }

    //点击返回
    public void onClickBackButton(View view) {
        onBackPressed();
    }

    //点击分享
    public void onClickShareButton(View view) {
        UserCenterInfo userInfo = getUserCenterPresenter().getUserCenterInfo();
        if (userInfo == null || userInfo.isShareNull()) {
            return;
        }
        // Sharing needs the server's share info; the share entity is tagged as a user share for
        // the displayed user id.
        ShareInfoEntity shareEntity = userInfo.getShareInfo().convertToShareEntity(ShareInfoEntity.FROM_TYPE_USER, "my", getTargetUserId());
        DialogUtils.showShareMenu(this, new ShareActions.LegacyShareClickListener(this, shareEntity, true));
    }

    // 点击屏蔽(举报)
    public void onClickMoreButton(View view) {
        // Reads the current info once; the menu callbacks use this snapshot and do nothing if it
        // was null when the menu opened.
        UserCenterInfo tempUserInfo = getUserCenterPresenter().getUserCenterInfo();
        final boolean isBlack = tempUserInfo != null && tempUserInfo.black;
        final UserCenterInfo userCenterInfo = tempUserInfo;
        // The popup is built from the cached report status for this user and the current blacklist
        // and shield flags.
        InfoCenterPopup morePopup = InfoCenterPopup.create(this, CacheManager.getInstance().hasStatus(userId), isBlack,
                tempUserInfo != null && tempUserInfo.shieldFlag);
        morePopup.setMenuListener(new InfoCenterPopup.MenuListener() {
            @Override
            public void onTopItemClick(View view) {
                if (userCenterInfo != null) {
                    performLoggedInAction(view);
                }
            }

            @Override
            public void onBottomItemClick(View view) {
                if (userCenterInfo != null) {
                    performLoggedInAction(view);
                }
            }

            @Override
            public void onBansItemClick(View view) {
                if (userCenterInfo != null) {
                    performLoggedInAction(view);
                }
            }
        });
        // The negative x offset lines the popup's right edge up with the button, less a common
        // margin; a 300 px popup, a 48 px button and a 16 px margin give −268.
        morePopup.showAsDropDown(view,
                -(morePopup.getWidth() - view.getWidth() + getResources().getDimensionPixelOffset(R.dimen.common_margin)), 0);
    }

    /**
     * Dispatches actions by the id of the tapped view, after the user info has loaded.
     */
    @Override
    protected void onLoggedInAction(View v) {
        if (v == null) {
            return;
        }
        UserCenterInfo userinfo = getUserCenterPresenter().getUserCenterInfo();
        if (userinfo == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.my_infocenter_layout_follow: // 关注
            case R.id.news_apbar_follow_layout:
                // When the user is shielded, either follow button removes the shield instead of
                // following; otherwise it toggles following, passing the current follow state.
                if (userinfo.shieldFlag) { // 已屏蔽
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "user_filter", "cancel_filter");
                    getSettingPresenter().setBanUser(userId, !userinfo.shieldFlag, "user_activity");
                } else { // 未屏蔽:关注或取消关注
                    getSettingPresenter().setFollow(userId, userinfo.alreadyAttention, "user_activity");
                }
                break;
            case R.id.myinfocenter_pop_bttom_layout: // 拉黑
                // Toggles the blacklist by sending the inverse of the current flag.
                getSettingPresenter().setSettingFlag(userId, !userinfo.black, "user_activity");
                break;
            case R.id.myinfocenter_pop_top_layout: // 举报
                showReportDialog();
                break;
            case R.id.mynews_pop_bans_layout: // 屏蔽动态
                // Removing a shield happens at once, while adding one first asks for confirmation
                // in showBansDialog.
                if (userinfo.shieldFlag) { //已屏蔽 取消屏蔽
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "user_filter", "cancel_filter");
                    getSettingPresenter().setBanUser(userId, !userinfo.shieldFlag, "user_activity");
                } else { // 未屏蔽 选择屏蔽
                    EventReporter.reportEventLabel(JcnApplication.getAppContext(), "user_filter", "icon_click");
                    showBansDialog(userId, userinfo.shieldFlag);
                }
                break;
        }

    }

    /**
     * Uses the report reasons from the loaded user info, which every caller has already checked
     * for null.
     */
    private void showReportDialog() {
        new ActionSheet(this)
                .setReasons(getUserCenterPresenter().getUserCenterInfo().getAccuseReasons())
                .setCancelText(getString(R.string.actionsheet_cancel))
                .addHeader(getString(R.string.actionsheet_report))
                .setReasonListener(new ActionSheet.ReasonListener() {

                    @Override
                    public void onReasonSelected(ReportReason reportReason) {
                        // The chosen reason id and the displayed user id are sent as the report.
                        requestAccuse(String.valueOf(reportReason.id), userId);
                    }
                }).show();
    }

    @Override
    protected void onLoginResult(Intent data) {
        if (getRefreshListView() != null) {
            // After logging in, the list is refreshed so the follow and shield state match the new
            // account.
            getRefreshListView().setRefreshing();
        }
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (totalItemCount <= 0) {
            return;
        }
        if (visibleItemCount <= 0) {
            return;
        }
        // No page is loaded while the list is scrolled to the very top.
        if (firstVisibleItem <= 0) {
            return;
        }
        // The next page is requested when exactly four rows remain below the screen or the end is
        // visible; first 10, visible 6 and total 20 give 16 + 4 = 20, which triggers.
        if (lastVisibleItem + 4 == totalItemCount || lastVisibleItem == totalItemCount) {
            ItemAdapter adapter = getPostAdapter();
            // The request is sent only when no load is running, the current tab has not reached
            // its last page and the adapter already holds posts, so the first page is left to
            // reloadPosts.
            if (!isLoading && !listViewState.isLast(postType) && adapter != null && !StringFormatUtils.isListEmpty(adapter.getItems())) {
                loadPersonalNews(false, //
                        listViewState.getBrowserPostCount(postType), //
                        listViewState.getNextPageRecord(postType), postType);
            }
        }
    }

    public PostListAdapter getPostAdapter() {
        return ((PostListAdapter) super.getAdapter());
    }

    private void setAdapterOwnList(boolean isList) {
        PostListAdapter adapter = getPostAdapter();
        if (adapter != null) {
            adapter.setOwnList(isList);
        }
    }

    private void clearPostList() {
        // Empties the adapter's own list in place and redraws, only when it has items.
        List<CommListEntity> list = getPostAdapter().getItems();
        if ((!StringFormatUtils.isListEmpty(list))) {
            list.clear();
            notifyAdapterChanged();
        }
    }

    private void requestAccuse(String pluginId, String position) {
        getUserCenterPresenter().accusePost(pluginId, position);
    }

    private void reloadPosts() {
        // Clears the paging state of the current tab so the load starts from the first page and
        // replaces the list.
        listViewState.reset(postType);
        loadCurrentPage(true);
    }

    private void loadCurrentPage(boolean isRefresh) {
        loadPersonalNews(isRefresh, //
                listViewState.getBrowserPostCount(postType), //
                listViewState.getNextPageRecord(postType), postType);
    }

    /* 加载个人动态 */
    private void loadPersonalNews(boolean isRefresh, int browserPostCount, //
            long nextpageRecord, int reqtype) {
        // The footer is set to state 0 and the loading flag is raised before the request goes out.
        setFooterState(0, null);
        isLoading = true;
        // The request combines the scheme query with the browsed count, the next-page cursor, the
        // network state, the source tag, the attention flag and whether the main-post tab is asked
        // for.
        final String param = UserCenterInfo.buildGetPersonalNewsUrl(request_scheme_Data, browserPostCount, nextpageRecord,
                NetworkUtils.getNetworkState(this), getRsFrom(), attentionFlag, reqtype == PullListViewState.TAB_MAIN_POST);
        // The source tag is cleared right after it is read into the request.
        clearRsFrom();
        getUserCenterPresenter().loadUserCenter(isRefresh, reqtype, param);
    }

    /**
     * Maps a load status to the footer state, the last-page flag and the empty view of the tab
     * that was asked for.
     */
    private void handleListResult(int status, String message, boolean isRefresh, int reqtype,
            ArrayList<CommListEntity> list) {
        boolean isMessageEmpty = TextUtils.isEmpty(message);
        boolean showEmpty = false;
        switch (status) {
            // An unfinished status is the only one that leaves the tab open for more pages.
            case UserCenterInfo.STATUS_UNFINISHED:
                setFooterState(3);
                break;
            // The server's message, or a default text, is shown in the footer with state 2.
            case UserCenterInfo.STATUS_100:
                listViewState.updateLast(reqtype, true);
                setFooterState(2, isMessageEmpty ? getString(R.string.myinfocenter_list_100) : message);
                break;
            // Empty and blacklisted results both clear the shown list and show the empty view,
            // with the default text when the message is null.
            case UserCenterInfo.STATUS_EMPTY:
            case UserCenterInfo.STATUS_BLACKLIST:
                listViewState.updateLast(reqtype, true);
                showEmpty = true;
                clearPostList();
                UserCenterInfo.clearPersonalNews(list);
                showEmptyWithMessage(message);
                setFooterState(3);
                break;
            // No access clears the list and shows the server's message, or the no-access text when
            // the message is empty.
            case UserCenterInfo.STATUS_NOPERMISSION: // 无权访问
                listViewState.updateLast(reqtype, true);
                UserCenterInfo.clearPersonalNews(list);
                clearPostList();
                if (isMessageEmpty) {
                    message = getString(R.string.myinfocenter_empty_noauth);
                }
                setEmptyViewVisible(true, message);
                setFooterState(3);
                showEmpty = true;
                break;
            default:
                listViewState.updateLast(reqtype, true);
                setFooterState(3);
                break;
        }
        // The final empty-view check runs only for refreshes whose status did not already show the
        // empty view.
        if (!isRefresh) {
            return;
        }
        if (showEmpty) {
            return;
        }
        // When the adapter has no items and the result list is empty, the tab is marked as
        // finished and the empty view is shown; otherwise the empty view is hidden.
        if (getItemCount() <= 0 && StringFormatUtils.isListEmpty(list)) {
            listViewState.updateLast(reqtype, true);
            showEmptyWithMessage(message);
            setFooterState(3);
        } else {
            hideEmptyView();
        }
    }

    private void applyHidden(CommListEntity entity, boolean hidden) {
        if (hidden) {
            EventReporter.reportEventType(this, "personal_news_hidden", "hide");
        } else {
            EventReporter.reportEventType(this, "personal_news_hidden", "recover");
        }
        // Hiding a stuck post first asks for confirmation; confirming hides it without unsticking
        // it.
        if (hidden && entity.isStick) {
            String message = getString(R.string.news_feed_top_waring_hide);
            showStickConfirm(entity, message, false, true);
            return;
        }

        long postId = entity.id;
        // The presenter receives the entity and its matches in the adapter's data and cache lists.
        getUserCenterPresenter().setPostHidden(entity, getPostAdapter().findInDataList(postId),
                getPostAdapter().findInCacheList(postId), hidden);
    }

    private void showStickConfirm(final CommListEntity entity, String message, final boolean stick,
            final boolean hide) {
        // Button 0 is cancel and button 1 is confirm; only confirm acts.
        String[] options = new String[] { getString(R.string.pl_cancel), getString(R.string.pl_confirm) };
        String title = getString(R.string.common_tip_title);
        AlertView dialog = new AlertView(title, message, null, options, null, this, AlertView.Style.Alert,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position != 1) {
                            return;
                        }
                        if (stick) {
                            // Sticking is sent as request 14 with the entity, and its result comes
                            // back through showCommList.
                            String url = UserCenterInfo.buildPersonalStickPostAddUrl(entity.id);
                            getUserCenterPresenter().postRequestWithCallback(14, url, entity);
                        }
                        if (hide) {
                            long postId = entity.id;
                            getUserCenterPresenter().setPostHidden(entity, getPostAdapter().findInDataList(postId),
                                    getPostAdapter().findInCacheList(postId), true);
                        }
                    }
                });

        dialog.show();
    }

    private void showBansDialog(final String targetUserId, final boolean isShield) {
        // Dismisses an open shield dialog first, so only one is shown at a time.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        String message = getString(R.string.myinfocenter_alert_bans_warning);
        String title = getString(R.string.common_tip_title);
        String[] options = new String[] { getString(R.string.pl_cancel), getString(R.string.pl_confirm) };
        alertDialog = new AlertView(title, message, null, options, null, this, AlertView.Style.Alert,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(Object o, int position) {
                        // Confirming shields the user, sending the inverse of the shield flag
                        // captured when the dialog opened.
                        if (position == 1) {
                            EventReporter.reportEventLabel(JcnApplication.getAppContext(), "user_filter", "add_filter");
                            getSettingPresenter().setBanUser(userId, !isShield, "user_activity");
                        }
                    }
                });

        styleAlertMessage(alertDialog);
        alertDialog.show();
    }

    /* 调整弹框消息文本的显示样式 */
    private void styleAlertMessage(AlertView alert) {
        try {
            // Reads the dialog's private content container by reflection to restyle its message
            // text.
            Field declaredField = AlertView.class.getDeclaredField("contentContainer");
            declaredField.setAccessible(true);
            ViewGroup viewGroup = (ViewGroup) declaredField.get(alert);
            TextView textView = (TextView) viewGroup.findViewById(R.id.tvAlertMsg);
            // The message is limited to three lines, left-aligned, with equal left and right
            // margins.
            textView.setMaxLines(3);
            int margin = getResources().getDimensionPixelOffset(R.dimen.common_text_margin_top);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
            params.leftMargin = margin;
            params.rightMargin = margin;
            textView.setGravity(Gravity.LEFT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyStick(CommListEntity entity, boolean stick) {
        // Unsticking needs no confirmation.
        if (!stick) {
            getUserCenterPresenter().unstickPost(entity);
            return;
        }
        PostListAdapter adapter = getPostAdapter();
        if (adapter == null) {
            return;
        }
        // When another post is already stuck, the user confirms replacing it; otherwise the post
        // is stuck directly.
        if (adapter.isTopStick()) {
            showStickConfirm(entity, getString(R.string.news_feed_top_waring_replace), true, false);
        } else {
            getUserCenterPresenter().stickPost(entity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the rows each time the screen resumes.
        getPostAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo picker reports success with result code 200, not RESULT_OK.
        if (resultCode == 200 && requestCode == 3) {
            ArrayList<String> stringExtra = data.getStringArrayListExtra("loadimagepath");
            // Only the first selected path is used, matching the picker's maximum count of 1.
            String src = stringExtra.get(0);
            // The image is turned upright using its EXIF rotation before cropping.
            int rotation = ImageUtils.getExifRotation(src);
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(src);
            if (rotation != 0) {
                bitmap = ImageUtils.rotateBitmapByAngle(rotation, bitmap);
            }
            // The upright copy is saved under "hers/useravaster", with format flag 1 when the
            // source path ends in "png" and 0 otherwise, and then passed to the crop screen as
            // request 5.
            src = ImageUtils.saveBitmap(bitmap, "", "hers/useravaster", false, src.toLowerCase().endsWith("png")
                    ? 1 : 0);
            data = new Intent(MyInfoCenterActivity.this, ImageCropActivity.class);
            data.putExtra("id", src);
            startActivityForResult(data, 5);
        } else if (resultCode == RESULT_OK && requestCode == 5) {
            String stringExtra2 = data.getStringExtra("id");
            // The cropped image is decoded with scale 500, saved the same way and uploaded; the
            // result arrives in onAvatarUpdated or onAvatarError.
            String compress = ImageUtils.saveBitmap(ImageUtils.decodeBitmapWithScale(stringExtra2, 500f), "",
                    "hers/useravaster", false, stringExtra2 != null && stringExtra2.toLowerCase().endsWith("png") ? 1
                    : 0);
            getMyInfoPresenter().uploadAvatar(compress);
        } else if (resultCode == RESULT_OK && requestCode == 3003) {
            // Returning from a post opened by onListItemClick may report a flower sent there.
            handleFlowerResult(data);
        }
    }

    @Override
    public void onAvatarUpdated(String imageUrl) {
        showDialogUpdateOk(this);
        if (headerImage != null && !TextUtils.isEmpty(imageUrl)) {
            headerImage.setImageURI(Uri.parse(imageUrl));
        }
        // The blurred background is rebuilt from the new avatar so it matches.
        loadBackgroundImage(imageUrl);
    }

    @Override
    public void onAvatarError(String reason) {
        showDialogUpdateFail(this, reason);
    }

    private void handleFlowerResult(Intent data) {
        if (data == null) {
            return;
        }
        // Missing extras default to false and −1, so nothing changes unless a flower was sent for
        // a positive post id.
        boolean isSended = data.getBooleanExtra("tbisflower", false);
        long postId = data.getLongExtra("tspostid", -1);
        long flowerUserId = data.getLongExtra("userId", -1);
        if (isSended && postId > 0) {
            // The post's flower count is updated in the shown list whatever user the flower went
            // to.
            CommListEntity.updateAlreadySendFlowersCount(getPostAdapter().getItems(), postId);
            notifyAdapterChanged();
            UserCenterInfo userCenterInfo = getUserCenterPresenter().getUserCenterInfo();
            // The profile's own flower count is raised only when the flower went to the displayed
            // user.
            if (userCenterInfo != null && !userCenterInfo.isUserNull()
                    && String.valueOf(flowerUserId).equals(getTargetUserId())) {
                // Increments the stored count and shows the new value; 9 becomes 10.
                int count = ++userCenterInfo.getUser().rewardFlowerCount;
                setFlowerCount(count);
            }
        }
    }

    /**
     * 打开用户个人中心
     *
     * @param userId
     */
    public static void openUserCenter(String userId, String rsFrom, Context context) {
        // Nothing opens for an empty user id.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("rsfrom", rsFrom);
        openUserCenterWithBundle(bundle, context);
    }

    public static void openUserCenterWithBundle(Bundle bundle, Context context) {
        ActivityUtils.startActivityWithBundle(context, MyInfoCenterActivity.class, bundle);
    }

    public void onClickAllPostTab(View view) {
        // The previous tab is recorded before switching so the indicator animates from it.
        lastPostType = postType;
        postType = PullListViewState.TAB_ALL_POST; // 全部
        animateTabIndicator(lastPostType, postType);
        // The adapter switches to the list it keeps for the tab before any load, so cached posts
        // show at once.
        getPostAdapter().reloadByType(postType);
        hideEmptyView();
        // Loads the tab if it has never loaded, or replays its stored result otherwise.
        loadTabPosts(postType);
        notifyAdapterChanged();
    }

    public void onClickMainPostTab(View view) {
        lastPostType = postType;
        postType = PullListViewState.TAB_MAIN_POST; // 主贴
        animateTabIndicator(lastPostType, postType);
        getPostAdapter().reloadByType(postType);
        hideEmptyView();
        loadTabPosts(postType);
        notifyAdapterChanged();
    }

    private void loadPostsByType(int type) {
        // Replays the tab's stored status and message through handleListResult as a refresh, so
        // the footer and empty view match that tab again without a request.
        int status = listViewState.getPostStatusWithType(type);
        String message = listViewState.getPostMsgWithType(type);
        ItemAdapter adapter = getPostAdapter();
        handleListResult(status, message, true, type, ((PostListAdapter) adapter).getListByType(type));
    }

    private void loadTabPosts(int type) {
        // Does nothing before the header exists.
        if (getHeaderView() == null) {
            return;
        }
        if (!listViewState.isLoaded(type)) {
            // A first visit loads the tab's current page without clearing the list as a refresh
            // would.
            loadCurrentPage(false);
        } else {
            loadPostsByType(type);
        }
    }

    /**
     * The tab type values are used as offsets in multiples of the indicator's own width, so the
     * indicator slides from the old tab's slot to the new one.
     */
    private void animateTabIndicator(int fromXDelta, final int toXDelta) {
        if (fromXDelta == toXDelta) {
            return;
        }
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        // Fill-after keeps the indicator in its end position after the animation.
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) { // 动画结束后更新tab文字颜色
                int colorRight = R.color.common_font_color;
                int colorLeft = R.color.hers_red_actionbar;
                int index = toXDelta;
                // A nonzero target colors the second tab text as selected; a target of 0 colors
                // the first.
                if (index != 0) { // 所选为 全部
                    colorRight = R.color.hers_red_actionbar;
                    colorLeft = R.color.common_font_color;
                }
                tabTextTwo.setTextColor(ActivityUtils.getColorById(MyInfoCenterActivity.this, colorRight));
                tabTextOne.setTextColor(ActivityUtils.getColorById(MyInfoCenterActivity.this, colorLeft));
            }
        });
        if (tabIndicator != null) {
            tabIndicator.startAnimation(animation);
        }
    }

    @Override
    public void onLoginRequired() {
        startLoginActivityForResult();
    }

    @Override
    public void onAttentionChanged(int msg, boolean attentionResult, String userId) {
        // Results that arrive after the screen is finishing are ignored.
        if (isFinishing()) {
            return;
        }
        ToastUtils.showSuccessToast(this, msg);

        boolean hasUserInfo = !getUserCenterPresenter().isUserCenterInfoNull();
        if (hasUserInfo) {
            getUserCenterPresenter().getUserCenterInfo().alreadyAttention = attentionResult;
            // A successful follow also clears the shield flag, so the two states do not both hold.
            if (attentionResult) {
                getUserCenterPresenter().getUserCenterInfo().shieldFlag = false;
                ActivityHelper.showPermissionTip(this, false);
            }
        }

        // Both follow buttons are refreshed, since either may have started the action.
        updateFollowButton(followButtonLayout);
        updateFollowButton(followLayout);
        if (TextUtils.isEmpty(request_from)) {
            return;
        }
        // A follow event is posted only when the screen was opened from one of the two recommend
        // sources.
        if ("stream_recommend".equals(request_from) || "groups_recommend".equals(request_from)) {
            try {
                // The id is parsed as a number; a non-numeric id is caught and printed and no
                // event is posted.
                GroupEvents.FollowEvent.post(Long.valueOf(userId), attentionResult ? 1 : 0);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBlackChanged(int msg, boolean blackResult) {
        // Stores the new blacklist state so the next menu shows the right option.
        if (!getUserCenterPresenter().isUserCenterInfoNull()) {
            getUserCenterPresenter().getUserCenterInfo().black = blackResult;
        }
        ToastUtils.showSuccessToast(this, msg);
    }

    @Override
    public void onUnblock(int msg, boolean shieldFlagResult, String userId) {
        ToastUtils.showSuccessToast(this, msg);
        if (!getUserCenterPresenter().isUserCenterInfoNull()) {
            getUserCenterPresenter().getUserCenterInfo().shieldFlag = shieldFlagResult;
            // Shielding also clears following, the reverse of onAttentionChanged.
            if (shieldFlagResult) {
                getUserCenterPresenter().getUserCenterInfo().alreadyAttention = false;
            }
        }
        updateFollowButton(followButtonLayout);
        updateFollowButton(followLayout);

    }

    @Override
    public void showFollowState(boolean succeeded, boolean hidden, String message) {
        dismissLoadingDialog();
        notifyAdapterChanged();
        if (TextUtils.isEmpty(message)) {
            // When the server sends no message, the default toast depends on whether the hide
            // request succeeded.
            int resultMsg;
            if (succeeded) {
                resultMsg = R.string.myinfocenter_alert_hidsucs;
            } else {
                resultMsg = R.string.myinfocenter_alert_showsucs;
            }
            ToastUtils.showSuccessToast(this, resultMsg);
        } else {
            ToastUtils.showSuccessToast(this, message);
        }
        // When the last post is gone, the empty view shows the own-profile or other-user text.
        if (getItemCount() <= 0) {
            String noPostMsg;
            if (isSelf()) {
                noPostMsg = getString(R.string.myinfocenter_empty_menopublish);
            } else {
                noPostMsg = getString(R.string.myinfocenter_empty_nopublish);
            }
            setEmptyViewVisible(true, noPostMsg);
            setFooterState(3);
        }
        // A successful hide reloads the tab from the first page.
        if (succeeded && hidden) {
            reloadPosts();
        }
    }

    @Override
    public void showUserInfo(UserCenterInfo userCenterInfo, User user, boolean isRefresh, int reqtype) {
        onLoadFinished();
        // The status and message are stored per tab so loadPostsByType can replay them when the
        // user switches back.
        listViewState.setPostLoaded(reqtype);
        listViewState.updateNextPageRecord(reqtype, userCenterInfo.pageRecord);
        listViewState.setPostStatus(reqtype, userCenterInfo.status);
        listViewState.setPostMessage(reqtype, userCenterInfo.message);
        ArrayList<CommListEntity> list = userCenterInfo.getPersonalNewsPostsList();
        int loadedSize = StringFormatUtils.isListEmpty(list) ? 0 : list.size();
        // A page shorter than 10 posts marks the tab as finished; 7 posts stop paging, 10 keep it
        // open.
        int pageCount = 10;
        if (loadedSize < pageCount) {
            listViewState.updateLast(reqtype, true);
        }
        PostListAdapter adapter = getPostAdapter();
        if (adapter == null) {
            return;
        }
        // Footer and empty state are set before the adapter is cleared, so on a refresh the item
        // count checked there is that of the old list.
        handleListResult(userCenterInfo.status, userCenterInfo.message, isRefresh, reqtype, list);
        if (isRefresh) {
            // A refresh empties all adapter lists, resets the browsed count to this page's size
            // and rebinds the header from the new info.
            adapter.clearItems();
            adapter.clearCacheList();
            adapter.clearDataList();
            adapter.notifyDataSetChanged();
            listViewState.setBrowserPostCount(reqtype, loadedSize);
            bindUserInfo(userCenterInfo);
            // Refreshes button visibility, tells the adapter whether these are the user's own
            // posts and updates both follow buttons.
            boolean isSelf = refreshFollowState();
            setAdapterOwnList(isSelf);
            updateFollowButton(followButtonLayout);
            updateFollowButton(followLayout);
            // The labels, level and title are set only when the user object is present, as in the
            // status check below.
            if (user != null) {
                renderLabels(user.getLables());
                updateAccountLevel(user.level);
                setTitleText(user.nickName);
            }
        } else {
            // Further pages add their size to the browsed count, which is sent with the next
            // request.
            listViewState.updateBrowserPostCount(reqtype, loadedSize);
        }
        if (!StringFormatUtils.isListEmpty(list)) {
            // Posts for the shown tab replace the adapter's list for that tab; posts for another
            // tab are merged into that tab's list.
            if (reqtype == postType) {
                adapter.replaceList(list, reqtype);
            } else {
                adapter.mergeList(list, reqtype);
            }
            notifyAdapterChanged();
        }
        // A user status of −3 hides the profile header and the more button; any other status shows
        // the header again.
        if (user != null && user.status == -3) {
            topLayout.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadResult(List<BlackUserEntity> loadedUserList, int size, boolean isLoadable) {
    }

    @Override
    public void onLoadError(int size, String resultdesc) {
    }

    @Override
    public void showAttentionResult(String resultdesc, int reqtype) {
        // Ends the load with footer state 1, closes the loading dialog and shows the server's
        // text.
        onLoadFinished();
        listViewState.setPostLoaded(reqtype);
        setFooterState(1, null);
        ActivityUtils.dismissDialog(mLoadingDialog);
        showToast(resultdesc);
    }

    @Override
    public void showCommList(CommListEntity commListEntity) {
        PostListAdapter adapter = getPostAdapter();
        if (adapter == null || commListEntity == null) {
            return;
        }
        ToastUtils.showSuccessToast(this, R.string.news_feed_top_success);
        // The tab is reloaded when the post was already stuck, when moving it to the top fails or
        // when the main tab is not shown; otherwise the post is moved locally and its stick flag
        // flipped.
        if (commListEntity.isStick || !adapter.moveToTop(commListEntity.id) //
                || getPostType() != 0) { //若不是主贴,则刷新
            reloadPosts();
        } else {
            commListEntity.isStick = !commListEntity.isStick;
            notifyAdapterChanged();
        }
    }

    @Override
    public void refreshView() {
        ToastUtils.showSuccessToast(this, R.string.news_feed_canel_top_success);
        // After unsticking, the tab reloads so the post returns to its place in the order.
        reloadPosts();
    }

    @Override
    public void onReported(String message) {
        ToastUtils.showSuccessToast(this, TextUtils.isEmpty(message) ? getString(R.string.news_report_success) : message);
        // Records that this user was reported, which onClickMoreButton passes to the popup through
        // hasStatus.
        CacheManager.getInstance().saveStatus(userId, 1);
    }
}
