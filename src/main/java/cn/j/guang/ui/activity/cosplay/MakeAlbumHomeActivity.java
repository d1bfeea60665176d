/*
 * Album home screen. It shows an optional "lead" title and a history list, reports entry and
 * button events with the item id, and opens either the album photo picker or the album camera.
 * Both targets receive all incoming extras plus the item id. Extras survive recreation by being
 * saved in onSaveInstanceState and merged into the intent in onCreate.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.RecentMagicView;
import cn.j.hers.business.util.EventReporter;

public class MakeAlbumHomeActivity extends BaseActivity implements
		View.OnClickListener {

	private RecentMagicView historyView;
	private TextView titleView;
	private ImageView photoView;
	private String itemId;
	private String leadText;

	@Override
	protected void onRestart() {
		super.onRestart();
		refreshHistory();
	}

	/**
	 * Only acts once onPrepareViews has set historyView, which is why onCreate calls it after
	 * super.onCreate.
	 */
	private void refreshHistory() {
		if (historyView != null) {
			historyView.removeMissingHistory();
			historyView.refreshHistory(getIntent(), 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Intent intent = getIntent();
			if (intent == null) {
				intent = new Intent();
			}
			setIntent(intent);
			// Merged before super.onCreate so that onPrepareViews reads the restored itemId and
			// lead.
			intent.putExtras(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
		refreshHistory();
	}

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_make_album_home);
	}

	@Override
	protected void onPrepareViews() {
		setSwipeBackEnable(false);
		photoView = (ImageView) findViewById(R.id.iv_photo_show);
		findViewById(R.id.common_left_button).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.bt_pic).setOnClickListener(this);
		findViewById(R.id.bt_camera).setOnClickListener(this);
		itemId = getIntent().getStringExtra("itemId");
		leadText = getIntent().getStringExtra("lead");
		historyView = (RecentMagicView) findViewById(R.id.history_view);
		// When no lead text is passed, the title keeps its layout text.
		if (!TextUtils.isEmpty(leadText)) {
			titleView.setText(leadText);
		}
		// Reported each time the views are prepared, with a null item id if the intent lacks one.
		EventReporter.reportEventType(JcnApplication.getAppContext(),
				"dressing_album_enter", itemId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getIntent() != null && getIntent().getExtras() != null) {
			outState.putString("itemId", getIntent()
					.getStringExtra("itemId"));
			outState.putAll(getIntent().getExtras());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_pic) {
			EventReporter.reportEventType(JcnApplication.getAppContext(),
					"dressing_album_photo_select", itemId);
			Intent intent = new Intent(this,
					MakeAlbumSelectPhotoActivity.class);
			if (getIntent() != null && getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			// itemId is put after the extras are copied, so the field's value wins.
			intent.putExtra("itemId", itemId);
			startActivity(intent);
		} else if (v.getId() == R.id.bt_camera) {
			EventReporter.reportEventType(JcnApplication.getAppContext(),
					"dressing_album_photo_take", itemId);
			Intent intent = new Intent(this, MakeAlbumCameraActivity.class);
			intent.putExtra("itemId", itemId);
			// Here the extras are copied after itemId, so an itemId in the incoming extras
			// replaces it; both come from the same intent key.
			if (getIntent() != null && getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
		} else if (v.getId() == R.id.common_left_button) {
			finish();
		}
	}

	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}
}
