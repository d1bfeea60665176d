/*
 * Shows one post reply full-screen as a floating layer: author portrait, name, time and rich
 * content, with a close icon. create sets the entity and link callback before the dialog is shown.
 * onCreate depends on this, because bindData reads entity and its user directly and passes the
 * callback to PostContentView for link taps.
 */
package cn.j.guang.ui.dialog.post;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.view.post.PostContentView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;

import com.facebook.drawee.view.SimpleDraweeView;

public class PostReplyDetailDialog extends Dialog implements View.OnClickListener {

	private PostDetailBaseItemEntity entity;
	private RichTextUtils.LinkCallback listener;

	public void setListener(RichTextUtils.LinkCallback listener) {
		this.listener = listener;
	}

	/**
	 * Uses the floating_layer_style theme unless a caller passes another one.
	 */
	public PostReplyDetailDialog(Context context) {
		this(context, R.style.floating_layer_style);
	}

	public PostReplyDetailDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setEntity(PostDetailBaseItemEntity entity) {
		this.entity = entity;
	}

	public static PostReplyDetailDialog create(Context context, PostDetailBaseItemEntity entity, RichTextUtils.LinkCallback listener){
		PostReplyDetailDialog dialog = new PostReplyDetailDialog(context);
		dialog.setEntity(entity);
		dialog.setListener(listener);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = this.getLayoutInflater().inflate(R.layout.post_reply_detail, null);
		// Makes the whole content slightly translucent over the transparent window background.
		view.setAlpha(0.93f);
		setContentView(view);
		Window window = getWindow();
		// The window fills the screen in both directions.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.getDecorView().setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
		bindData();
	}

	private void bindData() {
		SimpleDraweeView user_po = (SimpleDraweeView) findViewById(R.id.post_detail_user_portrait);
		TextView mhead = (TextView) findViewById(R.id.post_detail_user_name);
		TextView mtime = (TextView) findViewById(R.id.post_detail_user_time);
		TextView mfloor = (TextView) findViewById(R.id.post_detail_user_floor);
		PostContentView mcontent = (PostContentView) findViewById(R.id.post_reply_content_view);
		ImageView mclose = (ImageView) findViewById(R.id.post_reply_ic_close);

		ImageLoader.loadImage(user_po,entity.user.headUrl);
		mhead.setText(entity.user.nickName);
		mtime.setText(entity.dealTimeInfo);
		// The floor label is always hidden in this dialog.
		mfloor.setVisibility(View.GONE);
		mcontent.addTextContent(getContext(),entity.showContent,listener);
		mclose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_reply_ic_close:
			this.dismiss();
			break;
		default:
			break;
		}
	}
}
