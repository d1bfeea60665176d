/*
 * Holds at most one selected video for a post. With none, only an add button shows; after
 * setVideoEntiy, a thumbnail block with duration, size, delete and play controls replaces it. Add
 * and play first request storage write permission, which requires the view's context to be a
 * FragmentActivity. Add then starts the video picker for result against the root of the fragment
 * given to setFragment, so this view never receives the chosen video; it comes back through
 * setVideoEntiy. Play opens a preview screen from the host activity.
 */
package cn.j.guang.ui.view.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.activity.post.SelectVideoActivity;
import cn.j.guang.ui.activity.post.VideoPreviewActivity;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.post.VideoEntity;

import com.facebook.drawee.view.SimpleDraweeView;

public class PostVideoLayout extends LinearLayout implements View.OnClickListener {
	/**
	 * The single video slot; null means nothing is picked, which getVideoNum reports as 0.
	 */
	private VideoEntity video;
	private View thumbLayout;
	private ImageView deleteButton;
	private ImageView playButton;
	private ImageView addButton;
	private SimpleDraweeView thumbView;
	private TextView durationText;
	private TextView sizeText;
	private BaseFragment fragment;

	public PostVideoLayout(Context context) {
		super(context);
		initViews(context);
	}

	public PostVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		View root = LayoutInflater.from(context).inflate(R.layout.post_video_layout, this);
		addButton = (ImageView) root.findViewById(R.id.post_video_add);
		deleteButton = (ImageView) root.findViewById(R.id.post_video_del_ic);
		playButton = (ImageView) root.findViewById(R.id.post_video_play_ic);
		thumbView = (SimpleDraweeView) root.findViewById(R.id.post_video_thumb_iv);
		sizeText = (TextView) root.findViewById(R.id.post_video_size_tv);
		durationText = (TextView) root.findViewById(R.id.post_video_time_tv);
		thumbLayout = root.findViewById(R.id.post_video_thumb);
		addButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		thumbView.setOnClickListener(this);
	}

	public void setFragment(BaseFragment videoSelectFragment) {
		fragment = videoSelectFragment;
	}

	public int getVideoNum() {
		return video != null ? 1 : 0;
	}

	public VideoEntity getVideoEntiy() {
		return video;
	}

	/**
	 * Expects a non-null video, because its preview image, duration and size are read immediately;
	 * any earlier video is replaced.
	 */
	public void setVideoEntiy(VideoEntity video) {
		this.video = video;
		thumbLayout.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.GONE);
		ImageLoader.loadImage(thumbView, FileUtils.toFileUrl(video.preViewImg));
		durationText.setText(StringFormatUtils.formatMinutesSeconds(video.duration));
		sizeText.setText(StringFormatUtils.formatFileSize(video.size));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_video_add:
			// The picker opens only from the granted callback, so a denied permission leaves the
			// view unchanged.
			PermissionUtils.requestPermission((FragmentActivity) getContext(), "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionUtils.PermissionCallback() {
				@Override
				public void onGranted() {
					openVideoSelector();
				}
			});
			break;
		case R.id.post_video_del_ic:
			removeVideo();
			break;
		case R.id.post_video_play_ic:
			PermissionUtils.requestPermission((FragmentActivity) getContext(), "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionUtils.PermissionCallback() {
				@Override
				public void onGranted() {
					previewVideo();
				}
			});
			break;
		}
	}

	private void openVideoSelector() {
		// setFragment must have been called first; 5001 is the request code the root fragment sees
		// when the picker returns.
		SelectVideoActivity.launchForResult(fragment.getRootFragment(), 5001);
	}

	/**
	 * Only the slot and the visibility are reset; the old thumbnail and texts stay until the next
	 * setVideoEntiy overwrites them.
	 */
	private void removeVideo() {
		thumbLayout.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		video = null;
	}

	/**
	 * Needs a video to be set, and the context must be an Activity; both the path and the whole
	 * entity are passed, and the result arrives with request code 0.
	 */
	private void previewVideo() {
		Intent intent = new Intent(getContext(), VideoPreviewActivity.class);
		intent.putExtra("KEY_VIDEO_URL", video.path);
		intent.putExtra("exo_video_entity", video);
		intent.putExtra("KEY_UI_TYPE", 2);
		Activity activity = ((Activity) (getContext()));
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Hiding keeps the selected video, so show brings it back unchanged.
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}
