/*
 * Runs the screen for composing and publishing a post to a group, in either a single text editor
 * or a multi-item editor that mixes text, images and stickers. The activity implements
 * PostActionView: PostSendPresenter pulls the post through getPost, getPostType and getTextEditor,
 * then reports validation, upload progress and results back through the onAction callbacks. Images
 * are locked in MultiPostAdapter when a send starts, and each failure or cancel path unlocks them
 * again. Drafts are kept through CacheUtils. The nested MessageHandler continues a send after the
 * watermark step and performs the delayed close or success bar once a send completes.
 */
package cn.j.guang.ui.activity.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.favorite.SelectFavFlolderActivity;
import cn.j.guang.ui.activity.group.GroupChooserActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.talrolor.guang.ui.adapter.MultiPostAdapter;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.j.guang.ui.fragment.post.UploadingTipFragment;
import cn.zendador.ui.helper.WatermarkTask;
import cn.j.guang.ui.view.ResizeLayout;
import cn.j.guang.ui.view.pop.AddToFavToast;
import cn.j.guang.ui.view.pop.AutoDismissDialog;
import cn.j.guang.ui.view.post.BasePostEditText;
import cn.j.guang.ui.view.post.GoldenEggView;
import cn.j.guang.ui.view.post.PostEditText;
import cn.j.guang.ui.view.post.PostEditView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.RecordTimesDao;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.event.CounterEvents;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布帖子编辑页面
 *
 */
public class PostEditActivity extends BaseActivity implements View.OnClickListener, PostActionView {
    public final String className = getClass().getSimpleName();
    private RelativeLayout selectBanner = null;//选择圈子条布局
    private TextView sendToQuanziText = null;//发送到XXX圈子
    private TextView selectHintText = null;//点击选择提示
    private LinearLayout postSuccessLayout = null;//发送成功条
    private ResizeLayout rootLayout;
    /**
     * Target group id, sent as the "groupId" param; starts empty and is replaced by the intent
     * extra or by applyGroup after the group chooser returns.
     */
    private String groupId = "";//发送目标圈id
    private String groupTitle = "";//发送目标圈名称
    private GroupEntity group;
    /**
     * Group kind that decides the record, vote, video or plain branches in back handling, draft
     * saving, the @ button and getPostType.
     */
    private int groupType;
    private ArrayList<String> voteOptions;
    private PostEditText postContent;// 主内容区
    private LinearLayout uploadLayout;// 上传进度
    private NumberProgressBar uploadProgressBar;// 上传进度
    private Button cancelUploadButton;
    private TextView uploadTipText;
    private LinearLayout goldViewLayout;// 金币页面区域
    private GoldenEggView goldEggView;
    private SendContentFragment sendContentFragment;
    private UploadingTipFragment uploadingTipFragment;
    private PostEditView multiContentView;// 多图编辑
    private MultiPostAdapter adapter;
    /**
     * True only when request_from equals "stream_post"; the constant is on the left so a null
     * request_from gives false.
     */
    private boolean isStreamPost() {
        if ("stream_post".equals(request_from)) {
            return true;
        }
        return false;
    }

    //录音相关
    private RecordInfo recordInfo;
    /**
     * Created in onPrepareProperties and released in onDestroy; every send goes through its send()
     * call, directly or after watermarking.
     */
    private PostSendPresenter presenter;
    private GroupDetailEntity.LinkBtnStatus linkBtnStatus;

    /**
     * Restores only the group kind and vote options that onSaveInstanceState wrote under the same
     * two keys; returning true lets the base flow go on.
     */
    @Override
    protected boolean onPrepareRestoreInstanceState(Bundle savedInstanceState) {
        groupType = savedInstanceState.getInt("osbgt");
        voteOptions = savedInstanceState.getStringArrayList("osldo");
        return true;
    }

    /**
     * Saves the two restorable fields and unbinds the draft from this activity before the base
     * class saves view state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("osbgt", groupType);
        outState.putStringArrayList("osldo", voteOptions);
        CacheUtils.getInstance().unbindDraft(this);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the launch extras into fields before any view exists, so onPrepareViews and
     * onPrepareProperties can rely on them.
     */
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        Intent mIntent = intent;
        groupId = mIntent.getStringExtra("exs_group_id");
        groupType = mIntent.getIntExtra("exi_group_type", 0);
        voteOptions = mIntent.getStringArrayListExtra("exo_vote_options");
        recordInfo = (RecordInfo) mIntent.getSerializableExtra("bean");
        linkBtnStatus = (GroupDetailEntity.LinkBtnStatus) mIntent.getSerializableExtra("exo_link_btn_state");
        isAnonymous = mIntent.getBooleanExtra("exb_anonymous", false);

        // A record-group post needs recording info; the same intent, extras included, is
        // retargeted to RecordActivity when recording is allowed, otherwise a toast is shown. In
        // both cases this screen finishes, but the base call below still runs.
        if (groupType == GroupEntity.TYPE_GROUPS_RECORD && recordInfo == null) {
            //收集表达帖带录音信息，否则跳转到录音页
            if (Account.canDoRecording()) {
                mIntent.setClass(this, RecordActivity.class);
                this.startActivity(mIntent);
                this.finish();
            } else {
                ToastUtils.showToast(this, getString(R.string.record_have_no_times));
                this.finish();
            }
        }
        return super.onPrepareGetIntent(intent);
    }


    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_post_edit);
    }


    /**
     * Looks up and wires the views; it must run before onPrepareProperties, which hands
     * multiContentView and sendContentFragment to the adapter.
     */
    @Override
    protected void onPrepareViews() {
        initTitleBar();
        initSelectBanner();

        postContent = (PostEditText) findViewById(R.id.post_content);
        postContent.setAtListener(atListener);
        // Caps the single-mode editor at 4096 characters.
        DialogUtils.setMaxLength(postContent, 4096);

        multiContentView = (PostEditView) findViewById(R.id.circle_post_multi_content);
        multiContentView.setScrollDirectionListener(scrollDirectionListener);

        sendContentFragment = (SendContentFragment) getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment);
        sendContentFragment.setHeightListener(sendContentListener);
        sendContentFragment.setEmotionListener(sendImageListener);
        sendContentFragment.setEmotionSelectedListener(stickerListener);

        // Attaches the fragment's input panel to the single-mode editor; setMultiMode repeats this
        // when switching back to single mode.
        sendContentFragment.bindEditText(postContent, null, true);

        uploadingTipFragment = (UploadingTipFragment) getSupportFragmentManager().findFragmentById(R.id.uploading_tip_fragment);
        uploadingTipFragment.setRootVisibility(View.GONE);

        uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
        uploadLayout.setOnClickListener(this);
        uploadProgressBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTipText = (TextView) findViewById(R.id.uploadtip);

        cancelUploadButton = (Button) findViewById(R.id.cancel_upload_btn);
        cancelUploadButton.setOnClickListener(this);

        goldViewLayout = (LinearLayout) findViewById(R.id.gold_view_layout);
        rootLayout = (ResizeLayout) findViewById(R.id.root_layout);

        // The global layout listener resizes the editing area whenever the visible window changes,
        // such as when the keyboard opens or closes.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    }

    /**
     * Builds the presenter and the adapter once the views exist, then sets up the fragment's open
     * type from the group data read out of the intent.
     */
    @Override
    protected void onPrepareProperties() {
        presenter = new PostSendPresenter(this, true);

        // The adapter gets messageHandler, so messages posted with it reach the handler that runs
        // the send and close steps.
        adapter = new MultiPostAdapter(this, multiContentView, sendContentFragment, messageHandler);
        multiContentView.setAdapter(adapter);
        adapter.setAtListener(atListener);

        sendContentFragment.setupOpenType(groupId, groupType, isStreamPost(), linkBtnStatus, voteOptions);
        updateRecordTitle();
    }

    /**
     * Swipe-back is turned off before super.onCreate; active downloads stop while editing and are
     * resumed in onDestroy through recoverData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNonSupportSwipeBack();
        super.onCreate(savedInstanceState);
        DownLoadManager.getInstance().stopDownLoad();
    }

    /**
     * Releases the presenter, clears the static anonymous flag and drops every pending handler
     * message, so a delayed finish or success bar cannot run after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoadManager.getInstance().recoverData();
        KeyboardUtils.hideKeyboard(postContent, PostEditActivity.this);
        presenter.release();
        isAnonymous = false;
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            // Nulling the handler makes scheduleFinish skip sending any later delayed message.
            messageHandler = null;
        }
    }

    /**
     * 初始化ActionBar.
     */
    private void initTitleBar() {

        showTitle(getString(R.string.title_post_text));

        // Same branching as the back key in onKeyDown: a record group with content asks first, a
        // record group without content exits without saving, and every other kind exits and saves
        // a draft.
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupType == GroupEntity.TYPE_GROUPS_RECORD){
                    if (!isContentEmpty()){
                        confirmExit();
                    }else {
                        exitEdit(false);
                    }
                }else {
                    exitEdit(true);
                }
            }

        });

        showRightText(new View.OnClickListener() {

                          @Override
                          public void onClick(View v) {
                              // Ignores a second tap within 1000 ms: taps at 5000 and 5600 ms send
                              // once, and a tap at 6200 ms passes again because it is measured
                              // from the last accepted tap.
                              long curr = System.currentTimeMillis();
                              if (curr - lastClickTime < 1000) {
                                  return;
                              } else {
                                  lastClickTime = curr;
                              }
                              // The data warning is shown only when a video is attached and the
                              // device is not on Wi-Fi; in every other case the send goes ahead
                              // without a prompt.
                              boolean hasVideo = !NetworkUtils.isWifi(PostEditActivity.this) && sendContentFragment.getVideoEntity() != null;
                              if (hasVideo) {
                                  confirmWifiUpload();
                              } else {
                                  // For a stream post with a group already set, the chooser is
                                  // opened; the send then happens in onActivityResult request 700.
                                  if (isStreamPost() && group != null) {
                                      openGroupChooser();
                                  } else {
                                      sendPost();
                                  }
                              }
                          }
                      },
                "发帖"
        );

    }

    /**
     * Hides the soft keyboard for the focused view, then opens the chooser with request code 700,
     * passing the current text from whichever editor is active.
     */
    private void openGroupChooser() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        String content = isMultiMode ? adapter.getPostText() : postContent.getContent();
        GroupChooserActivity.start(PostEditActivity.this, group, content, "stream_post", 700);
    }

    /**
     * Binds the group banner views; a tap on the banner opens the same group chooser as the send
     * button.
     */
    protected void initSelectBanner() {
        selectBanner = (RelativeLayout) findViewById(R.id.chose_quanzi_banner);
        sendToQuanziText = (TextView) findViewById(R.id.send_to_quanzi);
        selectHintText = (TextView) findViewById(R.id.bi_xuan);
        if (isStreamPost()) {
            selectBanner.setVisibility(View.GONE);
        } else {
            selectBanner.setVisibility(View.GONE);
        }
        selectBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroupChooser();
            }
        });
    }

    /**
     * Only the cancel button is handled: the presenter cancels, images are unlocked so they can be
     * edited again, and the cancel event is reported as "video" or "other".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_upload_btn:
                presenter.cancel();
                adapter.unlockImages();
                if (sendContentFragment.getVideoEntity() != null) {
                    EventReporter.reportEventType(this, "post_upload_cancel", "video");
                } else {
                    EventReporter.reportEventType(this, "post_upload_cancel", "other");
                }
                break;
        }
    }

    /**
     * Switching to the current mode is ignored. The draft is unbound before the flag changes and
     * bound again afterwards, so it stays attached through the switch.
     */
    public void setMultiMode(boolean mode) {
        if (isMultiMode == mode) {
            return;
        }
        CacheUtils.getInstance().unbindDraft(this);
        isMultiMode = mode;
        CacheUtils.getInstance().bindDraft(this);
        if (mode) {
            postContent.setVisibility(View.GONE);
            multiContentView.setVisibility(View.VISIBLE);
            adapter.setKeepFocus(true);
        } else {
            multiContentView.setVisibility(View.GONE);
            postContent.setVisibility(View.VISIBLE);
            // Back in single mode the editor takes focus with the cursor at the end of its text,
            // and the input panel is bound to it again.
            postContent.requestFocus();
            postContent.setSelection(postContent.getText().length());
            adapter.setKeepFocus(false);
            sendContentFragment.bindEditText(postContent, null, true);
        }
    }

    /**
     * Static, so it is shared by every instance; it comes from the launch intent, feeds the
     * watermark task and is reset to false in onDestroy.
     */
    public static boolean isAnonymous;

    /**
     * Locks the adapter images first so they cannot change during upload. In multi mode, with the
     * watermark preference on (it defaults to 1) and at least one image, a WatermarkTask is
     * submitted to the app executor and the send waits for handler message 1. Otherwise the
     * presenter sends at once.
     */
    private synchronized void sendPost() {
        ArrayList<LvjingImageEntity> imgList = adapter.lockImages();
        if (isMultiMode && PrefUtils.get("setting_watermark_on", Integer.valueOf(1)).intValue() == 1 && imgList.size() > 0) {
            // Reuses a loading dialog that is already showing instead of opening a second one.
            if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
                mLoadingDialog = ActivityUtils.showLoadingDialog(PostEditActivity.this);
            }
            WatermarkTask task = new WatermarkTask(this, imgList, 0, true, isAnonymous, messageHandler);
            task.setForceAll(true);
            JcnApplication.getExecutor().submit(task);
            return;
        }
        presenter.send();
    }

    /**
     * Runs during setup; only posts that carry recording info get the record title and hint.
     */
    public void updateRecordTitle() {
        //录音贴则更改标题
        if (recordInfo != null) {
            showTitle(getString(R.string.record_post_title));
            postContent.setHint(R.string.record_post_hint);
        }
    }

    /**
     * Record posts only clear the text, leaving the draft store alone; every other kind clears its
     * cached draft. Both paths then clear the pictures and hide the keyboard and panel.
     */
    private void resetAfterSend() {
        if (groupType != GroupEntity.TYPE_GROUPS_RECORD) {
            CacheUtils.getInstance().clearDraft(this);
        } else {
            postContent.setText("");
        }
        sendContentFragment.clearPicturesAndReset();
        resetEditor();
    }

    private void resetEditor() {
        KeyboardUtils.hideKeyboard(postContent, PostEditActivity.this);
        sendContentFragment.setPanelVisibility(View.GONE);
    }

    /**
     * While the upload bar is visible the back key is consumed and does nothing, so the screen
     * cannot be left mid-upload this way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (uploadLayout != null && uploadLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (groupType == GroupEntity.TYPE_GROUPS_RECORD) {
                if (!isContentEmpty()) {
                    confirmExit();
                }else {
                    exitEdit(false);
                }
            } else {
                exitEdit(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With saveContent set, non-record posts first push the video, links and vote options into the
     * cache, then saveAndFinish closes the screen and shows any status message as a toast. Without
     * it the screen simply finishes. The attached pictures are cleared on both paths.
     */
    public void exitEdit(boolean saveContent) {
        KeyboardUtils.hideKeyboard(postContent, PostEditActivity.this);
        if (saveContent) {
            if (groupType != GroupEntity.TYPE_GROUPS_RECORD) {
                CacheUtils.saveVideo(sendContentFragment.getVideoEntity());
                CacheUtils.savePurchaseLinks(sendContentFragment.getLinks());
                CacheUtils.saveVoteOptions(sendContentFragment.getVoteOptions(), null, null, 0);
            }
            CacheUtils.getInstance().saveAndFinish(PostEditActivity.this, true, new CacheUtils.StatusCallback() {
                @Override
                public void onMessage(String msg) {
                    ToastUtils.showToast(PostEditActivity.this, msg);
                }
            });
        } else {
            finish();
        }
        sendContentFragment.clearPicturesAndReset();
    }

    /**
     * Set when the user taps the add-to-folder toast; MessageHandler message 200 then skips its
     * automatic finish.
     */
    private boolean jumpToFolderAfterPost = false;

    /**
     * 展示发布成功后的返回条.
     **/
    public void showPostSuccess() {
        // The empty click listener lets the success bar take taps itself instead of passing them
        // to the editor beneath it.
        postSuccessLayout = (LinearLayout) findViewById(R.id.post_success_layout);
        postSuccessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A post still being transcoded hides the add-to-folder entry and its separator.
        if (isVideoTranscoding) {
            findViewById(R.id.folder_click_addtofolder).setVisibility(View.GONE);
            findViewById(R.id.sep_folder).setVisibility(View.GONE);
        } else {
            findViewById(R.id.folder_click_addtofolder).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_folder).setVisibility(View.VISIBLE);
        }
        Button shouyeBtn = (Button) findViewById(R.id.return_shouye);
        shouyeBtn.setText("< " + "返回首页");
        Button quanziBtn = (Button) findViewById(R.id.return_quqnzi);
        TextView favNewsBtn = (TextView) findViewById(R.id.folder_click_addtofolder);
        quanziBtn.setText("查看帖子 >");
        shouyeBtn.setOnClickListener(resultClickListener);
        quanziBtn.setOnClickListener(resultClickListener);
        favNewsBtn.setOnClickListener(resultClickListener);
        postSuccessLayout.setVisibility(View.VISIBLE);
    }

    private long postId;//发帖成功后帖子的id

    /**
     * Home finishes with RESULT_OK. "View post" finishes and starts the group post list with the
     * stream_post source. Add-to-folder opens the folder picker with request code 3010.
     */
    public View.OnClickListener resultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.return_shouye:
                    postSuccessLayout.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.return_quqnzi:
                    postSuccessLayout.setVisibility(View.GONE);
                    finish();
                    Intent intent = new Intent(PostEditActivity.this, PostListActivity.class);
                    intent.putExtra(PostListActivity.GROUP_ID_KEY, "" + groupId);
                    intent.putExtra("request_from", "stream_post");
                    startActivityForResult(intent, 200);
                    break;
                case R.id.folder_click_addtofolder:
                    openFavFolder();
                    break;
            }

        }

    };

    /**
     * Sends the id saved from the send result and marks the request as coming from a post; the
     * answer comes back to onActivityResult request 3010.
     */
    private void openFavFolder() {
        Intent intent = new Intent(PostEditActivity.this, SelectFavFlolderActivity.class);
        intent.putExtra("msgPostId", postId);
        intent.putExtra("folder_isfrom_post", true);
        intent.putExtra("request_from", request_from);
        startActivityForResult(intent, 3010);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    /**
     * Replaces the target group with the chooser's result and rebuilds the title bar, so its
     * listeners see the new group. When the fragment restores a vote state for it, a "mix_vote"
     * open type is reported.
     */
    private void applyGroup(GroupEntity group) {
        groupId = "" + group.id;
        groupTitle = group.title;
        groupType = group.kind;
        voteOptions = group.getDefaultStringOptions();
        this.group = group;
        initTitleBar();
        if (sendContentFragment.restoreVoteState(groupId, voteOptions)) {
            EventReporter.reportEventType(JcnApplication.getAppContext(), "post_open_type", "mix_vote");
        }
    }

    /**
     * Opens user selection for an @ mention, except in record groups where @ does nothing.
     */
    private BasePostEditText.AtListener atListener = new BasePostEditText.AtListener() {
        @Override
        public void onAt() {
            //@指定用户
            if (groupType == GroupEntity.TYPE_GROUPS_RECORD) {
                return;
            }
            SelectUserActivity.start(PostEditActivity.this, UserSession.getUserId(), request_from);
        }
    };

    SendContentFragment.KeyboardListener sendContentListener = new SendContentFragment.KeyboardListener() {
        @Override
        public void onKeyboardShown() {
            isKeyboardVisible = true;
        }

        @Override
        public void onKeyboardHidden() {
            isKeyboardVisible = false;
        }
    };

    /**
     * Last height given to the editing area; -1 means none yet, and equal values are skipped to
     * avoid redundant relayouts.
     */
    int lastInputHeight = -1;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Available height is the visible frame minus the title bar, the input panel, a 10dp
            // margin and, when visible, the banner. For example, a frame from 50 to 1850 px, a 150
            // px title bar, a 600 px panel and a 30 px margin give 1020. Non-positive or unchanged
            // results are ignored.
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);
            int validHeight = r.bottom - r.top;
            int actionbar_height = findViewById(R.id.home_title).getHeight();
            int panel_height = sendContentFragment.getInputPanelHeight();
            int heightDifference = validHeight - actionbar_height - panel_height - ActivityUtils.dip2px(PostEditActivity.this, 10.0f);
            if (selectBanner.getVisibility() == View.VISIBLE) {
                heightDifference -= selectBanner.getHeight();
            }
            if (heightDifference <= 0) {
                return;
            }

            if (lastInputHeight == heightDifference) {
                return;
            }
            Logger.logDebug("PostContentHeight", heightDifference + "");
            lastInputHeight = heightDifference;
            adjustInputHeight(heightDifference);
        }
    };

    private PostEditView.ScrollDirectionListener scrollDirectionListener = new PostEditView.ScrollDirectionListener() {
        @Override
        public void onScrollUp() {
            // 向上滚动时收起展开的面板
            if (sendContentFragment.isInputAreaVisible()) {
                sendContentFragment.closePanels();
            }
        }

        @Override
        public void onScrollDown() {

        }
    };

    /**
     * Multi mode lets the view size itself from the height and the panel state; single mode sets
     * the editor's layout height directly.
     */
    private void adjustInputHeight(int height) {
        if (isMultiMode) {
            multiContentView.adjustHeight(height, sendContentFragment.isInputAreaVisible());
        } else {
            ViewGroup.LayoutParams params = postContent.getLayoutParams();
            params.height = height;
            postContent.setLayoutParams(params);
        }
    }

    /**
     * Time of the last accepted tap on the send button, in milliseconds; used by the 1000 ms
     * throttle.
     */
    private long lastClickTime;

    /**
     * Which editor is active: the multi-item view when true, the single text editor when false. It
     * drives content reads, height changes and the post type.
     */
    private boolean isMultiMode;

    /**
     * Multi mode counts as empty only with no text and no images; single mode only when the editor
     * text is null or empty.
     */
    private boolean isContentEmpty() {
        boolean isEmpty = false;
        if (isMultiMode) {
            if (adapter.getPostLength() == 0 && adapter.getImageItems().size() == 0) {
                isEmpty = true;
            }
        } else {
            if (TextUtils.isEmpty(postContent.getContent())) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /**
     * Request 600 applies returned images only in multi mode, rebinding the draft first. Request
     * 1001 inserts the chosen user as a mention. Request 700 applies the chosen group and sends at
     * once. Request 3010 returns from the folder picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        switch (requestCode) {
            case 600:
                if (resultCode == 200 && i != null) {
                    if (isMultiMode) {
                        ArrayList<LvjingImageEntity> imageEntityList = (ArrayList<LvjingImageEntity>) i.getSerializableExtra("lvjingimgentitylist");
                        CacheUtils.getInstance().bindDraft(this);
                        adapter.updateImages(imageEntityList);
                    }
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK && i != null) {
                    User user = (User) i.getSerializableExtra("exo_user");
                    adapter.insertMention(user);
                    sendContentFragment.collapseInput();
                }
                break;
            case 700:
                if (resultCode == RESULT_OK && i != null) {
                    GroupEntity target = (GroupEntity) i.getSerializableExtra("exo_group_entity");
                    applyGroup(target);
                    sendPost();
                }
                break;
            case 3010:
                // The folder stays null when the picker is cancelled or returns no data; it is
                // still passed on to the toast.
                FolderModel folder = null;
                if (resultCode == RESULT_OK && i != null) {
                    folder = (FolderModel) i.getSerializableExtra("bean");
                }
                // Outside a stream post the screen stays open only while the golden egg is shown;
                // otherwise the result is passed back and the screen finishes.
                if (!isStreamPost()) {
                    if (goldEggView != null && goldEggView.getVisibility() == View.VISIBLE) {
                        showFolderFavSuccToast(folder);
                    } else {
                        setResult(RESULT_OK, i);
                        finish();
                    }
                } else {
                    showFolderFavSuccToast(folder);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    private boolean isStickerLimitReached() {
        return adapter != null && adapter.isStickerFull();
    }

    /**
     * Images picked from the input panel are added to the adapter only in multi mode, then the
     * view scrolls to the selection.
     */
    SendContentFragment.ImagesChangedListener sendImageListener = new SendContentFragment.ImagesChangedListener() {
        @Override
        public void onImagesChanged(ArrayList<LvjingImageEntity> items) {
            if (isMultiMode && adapter != null) {
                adapter.addImages(items);
                multiContentView.scrollToSelection();
            }
        }
    };

    EmotionSelectedListener stickerListener = new EmotionSelectedListener() {

        @Override
        public void onEmotionClick(String giftSerial) {
        }

        // Stickers are accepted only in multi mode and only until the adapter reports it is full;
        // otherwise a limit toast is shown.
        @Override
        public void onEmotionSelected(String id, String png, String gif) {
            if (isMultiMode && adapter != null) {
                if (isStickerLimitReached()) {
                    ToastUtils.showToast(PostEditActivity.this, R.string.post_alert_max_sticker);
                    return;
                }
                adapter.addSticker(gif, png);
                multiContentView.scrollToSelection();
            }
        }

    };

    /**
     * The negative button ("继续上传", continue uploading) sends the post and the positive button
     * ("取消") only closes the dialog, so the labels do not follow the usual button sides.
     */
    private void confirmWifiUpload() {
        AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setMessage("当前非wifi环境,上传视频将消耗您的流量");
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "继续上传", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendPost();
            }
        });
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Only the negative button, which confirmExit labels "退出" (exit), leaves the editor, and it
     * does so without saving; the other button just closes the dialog.
     */
    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    exitEdit(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void confirmExit() {
        AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setMessage("退出本次编辑?");
        builder.setButton2("退出", exitDialogListener);
        builder.setButton("取消", exitDialogListener);
        builder.show();
    }

    /**
     * Stream posts get message 100, which shows the success bar; other posts get 200, which
     * finishes the screen unless a folder jump was chosen. Nothing is queued once onDestroy has
     * nulled the handler.
     */
    private void scheduleFinish(int delay) {
        if (messageHandler != null) {
            if (isStreamPost()) {
                messageHandler.sendEmptyMessageDelayed(100, delay);
            } else {
                messageHandler.sendEmptyMessageDelayed(200, delay);
            }
        }
    }

    /**
     * Maps the group kind to the type code the presenter reads: record with recording info gives
     * 3, vote gives 2, video gives 6, any other kind gives 100 in multi mode, and everything else
     * gives 0, including a record group without recording info.
     */
    @Override
    public int getPostType() {
        int postId = 0;
        if (groupType == GroupEntity.TYPE_GROUPS_RECORD) {
            if (recordInfo != null) {
                postId = 3;
            }
        } else if (groupType == GroupEntity.TYPE_GROUPS_VOTE) {
            postId = 2;
        } else if (groupType == GroupEntity.TYPE_GROUPS_VIDEO) {
            postId = 6;
        } else {
            if (isMultiMode) {
                postId = 100;
            }
        }
        return postId;
    }

    @Override
    public TextEditor getTextEditor() {
        return isMultiMode ? multiContentView : postContent;
    }

    /**
     * In multi mode the adapter supplies text, backup text and image values. In single mode the
     * trimmed text is used, and the backup text is that text plus the image tags built from the
     * preferred image paths. The string concatenation in the params turns a null request value
     * into "null".
     */
    @Override
    public synchronized SnsPostEntity getPost() {
        ArrayList<String> backupImageValues;
        String backupTxt;
        String content;
        if (isMultiMode) {
            backupImageValues = adapter.getBackupImageValues();
            backupTxt = adapter.getBackupPostText();
            content = adapter.getPostText();
        } else {
            content = postContent.getText().toString().trim();
            backupImageValues = sendContentFragment.getPreferredImagePaths();
            backupTxt = content + SnsPostEntity.buildImgTags(backupImageValues);
        }
        SnsPostEntity post = new SnsPostEntity(backupTxt, content, backupImageValues);
        post.purchaseLinks = sendContentFragment.getValidLinks();
        post.voteOptions = sendContentFragment.getVoteOptions();
        post.recordInfo = recordInfo;
        post.videoEntity = sendContentFragment.getVideoEntity();
        post.params.put("groupId", groupId);
        post.params.put("request_from", request_from + "");
        post.params.put("request_sessionData", request_sessionData + "");
        return post;
    }

    /**
     * Presenter validation results: 8 opens the chooser for a stream post with no group, otherwise
     * shows the no-group icon toast. 9, 10, 12 and 13 show their tips and unlock the images. 11
     * shows the presenter's message unchanged.
     */
    @Override
    public void onActionWithText(int event, String message) {
        switch (event) {
            case 8:
                if (isStreamPost() && group == null) {
                    openGroupChooser();
                } else {
                    ToastUtils.createIconToast(PostEditActivity.this, R.drawable.detail_cha_icon,
                            getString(R.string.post_tip_no_group), 0).show();
                }
                break;
            case 9:
                showToast(getString(R.string.post_tip_empty));
                adapter.unlockImages();
                break;
            case 10:
                showToast(getString(R.string.post_tip_less_than_5));
                adapter.unlockImages();
                break;
            case 11:
                showToast(message);
                break;
            case 12:
                ToastUtils.showToast(PostEditActivity.this, getString(R.string.post_alert_voteoptioncount));
                adapter.unlockImages();
                break;
            case 13:
                ToastUtils.showToast(PostEditActivity.this, getString(R.string.post_alert_video_missing));
                adapter.unlockImages();
                break;
        }
    }

    /**
     * Shows the loading dialog unless one is already up, then reports the send type.
     */
    @Override
    public void refreshPost() {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ActivityUtils.showLoadingDialog(PostEditActivity.this);
        }
        // Gives "mix" only when the type is not 2 and no vote options are set; any vote type or
        // option gives "mix_vote".
        boolean hasVote = getPostType() != 2 && ListUtils.isEmpty(sendContentFragment.getVoteOptions());
        String type = hasVote ? "mix" : "mix_vote";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "post_send_type", params);
    }

    /**
     * Set by event 17; showPostSuccess then hides the add-to-folder entry.
     */
    private boolean isVideoTranscoding = false;

    /**
     * The loading dialog is closed before every event, whether it succeeds or fails.
     */
    @Override
    public void onActionWithPost(int event, String message, SnsPostEntity post, JSONObject json) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        switch (event) {
            case 0:
                try {
                    // On a JSONException the previous id stays, which is 0 for a first send.
                    postId = json.getLong("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isStreamPost()) {
                    showPostSuccess();
                } else {
                    // Non-stream success shows a toast whose tap opens the folder picker and
                    // cancels the delayed auto-finish.
                    AutoDismissDialog dialog = new AddToFavToast(this);
                    dialog.show();
                    dialog.setMessage(message);
                    dialog.setContentClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            jumpToFolderAfterPost = true;
                            openFavFolder();
                        }
                    });
                }
                // The day's recording use is counted only for record posts whose upload produced a
                // recording URL.
                if (getPostType() == 3 && !TextUtils.isEmpty(post.recordUrl)) {
                    RecordTimesDao.getInstance().recordToday();
                }
                resetAfterSend();
                reportPostEvents(post);
                CounterEvents.CounterEvent.post(1);
                break;
            case 1:
            // Events 1 and 18 show the error, hide the cover view if the layout has one and unlock
            // the images for editing.
            case 18:
                ToastUtils.showErrorToast(this, message);
                View mHideView = findViewById(R.id.hide_view);
                if (mHideView != null){
                    mHideView.setVisibility(View.GONE);
                }
                adapter.unlockImages();
                break;
            case 3:
                uploadLayout.setVisibility(View.GONE);
                showToast("已取消上传");
                adapter.unlockImages();
                break;
            case 4:
                onNetErrorPrompt();
                adapter.unlockImages();
                break;
            case 5:
                showToast(R.string.common_alert_unknownerror);
                adapter.unlockImages();
                break;
            case 17:
                // A transcoding video counts as sent: the editor is reset and the screen closes
                // after 3500 ms, or shows the success bar for a stream post.
                isVideoTranscoding = true;
                ToastUtils.showCenterToast(this, getString(R.string.post_tip_video_transcoding));
                resetAfterSend();
                scheduleFinish(3500);
                reportPostEvents(post);
                break;
            default:
                break;
        }

    }

    /**
     * With a golden egg the screen stays open, replacing any earlier egg view; without one, the
     * close or success bar is scheduled after 2500 ms.
     */
    @Override
    public void showGoldenEgg(GoldenEgg goldenEgg) {
        if (goldenEgg != null) {
            goldEggView = new GoldenEggView(this, goldenEgg, goldViewLayout);
            goldViewLayout.removeAllViews();
            goldViewLayout.addView(goldEggView);
            goldViewLayout.setVisibility(View.VISIBLE);
            goldEggView.setFrom(request_from);
        } else {
            scheduleFinish(2500);
        }
    }

    /**
     * Hides the keyboard and shows the upload bar, plus the tip fragment when a video is attached
     * and the tips are hidden. Type 0 starts the counter at the first image, so three images give
     * the arguments 1 and 3.
     */
    @Override
    public void onActionClicked(int mediaType) {
        ActivityUtils.hideSoftInput(this);
        uploadLayout.setVisibility(View.VISIBLE);
        if (sendContentFragment.getVideoEntity() != null && uploadingTipFragment.getRootVisibility() == View.GONE) {
            uploadingTipFragment.showOrLoadTips();
        }
        switch (mediaType) {
            case 0:
                String upLoadText = String.format(getString(R.string.post_img_curr_upload),
                        1, sendContentFragment.getPreferredImagePaths().size());
                uploadTipText.setText(upLoadText);
                break;
            case 1:
                uploadTipText.setText(getString(R.string.post_uploading_audio));
                break;
            case 2:
                uploadTipText.setText(getString(R.string.post_uploading_video));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionValueChanged(int mediaType, float progress, String statusText) {
        // Progress arrives as a fraction; 0.457 becomes 45 because the cast truncates.
        uploadProgressBar.setProgress((int) (progress * 100));
        uploadTipText.setText(statusText);
    }

    /**
     * Event 16 hides the upload bar, and event 15 reports the message (for audio with a fallback
     * text when it is empty). Audio (1) and video (2) unlock the images after any event; images
     * (0) do not.
     */
    @Override
    public void onActionCountChanged(int mediaType, int event, String message) {
        switch (mediaType) {
            case 0:
                switch (event) {
                    case 15:
                        DialogUtils.showToast(message);
                        break;
                    case 16:
                        uploadLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (event) {
                    case 15:
                        uploadLayout.setVisibility(View.GONE);
                        showToast(TextUtils.isEmpty(message)
                                ? getString(R.string.record_upload_fail) : message);
                        break;
                    case 16:
                        uploadLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;

                }
                adapter.unlockImages();
                break;
            case 2:
                switch (event) {
                    case 15:
                        uploadLayout.setVisibility(View.GONE);
                        showToast(message);
                        break;
                    case 16:
                        uploadLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                adapter.unlockImages();
                break;
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onActionCancelled(int mediaType) {
        // do nothing
    }

    /**
     * Reports a link event when purchase links exist and a video event through the analytics SDK
     * when a video is attached.
     */
    private void reportPostEvents(SnsPostEntity entity) {
        if (!ListUtils.isEmpty(entity.purchaseLinks)) {
            EventReporter.reportEventType(this, "post_with_link", "post");
        }
        if (entity.videoEntity != null) {
            MobclickAgent.onEvent(this, "post_with_video");
        }
    }

    private MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Holds the activity only through a WeakReference, so delayed messages in the queue keep no
     * strong reference to it. Message 100 shows the success bar, 1 resumes the send after
     * watermarking and 200 closes the screen.
     */
    static class MessageHandler extends Handler {
        WeakReference<PostEditActivity> activityRef;

        MessageHandler(PostEditActivity activity) {
            activityRef = new WeakReference<PostEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PostEditActivity activity = activityRef.get();
            switch (msg.what) {
                case 100:
                    activity.showPostSuccess();
                    break;
                // Posted by the watermark task started in sendPost. msg.obj is unboxed to a
                // Boolean. Only on success does the real send continue; otherwise the loading
                // dialog is dismissed and the images are unlocked.
                case 1:
                    boolean success = (Boolean) msg.obj;
                    ActivityUtils.dismissDialog(activity.mLoadingDialog);
                    if (success) {
                        activity.presenter.send();
                    } else {
                        activity.adapter.unlockImages();
                    }
                    break;
                case 200:
                    // Skipped when the user chose to open a folder, so the folder picker's result
                    // path decides how the screen ends.
                    if (!activity.jumpToFolderAfterPost) {
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
