/*
 * Album-flow photo picker: the chosen image goes to MakeAlbumActivity with the incoming extras,
 * the path, origin "file" and the item id. Back opens MakeAlbumHomeActivity and closes the picker.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;

public class MakeAlbumSelectPhotoActivity extends MagicSelectPhotoActivity {

	@Override
	public void openChangeFace(String imagePath) {
		markPendingRefresh();
		// When no intent is set, a blank one is used so that the itemId lookup returns null
		// instead of throwing.
		Intent getIntent = getIntent();
		if (getIntent == null) {
			getIntent = new Intent();
		}
		Intent intent = new Intent(this, MakeAlbumActivity.class);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("PATH_FROM", "file");
		intent.putExtra("itemId", getIntent.getStringExtra("itemId"));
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
