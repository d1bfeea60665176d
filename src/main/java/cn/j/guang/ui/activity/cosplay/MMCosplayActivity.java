/*
 * Runs an AR sticker camera screen: it downloads a sticker package, shows the front camera in a
 * TextureView, and captures either a photo or a video that is handed to a result screen. Startup
 * wires the views and starts the download through ArCosplayHelper. setOutputPath then parses the
 * package and inserts the TextureView, and setSurfaceSize starts the preview and applies the
 * package. Recording follows the RoundStarProgressView callbacks, and mRecording blocks back
 * navigation and repeated starts until the result screen opens. Helper callbacks post their view
 * changes through runOnUiThread, so they can be called from any thread.
 */
package cn.j.guang.ui.activity.cosplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.helper.cosplay.controller.RecordingHost;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.helper.cosplay.record.ArLoader;
import cn.jalrevik.guang.ui.helper.cosplay.ArCosplayHelper;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;
import cn.j.guang.ui.view.RoundStarProgressView;
import cn.jalrevik.guang.utils.CosplayParamsParser;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.guang.ui.helper.cosplay.camera.CameraPreview;

import com.cmcm.adsdk.utils.PerferenceUtil;
import com.media.recorder.CameraSupport;
import com.media.encoder.MagicFrame;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MMCosplayActivity extends BaseActivity implements Camera.PreviewCallback, View.OnClickListener, RecordingHost
		, ArLoader.ArLoadListener,RoundStarProgressView.OnRecordListener {

	/**
	 * Views of the animated loading overlay; showLoading starts a rotation on the circle and both
	 * eyes, and hideLoading clears all three.
	 */
	private View																						mLoadingLayout , mLoadingCircle , mLoadingEyeLeft , mLoadingEyeRight ;

	// 预览
	private RoundStarProgressView        mRecord_btn;
	private TextView																					mTipsText , faceTipsText , refreshButton;
	private ImageView        mBack_btn;
	private TextureView																				mCameraView;
	private boolean																						mRecording;
	/**
	 * Start time of the current video; onRecordingStopped rejects recordings shorter than 2000 ms
	 * measured from this value.
	 */
	private long																						mRecordStart = System.currentTimeMillis();
	private ArCosplayHelper                                                                                 cameraHelper;
	private CameraPreview 															 		renderer;
	private SurfaceTexture surfaceTexture;
	private String																						videoPath;
	/**
	 * Kind of media stored at videoPath: 1 for an .mp4 video, 2 for a .jpg snapshot;
	 * openResultPage branches on it and forwards it as "type".
	 */
	private int																							recordType;
	private long downloadSize;
	/**
	 * True while the camera preview runs on surfaceTexture; onPause clears it so onResume knows to
	 * restart the preview.
	 */
	private boolean surfaceReady=false;
	private LinearLayout mMagicCanvas;
	private String downloadUrl;
	private int modelWidth,modelHeight;
	private String zipPath;
	private MenuDetailEntity menuDetail;
	/**
	 * Set at the start of onDestroy so late recording callbacks stop the pipeline or open the
	 * result page no more.
	 */
	private boolean destroyed;
	private String itemId;

	@Override
	protected void onPrepareLayout() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mm_cosplay);
		setSwipeBackEnable(false);
		// The missing microphone only raises a toast; the screen still opens.
		if (!CameraSupport.isMicAvailable()) {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.mic_unuse));
		}
	}

	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		downloadUrl = intent.getStringExtra("KEY_DOWN_LOAD_URL");
		downloadSize = intent.getLongExtra("KEY_DOWN_LOAD_SIZE", 0);
		menuDetail = (MenuDetailEntity) intent.getSerializableExtra("bean");

		if(menuDetail != null){
			itemId = menuDetail.itemId;
		}
		// The parent's result decides whether startup continues, so a missing "bean" extra only
		// leaves menuDetail and itemId null.
		return super.onPrepareGetIntent(intent);
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void onPrepareViews() {
		super.onPrepareViews();
		// Paired with recoverData in onDestroy, so the download manager is stopped only while this
		// screen lives.
		DownLoadManager.getInstance().stopDownLoad();
		// The temporary sticker directory is cleared here and again in onDestroy, so each visit
		// starts and ends with it empty.
		ImageUtils.clearDir("hers/ar_tiezhi_tmp");

		mRecord_btn = (RoundStarProgressView) findViewById(R.id.iv_record);
		mRecord_btn.setOnClickListener(this);
		mBack_btn = (ImageView) findViewById(R.id.iv_back);
		mTipsText = (TextView) findViewById(R.id.tv_tips);
		faceTipsText= (TextView) findViewById(R.id.tv_tips_face);
		mMagicCanvas = (LinearLayout)findViewById(R.id.layout_magic_canvas);
		// The TextureView is built in code and joins the layout only in setOutputPath, after the
		// package has parsed, so its surface cannot appear before zipPath is known.
		mCameraView = new TextureView(this);
		mRecord_btn.setOnRecordListener(this);
		mBack_btn.setOnClickListener(this);

		mLoadingLayout = findViewById(R.id.layout_loading);
		mLoadingCircle = findViewById(R.id.layout_loading_circle);
		mLoadingEyeLeft = findViewById(R.id.layout_loading_eyel);
		mLoadingEyeRight = findViewById(R.id.layout_loading_eyer);
		mLoadingLayout.setOnClickListener(this);
		refreshButton = (TextView) findViewById(R.id.tv_refresh);
		refreshButton.setOnClickListener(this);
		showLoading();
		adjustVolume();
		cameraHelper=new ArCosplayHelper(this);
		mCameraView.setSurfaceTextureListener(cameraHelper);
		// The loading overlay stays up until setOutputPath or setAudioPath hides it.
		cameraHelper.downloadTiezhi(downloadUrl,downloadSize);
	}

	@Override
	public void setSurfaceSize(SurfaceTexture surface, int width, int height) {
		this.surfaceTexture=surface;
		renderer=new CameraPreview(this);
		renderer.setPreviewCallback(this);
		renderer.startFrontPreview(surface);
		surfaceReady=true;
		// zipPath is already set here, because the TextureView is attached only after
		// setOutputPath stored it.
		cameraHelper.applyStickerPackage(zipPath);
	}

	public void adjustVolume(){
		AudioManager audiomanage = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Sets music volume to a third of the maximum with integer division; a maximum of 15 gives
		// 5.
		audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3, AudioManager.FLAG_PLAY_SOUND);
	}


	private void startLoadingAnimation(View v) {
		Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.mm_loading_rotate);
		anim.setInterpolator(new LinearInterpolator());
		v.startAnimation(anim);
	}

	private void showLoading() {
		mLoadingLayout.setVisibility(View.VISIBLE);
		startLoadingAnimation(mLoadingCircle);
		startLoadingAnimation(mLoadingEyeLeft);
		startLoadingAnimation(mLoadingEyeRight);
	}

	private void hideLoading() {
		mLoadingLayout.setVisibility(View.GONE);
		mLoadingCircle.clearAnimation();
		mLoadingEyeLeft.clearAnimation();
		mLoadingEyeRight.clearAnimation();
	}

	private void showRetry() {
		refreshButton.setClickable(true);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setText("矮油,出错了诶~重试");
		refreshButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ltj_bbb_jgy_shuxin, 0);
	}


	@Override
	public void onBackPressed() {
		// Back is ignored while recording, including the 500 ms wait before the result screen
		// opens for a video.
		if (mRecording) {
			return;
		}
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v == mBack_btn) {
			if (mRecording)
				return;
			finish();
		} else if (v == mRecord_btn) {
			if (!mRecording) {
				// A tap only registers this snapshot callback; the helper decides when to deliver
				// the captured frame.
				cameraHelper.setTaskListener(new RenderTarget.BitmapCallback(){
					@Override
					public void onCaptured(Bitmap snapshot) {
						Matrix m = new Matrix();
						// Mirrors the snapshot top to bottom before saving; the flipped copy is a
						// new bitmap, so the source is recycled right after.
						m.preScale(1, -1);
						int w=snapshot.getWidth();
						int h=snapshot.getHeight();
						Bitmap bitmap = Bitmap.createBitmap(snapshot,0, 0, w, h, m, false);
						snapshot.recycle();
						videoPath = ImageUtils.getFilePath("hers/ar_video_cache", System.currentTimeMillis() + ".jpg");
						recordType = 2;
						ImageUtils.saveBitmap(bitmap,videoPath);
						bitmap.recycle();
						// The result screen is opened through runOnUiThread because the callback
						// may arrive on another thread.
						runOnUiThread(new Runnable(){
							public void run(){
								openResultPage();
							}
						});

					}
				});
			}

		}else if (v == refreshButton){
			// Hides the retry button and reruns the same download with the original URL and size.
			refreshButton.setVisibility(View.GONE);
			showLoading();
			cameraHelper.downloadTiezhi(downloadUrl,downloadSize);
		}
	}
	

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// The beginner tip shows on the first three recordings counted by startRecord, and only on
		// API 18 or higher, the level startRecord needs.
		if(PerferenceUtil.getInt("KEY_HAS_RECORD", 0) < 3  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			//新手提示
			mTipsText.setVisibility(View.VISIBLE);
		}else{
			mTipsText.setVisibility(View.GONE);
		}

		try {
			// renderer is null until setSurfaceSize first runs, so only a return after onPause
			// restarts the preview here, reusing the saved surface.
			if(!surfaceReady){
				if(renderer!=null){
					renderer.switchPreview(surfaceTexture);
					surfaceReady=true;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			renderer.stopPreview();
			surfaceReady=false;
			if (mRecording) {
				stopRecord();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		DownLoadManager.getInstance().recoverData();
		ImageUtils.clearDir("hers/ar_tiezhi_tmp");
		
		try {
			// Flagged before anything is stopped, so callbacks fired by stopRecord see the screen
			// as gone.
			destroyed=true;
			renderer.stopPreview();
			cameraHelper.clearRenderer();
			mRecord_btn.stopProgress();

			if (mRecording) {
				stopRecord();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startRecord() {
		// Counts every attempt, even on API levels below 18 where recording is refused, which also
		// retires the tip sooner.
		PerferenceUtil.putInt("KEY_HAS_RECORD", PerferenceUtil.getInt("KEY_HAS_RECORD", 0) + 1);
		mTipsText.setVisibility(View.GONE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){

			if (!mRecording) {
				mRecording=true;
				videoPath = ImageUtils.getFilePath("hers/ar_video_cache", System.currentTimeMillis() + ".mp4");
				recordType = 1;
				int viewW=480;
				// Output width is fixed at 480 and height follows the view's aspect, rounded up to
				// even: a 1080x1623 view gives 721, bumped to 722.
				int viewH=(int) (viewW / ((float) mCameraView.getWidth() / mCameraView.getHeight()));
				if(viewH % 2 != 0){
					viewH = viewH + 1;
				}
				try {
					cameraHelper.startPipeline(viewW,viewH,videoPath,this);
				} 
				catch (Exception e) {
					// A failed start clears mRecording, but the timestamp and listener below are
					// still reset.
					mRecording=false;
					ToastUtils.showToast(this, getString(R.string.android_record_error));
					e.printStackTrace();
				}
				mRecordStart = System.currentTimeMillis();
				resetRecordListener();
			}
			
		}
		else{
			ToastUtils.showToast(this, getString(R.string.android_not_support));
		}

	}

	public void stopRecord() {
		if(cameraHelper != null){
			cameraHelper.stopPipeline();
		}
	}

	private void openResultPage() {
		// Reuses the launching intent, so its extras, such as the download URL and "bean", travel
		// to the result screen as well.
		final Intent intent = getIntent();
		intent.setClass(this, ResultCosplayActivity.class);
		intent.putExtra("INTENT_PARA_FROM", 2);
		intent.putExtra("mediaUrl", videoPath);
		intent.putExtra("type", recordType);
		intent.putExtra("exi_width", getPreviewWidth());
		intent.putExtra("exi_height", getPreviewHeight());
		intent.putExtra("request_from", "mdressing");
		if (recordType == 2) {
			startActivityForResult(intent, 100);
		}else{
			// Videos open after 500 ms, and mRecording is cleared only then, so back and a new
			// recording stay blocked until the page starts.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				public void run(){
					mRecording=false;
					startActivityForResult(intent, 100);
				}
				
			},500);
			
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the result screen is passed up and this screen closes.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		// A result of 200 for request 4 carries picked image paths; only the first one goes to the
		// photo editor.
		if(resultCode == 200 && requestCode == 4){
			ArrayList<String> images = data.getStringArrayListExtra("loadimagepath");
			if(!StringFormatUtils.isListEmpty(images)){
				openPhotoEditor(images.get(0));
			}
		}
		
	}

	private void resetRecordListener() {
		mRecord_btn.setOnRecordListener(this);
	}

	@Override
	public void onRecordEnd() {
		// Ends the pipeline only if recording is active and the screen still exists.
		if (mRecording) {
			if(!destroyed){
				stopRecord();
			}
		}
	}

	@Override
	public void onRecordStart() {
		this.startRecord();
	}

	@Override
	public void onRecordingStopped(MagicFrame frame, String path) {
		// Acts only on every second call: the counter resets when it passes 1, so the first call
		// of each pair is ignored.
		frameCount++;
		
		if(frameCount > 1){
			frameCount = 0;
			if(!destroyed){
				// Recordings under two seconds are dropped with a toast instead of opening the
				// result page.
				if(System.currentTimeMillis() - mRecordStart < 2000){
					mRecording = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showToast(getContext(), getString(R.string.record_time_short));
						}
					});
					
					return;
				}
				openResultPage();
			}
		}
		
	}
	private int frameCount;

	@Override
	public void setParameter(String key, int value) {
	}

	@SuppressLint("NewApi")
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Passes the frame with renderer.canSwitch(), then returns the byte array to the camera's
		// callback buffer queue for reuse.
		cameraHelper.onPreviewFrame(data, camera,renderer.canSwitch());
		camera.addCallbackBuffer(data);
	}

	@Override
	public void setOutputPath(String path) {
		zipPath = path;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				dismissLoadingDialog();
				// A null model means the package could not be read, so the retry button is shown
				// and the view is left unattached.
				final MakeupModel result = CosplayParamsParser.loadFittingModel(zipPath);
				if (null == result) {
					showRetry();
					return;
				}
				modelWidth = result.width;
				modelHeight = result.height;
				// The view spans the screen width with the model's aspect: a 720x960 model on a
				// 1080-wide screen gives a 1080x1440 view.
				float ratio = (float)modelWidth/(float)modelHeight;
				float width=ScreenUtils.getScreenWidth();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)width,(int)(width/ratio));
				mMagicCanvas.removeView(mCameraView);
				// Removing first lets a later call re-insert the same view at child index 1
				// without a duplicate-parent error.
				mMagicCanvas.addView(mCameraView, 1, lp);
				// The top strip of the canvas is hidden for portrait models and shown when the
				// width is at least the height.
				findViewById(R.id.layout_magic_canvas_top).setVisibility(modelWidth < modelHeight ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public void setAudioPath(String path) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				dismissLoadingDialog();
				// Treated as a failed load: the overlay goes away and the retry button appears.
				showRetry();
			}
		});
	}

	
	@Override
	public int getPreviewWidth() {
		// Returns the TextureView's laid-out size, which is 0 until the view has been attached and
		// measured.
		return mCameraView.getWidth();
	}

	@Override
	public int getPreviewHeight() {
		return mCameraView.getHeight();
	}

	@Override
	public SurfaceTexture getSurfaceTexture() {
		return mCameraView.getSurfaceTexture();
	}

	@Override
	public void setOrientation(int orientation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(faceTipsText != null){
					// Shows the no-face tip only when it is hidden, so repeated calls do not reset
					// its text.
					if(!faceTipsText.isShown()){
						faceTipsText.setVisibility(View.VISIBLE);
						faceTipsText.setText(R.string.mm_tips_no_face);
					}
				}
			}
		});
	}

	@Override
	public void release() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(faceTipsText != null){
					// Hides the tip with INVISIBLE rather than GONE, so the layout keeps its
					// space.
					if(faceTipsText.isShown()){
						faceTipsText.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void stopPreview() {
	}

	@Override
	public void onRecordingStarted(MagicFrame originFrame, RenderTarget target) {
		
	}

	
	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}

	public void onClickSelctPhotoView(View v){
		if(!TextUtils.isEmpty(zipPath)){//保证有贴纸资源才去请求额
			if(menuDetail!=null){
				// Reports the menu click with the menu, type and item ids before the photo picker
				// opens.
				StatsRecorder.sendMenuClick("mdressing", menuDetail.menuId, ""+menuDetail.typeId
						, menuDetail.itemId, "file_"+menuDetail.menuId+"_"+menuDetail.itemId, ActionFrom.Dressing);
				SelectPhotoActivity.startForResult(this, 1);
			}
		}
	}
	
	private void openPhotoEditor(String photoPath){
		// Works only with both a photo and a parsed package; the Bundle carries the photo, zip
		// path and model size.
		if(!TextUtils.isEmpty(photoPath)&&!TextUtils.isEmpty(zipPath)){
			Bundle tb = new Bundle();
			tb.putString("tsmmphto_photo", photoPath);
			tb.putString("tsmmphto_zip", zipPath);
			tb.putInt("tsmmphto_width", modelWidth);
			tb.putInt("tsmmphto_height", modelHeight);
			
			Intent in = getIntent();
			// Redirects the launching intent, so the editor also receives the original extras next
			// to "tb".
			in.setClass(this, MMPhotoActivity.class);
			in.putExtra("tb", tb);
			startActivity(in);
		}
	}

}
