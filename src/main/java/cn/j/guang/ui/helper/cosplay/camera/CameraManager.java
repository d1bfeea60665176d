/*
 * Runs the same lifecycle as CameraHolder over its own static Camera. openCamera releases any held
 * camera, opens the id and applies parameters; startPreview binds a SurfaceTexture and starts
 * frames; releaseCamera clears the callback and frees the device. Unlike CameraHolder, it takes
 * fixed sizes from CameraSizes and sets no recording hint. Callers set displayOrientation from the
 * activity rotation before opening, since applyParameters reads it.
 */
package cn.j.guang.ui.helper.cosplay.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraDetails;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraSizes;

public class CameraManager {

	@SuppressWarnings("unused")
    private static int            cameraId;
	private static Camera         camera;
	@SuppressWarnings("unused")
    private static SurfaceTexture previewTexture;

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
			// Any open camera is freed first, because Camera.open throws while the device is still
			// held; the exception path returns false.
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
				// Order matters: no callback may fire after release. The field is then set to null
				// so later calls skip this block.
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
		// Continuous picture focus is set only when the device lists it; otherwise the default
		// focus mode stays.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		Camera.Size size = CameraSizes.getPreviewSize(camera);
		parameters.setPreviewSize(size.width, size.height);

		Camera.Size pictureSize = CameraSizes.getPictureSize(camera);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);

		CameraDetails details = getCameraInfo(cameraId);
		parameters.setRotation(details.orientation); // 照片旋转角度
		// The preview rotation is applied on the camera itself, while the photo rotation above
		// takes effect only once setParameters commits it.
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
				// The texture must be attached before startPreview. If either call throws, the
				// error is printed and the camera stays open without a preview.
				camera.setPreviewTexture(previewTexture);
				CameraManager.previewTexture = previewTexture;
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
		// Returns 0 when no camera faces front.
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
		// Likewise returns 0 when every camera faces front.
		return 0;
	}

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
			// E.g. sensor 270 with display 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 =
			// 0.
			corientation = (360 - (details.orientation + displayOrientation) % 360) % 360; // 前相机
			Logger.log("angel front ", "  -->" + corientation);
		} else {
			// E.g. sensor 90 with display 0 gives (90 - 0 + 360) % 360 = 90.
			corientation = (details.orientation - displayOrientation + 360) % 360; // 后相机
			Logger.log("angel back ", "  -->" + corientation);
		}
		return corientation;
	}
}
