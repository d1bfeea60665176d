/*
 * Drives the bottom input bar of a post editor. It switches between the soft keyboard, a picture
 * grid, an emoji panel, a video panel and voice recognition, and keeps the tab icons, count badges
 * and the bound text field in step. A global layout listener on the activity's content view infers
 * when the keyboard opens and closes from the visible window height. onKeyboardShown and
 * onKeyboardHidden then finish mode switches that had to wait for the keyboard, which inputMode
 * records as the KEYBOARD_TO_* and TO_KEYBOARD states. Results from the camera, picker, video,
 * vote and link screens come back through onActivityResult, which refreshes counts and reopens
 * input. setupOpenType and restoreOpenType choose the post type, and setupOpenType restores cached
 * video, vote and link drafts and then clears those caches.
 */
package cn.j.guang.ui.fragment.post;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.widget.StatusLinearLayout;
import cn.j.guang.ui.activity.CameraActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.activity.post.AddPostLinkActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.activity.post.SelectVideoActivity;
import cn.j.guang.ui.activity.post.VoteOptsEditActivity;
import cn.j.guang.ui.emotion.view.EmotionLayout;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.model.ViewState;
import cn.j.guang.ui.view.BottombarOptionsLinearLayout;
import cn.j.guang.ui.view.pop.PostTypePopupWindow;
import cn.j.guang.ui.view.post.PictureGridView;
import cn.j.guang.ui.view.post.PostEditText2;
import cn.j.guang.ui.view.post.PostVideoLayout;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.obrovel.core.SpeechHelper;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.PostLinkItemEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.presenter.post.WhiteLinkPresenter;
import cn.j.hers.business.presenter.post.view.WhiteLinkView;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.iflytek.cloud.InitListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the click listener for the tabs registered in initViews, and as the WhiteLinkView that
 * WhiteLinkPresenter reports to through showWhiteLink and showWhiteLinkError.
 */
public class SendContentFragment extends BaseFragment implements OnClickListener,
        WhiteLinkView
{
    /**
     * 输入模式0： 键盘
     */
    private static final int INPUT_MODE_KEYBOARD = 0;
    
    /**
     * 输入模式1： 图片
     */
    private static final int INPUT_MODE_PICTURE = 1;
    
    /**
     * 输入模式2： 表情
     */
    private static final int INPUT_MODE_EMOTION = 2;
    
    /**
     * 输入模式3： 语音
     */
    private static final int INPUT_MODE_VOICE = 3;
    
    /**
     * 输入模式4： 键盘关闭后打开图片
     */
    private static final int INPUT_MODE_KEYBOARD_TO_PICTURE = 4;
    
    /**
     * 输入模式5： 键盘关闭后打开表情
     */
    private static final int INPUT_MODE_KEYBOARD_TO_EMOTION = 5;
    
    /**
     * 输入模式6： 等待打开键盘
     */
    private static final int INPUT_MODE_TO_KEYBOARD = 6;
    
    /**
     * 输入模式7： 视频
     */
    private static final int INPUT_MODE_VIDEO = 7;
    
    /**
     * 输入模式8： 键盘关闭后打开视频
     */
    private static final int INPUT_MODE_KEYBOARD_TO_VIDEO = 8;
    
    /**
     * 输入模式9： 键盘打开后显示视频
     */
    private static final int INPUT_MODE_VIDEO_ON_KEYBOARD = 9;
    
    /**
     * 最多可添加的图片数
     */
    private static final int MAX_PICTURE_COUNT = 12;
    
    /**
     * Tapping it runs collapseInput. openKeyboardInput turns its icon red, and its height is the
     * base value that getInputPanelHeight adds panel heights to.
     */
    private ImageView keyboardButton;
    
    /**
     * The activity's android.R.id.content view, set in onActivityCreated. The layout listener
     * measures the visible window against it, and onDestroy detaches the listener from it and sets
     * it to null.
     */
    private View contentView;
    
    /**
     * 发表图片
     */
    private View addPicTab;
    
    /**
     * Icon inside addPicTab. openPictureMode turns it red and resetIconStates turns it back to the
     * normal icon.
     */
    private ImageView addPicButton;
    
    /**
     * 选择图片
     */
    private PictureGridView pictureGridView;
    
    /**
     * 拍摄图片
     */
    private ImageView takePhotoButton;
    
    /**
     * 语音输入
     */
    private ImageView soundButton;
    
    /**
     * 发表表情
     */
    private ImageView emojiButton;
    
    /**
     * 表情主页
     */
    private EmotionLayout emotionLayout;
    
    /**
     * Request code that openCamera passes when it starts CameraActivity through the root fragment.
     * It is static and not final, so one value is shared by every instance.
     */
    public static int cameraRequestCode = 101;
    
    /**
     * Container shown in emoji mode. Its visibility, together with the picture grid's and the
     * video panel's, decides what getPanelVisibility returns.
     */
    private LinearLayout emojiLayout;
    
    /**
     * The host's text field, set only through bindEditText. initViews does not set it, so
     * openKeyboardInput and setInputMode, which change its layout outside compact mode, need a
     * field bound first.
     */
    private EditText editText;
    
    /**
     * Row of tab buttons. initViews sizes its height from the screen width.
     */
    private LinearLayout buttonLayout;
    
    /**
     * Badge with the number of chosen pictures. It is hidden while the picture panel itself is
     * open.
     */
    private TextView imageCountView;
    
    /**
     * Label of the current post type. setupOpenType and restoreOpenType return at once when this
     * or typeOptionLayout is missing.
     */
    private TextView typeOptionText;
    
    private ImageView arrowImage;
    
    private LinearLayout typeOptionLayout;
    
    /**
     * Built again each time the popup opens. A tap while it is showing only dismisses it.
     */
    private PostTypePopupWindow typePopup;
    
    /**
     * Current post type code. updateTypeText labels 0, 2 and 100. Type 2 shows the vote option row
     * and adds vote height in getInputPanelHeight. Type 100 makes the picture tab go straight to
     * photo selection instead of opening the picture panel.
     */
    private int postType;
    
    /**
     * Vote option row in the bar. Focusing one of its options opens keyboard input through
     * optionFocusListener.
     */
    private BottombarOptionsLinearLayout optionsLayout;
    
    /**
     * Vote options edited in VoteOptsEditActivity or restored in restoreVoteState. Its size drives
     * the number shown in voteOptNumView.
     */
    private ArrayList<String> voteOptions;
    
    /**
     * Links returned by AddPostLinkActivity or restored from the cache. openAddLink sends them
     * back to that screen as its draft.
     */
    private ArrayList<PostLinkItemEntity> links;
    
    /**
     * Container of the bound text field. It is made visible when the emoji panel opens, and after
     * an activity result while a panel is visible.
     */
    private LinearLayout editLayout;
    
    /**
     * The fragment's inflated layout. Every child view is found through it, and its visibility is
     * the visibility of the whole bar.
     */
    private View rootView;
    
    /**
     * Opens the post type popup above the tapped view, or closes it if it is already showing.
     */
    private OnClickListener arrowClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The arrow is reset to its down icon on both opening and closing. updateTypeText sets
            // it back to the other icon after a type is picked.
            if (arrowImage != null)
            {
                arrowImage.setImageResource(R.drawable.ltj_fatie_jiantou_xia);
            }
            // A second tap while the popup is showing only closes it and creates no new popup.
            if (typePopup != null && typePopup.isShowing())
            {
                typePopup.dismiss();
                return;
            }
            typePopup = PostTypePopupWindow.create(getActivity(), postType);
            typePopup.setListener(popupItemListener);
            View contentView = typePopup.getContentView();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(lp);
            // Measuring with both specs 0, which is the UNSPECIFIED mode, gives the popup's
            // natural size so it can be placed before it is shown.
            contentView.measure(0, 0);
            int height = contentView.getMeasuredHeight();
            int width = contentView.getMeasuredWidth();

            int[] positions = new int[2];
            view.getLocationOnScreen(positions);
            int padding = ActivityUtils.dp2px(getActivity(), 10);

            // Places the popup above the view with a gap of 10 dp. Example: view at x=100 with
            // width 200, popup 260 wide and 300 high, and padding 30 px give x = 100 + 100 - 200 -
            // 30 = -30 and y = top - 300 - 30.
            typePopup.showAtLocation(view, Gravity.NO_GRAVITY,
                    positions[0] + view.getWidth() / 2 - (int) (width / 1.3) - padding,
                    positions[1] - height - padding);
        }
    };
    
    /**
     * Applies a newly picked type. Picking the current type, or having no label view, changes
     * nothing.
     */
    private PostTypePopupWindow.OnPostTypeSelectListener popupItemListener = new PostTypePopupWindow.OnPostTypeSelectListener()
    {
        @Override
        public void onTypeSelected(int type)
        {
            if (typeOptionText == null)
            {
                return;
            }
            if (postType == type)
            {
                return;
            }
            // updatePostType switches the picture handling and informs CirclePostActivity.
            // updateTypeText then sets the label, arrow, vote row and view type.
            updatePostType(type);
            updateTypeText(type);
        }
    };
    
    /**
     * When true, updateLinkButton hides the link tab whatever the status says.
     */
    private boolean linkHidden;
    
    /**
     * Link tab state whose linkBtnStatus string is compared against ViewState names. onClick shows
     * its text as a toast when links are not enabled.
     */
    private GroupDetailEntity.LinkBtnStatus linkBtnStatus;
    
    private View addLinkTab;
    
    private ImageView addLinkIcon;
    
    private TextView linkNumView;
    
    private View addVideoTab;
    
    private ImageView addVideoIcon;
    
    private TextView videoNumView;
    
    /**
     * Video panel, filled from the picker result or the cache. Its getVideoNum count drives the
     * video badge and decides whether the picker opens.
     */
    private PostVideoLayout videoLayout;
    
    /**
     * Both request codes serve as case labels in onActivityResult, which is possible because they
     * are final fields with constant initializers.
     */
    private final int voteOptsRequestCode = 700;
    
    private final int linkRequestCode = 10000;
    
    private View voteOptTab;
    
    private TextView voteOptNumView;
    
    /**
     * Opens keyboard input when a vote option field gains focus, unless the keyboard has already
     * been active for input.
     */
    private BottombarOptionsLinearLayout.OptionFocusListener optionFocusListener = new BottombarOptionsLinearLayout.OptionFocusListener()
    {
        @Override
        public void onOptionFocused()
        {
            if (!keyboardInputActive)
            {
                openKeyboardInput();
            }
        }
    };
    
    /**
     * Set in onPause and cleared in onResume. The layout listener uses it to skip recording a
     * keyboard that appears while this fragment and its parent are not resumed.
     */
    private boolean paused;
    
    /**
     * 软键盘是否已经打开
     */
    private boolean keyboardShown;
    
    /**
     * 软件盘是否在输入状态
     */
    private boolean keyboardInputActive;
    
    /**
     * 当前软键盘高度
     */
    private int keyboardHeight;
    
    /**
     * 软键盘关闭后调用 collapseInput()
     */
    private boolean pendingRestore;
    
    /**
     * Host callback, told after each detected keyboard show or hide once this fragment has updated
     * its own mode.
     */
    private KeyboardListener heightListener;
    
    /**
     * Kept so that setEmotionSelectedListener can pass it on to emotionLayout.
     */
    private EmotionSelectedListener emotionListener;
    
    /**
     * Set through setEmotionListener. notifyImagesChanged passes the current image list to it.
     */
    private ImagesChangedListener lvjingListener;
    
    /**
     * Told by setInputVisibility when the bar is shown or hidden. Calls are skipped while it is
     * null.
     */
    private InputVisibilityListener visibilityListener;

    
    /**
     * 为 true 时不调整输入框布局
     */
    public boolean compactMode;
    
    /**
     * Detects the soft keyboard from the window's visible frame on every layout pass. Only changes
     * of state pass through, turned into onKeyboardShown, onKeyboardHidden or a deferred
     * collapseInput.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            // r will be populated with the coordinates of the visible area of the window
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);
            
            // Height hidden below the visible frame, less the status bar. Example: root 1920,
            // visible frame 0 to 1100 and status bar 60 give 1920 - 1100 - 60 = 760, which is
            // above 160, so the keyboard counts as shown.
            int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);
            // Looks up the platform's status bar height dimension. When it is not found, the
            // difference still includes the status bar.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
            {
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                heightDiff -= statusBarHeight;
            }
            if (heightDiff > 160)
            { // more than 160 pixels is treated as the soft keyboard
                // Only the first pass that sees the keyboard acts. Later passes while it stays up
                // return here.
                if (keyboardShown)
                {
                    return;
                }
                // While paused, a keyboard seen here is not recorded and keyboardShown stays
                // false. The next layout pass after resume can then report it. Held in a page's
                // layout, it is not resumed again when the page comes back: the page's state counts.
                if (paused && (getParentFragment() == null || !getParentFragment().isResumed()))
                {
                    return;
                }
                // keyboardInputActive is set here and cleared only in onDestroy. Once the keyboard
                // has been seen it stays true, which sends later panel taps through the
                // KEYBOARD_TO_* path whenever keyboardShown is also true.
                keyboardShown = true;
                keyboardInputActive = true;
                // keyboardHeight keeps the latest measured height. openPictureMode and
                // openVideoMode size their panels to it when it is tall enough.
                if (heightDiff != keyboardHeight)
                {
                    keyboardHeight = heightDiff;
                    Logger.logDebug("Keyboard Height", "Height: " + heightDiff);
                }
                onKeyboardShown();
            }
            else
            {
                // Only the first pass after the keyboard goes away acts. Later passes with no
                // keyboard return here.
                if (!keyboardShown)
                {
                    return;
                }
                keyboardShown = false;
                // An activity result that came in with the keyboard up sets pendingRestore. The
                // collapse then runs here, once, in place of the usual hidden handling, so no
                // waiting panel switch is done on this pass.
                if (pendingRestore)
                {
                    pendingRestore = false;
                    collapseInput();
                }
                else
                {
                    onKeyboardHidden();
                }
            }
        }
    };

    
    /**
     * Returns the upload paths as the picture grid reports them. pictureGridView must exist, so
     * initViews has to have run first.
     */
    public List<String> getUploadPicturePaths()
    {
        return pictureGridView.getPicturePathsUpload();
    }
    
    /**
     * Builds a new list with each image entity's preferred path, in grid order. An empty grid
     * gives an empty list.
     */
    public ArrayList<String> getPreferredImagePaths()
    {
        ArrayList<String> selectList = new ArrayList<String>();
        for (LvjingImageEntity item : pictureGridView.getLvjingImgList())
        {
            selectList.add(item.getPreferedPath());
        }
        return selectList;
    }
    
    public PictureGridView getPictureGridView()
    {
        return pictureGridView;
    }
    
    /**
     * Empties the grid, then calls setInputMode without the mobile check, which resets the icons,
     * closes the panels and hides the keyboard.
     */
    public void clearPicturesAndReset()
    {
        clearPictures();
        setInputMode(false, false);
    }
    
    /**
     * Checks for null, so it can be called before initViews without effect.
     */
    public void clearPictures()
    {
        if (pictureGridView != null)
        {
            pictureGridView.clearAll();
        }
    }
    
    /**
     * 键盘或底部面板是否可见
     * 
     * @return
     */
    public boolean isInputAreaVisible()
    {
        // keyboardShown comes only from the layout listener. It stays false when onActivityCreated
        // did not register the listener, for example in a full-screen window.
        return keyboardShown || getPanelVisibility() == View.VISIBLE;
    }

    public int getPanelVisibility()
    {
        // Returns GONE only when all three panel views exist and are gone and no mode is waiting
        // to open a panel or in voice mode. A missing panel view makes it return VISIBLE, and
        // voice mode counts as visible.
        if (pictureGridView != null && pictureGridView.getVisibility() == View.GONE
                && emojiLayout != null && emojiLayout.getVisibility() == View.GONE
                && videoLayout != null && videoLayout.getVisibility() == View.GONE
                && inputMode != INPUT_MODE_KEYBOARD_TO_PICTURE && inputMode != INPUT_MODE_KEYBOARD_TO_VIDEO
                && inputMode != INPUT_MODE_KEYBOARD_TO_EMOTION && inputMode != INPUT_MODE_VOICE)
        {
            return View.GONE;
        }
        return View.VISIBLE;
    }
    
    public void setPanelVisibility(int visibility)
    {
        // Sets only the picture grid and the emoji container. The video panel keeps its current
        // visibility.
        pictureGridView.setVisibility(visibility);
        emojiLayout.setVisibility(visibility);
    }
    
    public int getInputVisibility()
    {
        return rootView.getVisibility();
    }
    
    public void setInputVisibility(int visibility)
    {
        // Hiding the bar also resets the mode to keyboard and closes every panel before the
        // listener is told.
        rootView.setVisibility(visibility);
        if (visibility == View.GONE)
        {
            resetMode();
            if (visibilityListener != null)
            {
                visibilityListener.onInputHidden();
            }
        }
        else if (visibilityListener != null)
        {
            visibilityListener.onInputShown();
        }
    }
    
    private void resetMode()
    {
        // Drops any waiting panel switch by going back to plain keyboard mode.
        inputMode = INPUT_MODE_KEYBOARD;
        closePanels();
    }
    
    /**
     * 键盘、图片或表情面板是否可见
     * 
     * @return
     */
    public boolean isKeyboardOrPanelVisible()
    {
        // Unlike getPanelVisibility, this ignores the video panel and any waiting mode.
        return keyboardShown || pictureGridView.getVisibility() == View.VISIBLE
                || emojiLayout.getVisibility() == View.VISIBLE;
    }
    
    /**
     * 关闭键盘和底部发表工具
     */
    public void closePanels()
    {
        // Hides the keyboard through the toggle in hideKeyboard, then the picture, video and emoji
        // panels. inputMode is left for the caller to set.
        hideKeyboard(getActivity());
        resetPictureGrid();
        videoLayout.hide();
        emojiLayout.setVisibility(View.GONE);
    }
    
    public boolean isPicturePickPending()
    {
        // Once the camera, the photo selection or the picture panel has set this, nothing in this
        // class sets it back to false.
        return picturePickPending;
    }
    
    /**
     * 当前输入模式
     */
    private int inputMode;
    
    /**
     * 是否已打开过图片选择或拍摄
     */
    private boolean picturePickPending;
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing paused lets the layout listener record keyboard changes again.
        paused = false;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }
    
    /**
     * rootView must be set before initViews, which looks up every child view through it.
     */
    @Override
    protected void initView(View view)
    {
        // rootView must be set before initViews, because every lookup there goes through it.
        rootView = view;
        initViews();
    }
    
    @Override
    protected void initContentViews(View view)
    {
        // Finds the emotion panel in the given view and hides its add and setting entries.
        // setupOpenType hides the sticker entry as well for record groups.
        emotionLayout = (EmotionLayout) view.findViewById(R.id.emotion);
        emotionLayout.setEmotionAddVisiable(false);
        emotionLayout.setEmotionSettingVisiable(false);
    }
    
    /**
     * 获取所有view
     */
    public void initViews()
    {
        buttonLayout = (LinearLayout) rootView.findViewById(R.id.layout_button);
        // The height is 144/270 of a quarter of the screen width. Example: a 1080 px wide screen
        // gives 1080 / 4 = 270, then 270 * 144 / 270 = 144 px.
        buttonLayout.getLayoutParams().height =
                (int) (ScreenUtils.getScreenWidth() / 4.0 * 144.0 / 270.0);
        imageCountView = (TextView) rootView.findViewById(R.id.img_numbers);
        imageCountView.setVisibility(View.GONE);
        pictureGridView = (PictureGridView) rootView.findViewById(R.id.add_picture_view);
        pictureGridView.setVisibility(View.GONE);
        pictureGridView.setFragment(this);
        
        emojiLayout = (LinearLayout) rootView.findViewById(R.id.emoji_layout);
        emojiLayout.setVisibility(View.GONE);
        keyboardButton = (ImageView) rootView.findViewById(R.id.keyboed_post);
        addPicTab = rootView.findViewById(R.id.add_pic_tab);
        addPicButton = (ImageView) rootView.findViewById(R.id.add_pic_post);
        takePhotoButton = (ImageView) rootView.findViewById(R.id.take_phone_pos);
        soundButton = (ImageView) rootView.findViewById(R.id.keyboed_sound);
        emojiButton = (ImageView) rootView.findViewById(R.id.keyboed_emoji);
        arrowImage = (ImageView) rootView.findViewById(R.id.bottombar_img_arrow);
        typeOptionText = (TextView) rootView.findViewById(R.id.bottombar_txt_type_option);
        typeOptionLayout = (LinearLayout) rootView.findViewById(R.id.bottombar_type_option);
        optionsLayout = (BottombarOptionsLinearLayout) rootView.findViewById(
                R.id.input_content_layout_options);
        // Focusing a vote option field opens keyboard input.
        optionsLayout.setOptionFocusChangeListener(optionFocusListener);
        addLinkTab = rootView.findViewById(R.id.add_link_tab);
        addLinkIcon = (ImageView) rootView.findViewById(R.id.add_link_ic);
        linkNumView = (TextView) rootView.findViewById(R.id.link_num_iv);
        addLinkTab.setOnClickListener(this);
        addVideoTab = rootView.findViewById(R.id.add_video_tab);
        addVideoIcon = (ImageView) rootView.findViewById(R.id.add_video_ic);
        videoNumView = (TextView) rootView.findViewById(R.id.video_num_iv);
        addVideoTab.setOnClickListener(this);
        videoLayout = (PostVideoLayout) rootView.findViewById(R.id.add_video_view);
        videoLayout.setFragment(this);
        voteOptTab = rootView.findViewById(R.id.add_vote_opt_view);
        voteOptNumView = (TextView) rootView.findViewById(R.id.vote_opt_num_tv);
        voteOptTab.setOnClickListener(this);
        
        addPicTab.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);

        keyboardButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard tab goes through collapseInput, which handles both a keyboard never
                // yet active and one already in use.
                collapseInput();
            }
        });
        
        // The bar starts with an empty picture grid.
        pictureGridView.clearAll();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keyboard detection needs the activity's content view, which can only be looked up once
        // the activity exists.
        contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // No listener is added when the content view is missing or the window is full screen.
        // keyboardShown then never becomes true.
        if (contentView == null || ScreenUtils.isFullScreen(getActivity()))
        {
            return;
        }
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Uses the same test as onActivityCreated, so the listener is only removed where it was
        // added, and keyboardInputActive is cleared along with it.
        if (contentView != null && !ScreenUtils.isFullScreen(getActivity()))
        {
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            contentView = null;
            keyboardInputActive = false;
        }
    }
    
    /**
     * @param editText 输入框
     * @param editLayout 包含输入框的栏目
     * @param isCompactMode 为 true 时不调整输入框布局
     */
    public void bindEditText(EditText editText, LinearLayout editLayout, boolean isCompactMode)
    {
        // Ignores null, and returns early when the same field is bound again, so its listeners are
        // not set twice.
        if (editText == null)
        {
            return;
        }
        if (this.editText == editText)
        {
            return;
        }
        this.editText = editText;
        this.editLayout = editLayout;
        this.compactMode = isCompactMode;
        // When the bar is already in emoji or voice mode, that input moves over to the new field
        // at once.
        if (inputMode == INPUT_MODE_EMOTION)
        {
            emotionLayout.attachEditText(this.editText);
        }
        else if (inputMode == INPUT_MODE_VOICE)
        {
            SpeechHelper.attachDialogListener(this.editText);
        }
        // A field that is not a PostEditText2 is made non-focusable. It only becomes editable
        // after checkBindMobile confirms a bound mobile number on a tap or on focus.
        if (!(editText instanceof PostEditText2))
        {
            this.editText.setFocusable(false);
            this.editText.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkBindMobile();
                }
            });
            this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        checkBindMobile();
                    }
                }
            });
        }
    }
    
    /**
     * Sends a logged-out user to the login screen. Otherwise it fetches the menu data and stores
     * the bind-mobile values from it. If a bound number is then on record, the field is unlocked
     * and focused. If not, openKeyboardInput runs, and it opens the bind reminder in that case.
     */
    private void checkBindMobile()
    {
        if (!UserSession.isLoggedIn())
        {
            Intent loginIntent = new Intent(getContext(), MyLoginActivity.class);
            startActivity(loginIntent);
            return;
        }
        HttpClient.getJsonObject(MenuPluginListEntity.buildMyMenuUrl(),
                new Response.Listener<JsonObject>()
                {
                    
                    @Override
                    public void onResponse(JsonObject response)
                    {
                        // A null response does nothing at all, so the field stays locked until the
                        // next tap.
                        if (response != null)
                        {
                            MenuPluginListEntity menuPluginListEntity = new Gson().fromJson(response, MenuPluginListEntity.class);
                            if (menuPluginListEntity != null && menuPluginListEntity.bindMobile != null)
                            {
                                PrefUtils.put("my_has_bind_mobile", menuPluginListEntity.bindMobile.getHasBind());
                                PrefUtils.put("my_bind_mobile", menuPluginListEntity.bindMobile.getMobileNumber());
                                PrefUtils.put("my_kefu_schema", menuPluginListEntity.bindMobile.getSchema());
                            }
                            // The value is read back from preferences, so a response without
                            // bindMobile data still uses the last value stored.
                            boolean hasBindMobile = PrefUtils.getBoolean("my_has_bind_mobile", false);
                            if (hasBindMobile)
                            {
                                editText.setFocusable(true);
                                editText.setFocusableInTouchMode(true);
                                editText.requestFocus();
                                // The keyboard is toggled only when the root view is a
                                // StatusLinearLayout.
                                if (rootView instanceof StatusLinearLayout)
                                {
                                    ActivityUtils.toggleSoftInput(SendContentFragment.this.getContext(),
                                            editText);
                                }
                            }
                            else
                            {
                                openKeyboardInput();
                            }
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On a network error the last stored bind state decides, in the same way
                        // as after a response.
                        boolean hasBindMobile = PrefUtils.getBoolean("my_has_bind_mobile", false);
                        if (hasBindMobile)
                        {
                            editText.setFocusable(true);
                            editText.setFocusableInTouchMode(true);
                            editText.requestFocus();
                            if (rootView instanceof StatusLinearLayout)
                            {
                                ActivityUtils.toggleSoftInput(SendContentFragment.this.getContext(),
                                        editText);
                            }
                        }
                        else
                        {
                            openKeyboardInput();
                        }
                    }
                }, getContext());
    }
    
    /**
     * 初始化发表类型
     * 
     * @param openType
     */
    public void setupOpenType(String groupId, int openType, boolean isLinkHidden,
            GroupDetailEntity.LinkBtnStatus linkStatus, ArrayList<String> defaultVoteOptions)
    {
        if (typeOptionLayout == null || typeOptionText == null)
        {
            return;
        }
        linkHidden = isLinkHidden;
        linkBtnStatus = linkStatus;
        // Record groups hide the type switch and use type 3. Every other group gets type 100 with
        // the video, link and vote tabs, and their cached drafts are restored.
        if (openType == GroupEntity.TYPE_GROUPS_RECORD)
        {
            typeOptionLayout.setVisibility(View.GONE);
            setPostType(3);
            emotionLayout.setEmotionStickerVisiable(false);
            EventReporter.reportEventType(JcnApplication.getAppContext(), "post_open_type",
                    "common");
        }
        else
        {
            addVideoTab.setVisibility(View.VISIBLE);
            restoreCachedVideo();
            updateLinkButton(linkStatus);
            // Vote options come from memory, the cache or the defaults. The result picks the event
            // value: mix_vote when options exist, mix otherwise.
            boolean hasVoteData = restoreVoteState(groupId, defaultVoteOptions);
            setPostType(100);
            if (openType == GroupEntity.TYPE_GROUPS_VIDEO)
            {
                // Video groups wait for the keyboard. onKeyboardShown sees this mode, opens the
                // video panel without the picker and then goes back to keyboard mode.
                inputMode = INPUT_MODE_VIDEO_ON_KEYBOARD;
            }
            EventReporter.reportEventType(JcnApplication.getAppContext(), "post_open_type",
                    hasVoteData ? "mix_vote" : "mix");
        }
    }
    
    /**
     * Unlike updatePostType, this sets the field before branching and informs PostEditActivity
     * rather than CirclePostActivity.
     */
    private void setPostType(int postType)
    {
        if (this.postType == postType)
        {
            return;
        }
        this.postType = postType;
        // Switching to type 100 empties the grid, hides the picture badge, hides the grid if the
        // picture panel was open, and turns on multi mode in PostEditActivity.
        if (postType == 100)
        {
            pictureGridView.clearAll();
            imageCountView.setVisibility(View.GONE);
            if (inputMode == INPUT_MODE_PICTURE)
            {
                pictureGridView.hide();
            }
            if (getActivity() instanceof PostEditActivity)
            {
                ((PostEditActivity) getActivity()).setMultiMode(true);
            }
        }
        else if (this.postType == 100)
        {
            pictureGridView.clearAll();
            imageCountView.setVisibility(View.GONE);
            if (inputMode == INPUT_MODE_PICTURE)
            {
                pictureGridView.show();
            }
            if (getActivity() instanceof PostEditActivity)
            {
                ((PostEditActivity) getActivity()).setMultiMode(false);
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // Handles the tabs registered in initViews. The keyboard tab has its own listener and
        // reaches collapseInput directly.
        switch (v.getId())
        {
            case R.id.add_link_tab:
                // When links are enabled, a set whiteLink opens the link screen at once. Otherwise
                // a loading dialog shows while WhiteLinkPresenter fetches the whitelist, and
                // showWhiteLink or showWhiteLinkError closes that dialog.
                if (linkBtnStatus.linkBtnStatus.equals(
                        ViewState.ENABLE.name()))
                {
                    if (whiteLink != null)
                    {
                        openAddLink();
                    }
                    else
                    {
                        linkLoadingDialog = ActivityUtils.showLoadingDialog(getActivity());
                        new WhiteLinkPresenter(this)
                                .requestWhiteLink();
                    }
                }
                else 
                {
                    ToastUtils.showToast(getActivity(),
                            linkBtnStatus.text);
                }
                // The click is reported whether or not links are enabled.
                EventReporter.reportEventType(getActivity(), "post_with_link",
                        "click");
                break;
            
            case R.id.take_phone_pos:
                // Resets the icons, closes the panels and hides the keyboard before the camera
                // opens.
                setInputMode(false, true);
                takePhotoButton.setImageResource(R.drawable.ltj_fatie_tupian_red);
                // The limit counts chosen paths. With 12 already chosen, a toast names the maximum
                // instead of opening the camera.
                if (pictureGridView.getPicturePaths().size() < MAX_PICTURE_COUNT)
                {
                    openCamera();
                    hideKeyboard(getActivity());
                }
                else
                {
                    DialogUtils.showToast(
                            String.format(getString(R.string.post_img_max_count),
                                    Integer.valueOf(MAX_PICTURE_COUNT)));
                }
                // Marked pending even when the limit kept the camera from opening.
                picturePickPending = true;
                break;
            case R.id.keyboed_emoji:
                // With the keyboard up, the emoji panel waits for it to close. setInputMode hides
                // the keyboard, and onKeyboardHidden opens the panel when it sees
                // KEYBOARD_TO_EMOTION.
                if (keyboardInputActive && keyboardShown)
                {
                    inputMode = INPUT_MODE_KEYBOARD_TO_EMOTION;
                    setInputMode(false, true);
                    break;
                }
                // With no keyboard up, the panel opens at once.
                inputMode = INPUT_MODE_EMOTION;
                setInputMode(false, true);
                openEmojiMode();
                break;
            case R.id.add_pic_tab:
                // The picture action runs only after the storage permission is granted.
                PermissionUtils.requestPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback()
                        {
                            @Override
                            public void onGranted()
                            {
                                // Type 100 skips the panel and goes straight to photo selection in
                                // the grid.
                                if (postType == 100)
                                {
                                    picturePickPending = true;
                                    pictureGridView.selectPhotos();
                                }
                                else
                                {
                                    // With the keyboard up, the picture panel waits and
                                    // onKeyboardHidden opens it on seeing KEYBOARD_TO_PICTURE.
                                    if (keyboardInputActive && keyboardShown)
                                    {
                                        inputMode = INPUT_MODE_KEYBOARD_TO_PICTURE;
                                        setInputMode(false, false);
                                        return;
                                    }
                                    inputMode = INPUT_MODE_PICTURE;
                                    setInputMode(false, false);
                                    openPictureMode();
                                }
                            }
                        });
                break;
            case R.id.add_vote_opt_view:
                // Opens the vote editor from the root fragment with the current options.
                // onActivityResult matches the result by voteOptsRequestCode.
                VoteOptsEditActivity.start(getRootFragment(), voteOptions, voteOptsRequestCode);
                EventReporter.reportEventType(JcnApplication.getAppContext(), "post_open_type",
                        "mix_vote");
                break;
            case R.id.add_video_tab:
                PermissionUtils.requestPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback()
                        {
                            @Override
                            public void onGranted()
                            {
                                // A tap while the video panel is already showing in video mode
                                // does nothing, not even the analytics event.
                                if (inputMode == INPUT_MODE_VIDEO && videoLayout.getVisibility() == View.VISIBLE)
                                {
                                    return;
                                }
                                // With the keyboard up, the video panel waits and onKeyboardHidden
                                // opens it with the picker on seeing KEYBOARD_TO_VIDEO.
                                if (keyboardInputActive && keyboardShown)
                                {
                                    inputMode = INPUT_MODE_KEYBOARD_TO_VIDEO;
                                    setInputMode(false, false);
                                }
                                else
                                {
                                    inputMode = INPUT_MODE_VIDEO;
                                    setInputMode(false, false);
                                    openVideoMode(true);
                                }
                                
                                MobclickAgent.onEvent(getActivity(), "post_video_click");
                            }
                        });
                break;
                
            case R.id.keyboed_sound:
                // Once audio permission is granted, voice mode starts recognition into the bound
                // field. A non-zero init code is shown in a toast with the code, and any exception
                // while starting is only printed.
                PermissionUtils.requestPermission(getActivity(), Manifest.permission.RECORD_AUDIO,
                        new PermissionUtils.PermissionCallback()
                        {
                            @Override
                            public void onGranted()
                            {
                                inputMode = INPUT_MODE_VOICE;
                                setInputMode(false, true);
                                soundButton.setImageResource(R.drawable.ltj_fatie_yuyin_red);
                                highlightView(soundButton);
                                try
                                {
                                    SpeechHelper.startRecognition(JcnApplication.getAppContext(),
                                            getActivity(), editText, new InitListener()
                                            {
                                                @Override
                                                public void onInit(int code)
                                                {
                                                    if (code != 0)
                                                    {
                                                        DialogUtils.showToast("初始化失败,错误码："
                                                                + code);
                                                    }
                                                }
                                            });
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                
                                MobclickAgent.onEvent(getActivity(), "speech_post");
                            }
                        });
                break;
            default:
                break;
        }
    }
    
    public void restoreOpenType(int openType, boolean hideTypeSwich,
            final RecordInfo infoEntity)
    {
        // Shows the type switch and picks the type. A hidden switch fixes type 0. Vote groups fix
        // their open type. Record groups with record info use type 3. Any other case uses the
        // presenter's default type with the popup enabled.
        if (typeOptionLayout == null || typeOptionText == null)
        {
            return;
        }
        typeOptionLayout.setVisibility(View.VISIBLE);
        if (hideTypeSwich)
        {
            arrowImage.setVisibility(View.GONE);
            typeOptionLayout.setEnabled(false);
            typeOptionText.setText("普通");
            // Assigns the field directly, so no picture switch or activity callback happens.
            postType = 0;
            EventReporter.reportEventType(JcnApplication.getAppContext(), "post_open_type",
                    "common");
        }
        else
        {
            switch (openType)
            {
                case GroupEntity.TYPE_GROUPS_VOTE:
                    arrowImage.setVisibility(View.GONE);
                    typeOptionLayout.setEnabled(false);
                    typeOptionText.setText("投票");
                    // Vote groups store their open type as the post type and keep the switch
                    // disabled.
                    postType = openType;
                    EventReporter.reportEventType(JcnApplication.getAppContext(),
                            "post_open_type", "vote");
                    break;
                case GroupEntity.TYPE_GROUPS_RECORD:
                    if (infoEntity != null)
                    {
                        typeOptionLayout.setVisibility(View.GONE);
                        updatePostType(3);
                        updateTypeText(3);
                        EventReporter.reportEventType(JcnApplication.getAppContext(),
                                "post_open_type",
                                "common");
                    }
                    else
                    {
                        arrowImage.setVisibility(View.VISIBLE);
                        typeOptionLayout.setOnClickListener(arrowClickListener);
                        int cacheType = PostSendPresenter.getDefaultPostType();
                        updatePostType(cacheType);
                        updateTypeText(cacheType);
                        // The event value stays empty for default types other than 0, 2 and 100.
                        String optionType = "";
                        switch (cacheType)
                        {
                            case 0:
                                optionType = "common";
                                break;
                            case 2:
                                optionType = "vote";
                                break;
                            case 100:
                                optionType = "textpic";
                                break;
                            default:
                                break;
                        }
                        EventReporter.reportEventType(JcnApplication.getAppContext(),
                                "post_open_type", optionType);
                    }
                    break;
                default:
                    arrowImage.setVisibility(View.VISIBLE);
                    typeOptionLayout.setOnClickListener(arrowClickListener);
                    int cacheType = PostSendPresenter.getDefaultPostType();
                    updatePostType(cacheType);
                    updateTypeText(cacheType);
                    String optionType = "";
                    switch (cacheType)
                    {
                        case 0:
                            optionType = "common";
                            break;
                        case 2:
                            optionType = "vote";
                            break;
                        case 100:
                            optionType = "textpic";
                            break;
                        default:
                            break;
                    }
                    EventReporter.reportEventType(JcnApplication.getAppContext(),
                            "post_open_type", optionType);
                    break;
            }
        }
    }
    
    public void resetPictureGrid()
    {
        pictureGridView.hide();
    }
    
    /**
     * Uses toggleSoftInput with the decor view, which is no text field, so the keyboard goes down.
     * Any exception is swallowed.
     */
    public static void hideKeyboard(Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        try
        {
            View view = activity.getWindow().peekDecorView();
            // A decor view without a window token is not attached, so there is no keyboard to
            // toggle.
            if (view != null && view.getWindowToken() != null)
            {
                ActivityUtils.toggleSoftInput(activity, view);
            }
        }
        catch (Exception e)
        {
            // ignored
        }
    }
    
    public int getInputPanelHeight()
    {
        // Adds to the bar height the panel that matches the mode, if it is visible, and 150 dp for
        // a vote post. Example: bar 120 px, emoji panel 600 px in emotion mode, and density 2 with
        // type 2 give 120 + 600 + 300 = 1020.
        int height = keyboardButton.getHeight();
        if (inputMode == INPUT_MODE_PICTURE)
        {
            if (pictureGridView.getVisibility() == View.VISIBLE)
            {
                height += pictureGridView.getHeight();
            }
        }
        else if (inputMode == INPUT_MODE_EMOTION)
        {
            if (emojiLayout.getVisibility() == View.VISIBLE)
            {
                height += emojiLayout.getHeight();
            }
        }
        else if (inputMode == INPUT_MODE_VIDEO)
        {
            if (videoLayout.getVisibility() == View.VISIBLE)
            {
                height += videoLayout.getHeight();
            }
        }
        // add vote height
        if (postType == 2)
        {
            height += ActivityUtils.dp2px(getActivity(), 150);
        }
        return height;
    }
    
    /**
     * collapse button panel
     */
    public void collapseInput()
    {
        // If the keyboard has never been active, this switches straight to keyboard input.
        // Otherwise any other mode becomes TO_KEYBOARD, and onKeyboardShown completes the switch
        // when the keyboard appears.
        if (!keyboardInputActive)
        {
            openKeyboardInput();
        }
        else
        {
            if (inputMode != INPUT_MODE_KEYBOARD)
            {
                inputMode = INPUT_MODE_TO_KEYBOARD;
            }
        }
        // Showing the soft input is requested only when the root view is a StatusLinearLayout.
        if (rootView instanceof StatusLinearLayout)
        {
            ActivityUtils.showSoftInput(getActivity());
        }
    }
    
    public void openKeyboardInput()
    {
        // Keyboard input needs a logged-in user and a stored bound mobile number. If either is
        // missing, the login or bind reminder screen opens and the mode stays as it was.
        if (!UserSession.isLoggedIn())
        {
            Intent loginIntent = new Intent(getContext(), MyLoginActivity.class);
            startActivity(loginIntent);
            return;
        }
        boolean hasBindMobile = PrefUtils.getBoolean("my_has_bind_mobile", false);
        if (!hasBindMobile)
        {
            Intent bindIntent = new Intent(getContext(), BindMobileRemindActivity.class);
            startActivity(bindIntent);
            return;
        }
        inputMode = INPUT_MODE_KEYBOARD;
        resetIconStates();
        keyboardButton.setImageResource(R.drawable.ltj_fatie_jianpan_red);
        highlightView(keyboardButton);

        // Closes every panel but does not hide the keyboard, unlike setInputMode.
        resetPictureGrid();
        videoLayout.hide();
        emojiLayout.setVisibility(View.GONE);
        // Counts are refreshed after the mode is set, so the picture and video badges show again
        // now that their panels are closed.
        updateImageCount();
        updateVideoCount();
        
        // Outside compact mode the field wraps its content, anchors text at the top left and shows
        // up to four lines.
        if (!compactMode)
        {
            editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
            editText.setMaxLines(4);
        }
    }
    
    public void setInputMode(boolean checkMobile, boolean keepPanel)
    {
        // Resets the icons and closes every panel but keeps inputMode, which callers set before or
        // after. With checkMobile it starts the bind check and hides the whole bar; otherwise it
        // only hides the keyboard.
        resetIconStates();
        resetPictureGrid();
        videoLayout.hide();
        emojiLayout.setVisibility(View.GONE);
        updateImageCount();
        updateVideoCount();
        if (checkMobile)
        {
            checkBindMobile();
            // Hiding the bar through setInputVisibility also resets the mode to keyboard and
            // closes the panels again.
            setInputVisibility(View.GONE);
        }
        else
        {
            hideKeyboard(getActivity());
        }
        
        if (!compactMode)
        {
            editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
            editText.setMaxLines(4);
        }
    }
    
    /**
     * 重置按钮状态
     */
    private void resetIconStates()
    {
        // Reopens the bar if it is hidden, which also tells the visibility listener.
        if (getInputVisibility() == View.GONE)
        {
            setInputVisibility(View.VISIBLE);
        }
        
        keyboardButton.setImageResource(R.drawable.ltj_fatie_jianpan);
        addPicButton.setImageResource(R.drawable.ltj_fatie_tupian);
        takePhotoButton.setImageResource(R.drawable.ltj_fatie_tupian);
        emojiButton.setImageResource(R.drawable.ltj_fatie_biaoqing);
        soundButton.setImageResource(R.drawable.ltj_fatie_yuyin);
        addVideoIcon.setImageResource(R.drawable.ltj_post_video);
        keyboardButton.setBackgroundColor(Color.TRANSPARENT);
        addPicTab.setBackgroundColor(Color.TRANSPARENT);
        takePhotoButton.setBackgroundColor(Color.TRANSPARENT);
        emojiButton.setBackgroundColor(Color.TRANSPARENT);
        soundButton.setBackgroundColor(Color.TRANSPARENT);
        addVideoTab.setBackgroundColor(Color.TRANSPARENT);
    }
    
    private void highlightView(View view)
    {
        // Tints the background only for the senior post types the presenter reports. Otherwise the
        // tab keeps the transparent background that resetIconStates gave it.
        if (PostSendPresenter.isSeniorPostType())
        {
            view.setBackgroundColor(
                    getActivity().getResources().getColor(R.color.f7f7f7_color));
        }
    }
    
    private void openPictureMode()
    {
        // Once the keyboard has been active and its last height is over 250 dp, the panel takes
        // that height; otherwise it keeps its current height. Example: at density 3, 250 dp is 750
        // px, so an 800 px keyboard sizes the panel to 800.
        if (keyboardInputActive && isKeyboardTall())
        {
            ViewGroup.LayoutParams layoutParams = pictureGridView.getLayoutParams();
            layoutParams.height = getKeyboardHeight();
            pictureGridView.setLayoutParams(layoutParams);
        }
        
        addPicButton.setImageResource(R.drawable.ltj_fatie_tupian_red);
        highlightView(addPicTab);
        updateImageCount();
        pictureGridView.show();
        // Opening the panel counts as a pending pick.
        picturePickPending = true;
    }
    
    private void openVideoMode(boolean showPicker)
    {
        // Uses the same height rule as the picture panel.
        if (keyboardInputActive && isKeyboardTall())
        {
            ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
            layoutParams.height = getKeyboardHeight();
            videoLayout.setLayoutParams(layoutParams);
        }
        addVideoIcon.setImageResource(R.drawable.ltj_post_video_selected);
        highlightView(addVideoTab);
        updateVideoCount();
        videoLayout.show();
        
        if (showPicker)
        {
            // The picker opens only when asked for and no video is held yet. Its result comes back
            // under request code 5001.
            if (videoLayout.getVideoNum() == 0)
            {
                SelectVideoActivity.launchForResult(getRootFragment(), 5001);
            }
        }
    }
    
    private void openEmojiMode()
    {
        // Shows the emoji panel and the field's container, and points the emotion panel at the
        // bound field so picks go there.
        emojiButton.setImageResource(R.drawable.ltj_fatie_biaoqing_red);
        highlightView(emojiButton);
        emojiLayout.setVisibility(View.VISIBLE);
        if (editLayout != null)
        {
            editLayout.setVisibility(View.VISIBLE);
        }
        emotionLayout.attachEditText(editText);
    }
    
    public void updateImageCount()
    {
        // The badge is hidden while the picture panel is open. Otherwise it shows the number of
        // chosen paths, or hides when there are none.
        if (inputMode == INPUT_MODE_PICTURE)
        {
            imageCountView.setVisibility(View.GONE);
        }
        else
        {
            if (pictureGridView.getPicturePaths() != null
                    && pictureGridView.getPicturePaths().size() != 0)
            {
                int pathsize = pictureGridView.getPicturePaths().size();
                imageCountView.setText("" + pathsize);
                imageCountView.setVisibility(View.VISIBLE);
            }
            else
            {
                imageCountView.setVisibility(View.GONE);
            }
        }
        
    }
    
    public int getKeyboardHeight()
    {
        return keyboardHeight;
    }
    
    private boolean isKeyboardTall()
    {
        // 250 dp in pixels for this screen's density, the threshold for panels that take the
        // keyboard's height.
        int height = ActivityUtils.dp2px(getActivity(), 250);
        return getKeyboardHeight() > height;
    }
    
    public void openCamera()
    {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        // Started from the root fragment, so the result goes to that fragment's onActivityResult
        // under cameraRequestCode.
        getRootFragment().startActivityForResult(intent, cameraRequestCode);
    }
    
    /**
     * When set, the link tab opens the link screen without fetching. showWhiteLink does not store
     * its argument here.
     */
    public WhiteLinkEntity whiteLink;
    
    private Dialog linkLoadingDialog;
    
    private void openAddLink()
    {
        // Passes the current links as the draft. The result is handled in onActivityResult under
        // linkRequestCode.
        hideKeyboard(getActivity());
        Intent it = new Intent();
        it.setClass(getActivity(), AddPostLinkActivity.class);
        it.putExtra("exo_links_draft", links);
        startActivityForResult(it, linkRequestCode);
    }
    
    private void updatePostType(int postType)
    {
        // Acts only when the type crosses 100. Entering or leaving 100 clears the grid, hides or
        // shows it in picture mode, sets the field and tells CirclePostActivity. Between other
        // types, for example 0 to 2, the field is left unchanged and updateTypeText sets it.
        if (this.postType == postType)
        {
            return;
        }
        if (postType == 100)
        {
            pictureGridView.clearAll();
            imageCountView.setVisibility(View.GONE);
            if (inputMode == INPUT_MODE_PICTURE)
            {
                pictureGridView.hide();
            }
            this.postType = postType; // 先设置type,然后再回调 set edit mode
            if (getActivity() instanceof CirclePostActivity)
            {
                ((CirclePostActivity) getActivity()).setEditMode(true, postType);
            }
        }
        else if (this.postType == 100)
        {
            pictureGridView.clearAll();
            imageCountView.setVisibility(View.GONE);
            if (inputMode == INPUT_MODE_PICTURE)
            {
                pictureGridView.show();
            }
            this.postType = postType;
            if (getActivity() instanceof CirclePostActivity)
            {
                ((CirclePostActivity) getActivity()).setEditMode(false, postType);
            }
        }
    }
    
    private void updateTypeText(int postType)
    {
        // Sets the field, a label that is empty for codes other than 0, 2 and 100, the up arrow,
        // the vote row shown only for 2, and the view type in CirclePostActivity.
        this.postType = postType;
        boolean canConfigOptions = false;
        String text = "";
        if (postType == 2)
        {
            text = "投票";
            canConfigOptions = true;
        }
        else
        {
            switch (postType)
            {
                case 0:
                    text = "普通";
                    break;
                case 100:
                    text = "高级";
                    break;
                default:
                    break;
            }
        }
        typeOptionText.setText(text);
        if (arrowImage != null)
        {
            arrowImage.setImageResource(R.drawable.ltj_fatie_jiantou);
        }
        if (optionsLayout != null)
        {
            optionsLayout.setVisibility(canConfigOptions ? View.VISIBLE : View.GONE);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof CirclePostActivity)
        {
            ((CirclePostActivity) activity).applyViewType(postType);
        }
    }
    
    /**
     * set to input bar
     * 
     * @param voteOpts
     */
    public void setBarVoteOptions(ArrayList<String> voteOpts)
    {
        // Passes the options to the bar's option row, if that row exists.
        if (optionsLayout != null)
        {
            optionsLayout.setVoteOptions(voteOpts);
        }
    }
    
    public ArrayList<String> getBarVoteOptions()
    {
        // Returns null when the option row is missing.
        return optionsLayout == null ? null : optionsLayout.getVoteOptions();
    }
    
    /**
     * @param voteOpts
     */
    public void setVoteOptions(ArrayList<String> voteOpts)
    {
        // Stores the list as given and refreshes the vote badge.
        voteOptions = voteOpts;
        updateVoteCount();
        
    }
    
    public ArrayList<String> getVoteOptions()
    {
        return voteOptions;
    }
    
    /**
     * restore vote options from cache or the given defaults if none are set yet
     * 
     * @param defaultVoteOpts
     * @return true if has data
     */
    public boolean restoreVoteState(String groupId, ArrayList<String> defaultVoteOpts)
    {
        // Shows the vote tab, then looks for sources in order: options already held, then the
        // cache, then the defaults. A cache that gets used is cleared.
        voteOptTab.setVisibility(View.VISIBLE);
        if (!ListUtils.isEmpty(voteOptions)) // already has data
        {
            return true;
        }
        // The cached options list is read from the first element of the array that CacheUtils
        // returns.
        ArrayList<String> cache = (ArrayList<String>) CacheUtils.loadVoteOptions()[0];
        if (ListUtils.isEmpty(cache))
        {
            if (ListUtils.isEmpty(defaultVoteOpts)) // no cache and no default data
            {
                return false;
            }
            else
            // otherwise use default data
            {
                setVoteOptions(defaultVoteOpts);
                return true;
            }
        }
        else
        {
            setVoteOptions(cache);
            CacheUtils.saveVoteOptions(null, null, null, 0); // reset after restoration
            return true;
        }
    }
    
    private void updateVoteCount()
    {
        // Shows the option count, or hides the badge when there are no options.
        if (!ListUtils.isEmpty(voteOptions))
        {
            voteOptNumView.setVisibility(View.VISIBLE);
            voteOptNumView.setText("" + voteOptions.size());
        }
        else
        {
            voteOptNumView.setVisibility(View.GONE);
        }
    }
    
    public VideoEntity getVideoEntity()
    {
        // Returns null when the video panel is missing.
        return videoLayout != null ? videoLayout.getVideoEntiy() : null;
    }
    
    private void updateVideoCount()
    {
        // The video badge hides in either video mode or when no video is held. Otherwise it shows
        // the count.
        if (inputMode == INPUT_MODE_VIDEO || inputMode == INPUT_MODE_VIDEO_ON_KEYBOARD || videoLayout.getVideoNum() <= 0)
        {
            videoNumView.setVisibility(View.GONE);
        }
        else
        {
            videoNumView.setVisibility(View.VISIBLE);
            videoNumView.setText("" + videoLayout.getVideoNum());
        }
    }
    
    private void restoreCachedVideo()
    {
        
        // A cached video is loaded into the panel once, and then the cache is cleared.
        VideoEntity cache = CacheUtils.loadVideo();
        if (cache != null)
        {
            videoLayout.setVideoEntiy(cache);
            updateVideoCount();
            
            CacheUtils.saveVideo(null);
        }
    }
    
    private void updateLinkButton(GroupDetailEntity.LinkBtnStatus btnStatus)
    {
        // The tab hides when links are hidden, or the status is null or INVISIBLE. DISABLE shows
        // it with a different icon. ENABLE shows it and also restores cached links.
        if (linkHidden)
        {
            addLinkTab.setVisibility(View.GONE);
        }
        else
        {
            
            if (btnStatus == null || btnStatus.linkBtnStatus.equals(
                    ViewState.INVISIBLE.name()))
            {
                addLinkTab.setVisibility(View.GONE);
            }
            else
            {
                if (btnStatus.linkBtnStatus.equals(
                        ViewState.DISABLE.name()))
                {
                    addLinkIcon.setImageResource(R.drawable.ltj_fatie_lianjie_icon_40);
                }
                addLinkTab.setVisibility(View.VISIBLE);
                if (btnStatus.linkBtnStatus.equals(
                        ViewState.ENABLE.name()))
                {
                    restoreCachedLinks();
                }
            }
        }
    }
    
    private void restoreCachedLinks()
    {
        // Cached links are taken once and the cache is then cleared. An empty cache leaves the
        // current links untouched.
        ArrayList<PostLinkItemEntity> cache = CacheUtils.loadPurchaseLinks();
        if (!ListUtils.isEmpty(cache))
        {
            links = cache;
            updateLinkCount();
            CacheUtils.savePurchaseLinks(null);
        }
    }
    
    private void updateLinkCount()
    {
        // Counts only non-null links that have both a description and a URL the cached whitelist
        // accepts. With no cached whitelist the count is 0 and the badge hides. Example: three
        // links where one lacks a URL and one fails checkUrl give 1.
        if (!ListUtils.isEmpty(links))
        {
            linkNumView.setVisibility(View.VISIBLE);
            int validLinkCount = 0;
            WhiteLinkEntity whiteLinks = WhiteLinkPresenter.loadCachedWhiteLink();
            if (whiteLinks != null)
            {
                for (PostLinkItemEntity item : links)
                {
                    if (item == null)
                    {
                        continue;
                    }
                    
                    if (!TextUtils.isEmpty(item.desctrition) && !TextUtils.isEmpty(item.url))
                    {
                        if (whiteLinks.checkUrl(item.url))
                        {
                            validLinkCount++;
                        }
                    }
                }
            }
            if (validLinkCount == 0)
            {
                linkNumView.setVisibility(View.GONE);
            }
            else
            {
                linkNumView.setText("" + validLinkCount);
            }
        }
        else
        {
            linkNumView.setVisibility(View.GONE);
        }
    }
    
    public ArrayList<PostLinkItemEntity> getValidLinks()
    {
        // Removes, in place, links whose description and URL are both empty, then returns the same
        // list, or null. A link with just one of the two filled is kept.
        if (links != null)
        {
            Iterator<PostLinkItemEntity> iterator = links.iterator();
            while (iterator.hasNext())
            {
                PostLinkItemEntity item = iterator.next();
                if (TextUtils.isEmpty(item.desctrition) && TextUtils.isEmpty(item.url))
                {
                    iterator.remove();
                }
            }
        }
        return links;
    }
    
    public ArrayList<PostLinkItemEntity> getLinks()
    {
        // Returns the held list without filtering it.
        return links;
    }
    
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        // Every branch except the link result shows the bar again first. After the switch, a
        // visible panel also makes the field's container visible.
        switch (requestCode)
        {
            // For a result with type "take", the result is applied only with code 200 and is also
            // passed to onTakePhotoResult. Any other data goes to the grid as it is.
            case 15:
                setInputVisibility(View.VISIBLE);
                if (data == null)
                {
                    break;
                }
                if (data.getType() != null && "take".equals(
                        data.getType()))
                {
                    if (resultCode == 200)
                    {
                        pictureGridView.onActivityResult(resultCode, data);
                        pictureGridView.onTakePhotoResult(resultCode, data);
                    }
                }
                else
                {
                    pictureGridView.onActivityResult(resultCode, data);
                }
                
                // Outside type 100, the picture panel reopens and the images start uploading in
                // the two edit activities. In type 100 input goes back to the keyboard, deferred
                // until the keyboard closes if it is still up.
                if (postType != 100)
                {
                    openPictureMode();
                    if (getActivity() instanceof CirclePostActivity
                            || getActivity() instanceof PostEditActivity)
                    {
                        UploadManager.getInstance()
                                .uploadImages(getActivity(),
                                        pictureGridView.getLvjingImgList());
                    }
                }
                else
                {
                    if (inputMode == INPUT_MODE_KEYBOARD && keyboardShown)
                    {
                        pendingRestore = true;
                    }
                    else
                    {
                        collapseInput();
                    }
                }
                // Listeners hear about the images for every result with data under this code, even
                // when nothing was added.
                notifyImagesChanged(pictureGridView.getLvjingImgList());
                break;
            case 5001:
                setInputVisibility(View.VISIBLE);
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    // The chosen video arrives as a serializable extra and replaces the panel's
                    // video.
                    VideoEntity videoEntity = (VideoEntity) data.getSerializableExtra(
                            "exo_video_entity");
                    videoLayout.setVideoEntiy(videoEntity);
                }
                break;
            case 600:
                setInputVisibility(View.VISIBLE);
                // Only result code 200 with data is applied to the grid.
                if (resultCode != 200 || data == null)
                {
                    break;
                }
                pictureGridView.onActivityResult(resultCode, data);
                if (getActivity() instanceof CirclePostActivity
                        || getActivity() instanceof PostEditActivity)
                {
                    UploadManager.getInstance()
                            .uploadImages(getActivity(),
                                    pictureGridView.getLvjingImgList());
                }
                break;
            case voteOptsRequestCode:
                setInputVisibility(View.VISIBLE);
                if (resultCode != Activity.RESULT_OK || data == null)
                {
                    break;
                }
                // The returned options replace the held list, and then input goes back to the
                // keyboard, deferred while the keyboard is up.
                voteOptions = (ArrayList<String>) data.getSerializableExtra("options");
                updateVoteCount();
                if (inputMode == INPUT_MODE_KEYBOARD && keyboardShown)
                {
                    pendingRestore = true;
                }
                else
                {
                    collapseInput();
                }
                break;
            case linkRequestCode:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The returned list replaces the links entirely, then the badge is counted
                    // again against the whitelist.
                    links = (ArrayList<PostLinkItemEntity>) data.getSerializableExtra("data");
                    updateLinkCount();
                    if (inputMode == INPUT_MODE_KEYBOARD && keyboardShown)
                    {
                        pendingRestore = true;
                    }
                    else
                    {
                        collapseInput();
                    }
                }
                break;
            default:
                break;
        }
        
        if (getPanelVisibility() == View.VISIBLE)
        {
            if (editLayout != null)
            {
                editLayout.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 软键盘打开后事件处理
     */
    private void onKeyboardShown()
    {
        // A settled mode, or one waiting for the keyboard, becomes keyboard input. KEYBOARD_TO_*
        // modes are left untouched for onKeyboardHidden.
        if (inputMode == INPUT_MODE_TO_KEYBOARD || inputMode == INPUT_MODE_KEYBOARD
                || inputMode == INPUT_MODE_PICTURE || inputMode == INPUT_MODE_EMOTION
                || inputMode == INPUT_MODE_VIDEO || inputMode == INPUT_MODE_VOICE)
        {
            inputMode = INPUT_MODE_KEYBOARD;
            openKeyboardInput();
        }
        
        // Finishes the video-group start from setupOpenType: the panel opens without the picker
        // while the keyboard stays, and the mode returns to keyboard.
        if (inputMode == INPUT_MODE_VIDEO_ON_KEYBOARD)
        {
            setInputMode(false, false);
            openVideoMode(false);
            inputMode = INPUT_MODE_KEYBOARD;
        }
        if (heightListener != null)
        {
            heightListener.onKeyboardShown();
        }
    }

    /**
     * 软键盘关闭后事件处理
     */
    private void onKeyboardHidden()
    {
        // Completes a panel switch that waited for the keyboard to close. The picker opens with
        // the video panel only if no video is held.
        if (inputMode == INPUT_MODE_KEYBOARD_TO_PICTURE)
        {
            inputMode = INPUT_MODE_PICTURE;
            openPictureMode();
        }
        else if (inputMode == INPUT_MODE_KEYBOARD_TO_EMOTION)
        {
            inputMode = INPUT_MODE_EMOTION;
            openEmojiMode();
        }
        else if (inputMode == INPUT_MODE_KEYBOARD_TO_VIDEO)
        {
            inputMode = INPUT_MODE_VIDEO;
            openVideoMode(true);
        }
        if (heightListener != null)
        {
            heightListener.onKeyboardHidden();
        }
    }
    
    public void notifyImagesChanged(ArrayList<LvjingImageEntity> lvjingImgList)
    {
        // Does nothing while no listener is set.
        if (lvjingListener != null)
        {
            lvjingListener.onImagesChanged(lvjingImgList);
        }
    }
    
    public void setHeightListener(KeyboardListener listener)
    {
        heightListener = listener;
    }
    
    public void setEmotionListener(ImagesChangedListener listener)
    {
        // Despite its name, this sets the image change listener that notifyImagesChanged calls.
        lvjingListener = listener;
    }
    
    public void setEmotionSelectedListener(
            EmotionSelectedListener emotionSelectedListener)
    {
        // Kept in a field and also passed on at once if the emotion panel already exists.
        emotionListener = emotionSelectedListener;
        if (emotionLayout != null)
        {
            emotionLayout.setEmotionSelectedListener(emotionListener);
        }
    }
    
    @Override
    public void showWhiteLink(WhiteLinkEntity whiteLinkEntity)
    {
        // Closes the loading dialog and opens the link screen.
        ActivityUtils.dismissDialog(linkLoadingDialog);
        openAddLink();
    }

    @Override
    public void showWhiteLinkError(int errorCode, String msg)
    {
        // Closes the loading dialog and shows a generic error toast; the error code and message
        // are not shown.
        ActivityUtils.dismissDialog(linkLoadingDialog);
        ToastUtils.showToast(getActivity(), R.string.common_alert_unknownerror);
    }

    @Override
    protected int getLayoutId()
    {
        // The layout whose views initViews looks up.
        return R.layout.input_content_layout;
    }
    
    /**
     * Called after the fragment has applied its own mode change for a detected keyboard show or
     * hide.
     */
    public interface KeyboardListener
    {
        void onKeyboardShown();
        
        void onKeyboardHidden();
    }
    
    /**
     * Receives the current image list after picture results.
     */
    public interface ImagesChangedListener
    {
        public void onImagesChanged(ArrayList<LvjingImageEntity> lvjingImgList);
    }
    
    /**
     * input bar visibility listener for top layer to react
     */
    public interface InputVisibilityListener
    {
        /**
         * onInputShown follows showing the bar; onInputHidden follows hiding it and resetting its
         * mode.
         */
        public void onInputShown();
        
        public void onInputHidden();
    }
}
