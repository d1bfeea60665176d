/*
 * Shows one message in a single-row list and lets the user reply to it, delete it, or open the
 * post, gallery or user picker it links to. The message and its type come in through the launching
 * intent and are read in onPrepareGetIntent. onPrepareViews binds the views and
 * onPrepareProperties builds the adapter and PostSendPresenter, so views must be prepared first. A
 * reply runs sendReply, then presenter.send, which pulls text and images back through
 * getTextEditor and getPost and reports through the PostActionView callbacks; on success the reply
 * is appended locally. The mask view, keyboard callbacks and back key keep the input bar and emoji
 * panel in step.
 */
package cn.j.guang.ui.activity.msg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.GalleryUrlActivity;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.MsgReplyItemView;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.j.guang.ui.view.post.BasePostEditText;
import cn.j.guang.ui.view.post.PostEditText;
import cn.j.guang.ui.view.post.GoldenEggView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.message.SnsMsgEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.j.hers.business.presenter.post.PostSendPresenter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 消息详情页面
 */
public class MsgDetailActivity extends BaseActivity implements OnClickListener, PostActionView {
    /**
     * Holds the adapter over msgList; pull-to-refresh is switched off in onPrepareViews, so the
     * list only changes when appendReply adds rows.
     */
    private PullToRefreshListView listView;

    /**
     * Time in milliseconds of the last accepted send; the starting value 0 lets the first send
     * through the three-second throttle in sendReply.
     */
    private long lastSendTime = 0;
    private Context context;
    /**
     * Backing list for the adapter: the incoming message sits at index 0 and locally appended
     * replies follow it.
     */
    private List<SnsMsgEntity> msgList;
    private ItemAdapter<SnsMsgEntity, MsgReplyItemView> adapter;
    /**
     * Overlay shown while the keyboard or input is open; tapping it routes through onClick to
     * hideInput.
     */
    private LinearLayout maskView;

    /**
     * Message taken from the intent; most uses check it for null before reading it.
     */
    private SnsMsgEntity msgEntity;
    private Button sendButton;
    private SendContentFragment sendContentFragment;
    private PostEditText inputEditText;
    private LinearLayout uploadLayout;
    private NumberProgressBar uploadProgressBar;
    private TextView uploadTip;
    private LinearLayout goldViewLayout;
    private GoldenEggView goldEggView;
    /**
     * Created in onPrepareProperties and released in onDestroy.
     */
    private PostSendPresenter presenter;
    private RelativeLayout inputLayout;
    private Dialog progressDialog;
    /**
     * Read from the "type" extra, default 0; the value 5 selects "sysmessage" as request_from in
     * getPost and both post-opening methods.
     */
    private int msgType;
    /**
     * Opens the user picker when an @ is typed, except for sign-in messages, where mentions are
     * skipped.
     */
    private BasePostEditText.AtListener atListener = new BasePostEditText.AtListener() {
        @Override
        public void onAt() {
            if (msgEntity != null && msgEntity.isSingIn()) {
                return;
            }
            SelectUserActivity.start(MsgDetailActivity.this, UserSession.getUserId(), "message_detail");
        }
    };

    /**
     * The "entity" and "type" extras set here are the keys onPrepareGetIntent reads back; the
     * result is delivered to the calling fragment.
     */
    public static void start(Fragment fragment, SnsMsgEntity entity, int requestCode, int msgType) {
        Intent intent = new Intent(fragment.getActivity(), MsgDetailActivity.class);
        intent.putExtra("entity", entity);
        intent.putExtra("type", msgType);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Reads from getIntent() rather than the intent parameter.
        msgEntity = (SnsMsgEntity) getIntent().getSerializableExtra("entity");
        msgType = getIntent().getIntExtra("type", 0);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_msg_reply_detail);
    }

    @Override
    protected void onPrepareViews() {
        initTitleBar();
        listView = (PullToRefreshListView) findViewById(R.id.msg_reply_detail_lv_main);
        listView.setPullToRefreshEnabled(false);

        sendButton = (Button) findViewById(R.id.msg_reply_detail_btn_send);
        sendButton.setOnClickListener(this);

        inputEditText = (PostEditText) findViewById(R.id.msg_reply_detail_et_input);
        // Caps the reply input at 4096 characters.
        DialogUtils.setMaxLength(inputEditText, 4096);
        inputEditText.setAtListener(atListener);
        maskView = (LinearLayout) findViewById(R.id.msg_reply_detail_mask_view);
        maskView.setOnClickListener(this);
        sendContentFragment = (SendContentFragment) getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment);
        // Ties the edit text and mask to the fragment so its keyboard and panel handling can show
        // and hide them.
        sendContentFragment.bindEditText(inputEditText, maskView, false);
        // The input starts hidden; the keyboard listener set up below makes it visible once the
        // keyboard appears.
        sendContentFragment.setInputVisibility(View.GONE);
        sendContentFragment.setEmotionSelectedListener(stickerListener);
        // Must follow the fragment lookup above, since the listener is registered on
        // sendContentFragment.
        initSendContentListener();
        uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
        uploadProgressBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTip = (TextView) findViewById(R.id.uploadtip);
        goldViewLayout = (LinearLayout) findViewById(R.id.gold_view_layout);
        inputLayout = (RelativeLayout) findViewById(R.id.msg_reply_detail_input_layout);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        context = this;

        msgList = new ArrayList<>();
        // The list starts with exactly the incoming message, which appendReply later reads back as
        // item 0.
        msgList.add(msgEntity);
        adapter = new ItemAdapter<>(this, msgList, new ItemViewProvider() {
            @Override
            public BaseItemView getItemView() {
                return new MsgReplyItemView();
            }
        });
        listView.getRefreshableView().setAdapter(adapter);
        presenter = new PostSendPresenter(this);
        // Registers for events so onEvent can receive LiveStatusEvent.
        eventBusEnable();

        // The reply bar is shown only when the message allows replies; a null message hides it.
        if (msgEntity != null && msgEntity.isReplyVisiable()) {
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            inputLayout.setVisibility(View.GONE);
        }
    }

    private void initTitleBar() {
        showTitle(getString(R.string.msg_detail_title));
        (findViewById(R.id.common_title_right_layout)).setVisibility(View.VISIBLE);
        (findViewById(R.id.common_right_button)).setVisibility(View.GONE);
        showLeftBackButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        // Delete button in the title bar, wired to deleteMsg.
        ImageButton btn = (ImageButton) findViewById(R.id.msg_sys_detail_dell);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMsg();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The list_empty_view branch does nothing; only the send button and mask have effects.
        int i = v.getId();
        if (i == R.id.list_empty_view) {

        } else if (i == R.id.msg_reply_detail_btn_send) {
            sendReply();

        } else if (i == R.id.msg_reply_detail_mask_view) {
            hideInput();

        }
    }

    public void deleteMsg() {
        // The loading dialog is kept in a field so both the success and error listeners below can
        // dismiss it.
        progressDialog = ActivityUtils.createLoadingDialog(this);
        // The request is built from the current message and msgType; success and error are handled
        // by the two listeners passed here.
        HttpClient.getObject(SnsMsgEntity.buildDeleteMsg(msgEntity, msgType), BaseEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleDeleteResponse((BaseEntity) response);
            }

            // Only errCode 0 counts as deleted; any other code or a null body just dismisses the
            // dialog and leaves the activity open.
            public void handleDeleteResponse(BaseEntity entity) {
                progressDialog.dismiss();
                if (entity != null && entity.getErrCode() == 0) {
                    ToastUtils.showSuccessToast(MsgDetailActivity.this, "");

                    // Resets the static flag shared with PostListActivity, which MsgListActivity
                    // also sets when leaving.
                    PostListActivity.msgTabFlag = "";
                    // Returns RESULT_OK with the original intent so the caller can refresh its
                    // list after the deletion.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(MsgDetailActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        }, this);
    }

    /**
     * Competition posts go to openCompetitionDetail; others open PostDetailActivity with request
     * code 500, whose result onActivityResult checks to update the reply button.
     */
    public void openPostDetail(SnsMsgEntity entity) {

        if (entity.isCompetition()) {
            openCompetitionDetail(entity);
        } else {

            Intent intent = new Intent(context, PostDetailActivity.class);
            intent.putExtra("request_from", msgType == 5 ? "sysmessage" : "message_detail");
            intent.putExtra("tbsignin", entity.isSingIn());
            intent.putExtra("", entity.getPost().getRootId());
            ((Activity) context).startActivityForResult(intent, 500);
        }
    }

    /**
     * 帖子详情 -PK
     */
    private void openCompetitionDetail(SnsMsgEntity entity) {
        Intent intent = new Intent(context, CompetitionPostDetialActivity.class);
        intent.putExtra("request_from", msgType == 5 ? "sysmessage" : "message_detail");
        SnsMsgEntity.PostBean msg = entity.getPost();
        // The post id extra is added only when the message has a post; otherwise the detail screen
        // gets no id.
        if (msg != null) {
            intent.putExtra("postId", entity.getPost().getRootId());
        }
        // Request code 4001 has no case in onActivityResult, so its result falls to the default
        // branch.
        startActivityForResult(intent, 4001);
    }

    /**
     * Opens the gallery on the given URL array at the given index with a fade transition; code 300
     * has no result handling here.
     */
    public void openGallery(String[] pics, int position) {
        Intent intent = new Intent(this, GalleryUrlActivity.class);
        intent.putExtra("urls", pics);
        intent.putExtra("item", position);
        startActivityForResult(intent, 300);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    private void sendReply() {
        // Messages under a shield flag show the ban warning and never reach the presenter.
        if (msgEntity != null && msgEntity.isShieldFlag()) {
            showBansWarningToast();
            return;
        }
        // Throttle: with the last send at 10000 ms, a tap at 12500 gives 2500, not over 3000, so
        // it is refused and lastSendTime stays; a tap at 13001 passes. The time is stored before
        // sending, so a failed send still starts the window.
        if ((System.currentTimeMillis() - lastSendTime) > 3 * 1000) {
            lastSendTime = System.currentTimeMillis();
        } else {
            DialogUtils.showToast("您回复频率过快，请稍后再试");
            return;
        }
        presenter.send();
    }

    /**
     * 回复成功后取消
     */
    public void resetInputState() {
        // Called after a successful reply: drops the saved draft, clears selected pictures and
        // collapses the input.
        CacheUtils.getInstance().clearDraft(this);
        sendContentFragment.clearPicturesAndReset();
        hideInput();
    }

    /**
     * 隐藏输入框
     */
    public void hideInput() {
        // Hides the keyboard, emoji panel, input bar and mask together so none is left showing
        // alone.
        KeyboardUtils.hideKeyboard(inputEditText, context);
        sendContentFragment.setPanelVisibility(View.GONE);
        sendContentFragment.setInputVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * 更新回复按钮状态
     */
    private void updateReplyButton(boolean isReturn) {
        // Only a true argument changes anything: it sets reply-button state 2 on the current
        // message.
        if (!isReturn) {
            return;
        }
        msgEntity.setReplyButton(2);
    }

    /**
     * Builds a local row for the reply just sent from the current session's portrait, name and
     * user link, plus the sent text and image paths, so it shows without reloading.
     */
    private void appendReply(SnsPostEntity posts) {
        SnsMsgEntity topEntity = new SnsMsgEntity();
        SnsMsgEntity.IconBean iconBean = new SnsMsgEntity.IconBean();
        iconBean.setIconUrl(UserSession.getPortrait());
        iconBean.setIconHref("jcnhers://user_activity/userId=" + UserSession.getUserId());
        topEntity.setIcon(iconBean);
        SnsMsgEntity.TitleBean titleBean = new SnsMsgEntity.TitleBean();
        titleBean.setTitle(UserSession.getName());
        titleBean.setTitleHref("jcnhers://user_activity/userId=" + UserSession.getUserId());
        topEntity.setTitle(titleBean);
        topEntity.setContentDetail(posts.contentWithoutPics);
        // The group title is copied from item 0, the original message, so the new row shows the
        // same group.
        if (adapter.getCount() > 0) {
            SnsMsgEntity temp = adapter.getItem(0);
            if (temp != null) {
                topEntity.setGroupTitle(temp.getGroupTitle());
            }
        }
        if (posts.imagePaths.size() > 0) {
            topEntity.replyPicUrls = new ArrayList<>();
            for (String pic : posts.imagePaths) {
                PostDetailBaseItemEntity.NewPicUrlsEntity urlsEntity = new PostDetailBaseItemEntity.NewPicUrlsEntity();
                urlsEntity.pic_url = pic;
                urlsEntity.width = "1";
                urlsEntity.height = "0";
                topEntity.replyPicUrls.add(urlsEntity);
            }
        }
        adapter.add(topEntity);
        adapter.notifyDataSetChanged();
        // Scrolls toward the end of the list so the appended reply comes into view.
        listView.getRefreshableView().smoothScrollToPosition(msgList.size());
    }

    private void initSendContentListener() {
        sendContentFragment.setHeightListener(new SendContentFragment.KeyboardListener() {

            @Override
            public void onKeyboardShown() {
                // Updates the static keyboard flag shared through BaseActivity.
                BaseActivity.isKeyboardVisible = true;
                maskView.setVisibility(View.VISIBLE);
                sendContentFragment.setInputVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardHidden() {
                BaseActivity.isKeyboardVisible = false;
                // The mask and input are hidden only when the emoji panel is closed, so switching
                // from keyboard to panel keeps the input bar.
                if (sendContentFragment.getPanelVisibility() == View.GONE) {
                    maskView.setVisibility(View.GONE);
                    sendContentFragment.setInputVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 监听键盘事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the open panel first, then the input bar, and only then exits; returning
        // true keeps the system from also handling back.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (sendContentFragment.getPanelVisibility() == View.VISIBLE) {
                sendContentFragment.resetPictureGrid();
                sendContentFragment.setInputVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            } else if (sendContentFragment.getInputVisibility() == View.VISIBLE) {
                sendContentFragment.setInputVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            } else {
                exitActivity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the keyboard, clears pictures, sets the result, then hands off to
     * CacheUtils.saveAndFinish, whose status message is shown as a toast.
     */
    public void exitActivity() {
        KeyboardUtils.hideKeyboard(inputEditText, context);
        sendContentFragment.clearPicturesAndReset();
        sendContentFragment.setInputVisibility(View.GONE);
        setResultWithPostId();

        CacheUtils.getInstance().saveAndFinish(MsgDetailActivity.this, false, new CacheUtils.StatusCallback() {
            @Override
            public void onMessage(String e) {
                ToastUtils.showSuccessToast(MsgDetailActivity.this, e);
            }
        });
    }

    private void setResultWithPostId() {
        Intent intent = new Intent();
        // Passes the message id when the message has been replied to, otherwise an empty string,
        // under "msgPostId".
        intent.putExtra("msgPostId", msgEntity.isReplied() ? msgEntity.getMsgId() : "");
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 500 comes from openPostDetail: a returned id of 42 against a post id of 42 marks
        // the message replied; a missing extra reads as 0.
        switch (requestCode) {
            case 500:
                if (resultCode == RESULT_OK && data != null) {
                    long msgId = data.getLongExtra("msgPostId", 0);
                    updateReplyButton(msgId == msgEntity.getPost().getId());
                }
                break;

            // Code 1001 carries the chosen user, which is inserted as an @ mention before the
            // input is collapsed.
            case 1001:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        User user = (User) data.getSerializableExtra("");
                        inputEditText.insertAtUser(user);
                        sendContentFragment.collapseInput();
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is released after the base teardown, ending its work for this screen.
        presenter.release();
    }


    @Override
    public TextEditor getTextEditor() {
        return inputEditText;
    }

    @Override
    public SnsPostEntity getPost() {
        // Content is the trimmed text plus image tags built from the chosen paths; the plain text
        // and paths are also kept separately for appendReply.
        String text = inputEditText.getPostText().trim();
        ArrayList<String> paths = sendContentFragment.getPreferredImagePaths();
        String content = text + SnsPostEntity.buildImgTags(paths);
        SnsPostEntity posts = new SnsPostEntity(content, text, paths);

        if (msgEntity != null && msgEntity.getPost() != null) {
            posts.params.put("groupId", msgEntity.getPost().getGroupId() + "");
            posts.params.put("rootId", msgEntity.getPost().getRootId() + "");
            // A message whose post id equals its root id is a root post, so parentId is "0"; id 9
            // under root 7 gives "9".
            String parentId = msgEntity.getPost().getId() ==
                    msgEntity.getPost().getRootId() ? "0"
                    : msgEntity.getPost().getId() + "";
            posts.params.put("parentId", parentId);
            // Sign-in state is sent as "1" or "0".
            posts.params.put("isSignin", msgEntity.isSingIn() ? 1 + "" : 0 + "");
        }
        // request_from and request_sessionData are set even when the message or its post is null.
        posts.params.put("request_from", msgType == 5 ? "sysmessage" : "message_detail");
        posts.params.put("request_sessionData", "");
        return posts;
    }

    @Override
    public void onActionWithText(int action, String alert) {
        switch (action) {
            case 6:
                context.startActivity(new Intent(context, MyLoginActivity.class));
                break;
            case 7:
                Intent intent2 = new Intent(context, MyProfileEditActivity.class);
                // The same currentTimeAsId is matched in onEvent, so the send resumes only for the
                // event tied to this screen.
                intent2.putExtra("currentTimeAsId", currentTimeAsId);
                context.startActivity(intent2);
                break;
            case 9:
                DialogUtils.showToast("");
                break;
            case 11:
                showToast(alert);
                break;
            default:
                break;
        }

    }

    /**
     * When a successful LiveStatusEvent carries this screen's id, the reply is sent again; it
     * still passes through sendReply's three-second throttle.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BusinessEvents.LiveStatusEvent event) {
        if (event.isSuccess()) {
            if (currentTimeAsId == event.getId()) {
                sendReply();
            }
        }
    }

    @Override
    public void refreshPost() {
        // Creates the loading dialog in the inherited mLoadingDialog field; onActionWithPost
        // dismisses it.
        mLoadingDialog = ActivityUtils.createLoadingDialog(context);
    }

    @Override
    public void onActionWithPost(int riskControlType, String msg, SnsPostEntity post, JSONObject response) {

        // The dialog is dismissed first, whatever the outcome.
        ActivityUtils.dismissDialog(mLoadingDialog);
        switch (riskControlType) {
            // On success the panels close, the message is marked replied, the input resets and the
            // sent post is appended as a new row.
            case 0:
                ToastUtils.showSuccessToast(context, msg);
                sendContentFragment.closePanels();
                updateReplyButton(true);
                resetInputState();
                appendReply(post);
                break;

            // Code 18 records a ban event and then falls through to code 1, showing the error
            // toast and hiding the hide_view.
            case 18:
                recordUmengBansEvent();
            case 1:
                ToastUtils.showErrorToast(context, msg);
                View hideView = findViewById(R.id.hide_view);
                if (hideView != null) {
                    hideView.setVisibility(View.GONE);
                }
                break;

            case 4:
                onNetErrorPrompt();
                break;

            case 5:
                showToast(R.string.common_alert_unknownerror);
                break;

        }

    }

    @Override
    public void onActionClicked(int action) {
        // Starting an upload hides the keyboard and shows the progress layout that
        // onActionValueChanged updates.
        KeyboardUtils.hideKeyboard(inputEditText, MsgDetailActivity.this);
        uploadLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActionCancelled(int action) {

    }

    @Override
    public void onActionValueChanged(int position, float progress, String msg) {
        // Progress is scaled by 100 and truncated, so 0.375 shows 37.
        uploadProgressBar.setProgress((int) (progress * 100));
        uploadTip.setText(msg);
    }

    @Override
    public void onActionCountChanged(int position, int status, String msg) {
        // Status 15 shows the message as a toast, 16 hides the upload layout, and any other status
        // is ignored.
        switch (status) {
            case 15:
                DialogUtils.showToast(msg);
                break;
            case 16:
                uploadLayout.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void showGoldenEgg(final GoldenEgg goldenEgg) {
        if (goldenEgg != null) {
            // The Handler uses the calling thread's looper, and the egg view appears after 1000
            // ms; each call adds another view to the layout.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goldEggView = new GoldenEggView(MsgDetailActivity.this, goldenEgg, goldViewLayout);
                    goldViewLayout.addView(goldEggView);
                    goldViewLayout.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getPostType() {
        // Fixed post type handed to the presenter.
        return 102;
    }

    /**
     * Inserts sticker symbols into the reply: empty symbols are ignored and insertion stops at the
     * emoticon cap.
     */
    EmotionSelectedListener stickerListener = new EmotionSelectedListener() {
        @Override
        public void onEmotionSelected(String stickerId, String catalogId, String stickerSymbol) {

            if (inputEditText == null || TextUtils.isEmpty(stickerSymbol)) {
                return;
            }
            // With 10 or more emoticons already counted in the input, a toast is shown and nothing
            // is inserted.
            if (UrlSigner.countEmoticons(getInputContent()) >= 10) {
                ToastUtils.showToast(MsgDetailActivity.this, R.string.post_alert_max_sticker);
                return;
            }
            Editable editable = inputEditText.getText();
            // Appends to the existing text or starts a new Editable, then places the cursor at the
            // end.
            if (editable != null && editable.length() > 0) {
                editable = editable.append(stickerSymbol);
            } else {
                editable = Editable.Factory.getInstance().newEditable(stickerSymbol);
            }
            inputEditText.setText(editable);
            inputEditText.setSelection(editable.length());
        }

        @Override
        public void onEmotionClick(String stickerId) {

        }
    };

    /**
     * Returns an empty string when the edit text is null, so the emoticon count still gets a
     * value.
     */
    private String getInputContent() {
        return inputEditText != null ? inputEditText.getContent() : "";
    }
}
