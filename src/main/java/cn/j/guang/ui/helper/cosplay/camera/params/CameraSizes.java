/*
 * Picks sizes for CameraManager: a picture size that prefers wider entries whose height over width
 * lies between 0.5 and 0.6, and a fixed 640x480 preview.
 */
package cn.j.guang.ui.helper.cosplay.camera.params;

import android.hardware.Camera;

import java.util.List;

public class CameraSizes {

	public static Camera.Size getPictureSize(Camera camera) {
		Camera.Size pictureSize = null;
		if (camera != null) {
			List<Camera.Size> allSizes = camera.getParameters().getSupportedPictureSizes();
			pictureSize = allSizes.get(0);
			for (int i = 1; i < allSizes.size(); i++) {
				float rate = (float) allSizes.get(i).height / allSizes.get(i).width;
				if (pictureSize.width < allSizes.get(i).width && rate < 0.6f&& rate > 0.5f) {
					pictureSize = allSizes.get(i);
				}
			}
		}

		return pictureSize;
	}

	public static Camera.Size getPreviewSize(Camera camera) {
		if (camera != null) {
			List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
			Camera.Size s = sizes.get(0);
			// The first supported entry is overwritten with 640x480 and returned, regardless of
			// the list's contents.
			s.width = 640;
			s.height = 480;
			return s;
		}
		return null;
	}
}
