/*
 * Shows the signed-in user's reply messages in a pull-to-refresh list and lets them open, report
 * or answer an item through an inline input backed by a child SendContentFragment. Loading runs
 * through MessagePresenter: reloadMsgs resets the page cursor, loadMsgs blocks overlapping
 * requests, and the presenter answers through showMessageList or showLoadError, which clear the
 * loading flag and set the footer. Sending a reply runs through PostSendPresenter, which reads the
 * text and the reply target from getTextEditor and getPost and reports back through the
 * PostActionView callbacks. Upload progress and golden-egg results go to the Handler given in
 * initParams, and msgType is read when the adapter is built, so initParams must run before the
 * view is created.
 */
package cn.j.guang.ui.fragment.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.msg.MsgDetailActivity;
import cn.j.guang.ui.activity.msg.MsgListActivity;
import cn.j.guang.ui.activity.msg.MsgUserListActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.talrolor.guang.ui.adapter.MsgListAdapter;
import cn.j.guang.ui.dialog.BottomButtonDialog;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.j.guang.ui.view.post.BasePostEditText;
import cn.j.guang.ui.view.post.PostEditText;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.event.RefreshEvents;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.message.MessagePresenter;
import cn.j.hers.business.presenter.message.view.MessageView;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.message.SnsMsgEntity;
import cn.j.hers.business.model.message.SnsMsgListEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 回复消息页
 */
public class MsgReplyFragment extends MsgListFragment implements
        View.OnClickListener,
        MsgListAdapter.OnItemClickListener,
        MessageView,
        PostActionView
{

    private FragmentManager      fragmentManager;
    private SendContentFragment sendContentFragment; // 输入框，回复用的
    private View                 loadingView;

    /**
     * Overlay shown while the keyboard is up; a tap on it goes to onClick, which hides the reply
     * input.
     */
    private LinearLayout    maskView;
    /**
     * Receives what codes: 0 when an action is clicked, 1 with upload size and name, 2 on count
     * status 16, and 3 with a golden egg.
     */
    private Handler parentHandler;
    /**
     * Receives the unread system and reply counts from each loaded page.
     */
    private MsgTabFragment tabFragment;
    /**
     * Value 5 marks the system list: it skips the automatic first load and sends
     * "system_list_message" as request_from instead of "message".
     */
    private int            msgType;
    /**
     * Passed unchanged to every loadMessages request.
     */
    private String         sourceId;

    /**
     * Drives the 3000 ms send throttle in sendReply.
     */
    private long lastSendTime = 0;//上一次发送帖子时间

    private Button    sendButton;
    private View       replyInputLayout;
    private PostEditText replyEditText;

    /**
     * An empty value means the next request is for the first page (see isFirstPage); each loaded
     * page replaces it with the server's next-page record.
     */
    private String pageRecord = "";//记录的页数

    private MsgListAdapter         myMsgAdapter; // 评论数据适配（适配listview）

    private BaseActivity activity;
    private Dialog       progressDialog;
    //举报 显示列表dialog
    private BottomButtonDialog reportDialog;
    /**
     * Replaced only by a non-empty reasonList from a loaded page; each entry becomes one button in
     * showReportDialog.
     */
    private List<ReportReason> reportReasons = new ArrayList<>();
    // 当前选中的消息
    private SnsMsgEntity replyEntity;
    // 回复个人
    private PostSendPresenter replyPresenter;

    /**
     * Created lazily by getMsgPresenter and dropped in onDestroy.
     */
    private MessagePresenter msgListPresenter;

    private boolean isLoading = false; // 正在请求从网络获取数据

    /**
     * Set once in initView and used as this instance's id: it goes to profile editing as
     * currentTimeAsId and is matched against LiveStatusEvent ids.
     */
    private long startTime;

    /**
     * Builds and binds the presenter on first use, so a call after onDestroy has cleared it
     * creates a fresh one.
     */
    public MessagePresenter getMsgPresenter() {
        if (msgListPresenter == null) {
            msgListPresenter = new MessagePresenter();
            msgListPresenter.setView(this);
        }
        return msgListPresenter;
    }

    public static MsgReplyFragment newInstance() {
        return new MsgReplyFragment();
    }

    @Override
    public void initParams(String wwwPageId, MsgTabFragment tabFragment, Handler mParentHandler, int msgType) {
        // Stores the paging source, tab host, parent Handler and message type used by later loads
        // and callbacks.
        this.sourceId = wwwPageId;
        this.tabFragment = tabFragment;
        this.parentHandler = mParentHandler;
        this.msgType = msgType;
    }

    @Override
    protected void initView(View rootView) {
        // The activity is kept as a BaseActivity because the report and send callbacks call its
        // toast and net-error helpers.
        activity = (BaseActivity) getActivity();
        super.initView(rootView);

        loadingView = rootView.findViewById(R.id.activity_home_timeline_loading);

        maskView = (LinearLayout) rootView.findViewById(R.id.msg_reply_mask_view);
        maskView.setOnClickListener(this);
        replyInputLayout = rootView.findViewById(R.id.msg_reply_layout_input);
        // The input stays hidden until showReplyInput runs or the keyboard-shown callback opens
        // it.
        replyInputLayout.setVisibility(View.GONE);
        replyEditText = (PostEditText) rootView.findViewById(R.id.msg_reply_et_input);
        // Caps the reply text at 4096 characters.
        DialogUtils.setMaxLength(replyEditText, 4096);
        // Typing @ runs atListener, which may open the user picker.
        replyEditText.setAtListener(atListener);
        sendButton = (Button) rootView.findViewById(R.id.msg_reply_btn_send);
        sendButton.setOnClickListener(this);

        fragmentManager = getChildFragmentManager();
        sendContentFragment = (SendContentFragment) fragmentManager.findFragmentById(R.id.msg_sendcontent_fragment);
        // The send fragment drives this edit text and mask; the input row inside it starts hidden,
        // like the layout above.
        sendContentFragment.bindEditText(replyEditText, maskView, false);
        sendContentFragment.setEmotionSelectedListener(stickerListener);
        sendContentFragment.setInputVisibility(View.GONE);

        bindSendContentListener();

        // Registered here and unregistered in onDestroyView, so both event handlers receive events
        // only while the view exists.
        EventBus.getDefault().register(this);

        // Recorded once per view creation, so a recreated view gets a new id.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onViewReady(View rootView) {
        super.onViewReady(rootView);
        enableEventBus();
        // A signed-out user gets an empty list instead of stale messages.
        if (!UserSession.isLoggedIn()) {
            resetState();
        }
    }

    @Override
    protected void initContentViews(View rootView) {
        super.initContentViews(rootView);
        if (UserSession.isLoggedIn()) {
            // The system list (type 5) waits for a refresh, page load or reloadMsgs call instead
            // of loading here.
            if (msgType != 5) {
                reloadMsgs();
            }
        } else {
            resetState();
        }
    }

    /**
     * 重置各状态
     */
    private void resetState() {
        // The reset runs 200 ms later on a Handler for the current thread's looper, then clears
        // the cursor, the no-more flag, the loading flag and the list, and sets footer state 3,
        // the same state an empty first page gets.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setPageRecord("");
                setNoMore(false);
                updateFooterState(3);
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                stopRefresh();
                // The list is null until createAdapter has run.
                if (msgList != null) msgList.clear();
                notifyDataChanged();
            }
        }, 200);
    }

    @Override
    protected PullToRefreshListView createListView(View rootView) {
        return (PullToRefreshListView) rootView.findViewById(R.id.circle_list_view_my);
    }

    private ArrayList<SnsMsgEntity> msgList;

    // 创建数据适配器
    @Override
    protected BaseAdapter createAdapter() {
        // The adapter and this fragment share this list, so every change to it is followed by
        // notifyDataChanged.
        msgList = new ArrayList<>();
        myMsgAdapter = new MsgListAdapter(getActivity(), this, msgList, msgType);
        myMsgAdapter.setOnItemClickListener(this);
        return myMsgAdapter;
    }

    @Override
    protected void onRefresh() {
        // When signed out, the list is cleared and the login screen opens; a successful login then
        // loads the first page.
        if (UserSession.isLoggedIn()) {
            reloadMsgs();
        } else {
            resetState();
            MineNavigator.getInstance().openLogin(getActivity(), new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    reloadMsgs();
                }

                @Override
                public void onLoginFail() {
                }
            });
        }
    }

    @Override
    protected void loadPage(int pageNumber) {
        // The page number is ignored; paging follows pageRecord instead.
        loadMsgs();
    }


    @Override
    protected void onListItemClick(AdapterView<?> parent, View itemView, int position, long id) {

    }

    /**
     * list item点击事件，消息列表被点击后，根据消息实体的类型，进行跳转
     * 跳转到用户列表/消息详情/消息列表
     */
    @Override
    public void onItemClick(View convertView, int position) {
        openMessage(position);
    }

    /**
     * 实现对帖子详情的跳转
     */
    public void openPostDetail(SnsMsgEntity msg) {
        // Competition posts go to their own detail screen and skip the extras below.
        if (msg.isCompetition()) {
            openCompetitionDetail(msg);
            return;
        }
        Intent data = new Intent(getActivity(), PostDetailActivity.class);
        // Tells the detail screen which list opened it: the system list or the reply list.
        data.putExtra("request_from", msgType == 5 ? "system_list_message" : "message");
        data.putExtra("tbsignin", msg.isSingIn());

        if (msg.getPost() != null) {
            data.putExtra("", msg.getPost().getRootId());
        }

        // Opened through the root fragment with request code 4001, the code onActivityResult
        // handles to mark replies and reload.
        getRootFragment().startActivityForResult(data, 4001);
    }

    private void openCompetitionDetail(SnsMsgEntity msg) {
        // Carries the same request_from rule as openPostDetail, with the root post id under
        // "postId".
        Intent data = new Intent(getActivity(), CompetitionPostDetialActivity.class);
        data.putExtra("request_from", msgType == 5 ? "system_list_message" : "message");
        if (msg.getPost() != null) {
            data.putExtra("postId", msg.getPost().getRootId());
        }
        startActivityForResult(data, 4001);
    }


    /**
     * adapter变化
     */
    public void notifyAdapterChanged() {
        // Skips the refresh when the adapter has not been created yet.
        if (myMsgAdapter != null)
            myMsgAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The send button creates the reply presenter on first use, before sendReply calls its
        // send.
        switch (v.getId()) {
            case R.id.gold_view_layout:

                break;
            case R.id.msg_reply_btn_send:
                if (replyPresenter == null)
                    replyPresenter = new cn.j.hers.business.presenter.post.PostSendPresenter(this);
                sendReply();
                break;
            case R.id.msg_reply_mask_view:
                hideReplyInput();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageSelectedChanged(boolean hasFlag) {
        // Returns early when the view has not been built yet, since hideReplyInput needs the input
        // views.
        if (replyEditText == null) return;
        hideReplyInput();
    }

    protected void setPageRecord(String record) {
        pageRecord = record;
    }

    /**
     * 判断是不是第一页
     */
    @Override
    protected boolean isFirstPage() {
        return TextUtils.isEmpty(pageRecord);
    }

    @Override
    public void reloadMsgs() {
        // Does nothing once the fragment is detached.
        if (!isAdded()) return;
        if (!UserSession.isLoggedIn()) {
            resetState();
            return;
        }
        // Resets the cursor and the no-more flag before loading, so the first page comes back and
        // replaces the list.
        setPageRecord("");
        setNoMore(false);
        loadMsgs();
    }

    /**
     * 请求从网络获取数据
     */
    public void loadMsgs() {
        // Only one request at a time; showMessageList, showLoadError and resetState clear the flag
        // again.
        if (isLoading) return;
        isLoading = true;
        // An empty list shows the full loading view with footer state 4; otherwise only the footer
        // changes, to state 0.
        if (StringFormatUtils.isListEmpty(msgList)) {
            updateFooterState(4);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            updateFooterState(0);
        }
        getMsgPresenter().loadMessages(pageRecord, sourceId, msgType);
    }

    /**
     * 显示举报列表dialog
     */
    public void showReportDialog(final SnsMsgEntity msg) {
        // A new dialog is built on each call, so it always lists the current reportReasons.
        reportDialog = new BottomButtonDialog(getActivity());

        if (reportReasons != null && reportReasons.size() > 0) {
            for (int i = 0; i < reportReasons.size(); i++) {
                final ReportReason reportReason = reportReasons.get(i);
                // Each reason button reports the message with that reason's id and then closes the
                // dialog.
                reportDialog.addButton(R.color.red_button_report_diglog, reportReason.content + "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportMessage(msg, reportReason.id);
                        reportDialog.dismiss();
                    }
                });
            }
        }

        // The last button only closes the dialog, and it is added even when there are no reasons.
        reportDialog.addButton(R.color.grey_button_report_diglog, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.dismiss();
            }
        });
        reportDialog.setCanceledOnTouchOutside(true);
        reportDialog.show();
    }

    /**
     * 举报消息
     */
    private void reportMessage(final SnsMsgEntity msg, long reasonId) {
        // Messages without a post cannot be reported.
        if (msg.getPost() == null) return;
        // The URL is built from the post id, the poster's uid, the root post id and the reason id,
        // plus the fixed values 0 and 10.
        String url = ReportReason.buildReportReqUrl(msg.getPost().getId() + "", msg.getPost().getPosterId() + "", // 被举报者的uid
                msg.getPost().getRootId() + "", reasonId + "", 0,
                10);
        HttpClient.postJson(StringFormatUtils.appendFromAndSessionParam(new StringBuilder(url), "message", ""), null, new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((JSONObject) obj);
            }

            public void handleResponse(JSONObject response) {
                if (response != null) {
                    // errcode 0 counts as success; any other code shows the server's errMessage.
                    if (response.optInt("errcode") == 0) {
                        //举报成功
                        Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                        // Accuse state 2 is set locally, then the adapter is refreshed so the row
                        // shows it at once.
                        msg.setAccuseButton(2);
                        notifyAdapterChanged();
                    } else {
                        //举报失败
                        String errorMsg = response.optString("errMessage");
                        String message = TextUtils.isEmpty(errorMsg) ? "" : errorMsg;
                        ToastUtils.showToast(activity, message);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(activity, R.string.netlinkerror);
            }
        }, activity);
    }

    /**
     * 回复消息
     */
    private void sendReply() {
        // A shielded target is checked first, so it shows the ban notice even inside the throttle
        // window.
        if (replyEntity != null && replyEntity.isShieldFlag()) {
            showBanDialog();
            return;
        }
        // The time is stored before the null check, so a press with no selected message still
        // starts the window: a press at 10000 ms blocks presses until the difference exceeds 3000,
        // so 13000 is refused and 13001 is allowed.
        if (System.currentTimeMillis() - lastSendTime > 3000) {
            lastSendTime = System.currentTimeMillis();
            // 没有选中消息
            if (replyEntity == null) {
                DialogUtils.showToast("请选择要回复的消息");
                return;
            }
            replyPresenter.send();
        } else {
            DialogUtils.showToast("您回复频率过快，请稍后再试");
        }
    }

    /**
     * SendContentFragment 输入控件的附属视图 销毁
     */
    public void destroySendContent() {
        // Clears attached pictures and the saved draft, then hides the input; onActionWithPost
        // calls it after a successful send.
        sendContentFragment.clearPicturesAndReset();
        CacheUtils.getInstance().clearDraft(this);
        hideReplyInput();
    }

    /**
     * Uses the application context when the parent fragment or its activity is missing, so hiding
     * the keyboard still has a context after detach.
     */
    private Context getSafeContext() {
        if (getParentFragment() == null) {
            return JcnApplication.getInstance().getApplicationContext();
        } else if (getParentFragment().getActivity() == null) {
            return JcnApplication.getInstance().getApplicationContext();
        } else {
            return getParentFragment().getActivity();
        }
    }

    /**
     * 显示 输入框布局
     */
    public void showReplyInput(SnsMsgEntity replyEntity) {
        // The target must be set before sending, since sendReply refuses a null target and getPost
        // reads its post ids.
        setReplyEntity(replyEntity);
        setMainTabVisible(View.GONE);
        replyInputLayout.setVisibility(View.VISIBLE);
        sendContentFragment.setInputVisibility(View.VISIBLE);
        sendContentFragment.setInputMode(true, false);
    }

    /**
     * 隐藏 输入框布局
     */
    public void hideReplyInput() {
        // Also hides the panel and the mask and brings the main tabs back, undoing showReplyInput
        // and the keyboard-shown callback.
        KeyboardUtils.hideKeyboard(replyEditText, getSafeContext());
        replyInputLayout.setVisibility(View.GONE);
        sendContentFragment.setInputVisibility(View.GONE);
        sendContentFragment.setPanelVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        setMainTabVisible(View.VISIBLE);
    }

    private void setMainTabVisible(int visibility) {
        // The tab bar and the MainActivity flag move in opposite directions: showing the tabs sets
        // the flag false, hiding them sets it true.
        if (visibility == View.VISIBLE) {
            AppUtils.sendMainTabVisible(getActivity(), true);
            MainActivity.setInForeground(false);
        } else {
            AppUtils.sendMainTabVisible(getActivity(), false);
            MainActivity.setInForeground(true);
        }
    }

    public void setReplyEntity(SnsMsgEntity msgEntity) {
        replyEntity = msgEntity;
    }

    /**
     * 标记已回复，刷新视图
     */
    private void markReplied(boolean had) {
        // When had is true, replyEntity must be set; it gets reply state 2 and the list is
        // refreshed.
        if (!had) return;
        replyEntity.setReplyButton(2);
        notifyDataChanged();
    }

    /**
     * 根据 msgId 标记已回复，刷新视图
     */
    public void markRepliedById(String msgId) {
        // Used for results from detail screens, where only the message id comes back; an empty id
        // or a missing match changes nothing.
        if (!TextUtils.isEmpty(msgId) && msgList != null) {
            SnsMsgEntity entity = findMsgById(msgList, msgId);
            if (entity == null)
                return;
            entity.setReplyButton(2);
            notifyDataChanged();
        }
    }

    /**
     * 根据 msgId 找对应的评论
     */
    public SnsMsgEntity findMsgById(List<SnsMsgEntity> list, String msgId) {
        // Returns the first entry whose non-empty id equals msgId, skipping null entries, or null
        // when none matches.
        SnsMsgEntity entity = null;
        for (SnsMsgEntity iterator : list) {
            if (iterator != null && !TextUtils.isEmpty(iterator.getMsgId()) && iterator.getMsgId().equals(msgId)) {
                entity = iterator;
                break;
            }
        }
        return entity;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(RefreshEvents.TabStatsHelper event) {
        if (event != null) {
            // The event only triggers a recount of the images attached in the send fragment.
            refreshSendContent();
        }
    }

    /**
     * 刷新SendContentFragment中的内容
     */
    public void refreshSendContent() {
        if (sendContentFragment != null)
            sendContentFragment.updateImageCount();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 brings back the picked user for an @ mention; other result codes and
        // missing data change nothing.
        switch (requestCode) {
            case 1001:
                //用户@选择结果
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    User user = (User) data.getSerializableExtra("");
                    // The draft saved when the picker opened is restored first, so the user is inserted into it.
                    if (getUserVisibleHint()) {
                        CacheUtils.getInstance().bindDraft(this);
                    }
                    replyEditText.insertAtUser(user);
                    // The input is reopened for the same target, since opening the picker took
                    // focus away from it.
                    showReplyInput(replyEntity);
                }
                break;
            case 4001:
                // 完成回复后，标记已回复
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A reply made on a detail screen marks the matching message here.
                    markRepliedById(data.getStringExtra("msgPostId"));
                }
                // The type is read even when the result is not OK; the reload runs only when
                // PostListActivity's flag is "1" and the type equals this tab's msgType, and
                // clearing the flag makes it a one-time reload.
                int type = data!=null?data.getIntExtra("type",0):0;
                if(PostListActivity.msgTabFlag.equals("1")&&type==msgType){
                    PostListActivity.msgTabFlag = "";
                    reloadMsgs();
                }
                break;
            default:
                break;
        }
    }

    /**
     * item 点击事件跳转
     */
    private void openMessage(int position) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= msgList.size()) return;
        //点击跳转
        SnsMsgEntity entity = msgList.get(position);
        // subHrefType 1 opens the user list (request 4002), 2 opens message detail (request 4001,
        // also reported as an event), and any other value opens a message list for the entity's
        // list type.
        if (entity.getSubHrefType() == 1) {
            //用户列表
            MsgUserListActivity.start(getRootFragment(), entity, 4002);
        } else if (entity.getSubHrefType() == 2) {
            MsgDetailActivity.start(getRootFragment(), entity, 4001, msgType);
            EventReporter.reportEventLabel(JcnApplication.getInstance(), "message_click", "detail");
        } else {
            MsgListActivity.start(getRootFragment(), entity.getSubMsgListType(), 4001);
        }
    }

    private BasePostEditText.AtListener atListener = new BasePostEditText.AtListener() {
        @Override
        public void onAt() {
            // Replies to sign-in messages never open the user picker.
            if (replyEntity != null) {
                if (replyEntity.isSingIn()) {
                    return;
                }
            }
            SelectUserActivity.start(getRootFragment(), UserSession.getUserId(), "message");
        }
    };

    /**
     * 绑定SendContentFragment 输入控件的监听
     */
    private void bindSendContentListener() {
        // When the keyboard shows, the mask appears and, if the input is hidden, the reply row
        // opens and the tabs hide; when it hides, the layout collapses only if the input is
        // already hidden.
        sendContentFragment.setHeightListener(new SendContentFragment.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                BaseActivity.isKeyboardVisible = true;
                maskView.setVisibility(View.VISIBLE);
                if (sendContentFragment.getInputVisibility() == View.GONE) {
                    setMainTabVisible(View.GONE);
                    replyInputLayout.setVisibility(View.VISIBLE);
                    sendContentFragment.setInputVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardHidden() {
                BaseActivity.isKeyboardVisible = false;
                if (sendContentFragment.getInputVisibility() == View.GONE) {
                    maskView.setVisibility(View.GONE);
                    replyInputLayout.setVisibility(View.GONE);
                    sendContentFragment.setInputVisibility(View.GONE);
                    setMainTabVisible(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes any open progress dialog, releases the reply presenter and unbinds the message
        // presenter so its later results are not delivered to this fragment.
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (replyPresenter != null) {
            replyPresenter.release();
        }
        if (msgListPresenter != null) {
            msgListPresenter.setView((MessageView) null);
            msgListPresenter = null;
        }
    }

    @Override
    public int getPostType() {
        return 102;
    }

    @Override
    public TextEditor getTextEditor() {
        return replyEditText;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public SnsPostEntity getPost() {
        // The trimmed text forms the plain content; the image tags built from the chosen image
        // paths are appended to form the detail content.
        String content = replyEditText.getPostText().trim();
        //上传了多张图片时评论内容的格式
        ArrayList<String> paths = sendContentFragment.getPreferredImagePaths();
        String imgTags = SnsPostEntity.buildImgTags(paths);
        String postDetailContent = content + imgTags;
        SnsPostEntity post = new SnsPostEntity(postDetailContent, content, paths);
        // Without a target post, only the request_from and session parameters are sent.
        if (replyEntity != null && replyEntity.getPost() != null) {
            //通用参数设置
            post.params.put("groupId", replyEntity.getPost().getGroupId() + "");
            post.params.put("rootId", replyEntity.getPost().getRootId() + "");
            String parentId = "0";
            // parentId stays "0" when the target is the root post; for example id 57 with root 57
            // gives "0", and id 60 with root 57 gives "60".
            if (replyEntity.getPost().getId() != replyEntity.getPost().getRootId()) {
                parentId = replyEntity.getPost().getId() + "";
            }
            post.params.put("parentId", parentId);
            post.params.put("isSignin", (replyEntity.isSingIn() ? 1 : 0) + "");
        }
        post.params.put("request_from", msgType == 5 ? "system_list_message" : "message");
        post.params.put("request_sessionData", "");
        return post;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BusinessEvents.LiveStatusEvent event) {
        // Failed events are ignored.
        if (!event.isSuccess()) {
            return;
        }
        // The id is matched against startTime, the value handed to profile editing as
        // currentTimeAsId in onActionWithText, so only events carrying this instance's id resend
        // the reply.
        if (startTime == event.getId()) {
            // 对应本页发起的请求时重新发送回复
            sendReply();
        }
    }

    @Override
    public void onActionWithText(int actionCode, String actionData) {
        // Code 6 opens login, 7 opens profile editing with this instance's id, 9 shows a fixed
        // toast and 11 shows actionData as a toast.
        switch (actionCode) {
            case 6:
                Intent loginIntent = new Intent(activity, MyLoginActivity.class);
                activity.startActivity(loginIntent);
                break;
            case 7:
                Intent profileIntent = new Intent(activity, MyProfileEditActivity.class);
                profileIntent.putExtra("currentTimeAsId", this.startTime);
                activity.startActivity(profileIntent);
                break;
            case 9:
                DialogUtils.showToast("");
                break;
            case 11:
                showToast(getActivity(), actionData);
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshPost() {
        // The dialog is stored so that onActionWithPost and onDestroy can close it.
        progressDialog = ActivityUtils.showProgressDialog((Context) activity);
    }

    @Override
    public void onActionClicked(int actionType) {
        // Hides the keyboard and sends message 0 to the parent Handler.
        KeyboardUtils.hideKeyboard(replyEditText, getActivity());
        if (parentHandler != null) {
            parentHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onActionValueChanged(int progress, float fileSize, String fileName) {
        if (parentHandler != null) {
            // Message 1 carries an array of the file size and name; the progress value is not
            // forwarded.
            Object[] obj = {fileSize, fileName};
            Message msg = parentHandler.obtainMessage(1);
            msg.obj = obj;
            msg.sendToTarget();
        }
    }

    @Override
    public void onActionCancelled(int actionType) {
    }

    @Override
    public void onActionCountChanged(int type, int status, String tag) {
        // Status 15 shows the tag as a toast, 16 sends message 2 to the parent, and all other
        // statuses are ignored.
        switch (status) {
            case 15:
                DialogUtils.showToast(tag);
                break;
            case 16:
                if (parentHandler != null) {
                    parentHandler.sendEmptyMessage(2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionWithPost(int type, String resultCode, SnsPostEntity postEntity, JSONObject data) {
        // The progress dialog closes first, whatever the result type.
        ActivityUtils.dismissDialog(progressDialog);
        switch (type) {
            case 0:
                // On success the panels close, the draft and pictures are cleared, the input hides
                // and the target is marked as replied.
                ToastUtils.showSuccessToast(activity, resultCode);
                sendContentFragment.closePanels();
                destroySendContent();
                markReplied(true);
                break;
            case 18:
                // Type 18 reports the filter event and then falls through to the error toast of
                // type 1.
                onFilterFailed();
                // 被过滤时同样提示错误
            case 1:
                ToastUtils.showErrorToast(activity, resultCode);
                break;
            case 4:
                // Type 4 shows the network error prompt, and type 5 shows the unknown-error toast.
                activity.onNetErrorPrompt();
                break;
            case 5:
                activity.showToast(R.string.common_alert_unknownerror);
                break;
            default:
                break;
        }
    }

    @Override
    public void showGoldenEgg(final GoldenEgg egg) {
        // A null egg is ignored; otherwise message 3 with the egg goes to the parent after 1000
        // ms.
        if (egg != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (parentHandler != null) {
                        Message msg = parentHandler.obtainMessage(3);
                        msg.obj = egg;
                        msg.sendToTarget();
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in initView.
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        // Restores the saved draft only while the page is visible to the user; onPageHidden saves
        // it back under the same check.
        if (getUserVisibleHint()) {
            CacheUtils.getInstance().bindDraft(this);
        }
    }

    @Override
    protected void onPageHidden() {
        super.onPageHidden();
        if (getUserVisibleHint()) {
            CacheUtils.getInstance().unbindDraft(this);
        }
    }

    @Override
    public void showMessageList(SnsMsgListEntity msgListEntities) {
        // Clears the loading state before anything else, so the next load can start even when this
        // page is empty.
        isLoading = false;
        loadingView.setVisibility(View.GONE);
        stopRefresh();
        // The unread counts go to the tab host even when the page has no messages.
        if (tabFragment != null && msgListEntities != null) {
            tabFragment.setSysCount(msgListEntities.newSysmsgCount);
            tabFragment.setReplyCount(msgListEntities.newMymsgCount);
        }
        //后台返回空
        if (msgListEntities == null || msgListEntities.messages == null || msgListEntities.messages.size() == 0) {
            // An empty first page clears the list and sets footer state 3; an empty later page
            // only sets footer state 2 and keeps the list.
            setNoMore(true);
            if (isFirstPage()) {
                updateFooterState(3);
                msgList.clear();
                notifyDataChanged();
            } else {
                updateFooterState(2);
                return;
            }
            return;
        }

        // An empty reasonList keeps the reasons from an earlier page.
        if (!ListUtils.isEmpty(msgListEntities.reasonList)) {
            reportReasons = msgListEntities.reasonList;
        }
        // A page with fewer than 10 messages is the last one.
        if (msgListEntities.messages.size() < 10) {
            setNoMore(true);
            updateFooterState(2);
        }
        // A first-page response replaces the list instead of appending to it.
        if (TextUtils.isEmpty(pageRecord)) {
            msgList.clear();
        }
        // At most 10 messages are appended: 14 returned adds the first 10, and 7 returned adds all
        // 7 and sets no-more above.
        int addSize = msgListEntities.messages.size() > 10 ? 10 : msgListEntities.messages.size();
        msgList.addAll(msgListEntities.messages.subList(0, addSize));
        notifyDataChanged();
        // Checked before the cursor advances, so only a first page scrolls to the top.
        if (isFirstPage()) {
            getListView().setSelection(0);
        }
        // Stores the cursor for the next loadMsgs call.
        setPageRecord(msgListEntities.getNextPageRecord());
    }

    @Override
    public void showLoadError(VolleyError error) {
        // Footer state 4 on error is the same state a load into an empty list starts with.
        isLoading = false;
        loadingView.setVisibility(View.GONE);
        stopRefresh();
        updateFooterState(4);
    }

    /**
     * 过滤失败
     */
    private void onFilterFailed() {
        // Reports the event only; showBanDialog and send result type 18 both call it.
        EventReporter.reportEvent(getActivity(), "failed_by_filter");
    }

    public void showBanDialog() {
        onFilterFailed();
        // Shown when sendReply finds a shielded target.
        showToastRes(getActivity(), R.string.post_alert_bans);
    }

    /**
     * Appends the sticker code at the end of the current text and moves the cursor to the end,
     * refusing once the text already holds 10 emoticons as counted by UrlSigner.
     */
    EmotionSelectedListener stickerListener = new EmotionSelectedListener() {
        @Override
        public void onEmotionSelected(String name, String imageUrl, String code) {
            if (replyEditText != null && !TextUtils.isEmpty(code)) {
                int stickerCount = UrlSigner.countEmoticons(getEditContent());
                if (stickerCount >= 10) {
                    //帖子中表情个数不能超过10个
                    ToastUtils.showToast(getContext(), R.string.post_alert_max_sticker);
                    return;
                }
                Editable keneditable = replyEditText.getText();
                Editable neweditable = null;
                // Non-empty text has the code appended in place; empty text gets a new Editable
                // holding only the code.
                if (keneditable != null && keneditable.length() > 0) {
                    neweditable = keneditable.append(code);
                } else {
                    neweditable = Editable.Factory.getInstance().newEditable(code);
                }
                replyEditText.setText(neweditable);
                replyEditText.setSelection(neweditable.length());
            }
        }

        @Override
        public void onEmotionClick(String urlPrefix) {

        }
    };

    private String getEditContent() {
        // Returns an empty string before the edit text exists, so the sticker count sees empty
        // text.
        return replyEditText != null ? replyEditText.getContent() : "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reply_msg;
    }

}
