/*
 * Screen that creates a new favorites folder, or edits or deletes an existing one, based on the
 * "editfactype" int and the serialized "bean" read from the "tb" bundle extra. The right title-bar
 * action checks the trimmed name and calls FolderPresenter's createFolder or modifyFolder, and the
 * delete button asks for confirmation and then calls removeFolder. The presenter answers through
 * the FolderView callbacks. showFolder and showFolderAt hand the resulting FolderModel back to the
 * caller and finish. A submitting flag blocks repeat taps while a request is pending.
 */
package cn.j.guang.ui.activity.favorite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.model.fav.FavoriteBaseEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.fav.ListFolderModel;
import cn.j.hers.business.presenter.favorite.view.FolderView;
import cn.j.hers.business.presenter.favorite.FolderPresenter;

import org.json.JSONObject;

/**
 * 新建收藏夹
 */
public class CreateFolderActivity extends BaseActivity implements FolderView {

	private EditText folderNameEdit;
	private CheckBox privateCheckBox;
	// 新建/编辑标识
	private int editType;
	/**
	 * Folder being edited or deleted. It stays null when the intent has no "tb" bundle, and the
	 * edit and delete paths read its id.
	 */
	private FavoriteBaseEntity folderEntity;

	private FolderPresenter presenter;

	/**
	 * Created on first use and then kept, so create, modify and remove calls all go through one
	 * presenter.
	 */
	private FolderPresenter getPresenter() {
		if (presenter == null) {
			presenter = new FolderPresenter(this, this);
		}
		return presenter;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 底入动画
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Plays the reverse of the bottom-in entry animation when the screen is left.
		overridePendingTransition(R.anim.push_top_in, R.anim.push_bottom_out);
	}

	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		super.onPrepareGetIntent(intent);
		Bundle argBundle = intent.getBundleExtra("tb");
		// Without the bundle, editType keeps its default of 0, so the screen opens in create mode.
		if (argBundle == null) {
			return true;
		}

		editType = argBundle.getInt("editfactype", 0);
		folderEntity = (FavoriteBaseEntity) argBundle.getSerializable("bean");

		return true;
	}

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.createfolderactivity);
	}

	private Button delFolderButton;

	@Override
	protected void onPrepareViews() {
		super.onPrepareViews();
		// A value of 0 means create. Any other value switches the title, the right-button label
		// and the delete-button visibility to edit mode.
		showTitle(getString(editType == 0 ? R.string.folder_create : R.string.folder_edit));
		showLeftBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(folderNameEdit, CreateFolderActivity.this);
				CreateFolderActivity.this.finish();
			}

		});
		showRightText(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(folderNameEdit, CreateFolderActivity.this);

				// The flag is set before validation. It is cleared by the empty-name branch and by
				// showFolder, showMessage, showFolderAt and onRespFaild, so a second tap does
				// nothing until one of those runs.
				if (submitting) {
					return;
				}
				submitting = true;

				String folderName = folderNameEdit.getText().toString().trim();
				boolean isPrivate = privateCheckBox.isChecked();
				// The name is trimmed first, so input made only of spaces is rejected here too.
				if (TextUtils.isEmpty(folderName)) {
					ToastUtils.showToast(CreateFolderActivity.this, "输入有误");
					submitting = false;
					return;
				}

				if (editType == 0) {
					getPresenter().createFolder(folderName, isPrivate);
				} else {
					// 编辑操作
					mLoadingDialog = ActivityUtils.showLoadingDialog(CreateFolderActivity.this);
					// The loading dialog opened just above is closed in showFolderAt. The create
					// path opens no dialog.
					getPresenter().modifyFolder(folderEntity.getFavoriteFolderId(), folderName, isPrivate);
				}

			}
		}, getString(editType == 0 ? R.string.folder_create_tocreate : R.string.common_save),
				getResources().getColor(R.color.post_red));
		delFolderButton = (Button) findViewById(R.id.folder_del_btn);
		delFolderButton.setVisibility(editType == 0 ? View.GONE : View.VISIBLE);
	}

	private Button delButton;

	@Override
	protected void onPrepareProperties() {
		super.onPrepareProperties();
		folderNameEdit = (EditText) findViewById(R.id.edt_folder_name);
		DialogUtils.setCustomLengthLimit(folderNameEdit, 18);
		privateCheckBox = (CheckBox) findViewById(R.id.rdp_folder_isprivate);
		delButton = (Button) findViewById(R.id.folder_del_btn);

		// Fills the form from the passed folder. Calling setSelection with the name's length puts
		// the cursor after the text.
		if (editType == 1) {
			folderNameEdit.setText(folderEntity.getFavoriteFolderName());
			privateCheckBox.setChecked(folderEntity.isPrivacy());
			folderNameEdit.setSelection(folderEntity.getFavoriteFolderName().length());
		}

		//初始化键盘
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				KeyboardUtils.showKeyboard(folderNameEdit, CreateFolderActivity.this);
			}
		}, 300);
	}

	/**
	 * Initialized with the field declarations, so it exists before onPrepareProperties posts the
	 * keyboard task 300 ms later.
	 */
	private Handler handler = new Handler();
	private boolean submitting = false;

	@Override
	public void showFolder(FolderModel entity) {
		submitting = false;
		// On a successful create, the new folder goes back to the caller with no toast.
		finishWithResult(entity);
	}

	@Override
	public void showFailure(String errMessage) {
	}

	@Override
	public void showMessage(String message) {
		submitting = false;
		// The message text is ignored. Any message clears the flag and shows a fixed failure
		// toast.
		ToastUtils.showToast(CreateFolderActivity.this, "操作失败");
	}

	@Override
	public void showFolderList(ListFolderModel folderList) {

	}

	@Override
	public void showFolderResult(JSONObject data, int opType, FolderModel entity) {

	}

	@Override
	public void showFolderAt(FolderModel entity, int opType) {
		submitting = false;
		ActivityUtils.hideLoadingDialog(mLoadingDialog);
		String msgText = "操作成功";
		// An opType of 20 picks the succ_toast_del text and 19 picks succ_toast_update. Any other
		// value keeps the generic success text.
		if (opType == 20) {
			msgText = getString(R.string.succ_toast_del);
		} else if (opType == 19) {
			msgText = getString(R.string.succ_toast_update);
		}
		ToastUtils.showToast(CreateFolderActivity.this, msgText);

		finishWithResult(entity);
	}

	@Override
	public void onRespFaild(int reqType, int failType, String message) {
		super.onRespFaild(reqType, failType, message);
		// Clearing the flag lets the user submit again after a failed request.
		submitting = false;
	}


	public void onClickRemoveFavoriteButton(View view) {
		deleteDialog = new AlertDialog.Builder(this).setMessage("确定删除收藏夹吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFolder();
			}

		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDialog.dismiss();
			}

		}).create();
		// Together these block dismissal by the back key and by touching outside, so the dialog
		// closes only through its two buttons.
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.setCancelable(false);
		deleteDialog.show();
	}

	AlertDialog deleteDialog;

	private void deleteFolder() {
		mLoadingDialog = ActivityUtils.showLoadingDialog(CreateFolderActivity.this);
		// The result arrives in showFolderAt, which hides the loading dialog opened here.
		getPresenter().removeFolder(folderEntity.getFavoriteFolderId());
	}

	private void finishWithResult(FolderModel entity) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.putExtra("bean", entity);
		// The starting activity receives RESULT_OK with the folder stored under "bean".
		setResult(RESULT_OK, broadCastIntent);
		finish();
	}

	@Override
	public void onAttentionFailed() {
	}
}
