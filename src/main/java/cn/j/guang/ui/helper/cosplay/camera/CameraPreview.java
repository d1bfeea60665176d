/*
 * Starts a front or back preview through CameraManager on a SurfaceTexture and attaches the
 * callback held at that moment. The constructor stores the display rotation in CameraManager
 * before any camera opens.
 */
package cn.j.guang.ui.helper.cosplay.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class CameraPreview {

	private Activity                activity;
	private Camera.PreviewCallback  previewCallback;

	/**
	 * Assigned only here, so switchPreview and canSwitch treat the front side as current.
	 */
	private boolean                 frontFirst  = true;
	private int                     cameraCount = 1;

	public CameraPreview(Activity activity) {
		super();
		this.activity = activity;
		CameraManager.displayOrientation = CameraManager.getDisplayRotation(activity);
		this.cameraCount = Camera.getNumberOfCameras();
	}

	public boolean startFrontPreview(SurfaceTexture texture) {
		try {
			int cam = CameraManager.findFrontCamera();
			if (cam != -1) {
				// True only when a camera opened; the preview start itself reports no failure.
				if (CameraManager.openCamera(cam)) {
					CameraManager.startPreview(texture);
					CameraManager.getCamera().setPreviewCallback(previewCallback);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean startBackPreview(SurfaceTexture texture) {
		try {
			int cam = CameraManager.findBackCamera();
			if (cam != -1) {
				if (CameraManager.openCamera(cam)) {
					CameraManager.startPreview(texture);
					CameraManager.getCamera().setPreviewCallback(previewCallback);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reopens the side chosen by frontFirst; openCamera releases the current camera first.
	 */
	public void switchPreview(SurfaceTexture texture) {
		if (frontFirst) {
			startFrontPreview(texture);
		} else {
			startBackPreview(texture);
		}
	}

	public void stopPreview() {
		CameraManager.releaseCamera();
	}

	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		this.previewCallback = previewCallback;
	}

	/**
	 * True only when there is more than one camera and frontFirst is set.
	 */
	public boolean canSwitch() {
		return (cameraCount == 1 ? false : frontFirst);
	}
}
