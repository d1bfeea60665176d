/*
 * Keeps a global quality level and its target preview resolution, and picks preview and picture
 * sizes for CameraHolder each time a camera opens. detectLevel guesses the level from the CPU
 * Hardware string, then opens and releases the front camera. That open runs getPreviewSize, which
 * can lower a low or mid level to low.
 */
package cn.j.guang.ui.helper.cosplay.camera.params;

import android.hardware.Camera;

import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.helper.cosplay.camera.CameraHolder;

import java.util.List;
import java.util.Map;

/**
 * Camera配置等级
 */

public class CameraQuality {

	/**
	 * level高，就是高配置的；level中，就是中配置的；其它的就是低配置的
	 */
	public static int                                       targetHeight   = 480;
	public static int                                       targetWidth    = 640;
	public static int                                       levelLow       = 1;
	public static int                                       levelMid       = 2;
	public static int                                       levelHigh      = 3;
	public static int                                       currentLevel   = levelLow;

	/**
	 * Any value other than mid or high falls back to low at 640x480.
	 */
	public static void setLevel(int level) {
		if (level == levelMid) {
			currentLevel = levelMid;
			targetHeight = 540;
			targetWidth = 960;
		} else if (level == levelHigh) {
			currentLevel = levelHigh;
			targetHeight = 720;
			targetWidth = 1280;
		} else {
			currentLevel = levelLow;
			targetHeight = 480;
			targetWidth = 640;
		}
	}

	public static void detectLevel() {
		try {
			Map<String, String> cpuInfo = ScreenUtils.getCpuInfoMap();
			if (cpuInfo != null && cpuInfo.containsKey("Hardware")) {
				String cpu = cpuInfo.get("Hardware");
				if (cpu.contains("MSM")) {
					int inx = cpu.indexOf("MSM");
					// Parses the four characters after the prefix, e.g. "MSM8996" gives 8996,
					// which is at least 8953, so the level is high. A short or non-numeric tail
					// throws, and the catch sets low.
					Integer msm = Integer.valueOf(cpu.subSequence(inx + 3, inx + 7).toString());
					if (msm >= 8953) {
						setLevel(levelHigh);
					} else {
						setLevel(levelMid);
					}
				} else if (cpu.contains("MT")) {
					int inx = cpu.indexOf("MT");
					Integer mt = Integer.valueOf(cpu.subSequence(inx + 2, inx + 6).toString());
					if (mt >= 6755) {
						setLevel(levelHigh);
					} else {
						setLevel(levelMid);
					}
				} else if (cpu.contains("Exynos")) {
					int inx = cpu.indexOf("Exynos");
					Integer exe = Integer.valueOf(cpu.subSequence(inx + 7, inx + 11).toString());
					if (exe >= 5433) {
						setLevel(levelHigh);
					} else {
						setLevel(levelMid);
					}
				} else if (cpu.contains("Kirin")) {
					int inx = cpu.indexOf("Kirin");
					Integer kirin = Integer.valueOf(cpu.subSequence(inx + 6, inx + 9).toString());
					if (kirin >= 930 || kirin == 655 || kirin == 658) {
						setLevel(levelHigh);
					} else {
						setLevel(levelMid);
					}
				}
			} else {
				// Missing CPU info or a missing Hardware key selects high; a string that matches
				// none of the prefixes leaves the level as it was.
				setLevel(levelHigh);
			}

			// check 一下 front camera
			CameraHolder.openCamera(CameraHolder.findFrontCamera());
			CameraHolder.releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
			setLevel(levelLow);
		}
	}

	/**
	 *	获取拍照后输出尺寸
	 */
	public static Camera.Size getPictureSize(Camera camera) {
		Camera.Size pictureSize = null;
		if (camera != null) {
			List<Camera.Size> allSizes = camera.getParameters().getSupportedPictureSizes();
			// Starts from the first listed size and moves to any wider one whose height over width
			// lies strictly between 0.5 and 0.6. For example, 1920x1080 (0.5625) passes and
			// 4000x3000 (0.75) does not. An empty list throws.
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
			// High is never rechecked. Low or mid drops to low when there is no 960x540 entry;
			// otherwise the current preview ratio decides, e.g. 1920x1080 equals 16/9 and gives
			// mid, while 640x480 gives low.
			if (currentLevel == levelMid
					|| currentLevel == levelLow) {
				//check if support desired resolution
				boolean isEnable = false;
				for (int i = 0; i < sizes.size(); i++) {
					if ((sizes.get(i).width == 960)
							&& (sizes.get(i).height == 540)) {
						isEnable = true;
						break;
					}
				}
				if (!isEnable) {
					setLevel(levelLow);
				} else {
					//init camera change level
					Camera.Size size = camera.getParameters().getPreviewSize();
					float nowRatio = 0.0f;
					if (null != size && size.width > 0 && size.height > 0) {
						nowRatio = (float) size.width / size.height;
						if (nowRatio != 16f / 9) {
							setLevel(levelLow);
						} else {
							setLevel(levelMid);
						}
					}
				}
			}
			// The target size is written into the first supported entry, and that object is
			// returned.
			s.width = targetWidth;
			s.height = targetHeight;
			return s;
		}
		return null;
	}
}
