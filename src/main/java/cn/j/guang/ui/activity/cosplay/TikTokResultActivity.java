/*
 * Shows a looping preview of a recorded result video and lets the user save it to the gallery or
 * share it to a social platform. Every share button goes through shareClickListener, which sets
 * the shareType and shareChannel fields that shareToPlatform reads later. shareVideo uploads the
 * video through the UploadingVideoDialog and PostPresenter when it has no remote url yet. The
 * presenter's callbacks (onActionWithPost, onActionCountChanged) then either call shareToPlatform
 * or retry shareVideo. Playback follows the lifecycle and stays paused while the upload dialog is
 * showing.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.dialog.UploadingVideoDialog;
import cn.j.guang.ui.view.post.ARResultPlayerLayout;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.share.ShareHelper;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.PostPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.obrovel.business.service.ActivityStackManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = 18)
public class TikTokResultActivity extends BaseActivity implements View.OnClickListener, PostActionView {
	private ARResultPlayerLayout previewLayout;
	ShareInfoEntity shareInfo;
	private String mediaUrl;
	private MenuDetailEntity menuDetail;
	private ImageView backButton;
	private String postContent;
	/**
	 * Holds -1 until a known share button sets a code from 1 to 5. SharePlatform.fromCode turns
	 * that code into the platform.
	 */
	private int shareType;
	/**
	 * Label for the chosen channel. It is used for event tracking, the jcntarget query parameter
	 * and the title/content choice in shareToPlatform.
	 */
	private String shareChannel;
	private String themeName;
	private PostPresenter postPresenter;
	private UploadingVideoDialog shareDialog;
	/**
	 * Stays 0 until a presenter result carries an id. It fills #postid# in the share url and,
	 * while 0, lets shareVideo send the post before sharing.
	 */
	private long postId;
	private boolean isPosting = false;

	/**
	 * Reports the share outcome with a toast. Only success is tracked, using the channel that was
	 * current when the share began.
	 */
	private ShareCallback shareListener = new ShareCallback() {
		@Override
		public void onFailure() {
			showToast(R.string.share_faild);
		}

		@Override
		public void onError(String msg) {
			showToast(msg);
		}

		@Override
		public void onCancel() {
			showToast(R.string.share_cancel);
		}

		@Override
		public void onSuccess() {
			showToast(R.string.share_success);
			TikTokDetailActivity.trackEvent(TikTokResultActivity.this, "share", shareChannel);
		}
	};
	/**
	 * A view's tag may hold a dialog, which is cancelled first. The share fields are reset on
	 * every click so an earlier choice cannot leak in. For example, the Qzone id yields channel
	 * "Qzone" and type 4.
	 */
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				if (tag instanceof Dialog) {
					Dialog dialog = (Dialog) tag;
					dialog.cancel();
				}
			}
			shareType = -1;
			shareChannel = null;
			shareInfo = new ShareInfoEntity();
			shareInfo.from = "tt";
			shareInfo.menuId = menuDetail.menuId;
			shareInfo.itemId = menuDetail.itemId;
			switch (v.getId()) {
			case R.id.layout_dialog_wxcircle:
				shareChannel = "Circle";
				shareType = 2;
				break;
			case R.id.layout_dialog_wxfriend:
				shareChannel = "Friend";
				shareType = 1;
				break;
			case R.id.layout_dialog_qqfriend:
				shareChannel = "QQ";
				shareType = 3;
				break;
			case R.id.layout_dialog_qqzone:
				shareChannel = "Qzone";
				shareType = 4;
				break;
			case R.id.layout_dialog_sina:
				shareChannel = "Weibo";
				shareType = 5;
				break;
			}
			// An id not matched above leaves shareType at -1, so nothing is tracked or shared.
			if (shareType < 0) {
				return;
			}
			TikTokDetailActivity.trackEvent(TikTokResultActivity.this, "share_click", shareChannel);
			shareVideo();
		}
	};

	@Override
	protected void onPrepareLayout() {
		super.onPrepareLayout();
		setSwipeBackEnable(false);
		setContentView(R.layout.activity_tik_result);
		postPresenter = new PostPresenter(this);
	}

	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}

	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		mediaUrl = intent.getStringExtra("mediaUrl");
		postContent = intent.getStringExtra("postContent");
		themeName = intent.getStringExtra("name");
		menuDetail = (MenuDetailEntity) intent.getSerializableExtra("bean");
		return super.onPrepareGetIntent(intent);
	}

	@Override
	protected void onPrepareViews() {
		super.onPrepareViews();
		backButton = ((ImageView) findViewById(R.id.iv_back));
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startPreview();
	}

	/**
	 * The first call builds the player with a looping video from mediaUrl. Later calls only resume
	 * it, and skip that while the upload dialog is visible so the video stays paused behind it.
	 */
	private void startPreview() {
		if (previewLayout == null) {
			VideoEntity video = new VideoEntity();
			video.path = mediaUrl;
			video.isLooping = true;
			previewLayout = (ARResultPlayerLayout) findViewById(R.id.previewlayout);
			previewLayout.showVideo(video);
		} else {
			if (shareDialog == null || !shareDialog.isShowing()) {
				previewLayout.resumePlayer();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// previewLayout is created in startPreview from onResume, and this relies on that having
		// run.
		previewLayout.pausePlayer();
	}

	/**
	 * Builds a bare view carrying the share id so the shared listener logic runs. Nothing happens
	 * without a media path and menu details.
	 */
	public void onClickShareQQView(View v) {
		if (!TextUtils.isEmpty(mediaUrl) && menuDetail != null) {
			View view = new View(this);
			view.setId(R.id.layout_dialog_qqfriend);
			shareClickListener.onClick(view);
		}
	}

	public void onClickShareWXView(View v) {
		if (!TextUtils.isEmpty(mediaUrl) && menuDetail != null) {
			View view = new View(this);
			view.setId(R.id.layout_dialog_wxcircle);
			shareClickListener.onClick(view);
		}
	}

	public void onClickShareWXFriendView(View v) {
		if (!TextUtils.isEmpty(mediaUrl) && menuDetail != null) {
			View view = new View(this);
			view.setId(R.id.layout_dialog_wxfriend);
			shareClickListener.onClick(view);
		}
	}

	/**
	 * The video is saved only after write permission to external storage is granted.
	 */
	public void onClickSaveView(View v) {
		PermissionUtils.requestPermission(TikTokResultActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
			@Override
			public void onGranted() {
				saveVideo();
			}
		});
	}

	/**
	 * Copies the result file into the gallery directory under its own name, using a different
	 * folder name on one device model. An existing non-empty file of that name is kept, and the
	 * save is still reported as done.
	 */
	private void saveVideo() {
		File file = new File(mediaUrl);
		String filename = file.getName();
		String path = ImageUtils.getDirFilePath(ScreenUtils.isMeizuMx2() ? "相机" : "DCIM/camera", filename);
		try {
			File save = new File(path);
			if (!save.exists() || save.length() == 0) {
				FileUtils.copyFile(file, save);
				// Scanning the copied file makes it appear in the media gallery.
				KeyboardUtils.scanMediaFile(path);
			}
			DialogUtils.showToast("视频已保存到:" + path);
			TikTokDetailActivity.trackEvent(this, "save", "");
		} catch (IOException e) {
			e.printStackTrace();
			DialogUtils.showToast("保存失败,请重试!");
		}
	}

	/**
	 * Stamps the current channel and a video photo type on menuDetail before the share is built.
	 */
	public void fillShareInfo() {
		menuDetail.mShareType = shareChannel;
		menuDetail.mPhotoType = "video";
		menuDetail.actionFrom = ActionFrom.Dressing;
	}

	/**
	 * Takes one of three paths: upload first when there is no remote url; send the post when there
	 * is a url but no post id and the dialog's syncToHers flag is set; otherwise share directly.
	 */
	public void shareVideo() {
		if (previewLayout == null || previewLayout.getLocalResultVideoData() == null) {
			return;
		}
		// The video has no remote url yet, so it is uploaded before sharing
		if (TextUtils.isEmpty(previewLayout.getLocalResultVideoData().url)) {
			if (shareDialog == null) {
				shareDialog = new UploadingVideoDialog(TikTokResultActivity.this, this.postPresenter);
				shareDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// Calling onPause pauses playback while the dialog is on screen. On
						// dismiss, the preview restarts only if the app is not in the background.
						TikTokResultActivity.this.onPause();
					}
				});
				shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!ActivityStackManager.getInstance().isInBackground()) {
							TikTokResultActivity.this.startPreview();
						}
					}
				});
			}
			shareDialog.show();
			// resend starts the upload. Progress comes back through onActionValueChanged and the
			// outcome through onActionCountChanged or onActionWithPost.
			postPresenter.resend();
		} else {
			if (this.postId == 0 && shareDialog != null && shareDialog.syncToHers) {
				// The send result arrives in onActionWithPost, which stores the new post id and
				// then shares.
				postPresenter.send();
			} else {
				shareToPlatform();
			}
		}
	}

	/**
	 * Fills the share url template from menu details and the uploaded video's data. Nothing is
	 * shared without a template. The video and thumbnail urls are url-encoded, and a null one
	 * becomes the text "null" because of the string concatenation.
	 */
	private void shareToPlatform() {
		fillShareInfo();
		if (TextUtils.isEmpty(menuDetail.shareUrl))
			return;
		ShareHelper.SharePlatform platform = ShareHelper.SharePlatform.fromCode(shareType);
		String url = previewLayout.getLocalResultVideoData().url;
		String imgUrl = previewLayout.getLocalResultVideoData().thumbUrl;
		String postUrl = menuDetail.shareUrl.replace("#videoUrl#", URLEncoder.encode("" + url)).replace("#imgUrl#", URLEncoder.encode("" + imgUrl)).replace("#postid#", "" + postId).replace("#themeId#", "" + TikTokDetailActivity.itemId).replace("#themeName#", themeName);

		// Appends the channel as jcntarget so the opened page can tell where the link came from.
		postUrl = StringFormatUtils.appendQueryParam(postUrl, "jcntarget", shareChannel);
		if (menuDetail != null) {
			String content = menuDetail.shareDescription;
			String title = menuDetail.shareTitle;
			// Circle keeps the description as content and the title as title. Every other channel
			// swaps the two.
			if (shareChannel.equals("Circle")) {
				content = menuDetail.shareDescription;
				title = menuDetail.shareTitle;
			} else {
				title = menuDetail.shareDescription;
				content = menuDetail.shareTitle;
			}
			// The local preview image is passed as the share picture.
			File file = new File(previewLayout.getLocalResultVideoData().preViewImg);
			JcnApplication.getInstance().initComponent(this).share(this, platform, content, title, postUrl, file.getAbsolutePath(), shareListener);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	public int getPostType() {
		return 5;
	}

	@Override
	public TextEditor getTextEditor() {
		return null;
	}

	@Override
	public SnsPostEntity getPost() {
		String content = postContent;
		List list = new ArrayList();
		if (!previewLayout.isVideoResult()) {
			list.add(previewLayout.getLocalResultImgData());
		}
		String msg = content + SnsPostEntity.buildImgTags(list);
		SnsPostEntity post = new SnsPostEntity(msg, content, list);
		post.voteOptions = null;
		post.recordInfo = null;
		if (previewLayout.isVideoResult()) {
			post.videoEntity = previewLayout.getLocalResultVideoData();
			post.videoEntity.preId = "";
			post.videoEntity.dramamp4 = true;
		}
		if (menuDetail != null && menuDetail.group != null) {
			post.params.put("groupId", String.valueOf(menuDetail.group.id));
		} else {
			post.params.put("groupId", "38765");
		}
		post.params.put("request_from", request_from);
		post.params.put("noReadOnly", "1");
		post.params.put("request_sessionData", "" + request_sessionData);

		if (previewLayout.isVideoResult()) {
			post.media = SnsPostEntity.GAME_MEDIATYPE_VIDEO;
		} else {
			post.media = SnsPostEntity.GAME_MEDIATYPE_IMG;
		}
		return post;
	}

	@Override
	public void onActionWithText(int postId, String msg) {
		switch (postId) {
		case 6:
			Intent intent = new Intent(this, MyLoginActivity.class);
			startActivity(intent);
			break;
		case 12:
			ToastUtils.showToast(this, this.getString(R.string.post_alert_voteoptioncount));
			break;
		case 8:
			ToastUtils.createIconToast(this, R.drawable.detail_cha_icon, getString(R.string.post_tip_no_group), 0).show();
			break;
		case 9:
			showToast(getString(R.string.post_tip_empty));
			break;
		case 10:
			showToast(getString(R.string.post_tip_less_than_5));
			break;
		}
	}

	@Override
	public void refreshPost() {
		// Shows the loading dialog only if one is not already visible, so repeated calls don't
		// stack dialogs.
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			mLoadingDialog = ActivityUtils.showLoadingDialog(this);
		}
	}

	@Override
	public void onActionWithPost(int requestCode, String msg, SnsPostEntity postEntity, JSONObject result) {
		ActivityUtils.dismissLoadingDialog(mLoadingDialog);
		isPosting = false;
		switch (requestCode) {
		case 3:
			showToast("已取消上传");
			break;
		case 0:
			try {
				postId = result.getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			shareToPlatform();
			break;
		case 4:
			onNetErrorPrompt();
			break;
		case 1:
			shareToPlatform();
			break;
		case 5:
			shareToPlatform();
			break;
		case 17:
			try {
				postId = result.getLong("id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			shareToPlatform();
			break;
		case 18:
			shareToPlatform();
			break;
		}
	}

	@Override
	public void onActionValueChanged(int postId, float offset, String text) {
		// Passes the upload progress offset to the dialog's progress display.
		if (shareDialog != null) {
			shareDialog.updateProgress(offset);
		}
	}

	@Override
	public void onActionClicked(int action) {
		switch (action) {}
	}

	@Override
	public void onActionCancelled(int action) {

	}

	@Override
	public void onActionCountChanged(int requestCode, int status, String result) {
		// Only request code 2 is handled. Status 15 closes the dialog and shows the message.
		// Status 16 closes it and calls shareVideo again, which shares directly once the video
		// data has a url.
		switch (requestCode) {
		case 2:
			switch (status) {
			case 15:
				dismissShareDialog();
				showToast(result);
				break;
			case 16:
				dismissShareDialog();
				shareVideo();
				break;
			}
			break;
		}
	}

	@Override
	public void showGoldenEgg(GoldenEgg egg) {

	}

	/**
	 * Closes the upload dialog and its confirm dialog. Any exception during this is printed rather
	 * than thrown.
	 */
	private void dismissShareDialog() {
		try {
			if (shareDialog != null) {
				shareDialog.dismiss();
				shareDialog.dismissConfirmDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the temporary video directory when the screen is destroyed.
		ImageUtils.deleteFile("hers/tiktok_video");
	}
}
