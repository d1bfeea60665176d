/*
 * Camera step of the album flow. A captured photo goes to MakeAlbumActivity with the incoming
 * extras, the image path, origin "photo" and the item id, while this screen stays open. Back opens
 * MakeAlbumHomeActivity and closes the camera.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;

public class MakeAlbumCameraActivity extends MagicCameraActivity {

	@Override
	public void startChangeFace(String path) {
		Intent intent = new Intent(this,
				MakeAlbumActivity.class);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("imagePath", path);
		intent.putExtra("PATH_FROM", "photo");
		intent.putExtra("itemId", getIntent().getStringExtra("itemId"));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MakeAlbumHomeActivity.class));
		finish();
	}

	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}

}
