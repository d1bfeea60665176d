/*
 * Shows a post image sized to fit the screen, and can first add a shuiyin layer to it and display
 * that saved copy instead. adjustLayoutSize reads the image's size and EXIF rotation and sets the
 * layout height, with width fixed at screen width minus 20 dp. loadUrl then asks for the image
 * resized to those bounds, while setImageEntity builds its own Fresco controller so GIFs animate.
 * addWatermark picks the style saved in preferences, saves the result under hers/shuiyin and
 * records the new path on the entity.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cn.j.guang.DailyNew;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.BitmapDecodeOptions;
import cn.j.guang.library.util.FileUtils;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.post.LvjingImageEntity;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;

/**
 * 显示一张图片，按图片尺寸自适应长宽
 */
public class MultiPostImageView extends LargeDraweeView {

	public MultiPostImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiPostImageView(Context context) {
		super(context);
	}

	@Override
	public void loadUrl(String uri) {
		adjustLayoutSize(uri);
		uri = FileUtils.toFileUrl(uri);
		ViewGroup.LayoutParams lp = getLayoutParams();
		ImageLoader.loadImage(this, uri, new ResizeOptions(lp.width, lp.height), ImageUtils.isGifFile(uri));
	}

	public void setImageEntity(LvjingImageEntity entity) {
		if (entity == null) {
			return;
		}
		// Stays empty unless a shuiyin copy is saved; when it is, that copy replaces the original
		// in the request.
		String shuiyinPath = "";
		adjustLayoutSize(entity.origin_img_path);
		String path = entity.getPreferedPath();
		try {
			// Only unmarked, unlocked image files with the global flag set get a shuiyin; any
			// failure falls back to the plain path.
			if (ImageUtils.isImageFile(entity.origin_img_path) && entity.globalWatermarkFlag && !entity.hasShuiyin && !entity.isLocked()) {
				Logger.logDebug("saveShuiyin", "addShuiyin");
				shuiyinPath = addWatermark(ImageUtils.decodeBitmapDefaultSize(path), entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = FileUtils.toFileUrl(path);
		shuiyinPath = FileUtils.toFileUrl(shuiyinPath);
		Uri uri = Uri.parse(TextUtils.isEmpty(shuiyinPath) ? url : shuiyinPath);
		PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
		// Passing the old controller lets Fresco reuse it rather than start afresh.
		builder.setOldController(getController());
		// The GIF check uses the source path even when the shuiyin copy is shown.
		if (ImageUtils.isGifFile(url)) {
			builder.setAutoPlayAnimations(true);
		}
		builder.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri).build());
		setController(builder.build());
	}

	private String addWatermark(Bitmap bitmap, LvjingImageEntity entity) {
		int i, count;
		ArrayList<LvjingPerformance> list = LvjingPerformance.getShuiyinLvjingData();
		LvjingPerformance performance = null;
		// Takes the style whose id matches the saved one; if none matches, performance stays null
		// and is passed on as null.
		String lastId = PrefUtils.getPref("last_shuiyin_id", "SHUIYIN");
		for (i = 0, count = list.size(); i < count; i++) {
			LvjingPerformance temp = list.get(i);
			if (!TextUtils.isEmpty(temp.id) && temp.id.equals(lastId)) {
				performance = temp;
				break;
			}
		}
		Bitmap shuiyinBitmap = ImageUtils.addWatermark(getContext(), bitmap, StringFormatUtils.getAnonymousName(getContext(), PostEditActivity.isAnonymous), performance, entity);
		ImageUtils.recycleBitmapLegacy(bitmap);
		String shuiyinPath = "";
		if (shuiyinBitmap != null) {
			shuiyinPath = ImageUtils.saveBitmap(shuiyinBitmap, "", "hers/shuiyin", false, 0);
			ImageUtils.recycleBitmapLegacy(shuiyinBitmap);
		}
		// The saved path and, when a style matched, its id are written to the entity only if a
		// file was actually saved.
		if (!TextUtils.isEmpty(shuiyinPath) && !entity.hasShuiyin && !entity.isLocked()) {
			entity.onShuiyinAdded(shuiyinPath);
			if (performance != null) {
				entity.id = performance.id;
			}
		}
		return shuiyinPath;
	}

	private void adjustLayoutSize(String path) {
		// Bounds are the screen width minus 20 dp and the screen height minus 100 dp; width is
		// always set to the maximum, only height varies.
		int maxWidth = DailyNew.displayMetrics.widthPixels - ActivityUtils.dipToPx(getContext(), 20);
		int maxHeight = DailyNew.displayMetrics.heightPixels - ActivityUtils.dipToPx(getContext(), 100);
		final ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = maxWidth;

		try {
			int w, h;
			BitmapDecodeOptions bo = ImageUtils.readImageSize(path);
			int rotationAngle = ImageUtils.getExifRotation(path);
			// A 90 or 270 degree rotation swaps the sides, so a stored 3000x4000 image is treated
			// as 4000x3000.
			if (rotationAngle % 180 > 0) {
				w = bo.getHeight();
				h = bo.getWidth();
			} else {
				w = bo.getWidth();
				h = bo.getHeight();
			}

			// With bounds 1060x1820, a 2000x1000 image is relatively wider, so height is
			// 1000*1060/2000 = 530; a 500x3000 image is taller, so height caps at 1820.
			if ((float) w / (float) h >= (float) maxWidth / (float) maxHeight) {
				if (w <= maxWidth) {
					lp.height = h;
				} else {
					lp.height = h * maxWidth / w;
				}
			} else {
				if (h <= maxHeight) {
					lp.height = h;
				} else {
					lp.height = maxHeight;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the size cannot be read, the view falls back to a square of maxWidth.
			lp.height = maxWidth;
		} finally {
			// Applied in finally so the new width takes effect whether or not the size was read.
			setLayoutParams(lp);
		}
	}

}
