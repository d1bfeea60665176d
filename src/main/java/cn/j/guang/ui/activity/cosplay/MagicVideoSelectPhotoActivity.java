/*
 * Picker for the magic-video flow: it returns the chosen image path with result code 200, which
 * MagicVideoHomeActivity checks in onActivityResult.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;

/**
 * 从相册选择相片用于互换脸部
 */

public class MagicVideoSelectPhotoActivity extends MagicSelectPhotoActivity {

	@Override
	public void openChangeFace(String imagePath) {
		Intent intent = new Intent();
		intent.putExtra("imagePath", imagePath);
		setResult(200, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
