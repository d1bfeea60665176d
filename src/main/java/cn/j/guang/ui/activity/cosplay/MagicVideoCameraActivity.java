/*
 * Camera screen that returns the chosen image path to its caller with result code 200 instead of
 * opening the face screen.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;

public class MagicVideoCameraActivity extends MagicCameraActivity {

	@Override
	public void startChangeFace(String imagePath) {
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
