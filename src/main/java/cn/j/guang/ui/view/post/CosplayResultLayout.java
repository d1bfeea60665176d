/*
 * Variant of the AR result view that pins its content to the top of the parent. Images load
 * through a controller listener that resizes the view to the screen width once the real image size
 * is known. Both images and videos get a 70dp top margin when their width is at least their
 * height.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.post.VideoEntity;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

public class CosplayResultLayout extends ARResultPlayerLayout {

	public CosplayResultLayout(Context context) {
		super(context);
	}

	public CosplayResultLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CosplayResultLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Repeats the parent's image setup but loads through loadCoverImage instead of a plain image
	 * load. The cast requires the image view's parent to be a RelativeLayout.
	 */
	@Override public void showImage(String imgPath) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imgView.setLayoutParams(params);
		resultType = 0;
		if(playerView != null) {
			playerView.setVisibility(View.GONE);
		}
		if(imgView != null) {
			imgView.setVisibility(View.VISIBLE);
		}
		this.imgPath = imgPath;
		String loadUrl = ImageUtils.toFileUri(imgPath);
		loadCoverImage(loadUrl);
	}

	private void loadCoverImage(String pcUrl) {
		// Once the image is loaded, the view takes the full screen width and height = screen width
		// × height / width. For example, screen 1080 with width 1000 and height 500 gives height 540. A 70dp
		// top margin applies when width ≥ height.
		ImageLoader.bindController(pcUrl, imgView, true, new BaseControllerListener() {
			@Override public void onFinalImageSet(String id, Object info, Animatable control) {
				if(imgView == null) { return; }
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
				if(imgParams != null) {
					// The cast requires the loader to deliver an ImageInfo to this callback.
					ImageInfo imageInfo = (ImageInfo) info;
					imgParams.height = (int) (ScreenUtils.getScreenWidth() * imageInfo.getHeight() / imageInfo.getWidth());
					imgParams.width = (int) ScreenUtils.getScreenWidth();

					if(imageInfo.getWidth() >= imageInfo.getHeight()) {
						imgParams.topMargin = ScreenUtils.dpToPx(70.0F);
					}
					else {
						imgParams.topMargin = 0;
					}
					imgView.setLayoutParams(imgParams);
				}
			}
		});
	}

	/**
	 * The parent applies the size first. The margin is then chosen from the requested width and
	 * height, so 720 by 1280 gets no margin and 1280 by 720 gets 70dp. setLayoutParams makes the
	 * new rule and margin take effect.
	 */
	@Override public void showVideoSized(VideoEntity videoData, int width, int height) {
		super.showVideoSized(videoData, width, height);
		if(width > 0 && height > 0) {
			if(playerView != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
				params.topMargin = width >= height ? ScreenUtils.dpToPx(70.0F) : 0;
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				playerView.setLayoutParams(params);
			}
		}
	}

}
