/*
 * Guide screen shown before the album home. It loads the image from the "preUrl" extra into a
 * photo view and hides the loading view when the load finishes or fails. A tap on the photo or on
 * the skip control, or a five-second timer, opens MakeAlbumHomeActivity with the same extras and
 * closes the guide. The timer is cancelled on pause and on finish, and it restarts from five
 * seconds on each resume.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class MakeAlbumGuideActivity extends BaseActivity implements View.OnClickListener {

	private View jumpNextView;
	private View backView;
	private String preUrl;
	private SimpleDraweeView photoView;
	private View loadingView;
	private Handler handler;
	/**
	 * Goes through onClick with jumpNextView, so the timed jump takes the same path as a manual
	 * skip.
	 */
	private Runnable autoJumpTask = new Runnable() {
		@Override
		public void run() {
			onClick(jumpNextView);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restoring extras before super.onCreate lets onPrepareViews read "preUrl" again after
		// recreation.
		if (savedInstanceState != null) {
			Intent intent = getIntent();
			if (intent == null) {
				intent = new Intent();
			}
			setIntent(intent);
			intent.putExtras(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_makealbum_guide);
	}

	@Override
	protected void onPrepareViews() {
		handler = new Handler();
		photoView = (SimpleDraweeView) findViewById(R.id.iv_photo_show);
		loadingView = findViewById(R.id.layout_loading);
		backView = findViewById(R.id.tv_back);
		jumpNextView = findViewById(R.id.tv_jump_next);
		backView.setOnClickListener(this);
		backView.setVisibility(View.GONE);
		jumpNextView.setVisibility(View.VISIBLE);
		jumpNextView.setOnClickListener(this);

		loadingView.setVisibility(View.GONE);
		photoView.setVisibility(View.VISIBLE);
		preUrl = getIntent().getStringExtra("preUrl");
		ImageLoader.bindController(preUrl, photoView, new ControllerListener() {

			@Override
			public void onSubmit(String id, Object info) {

			}

			@Override
			public void onFinalImageSet(String id, Object info, Animatable animatable) {
				loadingView.setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onRelease(String id) {

			}

			@Override
			public void onIntermediateImageFailed(String id, Throwable throwable) {
				// Each failure callback shows a toast and hides the loading view, leaving the
				// photo view visible.
				DialogUtils.showToast("数据加载失败！");
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onIntermediateImageSet(String id, Object info) {

			}

			@Override
			public void onFailure(String id, Throwable throwable) {
				DialogUtils.showToast("数据加载失败！");
				loadingView.setVisibility(View.GONE);
			}

		});
		// jump to the next page automatically after five seconds
		handler.postDelayed(autoJumpTask, 5000);
		photoView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing before posting keeps a single pending jump, counted again from the moment of
		// resume.
		handler.removeCallbacks(autoJumpTask);
		handler.postDelayed(autoJumpTask, 5000);
	}

	@Override
	protected void onPause() {
		// Cancelled while the screen is not in front, so the guide never jumps away in the
		// background.
		handler.removeCallbacks(autoJumpTask);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getIntent() != null && getIntent().getExtras() != null) {
			outState.putAll(getIntent().getExtras());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if (v == jumpNextView || v == photoView) {
			Intent intent = new Intent(this, MakeAlbumHomeActivity.class);
			// All incoming extras are passed on, so the home screen gets the same itemId and lead.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			finish();
		} else if (v == backView) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Clears any pending jump so the task cannot fire after the guide has closed.
		handler.removeCallbacks(autoJumpTask);
	}
}
