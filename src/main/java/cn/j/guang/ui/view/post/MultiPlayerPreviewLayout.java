/*
 * Runs a preview panel that switches between a still image and a video player inside one inflated
 * layout, with playMode recording which of the two is shown. showImage and showThumbnail reveal
 * the image pane; showVideo plays a local video and, on a background thread, reuses or extracts a
 * cached thumbnail, records the frame size and assembles localResultVideo. showVideoWithListener
 * instead plays a video from a URL with the size and preview picture given in its entity.
 * getLocalResultVideoData is null until a thumbnail pass has completed, and the hosting Context
 * must be an Activity because extractThumbnail posts its view updates through runOnUiThread.
 */
package cn.j.guang.ui.view.post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.post.VideoEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.FileOutputStream;
import java.io.IOException;

public class MultiPlayerPreviewLayout extends LinearLayout {
	private LinearLayout imgLayout;
	private SimpleDraweeView previewImage;
	private RelativeLayout videoLayout;
	private BackgroudMediaPlayerView mediaPlayerView;
	private View loadingView;
	VideoEntity localResultVideo;// 最后制作好要返回的视频封装
	private String imgPath;// 最后制作好要返回的图片封装
	/**
	 * Cached frame file, named from the MD5 of the video path; set by extractThumbnail on its
	 * worker thread.
	 */
	private String previewImgPath;
	/**
	 * Pixel size of the extracted frame, used as the video size for the result entity and the
	 * player.
	 */
	private int videoWidth;
	private int videoHeight;
	private int playMode = 0;// 播放模式，0图片，1视频
	/**
	 * Video last passed to showVideo; extractThumbnail and buildResultVideoData read its path,
	 * duration and size from here.
	 */
	private VideoEntity videoData;

	public MultiPlayerPreviewLayout(Context context) {
		super(context);
		initViews();
	}

	public MultiPlayerPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MultiPlayerPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void initViews() {
		// Inflated without a parent and added at match-parent size once all child views are found.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.multiplaerpreviewlayout, null);
		imgLayout = (LinearLayout) view.findViewById(R.id.layout_img);
		previewImage = (SimpleDraweeView) view.findViewById(R.id.img_makesure);
		videoLayout = (RelativeLayout) view.findViewById(R.id.layout_video);
		mediaPlayerView = (BackgroudMediaPlayerView) view.findViewById(R.id.mv_mediaplayer);
		mediaPlayerView.setUiType(BackgroudMediaPlayerView.UI_TYPE_PREVIEW);
		mediaPlayerView.setVisibility(View.VISIBLE);
		// 隐藏预览图
		mediaPlayerView.getPreview().setVisibility(View.GONE);
		loadingView = view.findViewById(R.id.pb_loading_preview);
		loadingView.setVisibility(View.GONE);
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * 只显示单张图片
	 */
	public void showImage(String filePath) {
		playMode = 0;
		imgLayout.setVisibility(View.VISIBLE);
		videoLayout.setVisibility(View.GONE);
		imgPath = filePath;
		String uri = ImageUtils.toFileUri(filePath);
		ImageLoader.loadImage(previewImage, uri, ImageUtils.isGifFile(uri));
	}

	/**
	 * 只显示单个视频和视频缩略图
	 */
	public void showVideo(final VideoEntity video) {
		playMode = 1;
		imgLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.VISIBLE);

		videoData = video;
		// Any earlier playback is released before the player is pointed at the new path.
		mediaPlayerView.release();
		mediaPlayerView.setPath(video.path);
		// Looping videos hide the controls and start at once; in both branches the thumbnail work
		// runs off the UI thread because decoding and writing a frame can be slow.
		if (video.isLooping) {
			mediaPlayerView.setUiType(BackgroudMediaPlayerView.UI_TYPE_NO_CONTROLS);
			mediaPlayerView.togglePlayPause();
			new Thread() {
				@Override
				public void run() {
					extractThumbnail(video.path);
				}
			}.start();
			mediaPlayerView.getBackgroundMediaPlayer().getPlayer().setLooping(true);
		} else {
			new Thread() {
				@Override
				public void run() {
					extractThumbnail(video.path);
				}
			}.start();
			mediaPlayerView.togglePlayPause();
		}
	}

	public void releasePlayer() {
		mediaPlayerView.release();
	}

	public boolean isPlaying() {
		// A null player means none has been set up yet, which counts as not playing.
		return mediaPlayerView.getBackgroundMediaPlayer() != null && mediaPlayerView.getBackgroundMediaPlayer().isPlaying();
	}

	public void pause() {
		mediaPlayerView.pausePlayback();
	}

	public void togglePlayback() {
		// Taps are ignored until the player exists and reports ready.
		if (mediaPlayerView.getBackgroundMediaPlayer() == null || !mediaPlayerView.getBackgroundMediaPlayer().isReady()) {
			return;
		}
		if (mediaPlayerView.getBackgroundMediaPlayer().getPlayer().isPlaying()) {
			mediaPlayerView.getBackgroundMediaPlayer().pause();
		} else {
			mediaPlayerView.getBackgroundMediaPlayer().play();
		}
	}

	/**
	 * 只显示单个视频和视频缩略图
	 */
	public void showVideoWithListener(BaseMediaEntity.VideoEntity video, MediaPlayerCallback l) {
		playMode = 1;
		imgLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.VISIBLE);

		mediaPlayerView.release();
		// Size comes from the entity rather than a decoded frame, so no thumbnail thread is
		// started here.
		mediaPlayerView.fitToWidth(video.width, video.height, (int) ScreenUtils.getScreenWidth());
		mediaPlayerView.setvWidth(video.width);
		mediaPlayerView.setvHeight(video.height);
		mediaPlayerView.setPath(video.url);
		mediaPlayerView.setUiType(BackgroudMediaPlayerView.UI_TYPE_NORMAL);
		mediaPlayerView.getPreview().setVisibility(View.VISIBLE);
		mediaPlayerView.showPreviewImage(video.thumbPic);
		mediaPlayerView.initBackgroundMediaPlayer(l);
		// Autoplay happens only on Wi-Fi.
		if (NetworkUtils.isWifiConnected(getContext())) {
			mediaPlayerView.togglePlayPause();
		}
	}

	/**
	 * 只显示单张图片
	 */
	public void showThumbnail(String filePath) {
		playMode = 0;
		imgLayout.setVisibility(View.VISIBLE);
		videoLayout.setVisibility(View.GONE);
		// Unlike showImage, this leaves imgPath unchanged, so getLocalResultImgData still returns
		// the earlier value.
		ImageLoader.loadImageWithController(previewImage, filePath);
	}

	public boolean isVideoMode() {
		return playMode == 1;
	}

	/**
	 * Combines videoData's path, duration and size with the frame size and cached preview path;
	 * videoData must already be set, so this only works after showVideo.
	 */
	public void buildResultVideoData() {
		localResultVideo = new VideoEntity();
		localResultVideo.width = videoWidth;
		localResultVideo.height = videoHeight;
		localResultVideo.path = videoData.path;
		localResultVideo.preViewImg = previewImgPath;
		localResultVideo.duration = videoData.duration;
		localResultVideo.size = videoData.size;
	}

	public VideoEntity getLocalResultVideoData() {
		return localResultVideo;
	}

	public String getLocalResultImgData() {
		return imgPath;
	}

	/**
	 * Reuses the cached JPEG if it decodes; otherwise it grabs the sync frame closest to 500
	 * microseconds, saves it at JPEG quality 85 and keeps the in-memory bitmap even if saving
	 * fails.
	 */
	public Bitmap extractThumbnail(String videoPath) {
		// The same video path always maps to the same file under hers/video_thumb, so repeat
		// previews skip decoding.
		previewImgPath = ImageUtils.getDirFilePath("hers/video_thumb", Md5Utils.md5(videoPath) + "_big.jpg");
		Bitmap bitmap = BitmapFactory.decodeFile(previewImgPath);
		if (bitmap == null) {
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			media.setDataSource(videoPath);
			bitmap = media.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			try {
				media.release();
			} catch (IOException e) {
			}
			// No frame means no size, so the result data is not built and the loading view is not
			// touched.
			if (bitmap == null) {
				return null;
			}
			FileOutputStream out = null;// 压缩图片
			try {
				out = new FileOutputStream(previewImgPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} catch (Exception e) {
				// 写入缩略图失败时继续使用内存中的图片
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		videoWidth = bitmap.getWidth();
		videoHeight = bitmap.getHeight();
		videoData.preViewImg = previewImgPath;
		buildResultVideoData();
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread: hides the loading view and sizes the player to the frame.
				loadingView.setVisibility(View.GONE);
				mediaPlayerView.setVideoSize(videoWidth, videoHeight);
			}
		});
		return bitmap;
	}

}
