/*
 * Shows an AR result either as a still image or as a looping video in a TextureView, and
 * resultType decides which view is visible. For video, showVideo or showVideoSized stores the
 * entity and starts a background thread. That thread caches a thumbnail, reads the duration and
 * builds localResultVideo. Playback starts only when the TextureView reports its surface available
 * while resultType is 1, and it is released when that surface is destroyed. pausePlayer,
 * resumePlayer and the prepared callback share the paused flag, so a pause issued before
 * preparation finishes keeps the new player stopped.
 */
package cn.j.guang.ui.view.post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.post.VideoEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.FileOutputStream;
import java.io.IOException;

public class ARResultPlayerLayout extends LinearLayout {
	protected SimpleDraweeView imgView;
	protected TextureView playerView;
	protected String imgPath;
	protected int resultType = 0; // 0: image, 1: video

	public ARResultPlayerLayout(Context context) {
		super(context);
		init();
	}

	public ARResultPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ARResultPlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// The layout is inflated without a parent and then added with -1, -1, which is
		// MATCH_PARENT on both sides, so it fills this LinearLayout.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.ar_result_player_layout, null);
		imgView = (SimpleDraweeView) root.findViewById(R.id.img_makesure);
		playerView = (TextureView) root.findViewById(R.id.tv_ar_result_player);
		addView(root, -1, -1);
		playerView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {

			}

			@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			// Playback needs a live SurfaceTexture, so video starts here; for an image result
			// (resultType 0) the surface stays unused.
			@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				if(resultType == 1) {
					startPlayer();
				}
			}

			// Freeing the player here means the next available surface makes startPlayer build a
			// fresh one.
			@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				if(mediaPlayer != null) {
					releasePlayer();
				}
				return false;
			}
		});
	}

	public void showImage(String imgPath) {
		resultType = 0;
		playerView.setVisibility(View.GONE);
		imgView.setVisibility(View.VISIBLE);
		this.imgPath = imgPath;
		String loadUrl = ImageUtils.toFileUri(imgPath);
		ImageLoader.loadImage(imgView, loadUrl, ImageUtils.isGifFile(loadUrl));
	}

	/**
	 * Playback is not started here; it waits for the surface callback registered in init.
	 */
	public void showVideo(VideoEntity videoData) {
		this.resultType = 1;
		this.videoData = videoData;
		playerView.setVisibility(View.VISIBLE);
		imgView.setVisibility(View.GONE);
		getVideoTumb();
	}

	public void showVideoSized(VideoEntity videoData, int width, int height) {
		this.resultType = 1;
		this.videoData = videoData;
		if(width > 0 && height > 0) {
			// The cast requires the player view's parent in the inflated layout to be a
			// RelativeLayout. The size is applied only when both values are positive.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
			params.width = width;
			params.height = height;
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		playerView.setVisibility(View.VISIBLE);
		imgView.setVisibility(View.GONE);
		getVideoTumb();
	}

	/**
	 * The work runs off the UI thread, so getLocalResultVideoData returns null, or the previous
	 * result, until createThumbnail finishes.
	 */
	public void getVideoTumb() {
		new Thread() {
			public void run() {
				createThumbnail(videoData.path);
			}
		}.start();
	}

	private boolean paused;
	private MediaPlayer mediaPlayer;

	public void startPlayer() {
		try {
			// Only one MediaPlayer is kept, and any earlier one is released first.
			if(mediaPlayer != null) {
				releasePlayer();
			}
			mediaPlayer = new MediaPlayer();
			final Surface surface = new Surface(playerView.getSurfaceTexture());
			mediaPlayer.setSurface(surface);
			mediaPlayer.setLooping(true);
			try {
				mediaPlayer.setDataSource(videoData.path);
			} catch(IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override public void onPrepared(MediaPlayer mp) {
					// Checking paused lets a pausePlayer call made during asynchronous preparation
					// win over auto-start.
					if(!ARResultPlayerLayout.this.mediaPlayer.isPlaying() && !paused) {
						ARResultPlayerLayout.this.mediaPlayer.start();
					}
				}
			});

			mediaPlayer.prepareAsync();
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("setOnErrorListener", what + " -->" + extra);
					return false;
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
			((Activity) getContext()).finish();
		}

	}

	public void releasePlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void pausePlayer() {
		// The flag is kept even when no player exists yet, so the next prepared player honours it.
		paused = true;
		if(mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void resumePlayer() {
		paused = false;
		if(mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public boolean isVideoResult() {
		return resultType == 1;
	}

	private String thumbPath;
	private VideoEntity videoData;
	private int videoWidth;
	private int videoHeight;
	VideoEntity localResultVideo;

	/**
	 * Requires videoData to be set. Width and height come from the thumbnail bitmap, and the
	 * transcoded path is the source path itself.
	 */
	public void buildLocalResultVideo() {
		localResultVideo = new VideoEntity();
		localResultVideo.width = videoWidth;
		localResultVideo.height = videoHeight;
		localResultVideo.path = videoData.path;
		localResultVideo.preViewImg = thumbPath;
		localResultVideo.duration = videoData.duration;
		localResultVideo.size = videoData.size;
		localResultVideo.transcodedPath = localResultVideo.path;
	}

	public VideoEntity getLocalResultVideoData() {
		return localResultVideo;
	}

	public String getLocalResultImgData() {
		return imgPath;
	}

	public Bitmap createThumbnail(String videoSource) {
		// The cache name is the MD5 of the source path plus "_big.jpg", so the same video maps to
		// the same file and a readable cached thumbnail skips the frame grab.
		thumbPath = ImageUtils.getDirFilePath("hers/video_thumb", Md5Utils.md5(videoSource) + "_big.jpg");
		Bitmap bp = BitmapFactory.decodeFile(thumbPath);
		try {
			// get video duration..
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(videoSource);
			if(bp == null) {
				// no cached thumbnail: take a frame of the video and cache it
				bp = mmr.getFrameAtTime();
				if(bp == null) { return null; }
				try {
					FileOutputStream mFile = new FileOutputStream(thumbPath);
					bp.compress(Bitmap.CompressFormat.JPEG, 85, mFile);
					mFile.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// The retriever gives the duration in milliseconds as text. Any exception in this
			// block returns null and skips the sizing and result building below.
			videoData.duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			mmr.release();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		videoWidth = bp.getWidth();
		videoHeight = bp.getHeight();
		videoData.preViewImg = thumbPath;
		buildLocalResultVideo();
		return bp;
	}
}
