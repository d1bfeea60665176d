/*
 * Entry screen for the magic-video face swap. It stops on Android versions below 4.3 or on one GPU
 * model; otherwise it lets the user pick a gallery photo or take one with the camera. The chosen
 * path comes back through onActivityResult with result code 200. It is then forwarded to
 * MagicVideoActivity on the activity's own intent, together with the download URL and menu id.
 * Intent extras are copied into the saved state and merged back in onCreate, and the history view
 * is rebuilt on creation and on every restart.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.helper.video.DownloadHelper;
import cn.j.guang.ui.view.RecentMagicView;
import cn.jalrevik.guang.utils.GlInfoRenderer;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.util.EventReporter;

public class MagicVideoHomeActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleView;
	private RecentMagicView historyView;
	private String downloadUrl;
	private long downloadSize;
	private String menuId;
	/**
	 * Comes from the serialized "bean" extra; while it is null, this screen sends no menu-click
	 * statistics.
	 */
	private MenuDetailEntity menuDetail;
	private String itemId;

	@Override
	protected void onRestart() {
		super.onRestart();
		openMagicVideo();
	}

	/**
	 * Retargets the activity's own intent to MagicVideoActivity and hands it to the history view.
	 * It does nothing until onPrepareViews has assigned historyView.
	 */
	private void openMagicVideo() {
		if(historyView != null){
			historyView.removeMissingHistory();
			Intent intent = getIntent();
			intent.setClass(this, MagicVideoActivity.class);
			intent.putExtra("KEY_DOWN_LOAD_URL", downloadUrl);
			intent.putExtra("menu_id", menuId);
			historyView.refreshHistory(intent, 3);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// every launch through this method is recorded as a menu click
		if (menuDetail != null) {
			// The label joins origin, menu id and item id: with FROM_ "file", menuId "12" and
			// itemId "7" it is "file_12_7", and a missing FROM_ gives "null_12_7".
			String from = intent.getStringExtra("FROM_");
			StatsRecorder.sendMenuClick("vdressing",
					menuId, "" + menuDetail.typeId, menuDetail.itemId, from
							+ "_" + menuId + "_" + menuDetail.itemId,
					ActionFrom.Dressing);
		}
		super.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved extras are merged into the intent before super.onCreate, so anything that reads
		// the intent during creation sees the restored values.
		if (savedInstanceState != null) {
			Intent intent = getIntent();
			if (intent == null) {
				intent = new Intent();
			}
			setIntent(intent);
			intent.putExtras(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
		// finish() does not return early, so openMagicVideo is reached only in the last branch,
		// when neither rejection applies.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ToastUtils.showToast(this, getString(R.string.android_not_support_magicvideo));
			finish();
		} else if (GlInfoRenderer.rendererInfo != null && "PowerVR SGX 544MP".equals(GlInfoRenderer.rendererInfo)) {
			// this GPU is not supported
			EventReporter.reportEventLabel(JcnApplication.getInstance(), "app_error", "PowerVRSGX544MP");
			ToastUtils.showToast(this, getString(R.string.android_not_support_magicvideo));
			finish();
		} else {
			openMagicVideo();
		}
	}

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_video_change_face_main);
	}

	@Override
	protected void onPrepareViews() {
		setSwipeBackEnable(false);
		findViewById(R.id.common_left_button).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setVisibility(View.INVISIBLE);
		findViewById(R.id.bt_pic).setOnClickListener(this);
		findViewById(R.id.bt_camera).setOnClickListener(this);
		historyView = (RecentMagicView) findViewById(R.id.history_view);
		menuId = getIntent().getStringExtra("menu_id");
		// Starts fetching the resource at downloadUrl once the views exist; onDestroy removes the
		// helper for the same URL.
		DownloadHelper.get(downloadUrl).download(downloadUrl, 0l);
	}

	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		// The download URL and menu detail are read here, while menuId is read later in
		// onPrepareViews.
		downloadUrl = intent.getStringExtra("KEY_DOWN_LOAD_URL");
		downloadSize = intent.getLongExtra(
				"KEY_DOWN_LOAD_SIZE", 0);
		menuDetail = (MenuDetailEntity) intent
				.getSerializableExtra("bean");
		if(menuDetail != null){
			itemId = menuDetail.itemId;
		}
		return super.onPrepareGetIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Every intent extra is copied into the saved state so that onCreate can merge it back
		// when the activity is recreated.
		if (getIntent() != null && getIntent().getExtras() != null) {
			outState.putString("itemId", getIntent().getStringExtra("itemId"));
			outState.putAll(getIntent().getExtras());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Request code 3 marks the gallery picker and 2 the camera; onActivityResult uses these
		// values to tag the image's origin.
		if (v.getId() == R.id.bt_pic) {
			startActivityForResult(new Intent(this,
					MagicVideoSelectPhotoActivity.class), 3);
			if (menuDetail != null) {
				StatsRecorder.sendMenuClick("vdressing", menuId,
						"" + menuDetail.typeId, menuDetail.itemId, "file_"
								+ menuId + "_" + menuDetail.itemId,
						ActionFrom.Dressing);
			}
		} else if (v.getId() == R.id.bt_camera) {
			startActivityForResult(new Intent(this,
					MagicVideoCameraActivity.class), 2);
			if (menuDetail != null) {
				StatsRecorder.sendMenuClick("vdressing", menuId,
						"" + menuDetail.typeId, menuDetail.itemId, "photo_"
								+ menuId + "_" + menuDetail.itemId,
						ActionFrom.Dressing);
			}
		} else if (v.getId() == R.id.common_left_button) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 200 from these two requests is handled; anything else, such as a
		// cancelled picker, is ignored.
		if ((requestCode == 3 || requestCode == 2)
				&& resultCode == 200) {
			String path = data
					.getStringExtra("imagePath");
			// The activity's own intent is retargeted and reused, so the incoming extras go along
			// and the added ones stay on it afterwards.
			Intent intent = getIntent();
			intent.setClass(this, MagicVideoActivity.class);
			intent.putExtra("imagePath", path);
			intent.putExtra("KEY_DOWN_LOAD_URL", downloadUrl);
			if (requestCode == 3) {
				intent.putExtra("FROM_", "file");
				RecentMagicView.addHistoryImage(path, "file");
			} else {
				intent.putExtra("FROM_", "photo");
				RecentMagicView.addHistoryImage(path, "photo");
			}
			intent.putExtra("menu_id", menuId);
			// Calls super directly, so the menu-click recording in the startActivity override is
			// skipped for this launch.
			super.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper for this download URL and deletes the temporary files under the
		// given path.
		DownloadHelper.remove(downloadUrl);
		ImageUtils.deleteFile("hers/ar_tiezhi_tmp");
	}
}
