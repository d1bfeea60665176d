/*
 * Plays a local video in a looping inline player, switches it to a full-screen player, and saves a
 * copy of it or shares it through one of three share buttons. The host must set the video path and
 * size before initView runs, because initPlayers hands them to the inline player then. It must
 * also set the preview layout, menu detail, dressing item, module and title before the user taps
 * anything. Both player views share the one BackgroundMediaPlayer that the inline view creates,
 * and full-screen switching only moves it between them. Sharing needs a remote video URL, so a
 * video without one is first uploaded through PostPresenter, which calls back through the
 * PostActionView methods; a finished video upload re-enters shareVideo.
 */
package cn.j.guang.ui.fragment.cos;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.fragment.post.UploadingFragment;
import cn.j.guang.ui.fragment.post.UploadingImgFragment;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.guang.ui.view.mediaplayer.BackgroundMediaPlayer;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.share.ShareHelper;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.PostPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.obrovel.business.service.StatsRecorder;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class MagicVideoFragment extends BaseFragment implements View.OnClickListener, PostActionView {
	/**
	 * Share choice for the current click, reset at the start of onClick: shareLabel goes into the
	 * jcntarget query parameter and shareType is the code passed to SharePlatform.fromCode, with
	 * -1 meaning no channel chosen.
	 */
	String shareLabel = null;
	int shareType = -1;
	/**
	 * Set through setTitle and returned by getTitle; it is also the last part of every stats label
	 * sent here.
	 */
	private String source;
	private String module;
	ShareInfoEntity shareInfo;
	MenuDetailEntity menuDetail;
	/**
	 * Created by tvPlayer in initPlayers and shared with fullPlayer; onDestroy nulls it, so later
	 * pause calls skip it.
	 */
	BackgroundMediaPlayer mediaPlayer;
	private BackgroudMediaPlayerView tvPlayer;
	private BackgroudMediaPlayerView fullPlayer;
	private View contentLayout;
	private View previewLayout;
	private String videoPath;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Built once by prepareVideoEntity; an empty url makes shareVideo upload before sharing.
	 */
	VideoEntity videoEntity;
	private PostPresenter sharePresenter;
	private UploadingFragment uploadingFragment;
	private MenuDetailEntity dressingItem;
	private String shareChannel;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_magic_video;
	}

	@Override
	public String getTitle() {
		return source;
	}

	@Override
	public void setTitle(String title) {
		source = title;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setDressingItem(MenuDetailEntity item){
		this.dressingItem = item;
	}

	@Override
	protected void initView(View view) {
		// The presenter gets this fragment as its view, so upload progress and results arrive in
		// the onAction callbacks below.
		sharePresenter = new PostPresenter(this);
		view.findViewById(R.id.share_qq).setOnClickListener(this);
		view.findViewById(R.id.share_wx).setOnClickListener(this);
		view.findViewById(R.id.share_wxc).setOnClickListener(this);
		view.findViewById(R.id.share_save).setOnClickListener(this);
		uploadingFragment = (UploadingFragment) getChildFragmentManager().findFragmentById(R.id.uploading_fragment);
		// The upload overlay stays hidden until an upload shows it; cancelling both stops the
		// presenter and hides the overlay again.
		uploadingFragment.setRootVisibility(View.GONE);
		uploadingFragment.setImgListener(new UploadingImgFragment.CancelCallback() {

			@Override
			public void onCancel() {
				sharePresenter.cancel();
				uploadingFragment.setRootVisibility(View.GONE);
			}
		});
		tvPlayer = (BackgroudMediaPlayerView) view.findViewById(R.id.tv_mediaplayer);
		fullPlayer = (BackgroudMediaPlayerView) view.findViewById(R.id.full_mediaplayer);
		contentLayout = view.findViewById(R.id.layout_content);
		initPlayers();
	}



	/**
	 * The inline player gets its size and path before initBackgroundMediaPlayer, and the shared
	 * player can only be read after that call.
	 */
	private void initPlayers() {
		contentLayout.setVisibility(View.VISIBLE);
		tvPlayer.setVisibility(View.VISIBLE);
		tvPlayer.setvWidth(videoWidth);
		tvPlayer.setvHeight(videoHeight);
		tvPlayer.setPath(videoPath);
		tvPlayer.getPreview().setVisibility(View.GONE);
		tvPlayer.setUiType(BackgroudMediaPlayerView.UI_TYPE_NORMAL);
		tvPlayer.setFullScreenOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFullScreen();
			}
		});

		tvPlayer.setFloatCtrlViewAlways(true);
		tvPlayer.initBackgroundMediaPlayer((MediaPlayerCallback) null);

		mediaPlayer = tvPlayer.getBackgroundMediaPlayer();
		// Looping is set on the underlying player, so the inline preview repeats until the
		// fragment pauses.
		mediaPlayer.getPlayer().setLooping(true);
		tvPlayer.togglePlayPause();

		// The full-screen view gets no path or player of its own here; switchToFullScreen hands it
		// the shared player.
		fullPlayer.setVisibility(View.GONE);
		fullPlayer.setFloatCtrlViewAlways(true);
		tvPlayer.getPreview().setVisibility(View.GONE);
		fullPlayer.setUiType(BackgroudMediaPlayerView.UI_TYPE_FULL_CONTROLS);
		fullPlayer.setFullScreenOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitFullScreen();
			}
		});
	}

	/**
	 * 切换 全屏
	 */
	private void switchToFullScreen() {
		// previewLayout must already be set through setPreviewLayout, since it is hidden here and
		// shown again on exit.
		previewLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		tvPlayer.setVisibility(View.GONE);
		fullPlayer.setVisibility(View.VISIBLE);
		// The video's own shape picks the layout: 1280x720 is wider than high and goes through the
		// rotated landscape layout, while 720x1280, or a square video, only gets its size passed
		// on.
		if (videoWidth > videoHeight) {
			layoutLandscape(fullPlayer);
		} else {
			layoutPortrait(fullPlayer);
		}
		// The shared player moves from the inline view to the full-screen view; exitFullScreen
		// makes the reverse call.
		fullPlayer.attachMediaPlayer(mediaPlayer, tvPlayer, null);
	}

	public void exitFullScreen() {
		previewLayout.setVisibility(View.VISIBLE);
		fullPlayer.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		tvPlayer.setVisibility(View.VISIBLE);
		tvPlayer.attachMediaPlayer(mediaPlayer, fullPlayer, null);
	}

	/**
	 * Rotating 90 degrees clockwise about the top-left corner swaps the axes and pushes the view
	 * off the left edge, so setX(width) moves it back. On a 1080x1920 screen with a 60px status
	 * bar, params become 1860 wide and 1080 high, and the view sits at x=1080. The view's parent
	 * must use LinearLayout.LayoutParams, or the cast throws.
	 */
	public void layoutLandscape(BackgroudMediaPlayerView view) {
		int width = (int) ScreenUtils.getScreenWidth();
		int height = (int) (ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(getActivity()));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		// 横向播放的时候view是倒着的，需要反过来
		params.width = height;
		params.height = width;
		view.setPivotX(0);
		view.setPivotY(0);
		view.setRotation(90);
		view.setLayoutParams(params);
		view.setX(width);
		view.setvWidth(videoWidth);
		view.setvHeight(videoHeight);
	}

	public void layoutPortrait(BackgroudMediaPlayerView view) {
		view.setvWidth(videoWidth);
		view.setvHeight(videoHeight);
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public void setPreviewLayout(View previewLayout) {
		this.previewLayout = previewLayout;
	}

	/**
	 * Returns true only when the back press was used to leave full screen; the host should
	 * otherwise handle it itself.
	 */
	public boolean handleBackPress() {
		if (fullPlayer != null && fullPlayer.getVisibility() == View.VISIBLE) {
			exitFullScreen();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause errors are printed and swallowed, so a player in a bad state cannot stop onPause
		// from finishing.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (sharePresenter != null) {
			sharePresenter.release();
		}
	}

	public void setMenuDetail(MenuDetailEntity menuDetail) {
		this.menuDetail = menuDetail;
	}

	@Override
	public TextEditor getTextEditor() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Every click starts from fresh share state and reads menuDetail, so setMenuDetail must
		// run before any button, including save, is tapped.
		shareType = -1;
		shareLabel = null;
		shareInfo = new ShareInfoEntity();
		shareInfo.from = "ar";
		shareInfo.menuId = menuDetail.menuId;
		shareInfo.itemId = menuDetail.itemId;
		if (v.getId() == R.id.share_qq) {
			shareChannel = "qq";
			shareLabel = "QQ";
			shareType = 3;
			shareVideo();
		} else if (v.getId() == R.id.share_wx) {
			shareChannel = "friend";
			shareLabel = "Friend";
			shareType = 1;
			shareVideo();
		} else if (v.getId() == R.id.share_wxc) {
			shareChannel = "circle";
			shareLabel = "Circle";
			shareType = 2;
			shareVideo();
		} else if (v.getId() == R.id.share_save) {
			// The copy keeps the source file name under hers/ar_video_save. An existing non-empty
			// copy is reused without a second copy or media scan. The success toast and stats
			// still run in that case.
			File videoFile = new File(videoPath);
			String targetFilePath = ImageUtils.getDirFilePath("hers/ar_video_save", videoFile.getName());
			try {
				File targetFile = new File(targetFilePath);
				if (!targetFile.exists() || targetFile.length() == 0) {
					FileUtils.copyFile(videoFile, targetFile);
					KeyboardUtils.scanMediaFile(targetFilePath);
				}
				// 统计
				DialogUtils.showToast("视频已保存到:" + targetFilePath);
				// With module m, itemId 7 and source s, the label is save_m_7_success_null_s.
				StatsRecorder.sendMenuClick("vdressing", module, "" + dressingItem.typeId, dressingItem.itemId, "save_" + module + "_" + dressingItem.itemId + "_success_null_" + source,ActionFrom.Dressing);
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtils.showToast("保存失败,请重试!");
			}
		}

	}

	/**
	 * Runs once per fragment: later calls keep the first entity even if the path changes. The
	 * thumbnail is the inline surface's current frame, saved under a name made from the current
	 * time in milliseconds.
	 */
	public void prepareVideoEntity() {
		if (videoEntity == null) {
			videoEntity = new VideoEntity();
			videoEntity.width = videoWidth;
			videoEntity.height = videoHeight;
			videoEntity.path = videoPath;
			String previewImgPath = ImageUtils.getDirFilePath("hers/video_thumb", "" + System.currentTimeMillis()
					+ "_big.jpg");
			ImageUtils.compressBitmapToFile(tvPlayer.getSurfaceView().getBitmap(), previewImgPath);
			videoEntity.preViewImg = previewImgPath;
			videoEntity.transcodedPath = videoPath;
		}
	}

	/**
	 * Only a successful share records stats; every outcome shows a toast through the application
	 * context.
	 */
	private ShareCallback shareCallback = new ShareCallback() {

		@Override
		public void onSuccess() {
			// 数据收集
			StatsRecorder.sendMenuClick("vdressing", module, "" + dressingItem.typeId, dressingItem.itemId, " share_" + module + "_" + dressingItem.itemId + "_success_" + shareChannel + "_" + source,ActionFrom.Dressing);
			showToastRes(JcnApplication.getInstance(), R.string.share_success);
		}

		@Override
		public void onFailure() {
			showToastRes(JcnApplication.getInstance(), R.string.share_faild);
		}

		@Override
		public void onCancel() {
			showToastRes(JcnApplication.getInstance(), R.string.share_cancel);
		}

		@Override
		public void onError(String errorInfo) {
			showToast(JcnApplication.getInstance(), errorInfo);
		}
	};

	/**
	 * Pauses playback and records the click before either uploading or opening the share UI.
	 */
	private void shareVideo() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 数据收集
		StatsRecorder.sendMenuClick("vdressing", module, "" + dressingItem.typeId, dressingItem.itemId, "share_" + module + "_" + dressingItem.itemId + "_click_" + shareChannel + "_" + source,ActionFrom.Dressing);
		prepareVideoEntity();
		if (TextUtils.isEmpty(videoEntity.url)) {
			// upload first; sharing resumes once the upload succeeds
			sharePresenter.resend();
		} else {
			// The share URL template from menuDetail has its placeholders replaced by the
			// URL-encoded video and thumbnail URLs and the menu and item ids.
			String shareUrl = menuDetail.shareUrl.replace("#videoUrl#", URLEncoder.encode("" + videoEntity.url))
					.replace("#imgUrl#", URLEncoder.encode("" + videoEntity.thumbUrl)).replace("#menuId#", "" + shareInfo.menuId).replace("#mid#", "" + shareInfo.itemId);
			shareUrl = StringFormatUtils.appendQueryParam(shareUrl, "jcntarget",
					shareLabel);
			// The platform comes from the shareType code that onClick set for the tapped button.
			ShareHelper.SharePlatform platform = ShareHelper.SharePlatform.fromCode(shareType);
			if (menuDetail != null)
				JcnApplication.getInstance().initComponent(getActivity()).share(getActivity(), platform, menuDetail.shareTitle, menuDetail.shareDescription,
						shareUrl, new File(videoEntity.preViewImg).getAbsolutePath(), shareCallback);
		}
	}

	/**
	 * Builds a post with no images, only the video entity and video media type. The uploading
	 * overlay keeps it so its progress and image count can be shown.
	 */
	@Override
	public SnsPostEntity getPost() {
		ArrayList<String> imgs = new ArrayList<String>();
		String content = "" + SnsPostEntity.buildImgTags(imgs);
		SnsPostEntity post = new SnsPostEntity(content, "", imgs);
		post.voteOptions = null;
		post.recordInfo = null;
		post.videoEntity = videoEntity;
		post.media = SnsPostEntity.GAME_MEDIATYPE_VIDEO;
		uploadingFragment.setPostEntity(post);
		return post;
	}

	@Override
	public void onActionWithPost(int resultCode, String msg, SnsPostEntity post, JSONObject pointInfo) {

	}

	@Override
	public int getPostType() {
		return 5;
	}

	@Override
	public void onActionClicked(int action) {
		// For image uploads the overlay text reports the first image out of all image paths in the
		// stored post.
		uploadingFragment.refreshVisibility();
		switch (action) {
		case 0:
			String desc = String.format(getString(R.string.post_img_curr_upload), 1, uploadingFragment.getPostEntity().imagePaths
					.size());
			uploadingFragment.setImage(desc);
			break;
		case 1:
			uploadingFragment.setImage(getString(R.string.post_uploading_audio));
			break;
		case 2:
			uploadingFragment.setImage(getString(R.string.post_uploading_video));
			break;
		}
	}

	@Override
	public void onActionCancelled(int action) {

	}

	@Override
	public void onActionValueChanged(int code, float progress, String extra) {
		// Progress and the presenter's extra text go straight to the overlay.
		uploadingFragment.setProgress(progress);
		uploadingFragment.setImage(extra);
	}

	@Override
	public void onActionCountChanged(int action, int resultCode, String msg) {
		// action: 0 image, 1 audio, 2 video; resultCode: 15 failed, 16 succeeded
		switch (action) {
		case 0:
			switch (resultCode) {
			case 15:
				DialogUtils.showToast(msg);
				break;
			case 16:
				uploadingFragment.setRootVisibility(View.GONE);
				break;
			}
			break;
		case 1:
			switch (resultCode) {
			case 15:
				uploadingFragment.setRootVisibility(View.GONE);
				DialogUtils.showToast(TextUtils.isEmpty(msg) ? getString(R.string.record_upload_fail) : msg);
				break;
			case 16:
				uploadingFragment.setRootVisibility(View.GONE);
				break;
			}
			break;
		case 2:
			switch (resultCode) {
			case 15:
				uploadingFragment.setRootVisibility(View.GONE);
				DialogUtils.showToast(msg);
				break;
			case 16:
				uploadingFragment.setRootVisibility(View.GONE);
				// Sharing resumes only when the upload came from shareVideo's resend, not from any
				// other upload.
				if (sharePresenter.isResending()) {
					shareVideo();
				}
				break;
			}
			break;
		}
	}

	@Override
	public void refreshPost() {

	}

	@Override
	public void showGoldenEgg(GoldenEgg golden) {

	}

	@Override
	public void onActionWithText(int resultCode, String msg) {

	}

}
