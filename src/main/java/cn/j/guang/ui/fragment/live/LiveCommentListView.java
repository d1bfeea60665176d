/*
 * Wraps the chat ListView with stick-to-bottom and unread-badge behaviour. onDataChanged posts to
 * a handler, so showUnread runs on a later message-loop pass. showUnread then either jumps to a
 * local message or shows a count of trailing unread messages. Scrolling to the last row or tapping
 * the badge hides the badge and marks trailing messages read. setAdapter must be called before the
 * other methods, which all read the adapter.
 */
package cn.j.guang.ui.fragment.live;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.adapter.live.LiveCommentAdapter;
import cn.j.guang.ui.view.list.TapListView;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.model.im.IMMessage;

public class LiveCommentListView extends RelativeLayout implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private LiveCommentAdapter adapter;
	private TapListView listView;

	private TextView newMsgText;

	private boolean stickToBottom;

	public LiveCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LiveCommentListView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (TapListView) DialogUtils.findView(this, R.id.msg_lv);
		newMsgText = (TextView) DialogUtils.findView(this, R.id.new_msg_txt);
		newMsgText.setOnClickListener(this);
		listView.setOnScrollListener(this);
	}

	public void setAdapter(LiveCommentAdapter adapter) {
		listView.setAdapter(adapter);
		this.adapter = adapter;
	}

	public void scrollToBottom() {
		listView.smoothScrollToPosition(adapter.getCount() - 1);
	}

	private void showUnread() {
		int count = adapter.getCount();
		if (count > 0) {
			IMMessage message = adapter.getMessage(count - 1);
			// A locally created last message forces a jump to the latest row when the view is not
			// at the bottom. Otherwise the badge shows the trailing unread count, so 3 gives
			// "3条新消息".
			if (message.isLocal() && !isAtBottom()) {
				// forcefully scroll to bottom for local message
				scrollToLatest();
			} else {
				int unreadCount = getUnreadCount();
				if (unreadCount > 0) {
					newMsgText.setVisibility(View.VISIBLE);
					newMsgText.setText(unreadCount + "条新消息");
				}
			}
		}
	}

	private void scrollToLatest() {
		listView.setSelection(adapter.getCount() - 1);
		newMsgText.setVisibility(View.GONE);
		markAllRead();
	}

	/**
	 * True when the last visible position is 0, the list is empty, or the last row is visible.
	 * With 20 items, last visible 19 counts as bottom and 15 does not.
	 */
	public boolean isAtBottom() {
		int last = listView.getLastVisiblePosition();
		int count = adapter.getCount();
		return last == 0 || count == 0 || last == count - 1;
	}

	/**
	 * Counts backward from the newest message and stops at the first read one. For read, unread,
	 * read, unread, unread the result is 2.
	 */
	public int getUnreadCount() {
		int i = adapter.getCount() - 1;
		int count = 0;
		while (i >= 0) {
			IMMessage im = adapter.getMessage(i);
			if (im.isRead())
				break;
			i--;
			count++;
		}
		return count;
	}

	/**
	 * Walks back only until a read message, so messages already marked read act as the boundary.
	 */
	public void markAllRead() {
		int i = adapter.getCount() - 1;
		while (i >= 0) {
			IMMessage im = adapter.getMessage(i);
			if (im.isRead())
				break;
			im.setRead(true);
			i--;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == newMsgText) {
			scrollToLatest();
		}
	}

	public void updateStickState() {
		if (isAtBottom()) {
			stickToBottom = true;
		} else {
			stickToBottom = false;
		}
	}

	/**
	 * Clears the flag on use, so one recorded state causes at most one jump.
	 */
	public void scrollIfSticky() {
		if (stickToBottom) {
			stickToBottom = false;
			scrollToLatest();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Skips passes with no visible or no total items, such as before any rows are laid out.
		if (visibleItemCount == 0 || totalItemCount == 0)
			return;
		// The last row is visible when, for example, first 10 plus 5 visible equals 15 total; the
		// badge then hides and unread messages are marked read.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			newMsgText.setVisibility(View.GONE);
			markAllRead();
		}
	}

	/**
	 * A Handler built without a looper argument binds to the looper of the thread that constructs
	 * this view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				showUnread();
			}
		}
	};

	/** 列表数据变化后（布局完成再）提示新消息 */
	public void onDataChanged() {
		handler.sendEmptyMessage(0);
	}

	public void setOnTapListener(TapListView.OnTapListener listener) {
		listView.setOnTapListener(listener);
	}
}
