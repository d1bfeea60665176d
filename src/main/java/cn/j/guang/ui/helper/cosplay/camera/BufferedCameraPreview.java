/*
 * Opens the front or back camera through CameraHolder and starts its preview on a SurfaceTexture,
 * optionally feeding frames into a reused byte buffer. The constructor stores the display rotation
 * in CameraHolder, and that value is read when a camera opens. The callback given to
 * setPreviewCallback is attached at start time, so set it before starting a preview.
 */
package cn.j.guang.ui.helper.cosplay.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class BufferedCameraPreview {

	private byte[]                     previewBuffer;
	private Camera.PreviewCallback    previewCallback;
	/**
	 * True while the front side is current; startPreview picks the side from it and switchPreview
	 * flips it.
	 */
	private boolean                   frontFirst    = true;
	private boolean                   useBuffer     = false;
	private int                       cameraCount   = 1;

	public BufferedCameraPreview(Activity activity, boolean useBuffer) {
		super();
		this.useBuffer = useBuffer;
		CameraHolder.displayOrientation = CameraHolder.getDisplayRotation(activity);
		this.cameraCount = Camera.getNumberOfCameras();
	}

	public BufferedCameraPreview(Activity activity) {
		this(activity, false);
	}

	public boolean startFrontPreview(SurfaceTexture texture) {
		try {
			int cam = CameraHolder.findFrontCamera();
			if (cam != -1) {
				boolean isOpen = CameraHolder.openCamera(cam);
				if (isOpen) {
					CameraHolder.startPreview(texture);

					// Only one buffer is queued, and frames reach the callback only while a buffer
					// is queued, so the callback has to hand it back with addCallbackBuffer.
					if (useBuffer) {
						addPreviewBuffer(CameraHolder.getCamera());
						CameraHolder.getCamera().setPreviewCallbackWithBuffer(previewCallback);
					} else {
						CameraHolder.getCamera().setPreviewCallback(previewCallback);
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean startBackPreview(SurfaceTexture texture) {
		try {
			int cam = CameraHolder.findBackCamera();
			if (cam != -1) {
				if (CameraHolder.openCamera(cam)) {
					CameraHolder.startPreview(texture);

					if (useBuffer) {
						addPreviewBuffer(CameraHolder.getCamera());
						CameraHolder.getCamera().setPreviewCallbackWithBuffer(previewCallback);
					} else {
						CameraHolder.getCamera().setPreviewCallback(previewCallback);
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * frontFirst flips only when the other side's start returned true.
	 */
	public void switchPreview(SurfaceTexture texture) {
		//只有一个相机时不用切换
		if (cameraCount == 1) {
			return;
		}

		if (frontFirst) {
			if (startBackPreview(texture)) {
				frontFirst = false;
			}
		} else {
			if (startFrontPreview(texture)) {
				frontFirst = true;
			}
		}
	}

	public void startPreview(SurfaceTexture texture) {
		if (frontFirst) {
			startFrontPreview(texture);
		} else {
			startBackPreview(texture);
		}
	}

	public void stopPreview() {
		if (previewBuffer != null) {
			previewBuffer = null;
		}
		CameraHolder.releaseCamera();
	}

	/**
	 * Uses the preview size applied at open: width times height times bits per pixel over eight,
	 * e.g. 640x480 at 12 bits gives 460800 bytes.
	 */
	private void addPreviewBuffer(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = params.getPreviewSize();
		int bits = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
		previewBuffer = new byte[size.width * size.height * bits / 8];
		camera.addCallbackBuffer(previewBuffer);
	}

	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		this.previewCallback = previewCallback;
	}

	/**
	 * True only when there is more than one camera and the front side is current.
	 */
	public boolean canSwitch() {
		return (cameraCount == 1 ? false : frontFirst);
	}

}
