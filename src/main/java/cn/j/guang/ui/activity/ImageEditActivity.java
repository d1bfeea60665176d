/*
 * Lets the user edit one image out of a list of LvjingImageEntity objects and hands the whole list
 * back to the caller with result code 200. The static starters pack the list, the position and
 * flags into extras, and onPrepareGetIntent reads them back. onPrepareProperties prepares the
 * entity on a worker thread, and the main-thread handler then loads the preview and sizes the
 * watermark overlay to match. setMode switches between the main screen and the three edit panels,
 * and confirm, handleBack and resetEditor return to it. These steps share currentEntity, entities,
 * watermarkPending and the fragment's selectedPosition/initialPosition.
 */
package cn.j.guang.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.fragment.post.ImageOptionsFragment;
import cn.zendador.ui.helper.WatermarkTask;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.j.guang.ui.view.SingleTouchView;
import cn.j.guang.ui.view.post.LargeDraweeView;
import cn.j.guang.ui.view.text.TextViewPlus;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.post.LvjingImageEntity;

import com.facebook.drawee.controller.BaseControllerListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageEditActivity extends BaseActivity implements View.OnClickListener, ImageOptionsFragment.OptionsListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setNonSupportSwipeBack();

		super.onCreate(savedInstanceState);
	}

	/**
	 * The extra keys must match those read in onPrepareGetIntent. from must be an Activity,
	 * because it is cast before startActivityForResult is called.
	 */
	public static void start(Context from, ArrayList<LvjingImageEntity> data, int position, boolean filterOnly, int callbackCode)
	{
		Intent intent = new Intent(from, ImageEditActivity.class);
		intent.putExtra("pos", position);
		intent.putExtra("lvjingOnly", filterOnly);
		intent.putExtra("lvjingimgentitylist", data);
		((Activity) from).startActivityForResult(intent, callbackCode);
	}

	/**
	 * Same extras as start, but the result is delivered to the fragment's onActivityResult rather
	 * than the host activity's.
	 */
	public static void startFromFragment(Fragment from, ArrayList<LvjingImageEntity> data, int position, boolean filterOnly, int callbackCode)
	{
		Intent intent = new Intent(from.getActivity(), ImageEditActivity.class);
		intent.putExtra("pos", position);
		intent.putExtra("lvjingOnly", filterOnly);
		intent.putExtra("lvjingimgentitylist", data);
		from.startActivityForResult(intent, callbackCode);
	}
	
	/**
	 * Wraps one path in a one-element list with an empty second argument and forces lvjingOnly, so
	 * the screen opens straight into MODE_LVJING. isFromCamera makes onPrepareViews relabel the
	 * close and confirm buttons.
	 */
	public static void startFromCamera(Context from, String imagePath, int callbackCode)
	{
		Intent intent = new Intent(from, ImageEditActivity.class);
		ArrayList<LvjingImageEntity> data = new ArrayList<LvjingImageEntity>();
		data.add(new LvjingImageEntity(imagePath, ""));
		intent.putExtra("lvjingimgentitylist", data);
		intent.putExtra("pos", 0);
		intent.putExtra("isFromCamera", true);
		intent.putExtra("lvjingOnly", true);
		((Activity) from).startActivityForResult(intent, callbackCode);
	}

	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		super.onPrepareGetIntent(intent);
		entities = (ArrayList<LvjingImageEntity>) intent.getSerializableExtra("lvjingimgentitylist");
		position = intent.getIntExtra("pos", 0);
		filterOnly = intent.getBooleanExtra("lvjingOnly", false);
		fromCamera = intent.getBooleanExtra("isFromCamera", false);
		// A null list or a position past the end ends the activity before any view is built.
		// Returning false tells the base class that setup stopped here.
		if (entities == null || position >= entities.size()) {
			finish();
			return false;
		}
		currentEntity = entities.get(position);
		return true;
	}

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_post_img_deal);
	}

	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}

	@Override
	protected void onPrepareViews() {
		// Must run before setMode or resetEditor can be used, since both touch backButton,
		// doneText and titleView.
		initTopBar();

		confirmText = (TextView) findViewById(R.id.img_deal_iv_confirm);
		confirmText.setOnClickListener(this);
		closeText = (TextView) findViewById(R.id.img_deal_iv_close);
		closeText.setOnClickListener(this);
		deleteText = (TextView) findViewById(R.id.img_deal_tv_shanchu);
		deleteText.setOnClickListener(this);
		beautifyText = (TextView) findViewById(R.id.img_deal_tv_meiyan);
		filterText = (TextView) findViewById(R.id.img_deal_tv_lvjing);
		watermarkText = (TextView) findViewById(R.id.img_deal_tv_shuiyin);

		bottomButtons = (ViewGroup) findViewById(R.id.img_deal_layout_bottom_btn);
		confirmLayout = (ViewGroup) findViewById(R.id.img_deal_layout_confirm);
		watermarkLayout = (ViewGroup) findViewById(R.id.img_deal_layout_shuiyin);
		watermarkCheckBox = (CheckBox) findViewById(R.id.img_deal_ck_shuiyin);
		// While the progress bar is visible, taps leave watermarkChecked at its old value even
		// though the box itself still toggles.
		watermarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (progressBar.isShown())
					return;
				watermarkChecked = isChecked;
			}
		});
		previewView = (LargeDraweeView) findViewById(R.id.img_deal_iv_preview);
		mainLayout = (RelativeLayout) findViewById(R.id.img_detail_main_rl);
		touchNothingLayout = (RelativeLayout) findViewById(R.id.shuiyin_touch_noting_rl);
		touchLayout = (RelativeLayout) findViewById(R.id.shuiyin_touch_rl);
		watermarkTouchView = (SingleTouchView) findViewById(R.id.shuiyin_touch_view);
		progressBar = (LinearLayout) findViewById(R.id.probar);
		// The fragment shares this activity's handler, listener and preview views. That is how its
		// results come back as handler messages and onPositionSelected calls.
		optionsFragment = (ImageOptionsFragment) getSupportFragmentManager().findFragmentById(R.id.img_deal_lvjing_fragment);
		optionsFragment.setRootVisibility(View.GONE);
		optionsFragment.setHandler(handler);
		optionsFragment.setPositionListener(this);
		optionsFragment.setViews(previewView, progressBar, mainLayout);
		if (fromCamera) {
			closeText.setText(getString(R.string.post_takephoto_retry));
			closeText.setBackgroundResource(0);
			ViewGroup.LayoutParams confirmParam = confirmText.getLayoutParams();
			confirmParam.width = ActivityUtils.dipToPx(this, 90);
			confirmText.setLayoutParams(confirmParam);
			confirmText.setText(getString(R.string.post_takephoto_use));
			confirmText.setBackgroundResource(0);
		}
		
		// In filter-only mode the main screen is skipped and the MODE_LVJING panel opens at once.
		if (filterOnly) {
			setMode(MODE_LVJING);
		}
	}

	@Override
	protected void onPrepareProperties() {
		// 默认值
		watermarkEnabled = PostEditActivity.isAnonymous;

		if (currentEntity != null) {
			// Restores an earlier watermark by finding the entry with the same id and selecting
			// that index in the fragment. For example, if entry 3 matches, both positions become
			// 3, and message 6 later applies entry 3 to the touch view. showWatermark with false
			// only marks the watermark pending; nothing is drawn yet.
			if (currentEntity.hasShuiyin && !TextUtils.isEmpty(currentEntity.id)) {
				ArrayList<LvjingPerformance> data = LvjingPerformance.getShuiyinLvjingData();
				int n = data.size();
				for (int i = 0; i < n; i++) {
					LvjingPerformance item = data.get(i);
					if (TextUtils.isEmpty(item.id))
						continue;
					if (item.id.equals(currentEntity.id)) {
						showWatermark(item, false);
						optionsFragment.selectedPosition = i;
						optionsFragment.initialPosition = i;
						break;
					}
				}
			} else {
				touchLayout.setVisibility(View.INVISIBLE);
			}
			// Moves the saved watermark path into current_shuiyin_img_path. handleBack copies it
			// back, so leaving without handleBack leaves shuiyin_img_path null.
			transferImagePath();
			imagePath = FileUtils.toFileUrl(currentEntity.getPreferedPath());
			progressBar.setVisibility(View.VISIBLE);
			// prepare runs off the main thread with the progress bar showing. Message 2 then
			// returns control to the handler, which was created on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					currentEntity.prepare();
					handler.sendEmptyMessage(2);
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_deal_iv_back:
			// 左上角未编辑之前，返回图片、水印是否合并在handleBack中处理
			handleBack();
			break;
		case R.id.right_done_tv:
			// 完成按钮
			handleBack();
			break;
		case R.id.img_deal_iv_close:
			// While work is in progress the close tap is ignored. In filter-only mode close
			// finishes without calling returnResult; otherwise it drops back to the main screen.
			if (progressBar.isShown())
				return;
			if (filterOnly) {
				finish();
				return;
			}
			resetEditor();
			break;
		case R.id.img_deal_iv_confirm:
			// Ignored while the progress bar is visible, so a second confirm cannot start while a
			// merge or task is still running.
			if (progressBar.isShown())
				return;
			confirm();
			break;
		case R.id.img_deal_tv_shuiyin:
			if (isImageSupported())
				setMode(MODE_SHUIYIN);
			break;
		case R.id.img_deal_tv_lvjing:
			
			if (isImageSupported())
			setMode(MODE_LVJING);
			
			break;
		case R.id.img_deal_tv_meiyan:
			if (isImageSupported())
				setMode(MODE_MEIYAN);
			break;
		// Deleting only sets a flag and returns the full list, so the caller sees which entry was
		// deleted.
		case R.id.img_deal_tv_shanchu:
			currentEntity.deleted = true;
			entities.set(position, currentEntity);
			returnResult();
			finish();
			EventReporter.reportEvent(JcnApplication.getInstance(), "pic_delete"); //删除
			break;
		}
	}

	/**
	 * Checks origin_img_path rather than the preferred path. Unsupported files show a toast, and
	 * the edit mode does not open.
	 */
	private boolean isImageSupported() {
		if (ImageUtils.isImageFile(currentEntity.origin_img_path)) {
			return true;
		} else {
			showToast(getString(R.string.image_edit_unsupport_tip));
			return false;
		}
	}
	
	/**
	 * When mode is 0, as before any setMode call, no case matches and confirm does nothing.
	 */
	private void confirm() {
		switch (mode) {
		case MODE_MEIYAN:
		case MODE_LVJING:
			// Filter and beautify results are applied by the fragment, which is given the handler
			// to report back through.
			optionsFragment.refreshEntities(handler);
			break;
		case MODE_SHUIYIN:
			// The progress bar is shown only if the entity already had a watermark. Whichever
			// handler message arrives next hides it again.
			if(currentEntity.hasShuiyin) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			// 保存水印id，下次打开页面，恢复上次使用
			final int currentPosition = position;
			// Remembers the chosen entry's id for the next visit. selectedPosition must be a valid
			// index into getShuiyinLvjingData.
			PrefUtils.put("last_shuiyin_id", LvjingPerformance.getShuiyinLvjingData().get(optionsFragment.selectedPosition).id);
			
			// watermarkChecked starts false, so the WatermarkTask path only runs after the
			// checkbox has been ticked. Index 0 in the list means "no watermark".
			if (watermarkChecked) {
				if (optionsFragment.selectedPosition == 0) {
					currentEntity.hasShuiyin = false;
				} else {
					currentEntity.hasShuiyin = true;
					saveWatermark();
				}
				WatermarkTask task = new WatermarkTask(this, entities, currentPosition, true, watermarkEnabled, handler);
				JcnApplication.getExecutor().submit(task);
			} else {
				// Without the checkbox, the geometry is saved and message 1 is posted directly
				// with true. Message 1 then merges the watermark, or cancels it if index 0 is
				// selected.
				saveWatermark();
				Message notifyMsg = handler.obtainMessage(1);
				notifyMsg.obj = true;
				notifyMsg.sendToTarget();
			}
			
			if(currentEntity.hasShuiyin) {
				EventReporter.reportEventType(JcnApplication.getInstance(), "pic_watermark", "confirm");
			}
		}
	}

	/**
	 * 保存水印的缩放、角度与位置，供下次恢复
	 */
	private void saveWatermark() {
		// Converts the on-screen watermark into source-image pixels. Example: a 1080 px source in
		// a 540 px overlay gives a ratio of 2. A view scale of 0.8 becomes 1.6, which is under 2,
		// so the captured bitmap is scaled by 2.
		int previewViewWidth = touchLayout.getWidth(); // 原图片控件显示宽度
		Bitmap sourceImage = BitmapFactory.decodeFile(currentEntity.getPreferedPath());
		if (sourceImage == null)
			return;
		int sourceImageWidth = sourceImage.getWidth();
		float drawScaleScale = sourceImageWidth / (float) previewViewWidth;
		float watermarkBitmapScale = watermarkTouchView.getImageScale() * drawScaleScale;

		Bitmap watermarkImg = captureView(watermarkTouchView);
		// At 2 or above the ratio is reset to 1 and the stored scale is capped at 2, so the
		// capture stays at view size.
		if (watermarkBitmapScale < 2) {
			watermarkImg = ImageUtils.scaleBitmap(watermarkImg, drawScaleScale);
		} else {
			drawScaleScale = 1;
			watermarkBitmapScale = 2;
		}

		// 取原BitmapScale默认为1，图片显示放大后按比例计算
		int drawBitmapX = (int) ((touchLayout.getWidth() - watermarkTouchView.getRight()) * drawScaleScale);
		int drawBitmapY = (int) ((touchLayout.getHeight() - watermarkTouchView.getBottom()) * drawScaleScale);
		// 保存缩放、角度属性值
		PrefUtils.put("last_shuiyin_scale", Float.valueOf(watermarkBitmapScale));
		PrefUtils.put("last_shuiyin_degree", Float.valueOf(watermarkTouchView.getImageDegree()));
		PrefUtils.put("last_shuiyin_src_width", Integer.valueOf(sourceImageWidth));
		PrefUtils.put("last_shuiyin_src_height", Integer.valueOf(sourceImage.getHeight()));
		PrefUtils.put("last_shuiyin_center_x", Integer.valueOf(sourceImage.getWidth() - watermarkImg.getWidth() / 2 - drawBitmapX));
		PrefUtils.put("last_shuiyin_center_y", Integer.valueOf(sourceImage.getHeight() - watermarkImg.getHeight() / 2 - drawBitmapY));
	}

	/**
	 * Arbitrary distinct codes for the three edit panels. The mode field defaults to 0, which
	 * matches none of them.
	 */
	private static final int MODE_MEIYAN = 10;
	private static final int MODE_LVJING = 20;
	private static final int MODE_SHUIYIN = 30;

	/**
	 * Every edit mode hides the top-bar controls and the bottom buttons and shows the confirm bar
	 * and fragment. Only MODE_SHUIYIN also shows watermarkLayout and makes the touch view
	 * editable. mode is stored even if the value matches no case.
	 */
	private void setMode(int mode) {
		switch (mode) {
		case MODE_MEIYAN:
			touchLayout.setVisibility(View.INVISIBLE);
			watermarkTouchView.setEditable(false);
			backButton.setVisibility(View.GONE);
			doneText.setVisibility(View.GONE);
			bottomButtons.setVisibility(View.GONE);
			watermarkLayout.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.image_edit_onekey_beautify), R.drawable.ltj_bianjtp_meiyan_bai);
			optionsFragment.setRootVisibility(View.VISIBLE);
			optionsFragment.setData(entities, position, LvjingImageEntity.TYPE_MEIYAN);
			setLayoutMargins(false);
			EventReporter.reportEventType(JcnApplication.getInstance(), "pic_onekeybeauty", "open"); //美颜
			break;
		case MODE_LVJING:
			touchLayout.setVisibility(View.INVISIBLE);
			watermarkTouchView.setEditable(false);
			backButton.setVisibility(View.GONE);
			doneText.setVisibility(View.GONE);
			bottomButtons.setVisibility(View.GONE);
			watermarkLayout.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.image_edit_lvjing), R.drawable.ltj_bianjtp_lvjing_bai);
			optionsFragment.setRootVisibility(View.VISIBLE);
			optionsFragment.setData(entities, position, LvjingImageEntity.TYPE_DEFAULT);
			setLayoutMargins(false);
			HashMap<String, String> tempMap = new HashMap<String, String>();
			tempMap.put("type", "open"); //滤镜列表打开
			EventReporter.reportEventWithParams(JcnApplication.getInstance(), "pic_filter", tempMap);
			break;
		case MODE_SHUIYIN:
			// Cleared so that the next onPositionSelected registers a fresh layout listener
			// instead of restoring at once.
			layoutListenerAdded = false;
			touchLayout.setVisibility(View.INVISIBLE);
			EventReporter.reportEventType(JcnApplication.getInstance(), "pic_watermark", "open"); //水印列表打开
			watermarkTouchView.setEditable(true);
			backButton.setVisibility(View.GONE);
			doneText.setVisibility(View.GONE);
			bottomButtons.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.VISIBLE);
			watermarkLayout.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.image_edit_watermark), R.drawable.ltj_bianjtp_shuiyin_bai);
			optionsFragment.setRootVisibility(View.VISIBLE);
			optionsFragment.setData(entities, position, LvjingImageEntity.TYPE_SHUIYIN);
			setLayoutMargins(false);
			break;
		}
		this.mode = mode;
	}

	private void setTitle(String title, int drawableResource) {
		titleView.setText(title);
		titleView.setDrawableLeft(getResources().getDrawable(drawableResource));
		titleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Only one LayoutParams object, taken from touchNothingLayout, is changed and then set on both
	 * views, so they always share margins. Edit modes inset them 10dp at each side and 144dp at
	 * the bottom; true removes the inset.
	 */
	private void setLayoutMargins(boolean origin) {
		RelativeLayout.LayoutParams paramsRl = (RelativeLayout.LayoutParams) touchNothingLayout.getLayoutParams();
		if (origin) {
			// 恢复顶部底部栏
			paramsRl.setMargins(0, 0, 0, 0);

		} else {
			// 隐藏顶部底部栏
			paramsRl.setMargins(ActivityUtils.dipToPx(this, 10), 0, ActivityUtils.dipToPx(this, 10), ActivityUtils.dipToPx(this, 144));

		}
		previewView.setLayoutParams(paramsRl);
		touchNothingLayout.setLayoutParams(paramsRl);
	}

	/**
	 * Every message hides the progress bar before its case runs. Code 0 carries a refreshed entity
	 * list, 1 a Boolean confirm result, 2 means the entity is prepared, and 6 means the preview
	 * image is ready.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// The list is replaced by the one in the message, so currentEntity must be picked
				// again from it at the same position.
				entities = (ArrayList<LvjingImageEntity>) msg.obj;
				currentEntity = entities.get(position);
				if (filterOnly) {
					returnResult();
					finish();
				} else {
					resetEditor();
				}
				break;
			case 1:
				// Index 0 means the watermark was removed: the entity is told, pending is cleared
				// and the path is dropped. Any other index is committed by syncing initialPosition
				// and merging into the image.
				if ((Boolean) msg.obj && optionsFragment.isAdded()) {
					if (optionsFragment.selectedPosition == 0) {
						currentEntity.onShuiyinCanceled();
						watermarkPending = false;
						optionsFragment.initialPosition = optionsFragment.selectedPosition;
						resetEditor();
						currentEntity.current_shuiyin_img_path = null;
					} else {
						optionsFragment.initialPosition = optionsFragment.selectedPosition;
						mergeWatermark(false);
					}
				}
				break;
			case 2:
				// The mode buttons only get click listeners once the final image is set. Until
				// then beautify, filter and watermark taps do nothing.
				ImageLoader.bindController(imagePath, previewView, true, new BaseControllerListener() {

					@Override
					public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
						Message msg1 = new Message();
						msg1.what = 6;
						msg1.obj = false;
						handler.sendMessage(msg1);

						beautifyText.setOnClickListener(ImageEditActivity.this);
						filterText.setOnClickListener(ImageEditActivity.this);
						watermarkText.setOnClickListener(ImageEditActivity.this);

						progressBar.setVisibility(View.GONE);
						// handleBack only merges a pending watermark once this flag is true.
						imageLoaded = true;
					}
				});
				break;
			case 6:
				boolean animate = (Boolean) msg.obj;

				// initialPosition 0 means no watermark is committed, so the touch view keeps its
				// current content.
				if (optionsFragment.initialPosition > 0) {
					// 手动水印
					LvjingPerformance performance = LvjingPerformance.getShuiyinLvjingData()
							.get(optionsFragment.initialPosition);
					applyWatermark(performance);
				}
				setupWatermarkLayout(animate);
				break;
			}
		}

	};

	/**
	 * Sizes the overlay to the image's aspect ratio inside the preview. Example: a 1080x1500
	 * preview and a 3000x2000 image give 1080/3000*2000 = 720, so the overlay is 1080x720. If the
	 * preview has no height yet, nothing is changed or registered.
	 */
	private void setupWatermarkLayout(boolean animate) {
		Bitmap bitmap = BitmapFactory.decodeFile(currentEntity.getPreferedPath());
		int maxHeight = previewView.getHeight();
		int maxWidth = previewView.getWidth();
		if (maxHeight > 0) {
			RelativeLayout.LayoutParams touchParams = (RelativeLayout.LayoutParams) touchLayout.getLayoutParams();
			if (bitmap != null) {
				int imageHeight = bitmap.getHeight();
				int imageWidth = bitmap.getWidth();
				if ((maxHeight / (float) maxWidth) > (imageHeight / (float) imageWidth)) {
					touchParams.width = maxWidth;
					touchParams.height = (int) ((maxWidth / (float) imageWidth) * imageHeight);
				} else {
					touchParams.width = (int) ((maxHeight / (float) imageHeight) * imageWidth);
					touchParams.height = maxHeight;
				}
				layoutWidth = touchParams.width;
				layoutHeight = touchParams.height;
			}

			touchLayout.setLayoutParams(touchParams);
			// One listener instance is reused. It removes itself after its first layout pass, so
			// each call restores once.
			if (layoutListener == null) {
				layoutListener = new LayoutListener();
			}
			layoutListener.setAnimate(animate);
			touchLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * imageResource 0 means the entry has no image, so the overlay stays hidden. animate true
	 * applies the entry now and shows it editable. false only marks it pending, and
	 * restoreWatermark makes it visible later.
	 */
	private void showWatermark(LvjingPerformance item, boolean animate) {
		touchLayout.setVisibility(View.INVISIBLE);
		if (item.imageResource == 0)
			return;
		if (animate) {
			this.applyWatermark(item);
			watermarkTouchView.setEditable(true);
			touchLayout.setVisibility(View.VISIBLE);
		} else {
			watermarkPending = true;
		}
	}

	/**
	 * The text comes from getAnonymousName with watermarkEnabled. The entry's start offsets are
	 * divided by 3 before the dp-to-px conversion, and the text width is fixed at 430dp.
	 */
	private void applyWatermark(LvjingPerformance item) {
		String text = StringFormatUtils.getAnonymousName(this, watermarkEnabled);
		watermarkTouchView.setTextColor(getResources().getColor(item.textColor));
		watermarkTouchView.setText(text, ActivityUtils.dipToPx(JcnApplication.getInstance(), item.startX / 3),
				ActivityUtils.dipToPx(JcnApplication.getInstance(), item.startY / 3),
				ActivityUtils.dipToPx(JcnApplication.getInstance(), 430), item.textMid);
		watermarkTouchView.setImageResource(item.imageResource);
	}

	/**
	 * A one-shot listener. It waits for the overlay's new size to be laid out, restores the
	 * watermark with the chosen animate flag, and then unregisters the shared instance.
	 */
	class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private boolean animate;

		public void setAnimate(boolean animate) {
			this.animate = animate;
		}

		@Override
		public void onGlobalLayout() {
			restoreWatermark(animate);
			if (layoutListener != null) {
				touchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			}
		}
	}

	/**
	 * 恢复水印最后一次调整数据
	 */
	private void restoreWatermark(boolean animate) {
		// The original copy is decoded once and kept until onDestroy, which recycles it.
		if (originalBitmap == null) {
			originalBitmap = BitmapFactory.decodeFile(currentEntity.origin_copy_img_path);
		}
		RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) touchLayout.getLayoutParams();
		if (previewParams.width > 0) {
			if (originalBitmap != null) {
				int bitmapWidth = originalBitmap.getWidth();
				// Maps original-image pixels to overlay pixels. For example, a 720 px overlay over
				// a 2160 px original gives 0.333.
				float scale = previewParams.width / (float) bitmapWidth;
				// animate means a fresh placement: no rotation, a default scale of overlay width *
				// 0.4 / screen width (720 on a 1080 screen gives 0.267), and the view placed at
				// the overlay's bottom-left.
				if (animate) {
					watermarkTouchView.setImageDegree(0f);
					watermarkTouchView.setImageScale(previewParams.width * 0.4f / ScreenUtils.getScreenWidth());
					watermarkTouchView.setCenterPoint(
							new PointF(watermarkTouchView.getWidth() / 2, previewParams.height - watermarkTouchView.getHeight() / 2));
					watermarkTouchView.setImageMinScale(previewParams.width * 0.4f / ScreenUtils.getScreenWidth());
				} else {
					watermarkTouchView.setImageDegree(currentEntity.mDegree);

					// mScale 0 rescales the current value and -1 selects the default. Any other
					// value is in image pixels, so it is multiplied back down. For example, 1.5 *
					// 0.333 = 0.5, which undoes mergeWatermark's 0.5 * 3 when both widths match.
					if (currentEntity.mScale != 0) {
						if (currentEntity.mScale == -1) {
							watermarkTouchView.setImageScale(previewParams.width * 0.4f / ScreenUtils.getScreenWidth());
							watermarkTouchView.setImageMinScale(previewParams.width * 0.4f / ScreenUtils.getScreenWidth());
						} else {
							watermarkTouchView.setImageScale(currentEntity.mScale * scale);
						}
					} else {
						watermarkTouchView.setImageScale(watermarkTouchView.getImageScale() * scale);
					}

					// centerX works the same way: 0 scales the current center and -1 places the
					// view at the bottom-left. centerY is only used together with a real centerX.
					if (currentEntity.centerX != 0) {
						if (currentEntity.centerX == -1) {
							watermarkTouchView.setCenterPoint(new PointF(watermarkTouchView.getWidth() / 2,
									previewParams.height - watermarkTouchView.getHeight() / 2));
						} else {
							watermarkTouchView.setCenterPoint(new PointF(currentEntity.centerX * scale, currentEntity.centerY * scale));
						}
					} else {
						watermarkTouchView.setCenterPoint(new PointF(watermarkTouchView.getCenterPoint().x * scale,
								watermarkTouchView.getCenterPoint().y * scale));
					}

				}
			}
		}

		// After restoring, the overlay is visible if a watermark is pending or was just placed,
		// and hidden otherwise.
		if (watermarkPending) {
			touchLayout.setVisibility(View.VISIBLE);
		} else if (animate) {
			touchLayout.setVisibility(View.VISIBLE);
		} else {
			touchLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void transferImagePath() {
		currentEntity.current_shuiyin_img_path = currentEntity.shuiyin_img_path;
		currentEntity.shuiyin_img_path = null;
	}

	/**
	 * Bakes the committed watermark into a new image. It uses the same pixel ratio and the same
	 * cap at 2 as saveWatermark. If decoding fails it returns early, but watermarkPending is
	 * already true.
	 */
	private void mergeWatermark(boolean finish) {
		watermarkPending = true;
		watermarkTouchView.setEditable(false);
		// initialPosition must already hold the committed index; message 1 sets it before calling
		// this.
		currentEntity.id = LvjingPerformance.getShuiyinLvjingData().get(optionsFragment.initialPosition).id;
		int layoutWidth = touchLayout.getWidth();
		Bitmap bitmap = BitmapFactory.decodeFile(currentEntity.getPreferedPath());
		if (bitmap == null)
			return;
		float scale = bitmap.getWidth() / (float) layoutWidth;
		float bitmapScaleScale = watermarkTouchView.getImageScale() * scale;

		Bitmap watermarkBitmap = captureView(watermarkTouchView);
		if (bitmapScaleScale < 2) {
			watermarkBitmap = ImageUtils.scaleBitmap(watermarkBitmap, scale);
		} else {
			scale = 1;
			bitmapScaleScale = 2;
		}

		int topY = (int) (watermarkTouchView.getLeft() * scale);
		int left = (int) ((touchLayout.getWidth() - watermarkTouchView.getRight()) * scale);
		int bottom = (int) ((touchLayout.getHeight() - watermarkTouchView.getBottom()) * scale);

		// The merged bitmap is written under "hers/shuiyin", and the entity now points at that
		// file. The stored scale and center are in image pixels so restoreWatermark can map them
		// back.
		bitmap = ImageUtils.drawWatermarkOnBitmap(bitmap, watermarkBitmap, topY, bottom, currentEntity, true);
		// 合并后保存到本地文件
		String mergedImagePath = ImageUtils.saveBitmap(bitmap, "", "hers/shuiyin", false, 0);
		currentEntity.onShuiyinAdded(mergedImagePath);
		currentEntity.current_shuiyin_img_path = mergedImagePath;
		currentEntity.shuiyin_img_path = null;
		currentEntity.mScale = bitmapScaleScale;
		currentEntity.mDegree = watermarkTouchView.getImageDegree();
		currentEntity.centerX = bitmap.getWidth() - watermarkBitmap.getWidth() / 2 - left;
		currentEntity.centerY = bitmap.getHeight() - watermarkBitmap.getHeight() / 2 - bottom;

		// Both bitmaps are released here, so the geometry above must be read before this line.
		ImageUtils.recycleBitmapLegacy(watermarkBitmap);
		ImageUtils.recycleBitmapLegacy(bitmap);
		// finish true, as in handleBack, skips resetting the views because the activity is about
		// to close.
		if (!finish && optionsFragment.isAdded() && optionsFragment != null) {
			resetEditor();
		}
	}

	/**
	 * Renders the view as it currently looks into an ARGB_4444 bitmap of the same size. A view
	 * with zero width or height makes createBitmap throw.
	 */
	public Bitmap captureView(View view) {
		Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
		view.draw(new Canvas(viewBitmap));
		return viewBitmap;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while work is in progress, the same way confirm and close are.
		if (progressBar.isShown())
			return;
		handleBack();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (originalBitmap != null && !originalBitmap.isRecycled()) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
	}

	/**
	 * 用户结束编辑，点击顶栏完成，返回列表页面
	 */
	private void handleBack() {
		// backButton is only visible on the main screen. There, back merges any pending watermark
		// and returns the list; from an edit panel it just returns to the main screen.
		if (backButton.isShown()) {
			// 返回列表页面之前，合并最后编辑水印
			if (watermarkPending && imageLoaded) {
				mergeWatermark(true);
			}
			// Undoes the move made by transferImagePath so the caller receives the current
			// watermark path.
			currentEntity.shuiyin_img_path = currentEntity.current_shuiyin_img_path;
			returnResult();
			finish();
		} else {
			resetEditor();
		}

	}

	private void resetEditor() {
		touchLayout.setVisibility(View.INVISIBLE);
		// An unconfirmed selection is discarded by reverting to the committed index.
		if (watermarkPending) {
			optionsFragment.selectedPosition = optionsFragment.initialPosition;
		}
		watermarkTouchView.setEditable(false);
		backButton.setVisibility(View.VISIBLE);
		doneText.setVisibility(View.VISIBLE);
		bottomButtons.setVisibility(View.VISIBLE);
		confirmLayout.setVisibility(View.GONE);
		watermarkLayout.setVisibility(View.GONE);
		setTitle(getString(R.string.image_edit_onekey_beautify), R.drawable.ltj_bianjtp_meiyan_bai);
		optionsFragment.setRootVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		setLayoutMargins(true);

		// Reloads the preview from the current preferred path. Message 6 then re-applies and
		// re-lays out the committed watermark.
		ImageLoader.bindController(FileUtils.toFileUrl(currentEntity.getPreferedPath()), previewView, true, new BaseControllerListener() {

			@Override
			public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
				Message msg1 = new Message();
				msg1.what = 6;
				msg1.obj = false;
				handler.sendMessage(msg1);
			}
		});

	}

	/**
	 * Result code 200 and the list extra are what every exit that reports edits sends back.
	 */
	private void returnResult() {
		Intent result = new Intent();
		result.putExtra("lvjingimgentitylist", entities);
		setResult(200, result);
	}

	// 触摸水印状态
	private boolean watermarkPending;
	private int layoutWidth;
	private int layoutHeight;
	private ArrayList<LvjingImageEntity> entities;
	private LvjingImageEntity currentEntity;
	private int position;
	private ImageView backButton;
	private TextView doneText;
	private TextView confirmText;
	private TextView closeText;
	private TextView deleteText;
	private TextViewPlus titleView;
	private TextView beautifyText;
	private TextView filterText;
	private TextView watermarkText;
	private LargeDraweeView previewView; // 显示图片容器
	private String imagePath;
	private Bitmap originalBitmap;
	private SingleTouchView watermarkTouchView;
	private RelativeLayout touchLayout;
	private RelativeLayout touchNothingLayout;
	private RelativeLayout mainLayout;
	private ViewGroup bottomButtons;
	private ViewGroup confirmLayout;
	private ViewGroup watermarkLayout;
	private CheckBox watermarkCheckBox;
	private LayoutListener layoutListener;
	private ImageOptionsFragment optionsFragment;
	private LinearLayout progressBar;

	private int mode;
	/**
	 * Makes sure each watermark session registers the layout listener only once on Lollipop and
	 * above; later picks restore directly.
	 */
	private boolean layoutListenerAdded;
	private boolean filterOnly;
	private boolean fromCamera;
	private boolean watermarkEnabled;
	private boolean watermarkChecked;
	public boolean imageLoaded;

	private void initTopBar() {
		backButton = (ImageView) findViewById(R.id.img_deal_iv_back);
		backButton.setOnClickListener(this);
		doneText = (TextView) findViewById(R.id.right_done_tv);
		doneText.setOnClickListener(this);
		titleView = (TextViewPlus) findViewById(R.id.img_deal_tv_title);
	}

	@Override
	public void onPositionSelected(int index) {
		if (index == 0) {
			// 水印取消
			layoutListenerAdded = false;
			touchLayout.setVisibility(View.INVISIBLE);

		} else {
			// 水印选择判断
			showWatermark(LvjingPerformance.getShuiyinLvjingData().get(index), true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				watermarkTouchView.setImageScale(watermarkTouchView.getImageScale() * 0.9f);
				if (layoutListener == null) {
					layoutListener = new LayoutListener();
				}
				layoutListener.setAnimate(true);
				touchLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				layoutListenerAdded = true;
			}
			else {
				if (!layoutListenerAdded) {
					if (layoutListener == null) {
						layoutListener = new LayoutListener();
					}
					layoutListener.setAnimate(true);
					touchLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
					layoutListenerAdded = true;
				} else {
					restoreWatermark(true);
				}
			}
		}
	}

}
