/*
 * Renders one row of a message detail list from a SnsMsgEntity: createView inflates the row
 * layout, initViews caches its child views once, and bindData fills them on each bind. The row at
 * position 0 gets the full form (group title with time, quoted content, detail button, inline
 * pictures), while later rows show only the group title and get a text label in place of pictures.
 * Row views are reused, so the else branches hide views and remove click listeners left by the
 * previous binding. The detail button and picture clicks cast the bind context to
 * MsgDetailActivity, so rows must be bound with that activity as context.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.msg.MsgDetailActivity;
import cn.zendador.ui.helper.AtClickHelper;
import cn.j.guang.ui.view.post.AtUserTextView;
import cn.j.guang.ui.view.post.LargeDraweeView;
import cn.j.guang.library.util.FileUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.message.SnsMsgEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.util.EventReporter;

import com.daimajia.swipe.SwipeLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 常规消息列表项
 */
public class MsgReplyItemView extends BaseItemView<SnsMsgEntity> {
	/**
	 * 左侧头像
	 */
	private SimpleDraweeView ivPortrait;

	/**
	 * 用户昵称
	 */
	private TextView nicknameView;

	/**
	 * 消息来自版块
	 */
	private TextView groupFromView;

	/**
	 * 具体评论内容
	 */
	private AtUserTextView contentView;

	private LinearLayout picturesLayout;

	private TextView lookPostButton;

	private RelativeLayout bottomButtonsLayout;
	/**
	 * 引用内容布局
	 */
	private LinearLayout refLayout;
	/**
	 * 引用的评论内容
	 */
	private AtUserTextView refContentView;

	@Override
	public View createView(LayoutInflater inflater, int plateId) {
		// Inflated without a parent, so layout_ attributes on the layout's root are not applied
		// until the caller attaches the view.
		return inflater.inflate(R.layout.msg_list_item_normal, null);
	}

	@Override
	public void initViews(View view, int plateId) {
		ivPortrait = (SimpleDraweeView) view.findViewById(R.id.msg_reply_item_iv_portrait);
		// 滑动禁止
		SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);
		swipe.setSwipeEnabled(false);
		nicknameView = (TextView) view.findViewById(R.id.msg_reply_item_tv_nickname);
		groupFromView = (TextView) view.findViewById(R.id.msg_reply_item_tv_group_from);

		contentView = (AtUserTextView) view.findViewById(R.id.msg_reply_item_tv_content);
		refContentView = (AtUserTextView) view.findViewById(R.id.msg_reply_item_tv_ref);

		lookPostButton = (TextView) view.findViewById(R.id.msg_reply_item_btn_look_post);
		bottomButtonsLayout = (RelativeLayout) view.findViewById(R.id.msg_reply_item_layout_bottom_btns);

		picturesLayout = (LinearLayout) view.findViewById(R.id.msg_reply_item_layout_pictures);
		refLayout = (LinearLayout) view.findViewById(R.id.msg_reply_item_layout_ref);
	}

	/**
	 * 绑定回复我的消息列表item数据
	 */
	@Override
	public void bindData(final Context context, final SnsMsgEntity msg, final int position, int pos) {
		// 1.1 头像、昵称
		if (msg.getIcon() != null && !TextUtils.isEmpty(msg.getIcon().getIconUrl())) {
			// With no icon URL nothing is loaded, so a reused row keeps whatever image it was last
			// given.
			ImageLoader.loadImage(ivPortrait, msg.getIcon().getIconUrl());
		}
		ivPortrait.setVisibility(View.VISIBLE);
		if (msg.getTitle() != null && !TextUtils.isEmpty(msg.getTitle().getTitle())) {
			nicknameView.setText(msg.getTitle().getTitle());
		}
		nicknameView.setVisibility(View.VISIBLE);

		// 1.2 评论内容
		contentView.setPlainText(true);
		// Hiding here is not final: for rows after position 0 that have pictures, the picture
		// block below makes this view visible again with its own text.
		if (TextUtils.isEmpty(msg.getContentDetail())) {
			contentView.setVisibility(View.GONE);
		} else {
			// 内容
			contentView.setVisibility(View.VISIBLE);
			// Image tags are stripped before the spannable is built, and replaceLinks then edits
			// that builder in place before it is shown.
			SpannableStringBuilder contentBuilder = new SpannableStringBuilder(StringFormatUtils.removeImageTags(msg.getContentDetail()));
			RichTextUtils.replaceLinks(context, contentBuilder, null, "sysmessage");
			// LinkMovementMethod is what lets clickable spans in the text respond to taps; long
			// click is turned off alongside it.
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			contentView.setLongClickable(false);
			contentView.setText(contentBuilder);
			contentView.setOnAtClickListener(new AtClickHelper.OnAtClickListener() {
				@Override
				public void onUserClick(long id) {
					// The numeric id is turned into a String by concatenation because
					// openUserCenter takes a String id.
					openUserInfo("" + id, context);
				}
			});
		}

		// 2.1 对应头像链接
		if (msg.getIcon() != null && !TextUtils.isEmpty(msg.getIcon().getIconHref())) {
			bindLinkClick(ivPortrait, msg.getIcon().getIconHref());
		} else {
			// Cleared so a reused row does not keep the link handler from an earlier message.
			ivPortrait.setOnClickListener(null);
		}
		// 2.2 关联文案链接 -> 昵称
		if (msg.getTitle() != null && !TextUtils.isEmpty(msg.getTitle().getTitleHref())) {
			bindLinkClick(nicknameView, msg.getTitle().getTitleHref());
		} else {
			nicknameView.setOnClickListener(null);
		}

		// 3.1 显示群名称及时间
		String showString;
		// Only the first row adds the time: group "A" with time "10:00" gives "A  10:00" (two
		// spaces), while later rows show just "A". A blank result hides the view.
		if (position == 0) {
			if (TextUtils.isEmpty(msg.getGroupTitle())) {
				showString = msg.getRewardTime();
			} else {
				showString = msg.getGroupTitle() + "  " + msg.getRewardTime();
			}
		} else {
			if (TextUtils.isEmpty(msg.getGroupTitle())) {
				showString = "";
			} else {
				showString = msg.getGroupTitle();
			}
		}
		if (TextUtils.isEmpty(showString)) {
			groupFromView.setVisibility(View.GONE);
		} else {
			groupFromView.setVisibility(View.VISIBLE);
			groupFromView.setText(showString);
		}

		// 3.2 显示引用内容
		if (position == 0 && !TextUtils.isEmpty(msg.getReferenceContent())) {
			// 显示
			refLayout.setVisibility(View.VISIBLE);
			// The quoted content appears only on the first row and only when it is non-empty; the
			// layout and its text view are always switched together.
			refContentView.setVisibility(View.VISIBLE);
			refContentView.setText(msg.getReferenceContent());
		} else {
			refLayout.setVisibility(View.GONE);
			refContentView.setVisibility(View.GONE);
		}

		// 4 底部详情按钮
		if (position == 0 && msg.isDetailVisiable()) {
			// Visibility and clickability are separate flags, so the button can be shown with no
			// listener and do nothing when tapped.
			lookPostButton.setVisibility(View.VISIBLE);
			bottomButtonsLayout.setVisibility(View.VISIBLE);
			// 4.1 点击进入详情
			if (msg.isDetailClickable()) {
				lookPostButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HashMap<String, String> pairs = new HashMap<String, String>();
						pairs.put("type", "post");
						// The click is reported as "message_click" with type=post before the
						// hosting activity opens the post detail.
						EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "message_click", pairs);
						((MsgDetailActivity) context).openPostDetail(msg);
					}
				});
			} else {
				lookPostButton.setOnClickListener(null);
			}
		} else {
			lookPostButton.setVisibility(View.GONE);
			bottomButtonsLayout.setVisibility(View.GONE);
		}

		// 7 显示图片
		ArrayList<PostDetailBaseItemEntity.NewPicUrlsEntity> imgItems = msg.replyPicUrls;
		// A null or empty picture list hides the container and removes its children, so no
		// pictures from a previous binding remain.
		if (imgItems != null && imgItems.size() > 0) {
			// Children are removed before rebuilding, otherwise each rebind would add pictures
			// after the old ones.
			picturesLayout.removeAllViews();
			// 非首项不显示图片，以图片文字标签代替
			if (position > 0) {
				picturesLayout.setVisibility(View.GONE);
				// Replaces the link-formatted text set earlier with plain text built from the
				// unprocessed content: content "hi" becomes "hi " plus the content_img_tag string,
				// and empty content becomes the tag alone, so the view is always shown here.
				String string = TextUtils.isEmpty(msg.getContentDetail()) ? context.getResources().getString(R.string.content_img_tag) : msg.getContentDetail() + " " + context.getResources().getString(R.string.content_img_tag);
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(string);
			} else {
				picturesLayout.setVisibility(View.VISIBLE);
				// Filled inside the loop but read only when a picture is tapped, by which time
				// every slot holds its URL.
				final String[] picUrls = new String[imgItems.size()];
				// 绑定数据
				for (int i = 0; i < imgItems.size(); i++) {
					PostDetailBaseItemEntity.NewPicUrlsEntity item = imgItems.get(i);
					final String picUrl = FileUtils.toFileUrl(item.pic_url);
					final LargeDraweeView imageView = createPictureView(context, i, item.width, item.height);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag is the picture's index set in createPictureView, so tapping
							// the third picture opens the gallery at index 2 of picUrls.
							int description = (Integer) v.getTag();
							((MsgDetailActivity) context).openGallery(picUrls, description);
						}
					});
					picturesLayout.addView(imageView);
					imageView.loadUrl(picUrl);
					// 对应图片链接比对用
					picUrls[i] = picUrl;
				}
			}
		} else {
			picturesLayout.setVisibility(View.GONE);
			picturesLayout.removeAllViews();
		}
	}

	// 绑定链接点击
	private void bindLinkClick(View view, final String link) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link string goes straight into an ACTION_VIEW intent, started from this item
				// view's own getContext() rather than the context passed to bindData.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				MsgReplyItemView.this.getContext().startActivity(intent);

			}
		});
	}

	/**
	 * 进入个人空间
	 *
	 * @param userId -用户id
	 */
	private void openUserInfo(String userId, Context context) {
		// "message" is passed as the source label for the user center.
		MyInfoCenterActivity.openUserCenter(userId, "message", context);
	}


	@SuppressWarnings("SuspiciousNameCombination")
	private LargeDraweeView createPictureView(final Context context, final int positon, String width, String height) {
		// Width and height come as strings and are parsed directly into pixel sizes; a null or
		// non-numeric value makes Integer.parseInt throw a NumberFormatException and aborts the
		// bind.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Integer.parseInt(width), Integer.parseInt(height));
		LargeDraweeView view = new LargeDraweeView(context, params, 20);
		params.setMargins(0, 20, 0, 0);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		view.setLayoutParams(params);
		// The index stored as the tag is what the click handler in bindData reads back as the
		// gallery start position.
		view.setTag(positon);
		return view;
	}

}
