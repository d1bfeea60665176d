/*
 * Home screen of the magic flow: it shows recent history and offers two buttons, one to pick a
 * photo after storage permission and one to shoot after camera permission, each starting the next
 * screen with the extras this activity received. Extras survive recreation by being saved in
 * onSaveInstanceState and merged back into the intent in onCreate, where the gameInfo extra is
 * read. History is refreshed on create and on every restart. A result with request code 110 and
 * result code 200 sends the returned image path on to the change-face screen together with
 * gameInfo.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.RecentMagicView;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.cos.DressingMenuEntity;

public class MagicHomeActivity extends BaseActivity implements View.OnClickListener {
    private RecentMagicView historyView;
    /**
     * Read from the serializable gameInfo extra in onCreate and added explicitly only in
     * onActivityResult.
     */
    private DressingMenuEntity.MagicGoupInfo magicGroupInfo;

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved extras are merged back before gameInfo is read, so it is recovered after
        // recreation; this runs before super.onCreate.
        if (null != savedInstanceState) {
            Intent intent = getIntent();
            if (null == intent) {
                intent = new Intent();
            }
            setIntent(intent);
            intent.putExtras(savedInstanceState);
        }
        magicGroupInfo = (DressingMenuEntity.MagicGoupInfo) getIntent().getSerializableExtra("gameInfo");


        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        refreshHistory();
    }


    /**
     * historyView is assigned in onPrepareViews, and while it is null nothing is refreshed;
     * missing entries are removed before the list is rebuilt from the intent.
     */
    private void refreshHistory() {
        if (historyView != null) {
            historyView.removeMissingHistory();
            historyView.refreshHistory(getIntent(), 1);
        }
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_change_face_main);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log(TAG, "onRestart");
        refreshHistory();
    }

    @Override
    protected void onPrepareViews() {
        setSwipeBackEnable(false);
        historyView = (RecentMagicView) findViewById(R.id.history_view);
        findViewById(R.id.common_left_button).setOnClickListener(this);
        findViewById(R.id.bt_pic).setOnClickListener(this);
        findViewById(R.id.bt_camera).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Extras are saved only when the intent has any, matching the restore in onCreate.
        if (getIntent() != null && getIntent().getExtras() != null)
            outState.putAll(getIntent().getExtras());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_pic) {
            // The next screen starts only inside onGranted, so without the permission nothing
            // starts.
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    Intent intent = new Intent(MagicHomeActivity.this,
                            MagicSelectPhotoActivity.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                }

            });
        } else if (view.getId() == R.id.bt_camera) {
            PermissionUtils.requestPermission(MagicHomeActivity.this, Manifest.permission.CAMERA, new PermissionUtils.PermissionCallback() {

                @Override
                public void onGranted() {
                    Intent intent = new Intent(MagicHomeActivity.this, MagicCameraActivity.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                }
            });


        } else if (view.getId() == R.id.common_left_button) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code, or a null data intent, is ignored.
        if (requestCode == 110 && resultCode == 200) {

            if (data != null) {
                String path = data.getStringExtra("imagePath");

                Intent intent = new Intent(MagicHomeActivity.this,
                        MagicChangeFaceActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("imagePath", path);
                intent.putExtra("gameInfo", magicGroupInfo);
                startActivity(intent);
            }
        }
    }

}
