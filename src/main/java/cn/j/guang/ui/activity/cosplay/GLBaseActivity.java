/*
 * Ties a TextureView's surface lifecycle to a GL render thread and a filter chain that draws to
 * one render target. When a surface becomes available or changes size, startRenderer creates the
 * GlThread on first use; later calls post onReady to that thread. onReady calls the
 * onRendererReady hook and then rebuildDrawer, which resizes the watermark and swaps the target in
 * the chain. The size and surface getters here return 0 and null, so real values exist only where
 * a subclass overrides them. watermarkFilter and renderManager are not set in this class and must
 * be non-null before onReady runs.
 */
package cn.j.guang.ui.activity.cosplay;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.WatermarkFilter2;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;

public class GLBaseActivity extends BaseActivity implements TextureView.SurfaceTextureListener, PreviewHost,
		FaceActionSource, GlThread.GlThreadListener {

	protected FaceTracker faceTracker = new FaceTracker(this);
	protected PointF[] pointArray;

	protected WatermarkFilter2 watermarkFilter;

	protected GlThread renderer;
	protected RenderTarget drawer;
	protected FilterChain renderManager;

	@Override
	public void onGlError(String msg) {
	}

	@Override
	public void setOrientation(int orientation) {

	}

	@Override
	public void stopPreview() {
	}

	@Override
	public void setParameter(String key, int value) {
	}

	/**
	 * The old target is removed and released before the new one is built, so the chain holds one
	 * target for this surface.
	 */
	public void rebuildDrawer() {
		watermarkFilter.setWidth(getPreviewWidth());
		watermarkFilter.setHeight(getPreviewHeight());
		watermarkFilter.drawWatermark();
		renderManager.removeTarget(drawer);
		if (drawer != null) {
			drawer.release();
		}
		drawer = new RenderTarget(renderer, getSurfaceTexture(), getPreviewWidth(), getPreviewHeight());
		renderManager.addTarget(drawer);
	}

	/**
	 * Only the first call creates the thread, with this activity as listener. Later calls rerun
	 * onReady on the render thread and print any exception rather than let it escape.
	 */
	private void startRenderer() {
		if (renderer == null) {
			renderer = new GlThread(this, null);
		} else {
			renderer.post(new Runnable() {
				@Override
				public void run() {
					try {
						onReady(renderer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		startRenderer();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView that this code, not the view, is responsible for
		// releasing the SurfaceTexture.
		if (renderManager == null) {
			return false;
		}
		renderManager.removeTarget(drawer);
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		startRenderer();
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	public void onRendererReady() {
	}

	@Override
	public int getPreviewWidth() {
		return 0;
	}

	@Override
	public int getPreviewHeight() {
		return 0;
	}

	@Override
	public SurfaceTexture getSurfaceTexture() {
		return null;
	}

	@Override
	public void release() {
	}

	@Override
	public void onReady(GlThread glThread) {
		// The hook runs before the target is rebuilt, so a subclass can set up state that
		// rebuildDrawer then uses.
		onRendererReady();
		rebuildDrawer();
	}

	@Override
	public PointF[] getFacePoints() {
		return pointArray;
	}

	@Override
	public void setSurfaceSize(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean hasFaceAction(int faceAction) {
		// Reports false when there is no tracker.
		if (faceTracker != null)
			return faceTracker.hasFaceAction(faceAction);
		return false;
	}

}
