/*
 * Shows a face check first and then a video, both in R.id.layout_fragment. onPrepareViews requires
 * a MenuDetailEntity "bean" extra, finishing without it, and shows CheckFaceFragment configured
 * with the menu, title and download URL. onStart, once per instance, decodes a thumbnail of the
 * "imagePath" extra, writes it to a new file and passes that file to the checker for face
 * detection. When the checker calls onResult, the prepared MagicVideoFragment receives the video
 * path and size and replaces it.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.fragment.cos.CheckFaceFragment;
import cn.j.guang.ui.fragment.cos.MagicVideoFragment;
import cn.j.hers.business.model.cos.MenuDetailEntity;

public class MagicVideoActivity extends BaseActivity implements View.OnClickListener, CheckFaceFragment.FaceResultListener {
	private MagicVideoFragment faceFragment;
	private CheckFaceFragment playerFragment;
	private String menuId;
	private MenuDetailEntity menuDetail;
	private String downloadUrl;
	private String fromSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved extras are merged into the intent before super.onCreate, so later reads of the
		// intent see them.
		if (savedInstanceState != null) {
			Intent intent = getIntent();
			if (intent == null)
				intent = new Intent();
			setIntent(intent);
			intent.putExtras(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_magic_video);
	}

	@Override
	protected void onPrepareViews() {
		setSwipeBackEnable(false);
		fromSource = getIntent().getStringExtra("FROM_");
		menuDetail = (MenuDetailEntity) getIntent().getSerializableExtra("bean");
		// Without the menu entity nothing can be configured, so the screen closes at once.
		if (menuDetail == null) {
			finish();
			return;
		}
		downloadUrl = getIntent().getStringExtra("KEY_DOWN_LOAD_URL");

		findViewById(R.id.common_left_button).setOnClickListener(this);
		findViewById(R.id.common_right_button).setOnClickListener(this);
		menuId = getIntent().getStringExtra("menu_id");
		if (isFinishing()) {
			return;
		}
		playerFragment = new CheckFaceFragment();
		playerFragment.setResultListener(this);
		playerFragment.setTitle(fromSource);
		playerFragment.setMenuDetail(menuDetail);
		playerFragment.setMenuId(menuId);
		showFragment(playerFragment);
		// Called after the checker is handed to the fragment manager with the download URL it
		// needs.
		playerFragment.initProcessor(downloadUrl);

		// Built and configured now but shown only in onResult, once the video path and size are
		// known.
		faceFragment = new MagicVideoFragment();
		faceFragment.setTitle(fromSource);
		faceFragment.setDressingItem(menuDetail);
		faceFragment.setModule(menuId);
	}

	private void showFragment(Fragment fragment) {
		try {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction beginTransaction = manager.beginTransaction();
			beginTransaction.replace(R.id.layout_fragment, fragment);
			beginTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String localImagePath;
	/**
	 * onStart runs on every return to the foreground; this flag keeps the thumbnail copy and face
	 * detection to the first start.
	 */
	private boolean imageReady;

	@Override
	protected void onStart() {
		super.onStart();
		if (!imageReady) {
			localImagePath = getIntent().getStringExtra("imagePath");
			Bitmap bitmap = ImageUtils.decodeThumbnail(localImagePath);
			// The source path is read first and the variable is then reused for the compressed
			// copy, which is what detection receives.
			localImagePath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
			ImageUtils.compressBitmapToFile(bitmap, localImagePath);
			playerFragment.detectFaceFromFile(localImagePath);
			imageReady = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getIntent() != null && getIntent().getExtras() != null) {
			outState.putString("itemId", getIntent().getStringExtra("itemId"));
			outState.putAll(getIntent().getExtras());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (R.id.common_left_button == v.getId()) {
			finish();
		} else if (R.id.common_right_button == v.getId()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	@Override
	public void onResult(String path, int videoWidth, int videoHeight) {
		if (isFinishing()) {
			return;
		}
		faceFragment.setVideoPath(path);
		faceFragment.setVideoWidth(videoWidth);
		faceFragment.setVideoHeight(videoHeight);
		faceFragment.setPreviewLayout(findViewById(R.id.layout_title));
		faceFragment.setMenuDetail(menuDetail);
		showFragment(faceFragment);
	}

	@Override
	public void onBackPressed() {
		// Finishes only when the video fragment exists and does not consume the back press itself.
		if (faceFragment != null && !faceFragment.handleBackPress())
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playerFragment != null)
			playerFragment.setResultListener(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the checker fragment, which handles it.
		if (playerFragment != null)
			playerFragment.onActivityResult(requestCode, resultCode, data);
	}
}
