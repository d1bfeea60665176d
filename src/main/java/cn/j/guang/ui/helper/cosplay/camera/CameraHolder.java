/*
 * Owns one process-wide Camera in static fields. openCamera releases any previous camera, opens
 * the given id and applies focus, sizes and rotations; startPreview binds a SurfaceTexture and
 * starts frames; releaseCamera undoes both. Sizes come from CameraQuality, and the display
 * orientation comes from the static field that callers fill from the activity rotation before
 * opening. Exceptions are printed and swallowed, and only openCamera reports failure, through its
 * return value.
 */
package cn.j.guang.ui.helper.cosplay.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraDetails;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraQuality;

public class CameraHolder {

	@SuppressWarnings("unused")
    private static int            cameraId;
	private static Camera         camera;
	@SuppressWarnings("unused")
    private static SurfaceTexture previewTexture;

	/**
	 * 手机显示方向，影响相机预览的旋转角度
	 */
	public static int             displayOrientation = 90;

	public static Camera getCamera() {
		return camera;
	}

	/**
	 * 打开相机并应用设置.
	 * 
	 * @param id
	 *            需要打开的相机id
	 * @return 是否打开成功
	 */
	public static boolean openCamera(int id) {
		try {
			// Releasing first means that reopening or switching sides never holds two cameras, and
			// Camera.open throws while the device is still held.
			releaseCamera();
			camera = Camera.open(id);
			cameraId = id;
			applyParameters();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 释放相机资源
	 */
	public static void releaseCamera() {
		try {
			if (camera != null) {
				// The callback is cleared before stop and release so that no frame is delivered to
				// a released camera; nulling the field turns repeat calls into no-ops.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			if (previewTexture != null) {
				previewTexture = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置相机参数, 在打开相机后设置.
	 */
	private static void applyParameters() {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// 预览分辨率大小
		Camera.Size size = CameraQuality.getPreviewSize(camera);
		parameters.setPreviewSize(size.width, size.height);

		// 拍照输出大小
		Camera.Size pictureSize = CameraQuality.getPictureSize(camera);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);

		// 摄像头
		CameraDetails details = getCameraInfo(cameraId);
		parameters.setRotation(details.orientation); // 照片旋转角度

		// This runs after getPreviewSize, which may have lowered currentLevel to low; in that case
		// no recording hint is set.
		if (CameraQuality.currentLevel > CameraQuality.levelLow) {
			parameters.setRecordingHint(true);
		}
		// The display orientation is set on the camera directly, and setParameters comes last so
		// every change above is committed in one call.
		camera.setDisplayOrientation(calculateOrientation(cameraId, displayOrientation, details)); // 显示的旋转角度
		camera.setParameters(parameters);
	}

	/**
	 * 通过指定的SurfaceTexture开始预览
	 * 
	 * @param previewTexture
	 *            需要预览的载体
	 */
	public static void startPreview(SurfaceTexture previewTexture) {
		if (camera != null) {
			try {
				camera.setPreviewTexture(previewTexture);
				CameraHolder.previewTexture = previewTexture;
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static CameraDetails getCameraInfo(int cameraId) {
		CameraDetails cameraDetails = new CameraDetails();
		Camera.CameraInfo ci = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, ci);
		cameraDetails.orientation = ci.orientation; // 系统预设的camera图像顺时针旋转的角度
		cameraDetails.frontFacing = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		return cameraDetails;
	}

	public static int findFrontCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			CameraDetails details = getCameraInfo(i);
			if (details.frontFacing) {
				return i;
			}
		}
		// With no front-facing camera, index 0 is returned.
		return 0;
	}

	public static int findBackCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			CameraDetails details = getCameraInfo(i);
			if (!details.frontFacing) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Converts the Surface rotation constant to degrees; an unknown value gives 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}

	/**
	 * 计算相机预览的最终旋转角度（即将设置的角度）
	 * 相机id为前置相机标识时按前相机计算 360 - (相机角度 + 显示方向)，
	 * 否则按后相机计算 相机角度 - 显示方向 + 360，结果均取 0-360。
	 */
	public static int calculateOrientation(int cameraId, int displayOrientation, CameraDetails details) {
		int corientation = 0;
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: sensor 270 with display 0 gives (360 - 270) % 360 = 90; the outer % 360
			// turns a sum of 0 into 0 instead of 360.
			corientation = (360 - (details.orientation + displayOrientation) % 360) % 360; // 前相机
			Logger.log("angel front ", "  -->" + corientation);
		} else {
			// Adding 360 keeps the value non-negative, e.g. sensor 90 with display 270 gives (90 -
			// 270 + 360) % 360 = 180.
			corientation = (details.orientation - displayOrientation + 360) % 360; // 后相机
			Logger.log("angel back ", "  -->" + corientation);

		}
		return corientation;
	}
}
