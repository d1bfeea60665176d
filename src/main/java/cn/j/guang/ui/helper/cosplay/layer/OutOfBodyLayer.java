/*
 * Renders an effect that mixes the live input frame with a snapshot of the first frame it
 * received, weighted by a progress value taken from the model's time range. On the first drawFrame
 * call the input is copied into a separate BaseFilter texture and nothing is drawn. Later calls
 * bind the live input to unit 0 and the snapshot to unit 1, then set progress before drawing a
 * four-vertex strip. bindLocations must run before drawing so the three uniform locations are
 * valid.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import android.opengl.GLES20;
import android.os.SystemClock;

import cn.j.guang.library.util.Logger;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

public class OutOfBodyLayer extends GlLayer {
	private int firstFrameTextureLocation;
	/**
	 * Texture id captured at attach; later frames switch the input back to it after the first
	 * frame replaced the input with the snapshot.
	 */
	private int sourceTextureId;
	/**
	 * Snapshot of the first input frame; null until the first drawFrame, and whether it is set
	 * decides which branch drawFrame takes.
	 */
	private GlFilter firstFrameTexture;
	private int inputTextureLocation;
	private int progressLocation;
	private long startTime;
	private float progressValue = 0f;
	private BaseModel model;

	public OutOfBodyLayer(int width, int height, BaseModel model, long startTime) {
		super(width, height);
		this.model = model;
		this.startTime = startTime;
		loadModel(model);
	}

	@Override
	public void attach(Object window) {
		super.attach(window);
		sourceTextureId = textureId;
	}

	@Override
	protected void drawFrame() {
		if (firstFrameTexture == null) {
			firstFrameTexture = new BaseFilter(width, height);
			firstFrameTexture.attach(getConfig());
			firstFrameTexture.setInputTexture(inputTexture);
			firstFrameTexture.draw();
			// This frame's input becomes the snapshot; later frames restore sourceTextureId
			// whenever it differs from textureId.
			setInputTexture(firstFrameTexture.getTextureId());
		} else {
			if (sourceTextureId != textureId) {
				setInputTexture(sourceTextureId);
			}
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
			GLES20.glUniform1i(inputTextureLocation, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstFrameTexture.getTextureId());
			GLES20.glUniform1i(firstFrameTextureLocation, 1);
			// Milliseconds since the layer's start time, shifted back by the model's own start
			// offset when a model exists.
			long currentTime = SystemClock.elapsedRealtime() - startTime - (model != null ? model.getStartTime() : 0);
			GLES20.glUniform1f(progressLocation, getProgress(currentTime));
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	/**
	 * Maps elapsed time into the model's time range: with range [1000, 3000] and duration 2000 it
	 * returns 1000/2000 = 0.5. Past 3000 it returns 1, as it does with no model or a range of
	 * fewer than two entries.
	 */
	public float getProgress(long duration) {
		if (model != null) {
			int[] timeRange = model.getTimeRange();
			if (timeRange != null && timeRange.length >= 2) {
				int startTime = timeRange[0];
				int endTime = timeRange[1];
				if ((duration - startTime) <= (endTime - startTime)) {
					return (duration - startTime) / ((float) (endTime - startTime));
				}
			}
		}
		return 1f;
	}

	@Override
	public void bindLocations(int program) {
		super.bindLocations(program);
		//贴入输入纹理
		inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		firstFrameTextureLocation = GLES20.glGetUniformLocation(program, "firstFrameTexture");
		progressLocation = GLES20.glGetUniformLocation(program, "progress");
	}

	@Override
	public void release() {
		super.release();
		// The snapshot texture is deleted only if it was created and holds an id above -1.
		if (firstFrameTexture != null && firstFrameTexture.getTextureId() > -1)
			GLES20.glDeleteTextures(1, new int[]{firstFrameTexture.getTextureId()}, 0);
		Logger.logVerbose(CosplayPlayer.LOG_TAG, CosplayPlayer.describeLayer(model, "destory", this));
	}
}
