/*
 * Binds a list of social messages into swipeable rows. Each row shows an avatar and title, the
 * message text with an optional quoted reference, and a bottom strip of look-post, reply and
 * report actions; flags on the entity decide whether each action is visible and clickable.
 * fillValues splits binding into three helpers and then sets up the swipe layout, where only
 * non-group messages can be swiped to reveal a delete button. Post, reply, report and ban actions
 * go to the MsgReplyFragment given at construction, links open through ACTION_VIEW intents, and
 * user mentions open the profile screen. Deleting sends a request built with the adapter's
 * sourceType and, on success, removes the entry from the shared entities list and refreshes.
 */
package cn.talrolor.guang.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.fragment.message.MsgReplyFragment;
import cn.zendador.ui.helper.AtClickHelper;
import cn.j.guang.ui.view.post.AtUserTextView;
import cn.j.guang.ui.view.post.EllipMsgTextView;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.message.SnsMsgEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.EventReporter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

/**
 * 消息列表adapter，非分组消息可滑动删除
 */
public class MsgListAdapter extends BaseSwipeAdapter {
	private Context context;
	/**
	 * Receives post, reply, report and ban actions, and supplies the activity used to open
	 * profiles.
	 */
	private MsgReplyFragment msgActionListener;
	private List<SnsMsgEntity> entities;
	/**
	 * Passed to the delete request builder with each deleted message.
	 */
	private final int sourceType;
	/**
	 * Optional; while it is null, row taps are ignored.
	 */
	private OnItemClickListener itemClickListener;

	/**
	 * Told the row view and position of a tapped message.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public MsgListAdapter(Context context, MsgReplyFragment msgActionListener, List<SnsMsgEntity> entities, int sourceType) {
		this.context = context;
		this.msgActionListener = msgActionListener;
		this.entities = entities;
		this.sourceType = sourceType;
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getEntity has no such check, so it needs a non-null list
		// and a position below getCount.
		return entities == null ? 0 : entities.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntity(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after deleteMessage removes an entry.
		return position;
	}

	public SnsMsgEntity getEntity(int position) {
		return entities.get(position);
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.msg_list_item_normal, null);

	}

	@Override
	public void fillValues(int position, View convertView) {
		// Runs on every bind, including reused rows, so each helper sets visibility, text and
		// listeners for every case rather than only the non-default one. A skipped branch would
		// leave a previous message's state on the row.
		SnsMsgEntity entity = getEntity(position);
		bindAvatarAndTitle(convertView, entity);
		bindContent(convertView, entity);
		bindReplyButtons(position, convertView, entity);
		SwipeLayout swipeView = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		// Group rows call b with swipeListener and cannot be swiped. Other rows call a with it and
		// can be swiped to reach the delete button bound in bindReplyButtons.
		if (entity.isGroup()) {
			swipeView.b(swipeListener);
			swipeView.setSwipeEnabled(false);
		} else {
			swipeView.a(swipeListener);
			swipeView.setSwipeEnabled(true);
		}
		/**
		 * 点击条目回调
		 */
		swipeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports the position captured at bind time, with the swipe layout as the view.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(v, position);
				}
			}
		});
	}

	/**
	 * 回复按钮的view绑定
	 * 
	 * @param convertView
	 * @param entity
	 */
	private void bindReplyButtons(int position, View convertView, SnsMsgEntity entity) {
		TextView btnLookPost = (TextView) convertView.findViewById(R.id.msg_reply_item_btn_look_post);
		RelativeLayout rlBottomBtns = (RelativeLayout) convertView.findViewById(R.id.msg_reply_item_layout_bottom_btns);
		TextView btnReply = (TextView) convertView.findViewById(R.id.msg_reply_item_btn_reply);
		ImageView ivDivider = (ImageView) convertView.findViewById(R.id.iv_divider);
		TextView tvReplyed = (TextView) convertView.findViewById(R.id.msg_reply_item_tv_replyed);
		TextView tjTextView = (TextView) convertView.findViewById(R.id.msg_reply_item_tv_jubao);
		ImageView rightArrow = (ImageView) convertView.findViewById(R.id.right_arrow_iv);
		View deleteView = convertView.findViewById(R.id.delete_ll);
		// 查看帖子按钮
		if (entity.isDetailVisiable()) {
			btnLookPost.setVisibility(View.VISIBLE);
			// When the button is shown but not clickable, its listener is cleared so a reused row
			// drops the previous message's handler.
			if (entity.isDetailClickable()) {
				btnLookPost.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Reports a message_click event with type post before asking the fragment
						// to open the post.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("type", "post");
						EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "message_click", map);
						msgActionListener.openPostDetail(entity);
					}
				});
			} else {
				btnLookPost.setOnClickListener(null);
			}
		} else {
			btnLookPost.setVisibility(View.GONE);
		}
		// 回复按钮
		if (entity.isReplyVisiable()) {
			btnReply.setVisibility(View.VISIBLE);
			if (entity.isReplied()) {
				tvReplyed.setVisibility(View.VISIBLE);
			} else {
				tvReplyed.setVisibility(View.GONE);

			}
			if (entity.isReplyClickable()) {
				btnReply.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EventReporter.reportEventPair(JcnApplication.getApp(), "message_click", "type", "reply");
						// Muted users get the ban dialog instead of the reply input. The check
						// runs at tap time against the entity bound to this row.
						if (entity.isShieldFlag()) {
							msgActionListener.showBanDialog();
						} else {
							msgActionListener.showReplyInput(entity);
						}
					}
				});
			} else {
				btnReply.setOnClickListener(null);
			}
		} else {
			tvReplyed.setVisibility(View.GONE);
			btnReply.setVisibility(View.GONE);
		}
		// 帖子和回复按钮都可见时显示分隔线
		if (entity.isDetailVisiable() && entity.isReplyVisiable()) {
			// The divider only separates the two buttons, so it shows only when look-post and
			// reply are both visible.
			ivDivider.setVisibility(View.VISIBLE);
		} else {
			ivDivider.setVisibility(View.GONE);
		}
		// 举报
		if (entity.isAccuseVisiable()) {
			tjTextView.setVisibility(View.VISIBLE);
            if (entity.isAccuseClickable()) {
                tjTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An already reported message only gets a repeat-report toast; otherwise
                        // the fragment shows the report dialog.
                        if (entity.isAccused()) {
                            DialogUtils.showToast(context.getString(R.string.common_repeat_report));
                        } else {
                            msgActionListener.showReportDialog(entity);
                        }
                    }
                });
                // The label reads reported or report depending on the same flag. It is set only
                // when reporting is clickable.
                if (entity.isAccused()) {
                    tjTextView.setText(context.getString(R.string.common_reported));
                } else {
                    tjTextView.setText(context.getString(R.string.report));
                }
            } else {
                tjTextView.setOnClickListener(null);
            }
        } else {
            tjTextView.setVisibility(View.GONE);
        }
		// The whole bottom strip is hidden only when detail, reply and accuse are all invisible;
		// any one visible action shows the strip.
		if (!entity.isDetailVisiable() && !entity.isReplyVisiable() && !entity.isAccuseVisiable()) {
			rlBottomBtns.setVisibility(View.GONE);
		} else {
			rlBottomBtns.setVisibility(View.VISIBLE);
		}
		// Group rows show an arrow. Only non-group rows get a delete handler, which looks up the
		// row's swipe layout at tap time so it can be passed to deleteMessage.
		if (entity.isGroup()) {
			rightArrow.setVisibility(View.VISIBLE);
		} else {
			rightArrow.setVisibility(View.GONE);
			deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteMessage(position, entity, (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position)));
				}
			});
		}

	}

	/**
	 * 头像和标题的view绑定
	 * 
	 * @param convertView
	 * @param entity
	 */
	private void bindAvatarAndTitle(View convertView, SnsMsgEntity entity) {
		RelativeLayout iconRl = (RelativeLayout) convertView.findViewById(R.id.icon_rl);
		SimpleDraweeView avatarIv = (SimpleDraweeView) convertView.findViewById(R.id.msg_reply_item_iv_portrait);
		TextView msgUnreadCountTv = (TextView) convertView.findViewById(R.id.msg_unread_redpoint);
		TextView titleTv = (TextView) convertView.findViewById(R.id.msg_reply_item_tv_nickname);

		// 头像
		if (entity.getIcon() != null && !TextUtils.isEmpty(entity.getIcon().getIconUrl())) {
			// Without an icon URL the image is cleared, so a reused row shows the placeholder
			// instead of the previous avatar.
			ImageLoader.loadImage(avatarIv, entity.getIcon().getIconUrl());
		} else {
			avatarIv.setImageURI((Uri) null);
		}
		avatarIv.setVisibility(View.VISIBLE);
		iconRl.setVisibility(View.VISIBLE);
		// Corners get a radius of 5 by default; non-group avatars are made circular instead. Each
		// kind has its own placeholder and failure drawable.
		RoundingParams roundingParams = RoundingParams.fromCornersRadius(5.0F);
		if (!entity.isGroup()) {
			roundingParams.setRoundAsCircle(true);
			avatarIv.getHierarchy().setPlaceholderImage(R.drawable.ltj_xitong_bisai_an);
			avatarIv.getHierarchy().setFailureImage(R.drawable.ltj_xitong_bisai_an);
		} else {
			avatarIv.getHierarchy().setPlaceholderImage(R.drawable.ltj_xiaoxi_zw_an);
			avatarIv.getHierarchy().setFailureImage(R.drawable.ltj_xiaoxi_zw_an);
		}
		avatarIv.getHierarchy().setRoundingParams(roundingParams);
		// 未读消息数
		if (entity.getNewMsgCount() > 0) {
			// The dot only shows whether the count is above zero; the number itself appears in
			// group content text.
			msgUnreadCountTv.setVisibility(View.VISIBLE);
		} else {
			msgUnreadCountTv.setVisibility(View.GONE);
		}

		// 标题文字
		if (entity.getTitle() != null && !TextUtils.isEmpty(entity.getTitle().getTitle())) {
			titleTv.setText(entity.getTitle().getTitle());
		} else {
			// An empty string clears the title left on a recycled row.
			titleTv.setText("");
		}
		titleTv.setVisibility(View.VISIBLE);

		// 头像链接绑定
		if (entity.getIcon() != null && !TextUtils.isEmpty(entity.getIcon().getIconHref())) {
			// The avatar and the title each open their own link only when that link is non-empty;
			// otherwise the listener is cleared.
			bindLink(avatarIv, entity.getIcon().getIconHref());
		} else {
			avatarIv.setOnClickListener(null);
		}

		// 标题链接绑定
		if (entity.getTitle() != null && !TextUtils.isEmpty(entity.getTitle().getTitleHref())) {
			bindLink(titleTv, entity.getTitle().getTitleHref());
		} else {
			titleTv.setOnClickListener(null);
		}
		// The title takes the non-content style.
		applyTextStyle(titleTv, entity, false);
	}

	/**
	 * 邮件内容的view绑定
	 * 
	 * @param convertView
	 * @param entity
	 */
	private void bindContent(View convertView, SnsMsgEntity entity) {
		RelativeLayout mainLayout = (RelativeLayout) convertView.findViewById(R.id.main_content_rl);
		TextView tvGroupTips = (TextView) convertView.findViewById(R.id.msg_reply_item_tv_group_from);
		EllipMsgTextView tvContent = (EllipMsgTextView) convertView.findViewById(R.id.msg_reply_item_tv_content);
		LinearLayout layoutRef = (LinearLayout) convertView.findViewById(R.id.msg_reply_item_layout_ref);
		AtUserTextView tvRef = (AtUserTextView) convertView.findViewById(R.id.msg_reply_item_tv_ref);
		// 标签
		if (TextUtils.isEmpty(entity.getRewardTime()) && TextUtils.isEmpty(entity.getGroupTitle())) {
			// The tag line is hidden when both reward time and group title are empty. With title A
			// and time B it reads "A  B"; with no title it reads just B; with title A and an empty
			// time it reads A followed by two spaces.
			tvGroupTips.setVisibility(View.GONE);
		} else {
			tvGroupTips.setVisibility(View.VISIBLE);
			tvGroupTips.setText(
					TextUtils.isEmpty(entity.getGroupTitle()) ? entity.getRewardTime() : (entity.getGroupTitle() + "  " + entity.getRewardTime()));
		}
		// 内容
		if (TextUtils.isEmpty(entity.getContent())) {
			tvContent.setVisibility(View.GONE);
		} else {
			tvContent.setVisibility(View.VISIBLE);
			// Tapping an @-mention in the content passes the user id as a string to openUserInfo.
			tvContent.setOnAtClickListener(new AtClickHelper.OnAtClickListener() {

				@Override
				public void onUserClick(long userId) {
					openUserInfo("" + userId);
				}
			});
			if (entity.isGroup()) {
				// Group rows use 16dp top and bottom padding and one line of text. Non-group rows
				// use 16dp top, 13dp bottom padding and two lines.
				mainLayout.setPadding(0, ActivityUtils.dip2px(context, 16.0F), 0, ActivityUtils.dip2px(context, 16.0F));
				tvContent.setMaxLines(1);
				// For a group with 3 unread messages, the text becomes "[3", then the item_unit
				// string, then "]", then the content.
				if (entity.getNewMsgCount() > 0) {// 如果当前组中有未读邮件，修改拼接字符串
					StringBuilder strBuilder = new StringBuilder();
					strBuilder.append("[");
					strBuilder.append(entity.getNewMsgCount()).append(context.getResources().getString(R.string.item_unit));
					strBuilder.append("]").append(entity.getContent());
					tvContent.setContent(strBuilder.toString());
				} else {// 否则直接展示内容
					tvContent.setContent(entity.getContent());
				}
			} else {
				mainLayout.setPadding(0, ActivityUtils.dip2px(context, 16.0F), 0, ActivityUtils.dip2px(context, 13.0F));
				tvContent.setMaxLines(2);
				tvContent.setContent(entity.getContent());
			}
		}
		// 内容下面的引用帖内容
		if (TextUtils.isEmpty(entity.getReferenceContent())) {
			layoutRef.setVisibility(View.GONE);
		} else {
			layoutRef.setVisibility(View.VISIBLE);
			tvRef.setMaxLines(1);
			tvRef.setText(entity.getReferenceContent());
		}
		// Styles are applied even when the content or reference view is hidden, so hidden views
		// are styled too.
		applyTextStyle(tvContent, entity, true);
		applyTextStyle(tvRef, entity, false);
	}

	private void applyTextStyle(TextView tvRef, SnsMsgEntity entity, boolean isContent) {

		// isZero holds whether the message was replied to; for non-group rows, a replied message
		// uses the read colour. Sizes are in sp: for groups, content is 14 and other text 16; for
		// non-groups, content is 16 and other text 14.
		boolean isZero = entity.isReplied();
		// With no context nothing is styled, and the view keeps its previous size and colour.
		if (context == null) {
			return;
		}
		Resources r = context.getResources();
		if (entity.isGroup()) {
			if (isContent) {
				tvRef.setTextSize(14);
				tvRef.setTextColor(r.getColor(R.color.reference_content));
			} else {
				tvRef.setTextSize(16);
				tvRef.setTextColor(r.getColor(R.color.content));
			}
		} else if (isContent) {
			tvRef.setTextSize(16);
			tvRef.setTextColor(isZero ? r.getColor(R.color.msg_text_read) : r.getColor(R.color.content));
		} else {
			tvRef.setTextSize(14);
			tvRef.setTextColor(isZero ? r.getColor(R.color.msg_text_read) : r.getColor(R.color.reference_content));
		}
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe container id, whatever its position.
		return R.id.swipe;
	}

	/**
	 * 链接绑定
	 * 
	 * @param view
	 * @param url
	 */
	private void bindLink(View view, final String url) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is parsed as given and opened by whichever activity handles ACTION_VIEW
				// for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			}
		});
	}

	/**
	 * 跳转个人详情
	 */
	public void openUserInfo(String userId) {
		// Empty ids are ignored. The profile opens from the fragment's activity with request code
		// 300, so that activity receives the result; rsfrom marks the message list as the source.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("rsfrom", "message");
		ActivityUtils.startActivityForResult(msgActionListener.getActivity(), MyInfoCenterActivity.class, 300, bundle);
	}

	/**
	 * 删除一条消息
	 * 
	 * @param position
	 * @param entity1
	 * @param latout
	 */
	public void deleteMessage(final int position, SnsMsgEntity entity1, final SwipeLayout latout) {
		// The loading dialog stays up until one of the two callbacks dismisses it.
		final Dialog dialog = ActivityUtils.showLoadingDialog(context);
		HttpClient.getObject(SnsMsgEntity.buildDeleteMsg(entity1, sourceType), BaseEntity.class, new Response.Listener() {

			@Override
			public void onResponse(Object response) {
				handleDeleteResponse((BaseEntity) response);
			}

			public void handleDeleteResponse(BaseEntity response) {
				dialog.dismiss();
				// Only a non-null response with error code 0 counts as success. Any other code
				// dismisses the dialog silently, with no toast and no change to the list.
				if (response != null && response.getErrCode() == 0) {
					if (latout != null) {
						latout.i();
					}
					ToastUtils.showSuccessToast(context, "删除成功");
					// The position was captured when the row was bound, so it is range-checked
					// against the current list before removal. notifyDataSetChanged then rebinds
					// every row either way.
					if (position >= 0 && position < entities.size()) {
						entities.remove(position);
					}
					notifyDataSetChanged();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				// Network or parse errors show a failure toast and leave the list unchanged.
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}, context);
	}

	/**
	 * Shared by every row through the a and b calls in fillValues; both overrides only call the
	 * superclass.
	 */
	SimpleSwipeListener swipeListener = new SimpleSwipeListener() {

		@Override
		public void b(SwipeLayout layout) {
			super.b(layout);
		}

		@Override
		public void onUpdate(SwipeLayout layout, int leftEdge, int topEdge) {
			super.onUpdate(layout, leftEdge, topEdge);
		}

	};
}
