/*
 * Drives the comment overlay of a live-video screen: a chat list, a row of recent user heads, an
 * online count, a like button and a reply box. setLiveDetail chooses between two paths. On the
 * live path a ChatRoomController feeds the chat and receives outgoing text. On the replay path a
 * ChatHistoryPresenter delivers past messages through appendChatHistory. initView and
 * initContentViews must run first, because later calls use the views and adapters they create. A
 * global-layout listener on the window content infers keyboard visibility, and both it and taps
 * switch the reply box between its editing and idle layouts through setInputEditing.
 */
package cn.j.guang.ui.fragment.live;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.post.LivePlayerActivity;
import cn.j.guang.ui.adapter.live.UserHeadAdapter;
import cn.j.guang.ui.adapter.live.LiveCommentAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.helper.live.VideoPlayerHelper;
import cn.j.guang.ui.view.firework.FireWorks;
import cn.j.guang.ui.view.list.HorizontalListView;
import cn.j.guang.ui.view.list.TapListView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.im.IMMessage;
import cn.j.hers.business.model.live.ChatHistoryMsg;
import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.presenter.live.ChatHistoryPresenter;
import cn.j.hers.business.presenter.live.ChatRoomController;
import cn.j.hers.business.presenter.live.detail.ChatHistoryView;
import cn.j.hers.business.presenter.live.detail.LiveDetailView;

import java.util.ArrayList;
import java.util.List;

public class LiveCommentFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, ChatHistoryView {

	/**
	 * Receiver for taps inside the overlay. setCallback hands the same instance to the comment
	 * adapter for taps in the chat, and this fragment calls onUserClick itself for taps on the
	 * user-head row.
	 */
	public static interface CommentClickListener {
		void onLinkClick(String title, String url);

		void onUserClick(long userId);

		void onRefresh();
	}

	private View contentView;

	/**
	 * Set only on the live path in setLiveDetail. It stays null for replays and before setup,
	 * which sendComment reports as still connecting.
	 */
	private ChatRoomController presenter;
	/**
	 * Set only on the replay path, and released in onDestroy.
	 */
	private ChatHistoryPresenter imPresenter;

	private UserHeadAdapter newestAdapter;
	private LiveCommentAdapter commentAdapter;
	private LiveCommentListView commentListView;
	private ListView msgListView;
	private TextView onlineNumText;
	private HorizontalListView newestListView;

	private LinearLayout inputLayout;
	private EditText inputEdit;
	private Button sendButton;
	private View maskView;

	// 右下方布局
	private View rightLayout;
	private TextView favorText;

	private View onlineNumLayout;
	private FireWorks fireWorks;

	/**
	 * Backing list handed by reference to commentAdapter in initContentViews, so both share the
	 * same message objects.
	 */
	private ArrayList<IMMessage> messages;

	private CommentClickListener callback;
	private LivePlayerActivity playerActivity;

	private int onlineNum;
	/**
	 * Last keyboard state seen by layoutListener, so the shown and hidden handlers run once per
	 * change rather than on every layout pass.
	 */
	private boolean keyboardVisible;
	/**
	 * True when the entity reports a running broadcast; it selects the live or replay path and
	 * gates enableChat.
	 */
	private boolean liveState;
	// 防止IM频繁发送
	private boolean sending;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_live_comment;
	}

	@Override
	protected void initView(View v) {
		commentListView = (LiveCommentListView) DialogUtils.findView(v, R.id.live_comment_lv);
		msgListView = (ListView) DialogUtils.findView(v, R.id.msg_lv);
		onlineNumText = (TextView) DialogUtils.findView(v, R.id.online_num_tv);
		newestListView = (HorizontalListView) DialogUtils.findView(v, R.id.newest_20_hlv);

		inputEdit = (EditText) DialogUtils.findView(v, R.id.input_et);
		sendButton = (Button) DialogUtils.findView(v, R.id.send_btn);
		inputLayout = (LinearLayout) DialogUtils.findView(v, R.id.input_layout);
		maskView = DialogUtils.findView(v, R.id.mask_view);

		rightLayout = DialogUtils.findView(v, R.id.right_layout);
		favorText = (TextView) DialogUtils.findView(v, R.id.iv_favor);
		fireWorks = (FireWorks) DialogUtils.findView(v, R.id.fw_fire_anima);
		favorText.setOnClickListener(this);

		onlineNumLayout = DialogUtils.findView(v, R.id.online_num_layout);

		inputEdit.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		maskView.setOnClickListener(this);
		newestListView.setOnItemClickListener(this);

		// Gaining focus records whether the list sits at the bottom before the keyboard resizes
		// the layout, so scrollIfSticky can restore that position afterwards.
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					commentListView.updateStickState();
					setInputEditing(true);
				}
			}
		});

		// A tap on the chat list closes the reply box only while the keyboard is considered
		// visible.
		commentListView.setOnTapListener(new TapListView.OnTapListener() {
			@Override
			public void onTap() {
				if (keyboardVisible) {
					setInputEditing(false);
					ActivityUtils.hideKeyboard(getActivity());
				}
			}
		});

		// Fading edges on the message list and head row are enabled only from API 21 (Lollipop)
		// upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			msgListView.setVerticalFadingEdgeEnabled(true);
			newestListView.setHorizontalFadingEdgeEnabled(true);
		}
	}

	@Override
	protected void initContentViews(View v) {
		super.initContentViews(v);
		// The cast assumes the host is LivePlayerActivity, and sendComment relies on it for the
		// readiness and shield checks.
		playerActivity = (LivePlayerActivity) getActivity();
		newestAdapter = new UserHeadAdapter(getContext(),
				new ArrayList<IMMessage.IMExtUser>());
		newestListView.setAdapter(newestAdapter);
		messages = new ArrayList<IMMessage>();
		commentAdapter = new LiveCommentAdapter(getContext(), messages,
				commentListView);
		commentListView.setAdapter(commentAdapter);
	}

	/**
	 * Returns without change on a null entity and needs initContentViews to have run, since
	 * commentAdapter is used at once. The live path shows likes, online count and heads, then sets
	 * up the chat-room controller and flushes its report. The replay path hides the input area and
	 * installs the history presenter's callback as the player helper's popup action.
	 */
	public void setLiveDetail(LiveDetailView detailView,
			VideoPlayerHelper playerHelper, LiveDetailEntity entity,
			boolean isPlayerResumed) {
		if (entity == null)
			return;

		liveState = entity.isLiveState();
		// The adapter trims to its limit only while live, so replay history is not trimmed.
		commentAdapter.setTrimToLimit(liveState);

		if (liveState) {
			setLikeCount(entity.thumbupCount);
			setOnlineNum(entity.onlineUserCount);
			setOnlineUsers(entity.onlineUserList);

			presenter = ChatRoomController.getInstance(detailView, this);
			presenter.setup(entity.imChatRoom, entity.anchorImUser,
					entity.imUser, entity.user, entity.thumbupCount,
					"" + entity.liveId, entity.imUserShutUpStatus,
					entity.adminShutUpStatus, isPlayerResumed);
			presenter.flushReport();
		} else {
			hideInputArea();
			setLikeCount(entity.thumbupCount);
			imPresenter = new ChatHistoryPresenter(this, entity.imChatRoom,
					"" + entity.liveId);
			playerHelper.setPopupAction(imPresenter.getCallback());
		}
	}

	public ChatRoomController getPresenter() {
		return presenter;
	}

	/**
	 * Takes effect only on the live path after setLiveDetail created the controller; otherwise it
	 * does nothing.
	 */
	public void enableChat() {
		if (liveState && presenter != null) {
			presenter.setSending(true);
		}
	}

	/**
	 * Must follow initContentViews, because the adapter it forwards to is created there.
	 */
	public void setCallback(CommentClickListener callback) {
		this.callback = callback;
		commentAdapter.setCommentListener(callback);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The window's content root is measured rather than the fragment view, so the keyboard's
		// effect on the whole window is visible.
		contentView = getActivity().getWindow().getDecorView().findViewById(
				android.R.id.content);
		// The listener is attached only when ScreenUtils.isPhoneTypeNone is false, and onDestroy
		// checks the same condition before removing it.
		if (contentView != null && !ScreenUtils.isPhoneTypeNone(getActivity())) {
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(
					layoutListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contentView != null && !ScreenUtils.isPhoneTypeNone(getActivity())) {
			contentView.getViewTreeObserver().removeGlobalOnLayoutListener(
					layoutListener);
			contentView = null;
		}
		if (imPresenter != null)
			imPresenter.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_favor:
				// The animation and event report fire on every tap. The shown count changes only
				// when a live controller exists, and takes the value recordElapsed returns.
				fireWorks.launch();
				if (presenter != null) {
					setLikeCount(presenter.recordElapsed());
				}
				// 直播互动 - 点赞量
				EventReporter.reportEvent(getContext(), "live_thumb_up");
				break;
			case R.id.input_et:
				commentListView.updateStickState();
				setInputEditing(true);
				break;
			case R.id.send_btn:
				sendComment();
				break;
			// The mask covers the screen while editing, so tapping it leaves editing and hides the
			// keyboard.
			case R.id.mask_view:
				setInputEditing(false);
				ActivityUtils.hideKeyboard(getActivity());
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Items in the head row are IMExtUser objects, and a tap is forwarded as their forumUserId
		// when a callback is set.
		if (parent == newestListView) {
			IMMessage.IMExtUser user = (IMMessage.IMExtUser) parent
					.getItemAtPosition(position);
			if (callback != null)
				callback.onUserClick(user.forumUserId);
		} else if (parent == msgListView) {
			if (keyboardVisible) {
				setInputEditing(false);
				ActivityUtils.hideKeyboard(getActivity());
			}
		}
	}

	/**
	 * Runs early-return checks in a fixed order: user readiness and shield flag from the activity,
	 * non-blank trimmed text, a connected controller, the controller's flagged, host and gag
	 * states, and then the sending flag. Every failing check except readiness shows a message. For
	 * example, input of two spaces trims to length 0 and shows the empty-input toast before the
	 * controller is consulted.
	 */
	private void sendComment() {
		if (!playerActivity.isUserReady())
			return;
		if (playerActivity.isShieldFlagged()) {
			playerActivity.showBansWarningToast();
			return;
		}
		String text = inputEdit.getText().toString().trim();
		if (text.length() == 0) {
			ToastUtils.showCenterToast(getContext(), "请输入回复文字");
			return;
		}
		if (presenter == null) {
			ToastUtils.showCenterToast(getContext(), "正在连接服务器...");
			return;
		}
		if (presenter.isFlagged()) {
			ToastUtils.showCenterToast(getContext(), getString(R.string.gag_tips));
			return;
		}
		if (presenter.isHost()) {
			ToastUtils.showCenterToast(getContext(), getString(R.string.gag_tips));
			return;
		}
		if (presenter.isUserGagged()) {
			ToastUtils.showCenterToast(getContext(), "你被系统禁言了~");
			return;
		}
		if (sending) {
			ToastUtils.showCenterToast(getContext(), "您回复频率过快，请稍后再试");
			return;
		}
		sending = true;
		// The text reaches the controller's isValidFor only after every guard has passed.
		if (!presenter.isValidFor(text)) {
			sending = false;
		}
		sending = false;
	}

	private void setLikeCount(long num) {
		this.favorText.setText("" + num);
	}

	/**
	 * Stores the count and shows it with the 人 suffix, so 128 becomes "128人".
	 */
	private void setOnlineNum(int num) {
		this.onlineNum = num;
		this.onlineNumText.setText("" + onlineNum + "人");
	}

	/**
	 * A list that ListUtils reports as empty leaves the current heads in place instead of clearing
	 * them.
	 */
	private void setOnlineUsers(List<User> users) {
		if (!ListUtils.isEmpty(users)) {
			newestAdapter.setUsers(users);
		}
	}

	/**
	 * 主播已经下线或重复播放，操作评论框
	 */
	public void hideInputArea() {
		onlineNumLayout.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the input row's space in the layout.
		inputLayout.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams donateLp = (RelativeLayout.LayoutParams) rightLayout
				.getLayoutParams();
		donateLp.setMargins(0, 0, 0, 0);
		rightLayout.setLayoutParams(donateLp);

		// With clicks disabled, onClick no longer receives iv_favor taps, so replays launch no
		// fireworks and report no likes.
		favorText.setClickable(false);
	}

	/**
	 * Toggles the reply row between two layouts by rewriting margins, padding, backgrounds and
	 * visibilities. Both branches set every property either one changes, so repeated calls always
	 * land in the same state. Editing gives a full-width row with a 10dp top margin, a dimmed
	 * background, and the send button and mask shown. Idle uses 105dp right and 15dp bottom
	 * margins that leave room for the right column, pulls that column down with a -45dp bottom
	 * margin, and hides the send button and mask.
	 */
	public void setInputEditing(boolean hasFocus) {
		if (hasFocus) {
			RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams) inputLayout
					.getLayoutParams();
			inputParams.setMargins(0, ScreenUtils
					.dpToPx(10.0F), 0, 0);
			inputLayout.setLayoutParams(inputParams);

			RelativeLayout.LayoutParams donateParams = (RelativeLayout.LayoutParams) rightLayout
					.getLayoutParams();
			donateParams.setMargins(0, 0, 0, 0);
			rightLayout.setLayoutParams(donateParams);

			inputLayout.setPadding(ScreenUtils.dpToPx(15.0F), ScreenUtils
					.dpToPx(4.0F), 0, ScreenUtils.dpToPx(4.0F));

			inputLayout.setBackgroundColor(getContext().getResources()
					.getColor(R.color.black_alpha_50));
			inputEdit.setBackgroundResource(R.drawable.ltj_zb_huifutcbg);
			sendButton.setVisibility(View.VISIBLE);
			maskView.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams) inputLayout
					.getLayoutParams();
			inputParams.setMargins(0, ScreenUtils
					.dpToPx(10.0F), ScreenUtils.dpToPx(105.0F), ScreenUtils
					.dpToPx(15.0F));
			inputLayout.setLayoutParams(inputParams);

			RelativeLayout.LayoutParams donateParams = (RelativeLayout.LayoutParams) rightLayout
					.getLayoutParams();
			donateParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(-45.0F));
			rightLayout.setLayoutParams(donateParams);

			inputLayout.setPadding(ScreenUtils.dpToPx(15.0F), 0, 0, 0);

			inputLayout.setBackgroundColor(getContext().getResources()
					.getColor(R.color.transparent));
			inputEdit.setBackgroundResource(R.drawable.ltj_zb_huifubg);
			sendButton.setVisibility(View.GONE);
			maskView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every global layout of the window content. The height taken by the keyboard is the
	 * root view height minus the visible frame height, less the system status bar height when that
	 * dimension exists. For example, a root of 1920 and a visible frame from 60 to 1000 (height
	 * 940) with a 60 status bar give 1920 − 940 − 60 = 920.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			Rect r = new Rect();
			contentView.getWindowVisibleDisplayFrame(r);

			int screenHeight = contentView.getRootView().getHeight();
			int heightDifference = screenHeight - (r.bottom - r.top);
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resourceId > 0) {
				heightDifference -= getResources().getDimensionPixelSize(
						resourceId);
			}

			// The threshold of 160 is in raw pixels, and values at or below it count as no
			// keyboard. The keyboardVisible checks make each transition call its handler only
			// once.
			if (heightDifference > 160) {
				if (keyboardVisible)
					return;
				keyboardVisible = true;
				Logger.logInfo("Keyboard Height", "Height: "
						+ heightDifference);
				onKeyboardShown();
			} else {
				if (!keyboardVisible)
					return;
				keyboardVisible = false;
				onKeyboardHidden();
			}
		}
	};

	private void onKeyboardShown() {
		// The scroll runs before the layout switch, so a list that was at the bottom when editing
		// began jumps to the latest message.
		commentListView.scrollIfSticky();
		setInputEditing(true);
	}

	private void onKeyboardHidden() {
		setInputEditing(false);
	}

	/**
	 * Replay path only: history batches from ChatHistoryPresenter go straight to the adapter
	 * together with whether more exist.
	 */
	@Override
	public void appendChatHistory(List<ChatHistoryMsg> history, boolean hasMore) {
		commentAdapter.loadHistory(history, hasMore);
	}
}
