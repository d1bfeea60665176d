/*
 * An audio panel that plays the first voice clip of a post through the shared AudioPlayer
 * singleton. bindVoice checks the network policy, shows the background and total length, then uses
 * a cached file or downloads it, and calls showReadyUi, which matches the UI to the singleton's
 * current progress. Playback position is not read back from the player: updateHandler adds 50 ms
 * to currentTime on each tick while audio is playing. startPlayback and pausePlayback switch the
 * button icon and start or stop that tick loop, and the completion listener forces the end-of-clip
 * path.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.j.guang.ui.view.progress.NoDragSeekbar;
import cn.jalrevik.guang.utils.AudioPlayer;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.post.PostDetailRootEntity;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * 音频播放器
 */
public class PlayerView extends LinearLayout {

	private Context context;
	private View rootView;
	/** 播放进度 */
	private TextView playingTimeText;
	/** 当前音频总时长 */
	private TextView totalTimeText;
	/** 失败提示信息 */
	private TextView failTipsText;
	/** 进度条 */
	private NoDragSeekbar seekBar;
	/** 加载中提示 */
	private LinearLayout loadingLayout;
	/** 失败的提示 */
	private LinearLayout failLayout;
	/** 播放背景 */
	private SimpleDraweeView backgroundImage;
	/** 播放/暂停 */
	private ImageView playButton;
	/** 播放面板 */
	private RelativeLayout playLayout;

	/**
	 * Elapsed playback in milliseconds, counted by handler ticks; 0 means the next start plays
	 * from the beginning instead of resuming.
	 */
	private long currentTime = 0;
	private BaseMediaEntity.VoiceEntity voice;
	/**
	 * Tick period in milliseconds for both the progress counter and the handler delay.
	 */
	private int updateIntervalMs = 50;
	/**
	 * Clip length in milliseconds, truncated from the voice's long length; it is also the seek bar
	 * maximum.
	 */
	private int totalDuration;
	/**
	 * Optional callback told when playback starts and when it completes.
	 */
	MediaPlayerCallback player;
	private PostDetailRootEntity postDetail;
	String voiceTag;
	private File audioFile;

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PlayerView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public void init() {
		rootView = LayoutInflater.from(context).inflate(R.layout.player, null);
		addView(rootView);
		initViews();
	}

	public void initViews() {
		// The panel is as tall as the screen is wide, so it is square.
		rootView.getLayoutParams().height = (int) ScreenUtils.getScreenWidth();
		backgroundImage = (SimpleDraweeView) rootView.findViewById(R.id.record_img_bg);
		playLayout = (RelativeLayout) rootView.findViewById(R.id.layout_play);
		playButton = (ImageView) rootView.findViewById(R.id.player_btn_play);
		playingTimeText = (TextView) rootView.findViewById(R.id.player_time_playing);
		totalTimeText = (TextView) rootView.findViewById(R.id.player_time_total);
		failTipsText = (TextView) rootView.findViewById(R.id.record_fail_tips);
		seekBar = (NoDragSeekbar) rootView.findViewById(R.id.player_seekbar);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_loading);
		failLayout = (LinearLayout) rootView.findViewById(R.id.layout_fail);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is playable until bindVoice has resolved a cache file.
				if (audioFile == null) {
					return;
				}
				if (AudioPlayer.getInstance().isPlaying()) {
					pausePlayback();
				} else {
					startPlayback();
				}

			}
		});
	}

	public void pausePlayback() {
		// A position of 0 means a full stop and reset, so the next startPlayback calls play rather
		// than resume.
		if (currentTime == 0) {
			AudioPlayer.getInstance().stop();
			currentTime = 0;
			seekBar.setProgress(0);
			playingTimeText.setText(StringFormatUtils.formatDurationMinSec(currentTime));
		} else if (currentTime < totalDuration) {
			Logger.log("record ", "stopPlay  onpause ");
			AudioPlayer.getInstance().pause();
			seekBar.setProgress((int) currentTime);
			playingTimeText.setText(StringFormatUtils.formatDurationMinSec(currentTime));
		} else {
			// At or past the end, the player is stopped and completion is signalled; currentTime
			// goes back to 0 so the next press replays from the start, while the bar stays full.
			updateHandler.sendEmptyMessage(MSG_STOP);
			AudioPlayer.getInstance().stop();
			AudioPlayer.getInstance().onPlayComplete();
			playingTimeText.setText(StringFormatUtils.formatDurationMinSec((long) totalDuration));
			seekBar.setProgress(seekBar.getMax());
			currentTime = 0;

		}

		playButton.setImageResource(R.drawable.ltj_ypxiangqing_broadcast);
		// Any MSG_STOP makes the handler drop pending MSG_UPDATE ticks, which ends the progress
		// loop.
		updateHandler.sendEmptyMessage(MSG_STOP);
	}

	public void startPlayback() {
		if (player != null) {
			player.start();
		}
		playButton.setImageResource(R.drawable.ltj_ypxiangqing_stop);
		seekBar.setProgress((int) currentTime);
		playingTimeText.setText(StringFormatUtils.formatDurationMinSec(currentTime));
		updateHandler.sendEmptyMessageDelayed(MSG_UPDATE, updateIntervalMs);
		// From 0 the file is opened fresh with playListener; otherwise the paused stream is
		// resumed.
		if (currentTime == 0) {
			AudioPlayer.getInstance().play(audioFile.getAbsolutePath(), playListener);
		} else {
			AudioPlayer.getInstance().resume();
		}

	}

	/**
	 * Runs when AudioPlayer finishes the file: currentTime is set to the full length so that
	 * pausePlayback takes its end-of-clip branch.
	 */
	AudioPlayer.PlayCompleteListener playListener = new AudioPlayer.PlayCompleteListener() {
		@Override
		public void onComplete() {
			Logger.log("record ", "finish  ");
			if (player != null) {
				player.stop();
			}
			currentTime = totalDuration;
			pausePlayback();
		}
	};

	public void bindVoice(PostDetailRootEntity postDetail, String voiceTag, int netPolicy, final MediaPlayerCallback player) {

		// Only the first voice in the list is used; without one, the view is left unchanged.
		if (postDetail == null || StringFormatUtils.isListEmpty(postDetail.voices) || postDetail.voices.get(0) == null) {
			return;
		}
		// Off Wi-Fi, netPolicy 0 returns silently and -1 shows a tip; any other value goes on to
		// load. Both early returns happen before audioFile is set, so the play button stays inert.
		if (!NetworkUtils.isWifi(context)) {
			if (netPolicy == 0) {
				return;
			} else if (netPolicy == -1) {
				showMobileNetworkTip();
				return;
			}
		}
		this.player = player;
		this.postDetail = postDetail;
		this.voiceTag = voiceTag;
		voice = postDetail.voices.get(0);

		String image = voice.backgroundPic;
		if (TextUtils.isEmpty(image)) {
			image = FileUtils.getDrawableUri(R.drawable.ltj_ypxiangqing_morentu);
		}
		ImageLoader.loadImageWithController(backgroundImage, image);
		playLayout.setVisibility(View.GONE);
		playingTimeText.setText(StringFormatUtils.formatDurationMinSec(0L));
		totalTimeText.setText(StringFormatUtils.formatDurationMinSec(voice.lengthInMillis));
		loadingLayout.setVisibility(View.VISIBLE);

		totalDuration = (int) voice.lengthInMillis;

		seekBar.setMax(totalDuration);
		seekBar.setProgress(0);
		Logger.log("PlayerView", "net url " + voice.content);

		// An empty address or the literal text "null" counts as missing.
		if (TextUtils.isEmpty(voice.content) || "null".equals(voice.content)) {
			ToastUtils.showToast(context, "音频文件地址为空");
			showDownloadError();
			return;
		}

		// The cache location comes from AudioPlayer for the clip URL under "hers/audio_cache"; an
		// existing file skips the download.
		audioFile = AudioPlayer.getCacheFile(voice.content, "hers/audio_cache", true);
		if (audioFile.exists()) {
			Logger.log("PlayerView", "fiel exist  ;play");
			showReadyUi();
		} else {
			// Any leftover ".temp" file next to the cache target is deleted before a new download
			// starts.
			File cacheTempFile = new File(audioFile.getAbsolutePath() + ".temp");
			if (cacheTempFile.exists()) {
				cacheTempFile.delete();
			}
			Logger.log("PlayerView", "file not exist  ;download " + cacheTempFile.getAbsolutePath());
			ImageDownloader.getInstance().downloadToFile(context, voice.content, audioFile, new DownloadCallback() {
				@Override
				public void onStart() {

				}

				@Override
				public void onProgress(long downloadedLength, long totalLength) {

				}

				@Override
				public void onComplete(Object result) {
					// The result is cast to File; the downloaded file is not read here because
					// audioFile already names the target.
					onDownloadFinished((File) result);
				}

				public void onDownloadFinished(File downloadedFile) {
					Logger.log("PlayerView", "finish download");
					showReadyUi();
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					showDownloadError();
				}
			});

		}
	}

	public void showReadyUi() {
		playLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);

		// The fraction played so far comes from the shared player; e.g. progress 0.5 of a 3000 ms
		// clip gives currentTime 1500, and if audio is still playing, startPlayback resumes from
		// there and restarts the ticks.
		float progress = AudioPlayer.getInstance().getProgress();
		currentTime = (long) (totalDuration * progress);
		Logger.log("showUIReady", progress + " mCurrentTime: " + currentTime);
		if (AudioPlayer.getInstance().isPlaying()) {
			startPlayback();
		} else {
			pausePlayback();
		}
	}

	/**
	 * Shows the panel with the failure row; audioFile may already be set, so the play button can
	 * still act on it.
	 */
	public void showDownloadError() {
		playLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		failLayout.setVisibility(View.VISIBLE);
		failTipsText.setText("音频文件下载失败，请返回重试");
	}

	public void showMobileNetworkTip() {
		playLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		failLayout.setVisibility(View.VISIBLE);
		failTipsText.setText("移动网络，音频文件未加载");
	}

	private static final int MSG_UPDATE = 0;
	private static final int MSG_STOP = 1;

	/**
	 * Every message first clears queued MSG_UPDATE, so at most one tick is pending at a time.
	 */
	private Handler updateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			if (updateHandler.hasMessages(MSG_UPDATE)) {
				updateHandler.removeMessages(MSG_UPDATE);
			}
			if (msg.what == MSG_UPDATE) {
				Logger.log("MSG_UPDATE", "MSG_UPDATE " + currentTime);
				if (AudioPlayer.getInstance().isPlaying()) {
					// Ticks stop on their own once audio is no longer playing; e.g. for a 3000 ms
					// clip the 60th tick reaches 3000, fills the bar and runs the end-of-clip
					// path.
					currentTime += updateIntervalMs;
					if (currentTime >= totalDuration) {
						seekBar.setProgress(totalDuration);
						pausePlayback();
					} else {
						updateHandler.sendEmptyMessageDelayed(MSG_UPDATE, updateIntervalMs);
						seekBar.setProgress((int) currentTime);
						playingTimeText.setText(StringFormatUtils.formatDurationMinSec(currentTime));
					}
				}
			}
			return true;
		}
	});
}
