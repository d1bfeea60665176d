/*
 * Renders one row of a vote message list from a MsgVoteDetailItem: createView inflates the row
 * layout, initViews caches the four views, and bindData writes the user's head image, nickname,
 * content and reward time. For anonymous items the portrait and nickname listeners are removed;
 * otherwise both open that user's personal center through openUserInfo. bindData reads msg.user
 * without a null check, so each item must carry a user.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.hers.business.model.message.MsgVoteDetailItem;
import cn.j.hers.business.model.user.User;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 我投票的消息列表item项
 *
 */
public class MsgVoteItemView extends BaseItemView<MsgVoteDetailItem> {
	/**
	 * 左侧头像
	 */
	SimpleDraweeView ivPortrait;

	/**
	 * 用户昵称
	 */
	TextView nicknameView;

	/**
	 * 消息来自版块
	 */
	TextView groupFromView;

	/***
	 *具体评论内容
	 */
	TextView contentView;

	@Override
	public View createView(LayoutInflater inflater, int plateId) {
		return inflater.inflate(R.layout.msg_reply_vote_item, null);
	}

	@Override
	public void initViews(View view, int plateId) {
		ivPortrait = (SimpleDraweeView) view.findViewById(R.id.msg_reply_vote_iv_portrait);
		nicknameView = (TextView) view.findViewById(R.id.msg_reply_vote_tv_nickname);
		groupFromView = (TextView) view.findViewById(R.id.msg_reply_vote_tv_group_from);
		contentView = (TextView) view.findViewById(R.id.msg_reply_vote_tv_content);
	}

	@Override
	public void bindData(final Context context, final MsgVoteDetailItem msg, final int position, int pos) {
		ImageLoader.loadImage(ivPortrait, msg.user.headUrl);
		nicknameView.setText(msg.user.nickName);
		contentView.setText(msg.content);
		groupFromView.setText(msg.rewardTime);

		// Listeners are removed in the anonymous case because a reused row would otherwise still
		// open the previous item's user.
		if (msg.anonymous) {
			ivPortrait.setOnClickListener(null);
			nicknameView.setOnClickListener(null);
		} else {
			bindPortraitClick(ivPortrait, msg, context);
			bindNicknameClick(nicknameView, msg, context);
		}
	}

	// 绑定本人信息点击
	private void bindNicknameClick(TextView view, final MsgVoteDetailItem bean, final Context context) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user id is read from the bound item when the tap happens and turned into a
				// String for openUserCenter.
				openUserInfo("" + bean.user.id, context);
			}
		});
	}

	//	 绑定本人信息点击
	private void bindPortraitClick(ImageView view, final MsgVoteDetailItem bean, final Context context) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserInfo("" + bean.user.id, context);
			}
		});
	}

	/**
	 * 进入个人空间
	 *
	 * @param userId -用户id
	 */
	private void openUserInfo(String userId, Context context) {
		// Uses the same "message" source label as the reply rows.
		MyInfoCenterActivity.openUserCenter(userId, "message", context);
	}

}
