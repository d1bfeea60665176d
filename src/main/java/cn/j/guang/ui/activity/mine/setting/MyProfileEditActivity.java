/*
 * Lets a user complete a profile: pick and crop an avatar, set a nickname, accept terms, bind one
 * of several linked accounts shown in a grid, or log out. Values arrive through the launching
 * Intent in onPrepareGetIntent, fill the views in onPrepareProperties, and feed an
 * AccountPresenter built lazily by getPresenter, which answers through the AvatarView and
 * AccountView callbacks. Submitting a nickname while a third-party avatar is not yet uploaded
 * first downloads and uploads that image, with awaitingAvatarUpload routing the upload result on
 * to the nickname save. Success callbacks update UserSession, set RESULT_OK and finish.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.AppConfig;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.guang.ui.activity.ImageCropActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.MeixinAccountItemView;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.event.BusinessEvents.LiveStatusEvent;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.model.user.MeixinAccount;
import cn.j.hers.business.presenter.my.AccountPresenter;
import cn.j.hers.business.presenter.my.setting.view.AvatarView;
import cn.j.hers.business.presenter.my.setting.view.AccountView;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.network.DownloadCallback;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类的作用:编辑个人资料
 */
public class MyProfileEditActivity extends BaseFooterActivity implements View.OnClickListener, AvatarView,
        AccountView {
	private SimpleDraweeView avatarView;
	private EditText nicknameEdit;
	private ImageView clearNicknameButton;
	private TextView termsText;
	private CheckBox termsCheckBox;
	private Button confirmButton;
	private Button logoutButton;
	
	private Button doneButton;
	
	private GridView meixinGrid;
	private ItemAdapter<MeixinAccount, MeixinAccountItemView> meixinAdapter;
	private LinearLayout meixinLayout;
	private TextView uploadPortraitText;
	
	/**
	 * Mirrors the terms check box through termsCheckListener; submitProfile stops with a toast
	 * while it is false.
	 */
	private boolean termsAccepted;
	
	private String nickname;
	/**
	 * Avatar URL from the third-party auth info; when set and avatarUploaded is false,
	 * submitProfile uploads this image before saving the nickname.
	 */
	private String intentHeadUrl;
	/**
	 * Avatar URL from the "headurl" extra, shown first; a non-empty intentHeadUrl replaces it in
	 * onPrepareProperties.
	 */
	private String headUrl;
	private String meixinUsersJson;
	/** 已有的头像是否已经上传过 */
	private boolean avatarUploaded;
	/** 提交资料 是否等待上传头像 */
	private boolean awaitingAvatarUpload;
	/** 头像下载后临时保存路径 用于取图上传 */
	private String tempAvatarPath;
	
	/**
	 * Id sent with LiveStatusEvent on success; taken from the Intent extra, or from the "tb"
	 * bundle when that extra is absent or 0.
	 */
	private long currentTimeId;
	
	/** 选中行 **/
	private int selectedIndex;
	/**
	 * Id, nickname and head URL of the chosen linked account, set together by selectAccount; they
	 * stay null when no accounts were passed in.
	 */
	private String selectedAccountId;
	private String selectedHeadUrl;
	
	private String selectedNickname;
	
	private AccountPresenter presenter;
	
	/**
	 * Gson needs a TypeToken to keep the List element type, which erasure would drop, so
	 * setupMeixinAccounts gets MeixinAccount objects rather than generic maps.
	 */
	Type meixinListType = new TypeToken<List<MeixinAccount>>() {
	}.getType();
	
	private CompoundButton.OnCheckedChangeListener termsCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			termsAccepted = isChecked;
		}
	};
	
	/**
	 * Creates the presenter on first use and binds both view roles, so every caller, download
	 * callbacks included, goes through here; onDestroy nulls the field, so a later call builds a
	 * fresh, rebound presenter.
	 */
	public AccountPresenter getPresenter() {
		if (presenter == null) {
			presenter = new AccountPresenter();
			presenter.setAvatarView(this);
			presenter.setAccountView(this);
		}
		return presenter;
	}
	
	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		super.onPrepareGetIntent(intent);
		headUrl = intent.getStringExtra("headurl");
		meixinUsersJson = intent.getStringExtra("meiXinConnectedUsers");
		currentTimeId = intent.getLongExtra("currentTimeAsId", 0);
		
		// Parsed before the "tb" bundle check so nickname and intentHeadUrl are filled even when
		// the early return below is taken.
		String thirdAuthInfo = intent.getStringExtra("exo_third_auth_info");
		parseThirdAuthInfo(thirdAuthInfo);
		
		Bundle bundle = intent.getBundleExtra("tb");
		if (bundle == null) {
			return true;
		}
		// With "tbrfc" set, RESULT_OK is recorded now, so even leaving through the back button
		// returns OK to the caller.
		if (bundle.getBoolean("tbrfc")) {
			setResult(RESULT_OK);
		}
		// 0 is the getLongExtra default, meaning the extra was absent; only then does the bundle
		// value apply.
		if (currentTimeId == 0) {
			currentTimeId = bundle.getLong("currentTimeAsId");
		}
		return true;
	}
	
	/**
	 * 解析第三方信息  从中取出nickname和headurl
	 */
	private void parseThirdAuthInfo(String thirdAuthInfo) {
		// Null or empty input leaves nickname and intentHeadUrl as they were; each key is read
		// only when present, and malformed JSON is only logged.
		if (TextUtils.isEmpty(thirdAuthInfo)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(thirdAuthInfo);
			if (json.has("nickname")) {
				nickname = json.getString("nickname");
			}
			if (json.has("headurl")) {
				intentHeadUrl = json.getString("headurl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPrepareLayout() {
		// Keeps the keyboard closed when the screen opens, so the nickname field does not raise it
		// at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_my_profileedit);
	}
	
	@Override
	protected void onPrepareViews() {
		setupTitleBar();
		avatarView = (SimpleDraweeView) findViewById(R.id.img_profileedt_myhead);
		
		// Shows the avatar from the Intent first; onPrepareProperties may replace it with the
		// third-party one.
		ImageLoader.loadImage(avatarView, headUrl);
		
		nicknameEdit = (EditText) findViewById(R.id.edt_my_profileedit_nickname);
		// Input is capped at 18 here. submitProfile checks again with getDisplayLength, whose count
		// can differ from the plain character count this cap uses.
		DialogUtils.setMaxLength(nicknameEdit, 18);
		
		logoutButton = (Button) findViewById(R.id.btn_profile_loginout);
		confirmButton = (Button) findViewById(R.id.btn_profile_confirm);
		
		doneButton = (Button) findViewById(R.id.my_profile_btn_done);
		
		uploadPortraitText = (TextView) findViewById(R.id.my_profile_btn_upload_portrait);
		clearNicknameButton = (ImageView) findViewById(R.id.nickname_clear_btn);
		
		uploadPortraitText.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		clearNicknameButton.setOnClickListener(this);
		
		termsText = (TextView) findViewById(R.id.tv_terms_and_conditions);
		termsText.setOnClickListener(this);
		termsCheckBox = (CheckBox) findViewById(R.id.cb_terms_and_conditions);
		termsCheckBox.setOnCheckedChangeListener(termsCheckListener);
		meixinLayout = (LinearLayout) findViewById(R.id.my_profile_layout_mx_acc);
		meixinGrid = (GridView) findViewById(R.id.my_profile_view_meixin_account);
	}
	
	@Override
	protected void onPrepareProperties() {
		// Starts with the terms box checked; termsCheckListener copies each change of the box into
		// termsAccepted.
		termsCheckBox.setChecked(true);
		
		// Runs before the nickname is filled; it may show the account grid and preselect its first
		// entry.
		setupMeixinAccounts();
		
		if (!TextUtils.isEmpty(nickname)) {
			// A third-party nickname longer than 9 characters keeps only its first 9, so a
			// 12-character name loses its last 3; the cursor then goes to the end.
			if (nickname.length() > 9) {
				nickname = nickname.substring(0, 9);
			}
			nicknameEdit.setText(nickname);
			nicknameEdit.setSelection(nickname.length());
		}
		if (!TextUtils.isEmpty(intentHeadUrl)) {
			ImageLoader.loadImage(avatarView, intentHeadUrl);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because the presenter is created only on first use and may not exist.
		if (presenter != null) {
			presenter.destroy();
			presenter = null;
		}
	}
	
	protected void setupTitleBar() {
		showTitle(getString(R.string.profile_edit));
		showLeftBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Stores the tapped grid position; within this class only the item click listener writes it
	 * and getSelectedIndex exposes it.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 绑定并且编辑完资料 提交
		case R.id.btn_profile_confirm:
			// Sends the current linked account id; onBindSuccess or onBindError reports the
			// outcome.
			getPresenter().checkMeixinConnected(selectedAccountId);
			break;
		case R.id.btn_profile_loginout:
			getPresenter().logout();
			break;
		case R.id.img_profileedt_myhead:
		case R.id.my_profile_btn_upload_portrait:
			// The photo picker opens only once write storage permission is granted; maxCount 1
			// asks for a single image, and request code 3 routes its result to the first branch of
			// onActivityResult.
			PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			        new PermissionUtils.PermissionCallback() {
				        @Override
				        public void onGranted() {
					        Intent intent = new Intent(MyProfileEditActivity.this,
					                SelectPhotoActivity.class);
					        intent.putExtra("maxCount", 1);
					        startActivityForResult(intent, 3);
				        }
			        });
			break;
		case R.id.my_profile_btn_done:
			submitProfile();
			break;
		// 清除昵称
		case R.id.nickname_clear_btn:
			nicknameEdit.setText("");
			break;
		// 用户协议
		case R.id.tv_terms_and_conditions:
			// Opening the agreement also checks the box, which sets termsAccepted through the
			// listener.
			String url = AppConfig.mobileApiUrl + "/index.html#/agreement/_login";
			startWebViewActivity(14, url, "");
			termsCheckBox.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Parses the linked accounts JSON, shows the layout only when at least one account exists, and
	 * preselects the first account so the confirm button has an id before any tap; malformed JSON
	 * is caught and leaves the layout as it was.
	 */
	private void setupMeixinAccounts() {
		try {
			if (TextUtils.isEmpty(meixinUsersJson)) {
				return;
			}
			Gson gson = new Gson();
			ArrayList<MeixinAccount> accounts = (ArrayList<MeixinAccount>) gson.fromJson(meixinUsersJson,
			        this.meixinListType);
			// A JSON literal null makes fromJson return null, which is treated like an empty
			// list here.
			if (accounts == null || accounts.size() == 0) {
				return;
			}
			meixinLayout.setVisibility(View.VISIBLE);
			meixinAdapter = new ItemAdapter<MeixinAccount, MeixinAccountItemView>(this, accounts,
			        new ItemViewProvider() {
				        @Override
				        public BaseItemView getItemView() {
					        return new MeixinAccountItemView();
				        }
			        });
			meixinGrid.setAdapter(meixinAdapter);
			
			selectAccount(accounts.get(0));
			
			// Sizing by count: 1 account gets one 100dp-wide column, 2 get two columns, exactly 3
			// keep the layout as defined, and more than 3 get a fixed height from a row count that
			// assumes 3 per row.
			int accountSize = meixinAdapter.getCount();
			if (accountSize == 1) {
				meixinGrid.setNumColumns(accountSize);
				int colWidth = ActivityUtils.dip2px(this, 100.0f);
				ViewGroup.LayoutParams layoutParams = meixinGrid.getLayoutParams();
				layoutParams.width = accountSize * colWidth;
				meixinGrid.setLayoutParams(layoutParams);
				
			} else if (accountSize == 2) {
				meixinGrid.setNumColumns(accountSize);
			} else if (accountSize > 3) {
				int cellHeight = ActivityUtils.dip2px(this, 85.0f);
				int cellHSpace = ActivityUtils.dip2px(this, 5.0f);
				int rows;
				// Ceiling division by 3: 7 accounts give 7 / 3 = 2 plus 1 for the remainder, so 3
				// rows, and a height of 3 * 85dp + 2 * 5dp of spacing = 265dp, in pixels.
				if (accountSize % 3 > 0) {
					rows = accountSize / 3 + 1;
				} else {
					rows = accountSize / 3;
				}
				ViewGroup.LayoutParams layoutParams = meixinGrid.getLayoutParams();
				layoutParams.height = rows * cellHeight + (rows - 1) * cellHSpace;
				meixinGrid.setLayoutParams(layoutParams);
			}
			meixinGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, View v,
				        int position, long id) {
					MeixinAccount item = (MeixinAccount) parent.getItemAtPosition(position);
					selectAccount(item);
					setSelectedIndex(position);
					// Rebinds the item views after the selection changes.
					meixinAdapter.notifyDataSetChanged();
				}
			});
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	private void selectAccount(MeixinAccount account) {
		this.selectedAccountId = account.id;
		this.selectedNickname = account.nickName;
		this.selectedHeadUrl = account.headUrl;
	}
	
	/**
	 * Checks the trimmed nickname in order: non-empty, display length at most 18, terms accepted;
	 * each failure shows a toast and returns. Then it either saves the nickname at once or first
	 * moves the third-party avatar to the server.
	 */
	public void submitProfile() {
		final String nickname = nicknameEdit.getText().toString().trim();
		// 非空判断
		if (TextUtils.isEmpty(nickname)) {
			showToast(getString(R.string.profile_nickname_empty));
			return;
		}
		// 长度不能超过18
		if (UrlSigner.getDisplayLength(nickname) > 18) {
			showToast(getString(R.string.profile_nickname_limit));
			return;
		}
		
		if (!termsAccepted) {
			showToast(getString(R.string.hers_terms_and_conditions_unread));
			return;
		}
		// Direct save when the avatar was already uploaded or there is no third-party avatar URL.
		if (avatarUploaded || TextUtils.isEmpty(intentHeadUrl)) {
			getPresenter().updateNickname(nickname);
		} else {
			// 先下载第三方头像并上传 再更新昵称
			tempAvatarPath = ImageUtils.generateFilePath(null, "hers/temp", false, 0);
			DownloadCallback callback = new DownloadCallback() {
				@Override
				public void onStart() {
				}
				
				@Override
				public void onProgress(long total, long progress) {
				}
				
				@Override
				public void onComplete(Object result) {
					File file = (File) result;
					// Only a finished download starts the upload; a null file or empty path, like
					// onError below, falls back to saving the nickname alone so the submit still
					// completes.
					if (file != null && !TextUtils.isEmpty(tempAvatarPath)) {
						getPresenter().uploadAvatar(tempAvatarPath);
						// Marks that the upload answer must go on to the nickname save instead of
						// showing the avatar dialogs.
						awaitingAvatarUpload = true;
					} else {
						getPresenter().updateNickname(nickname);
					}
				}
				
				@Override
				public void onError(int code, String error) {
					getPresenter().updateNickname(nickname);
				}
			};
			ImageDownloader.getInstance().downloadToFile(this, intentHeadUrl, new File(tempAvatarPath), callback);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Two-step avatar change: the picker result (request 3, result code 200) is rotated by its
		// EXIF angle, saved under hers/useravaster and passed to the crop screen with request 5;
		// the crop result is decoded at scale 500, saved again and uploaded.
		if (resultCode == 200 && requestCode == 3) {
			final List<String> pathList = data.getStringArrayListExtra("loadimagepath");
			Logger.logDebug("-------------", pathList.get(0) + "");
			String path = pathList.get(0);
			int exifRotation = ImageUtils.getExifRotation(path);
			Bitmap bitmap = ImageUtils.decodeSampledBitmap(path);
			if (exifRotation != 0) {
				bitmap = ImageUtils.rotateBitmapByAngle(exifRotation, bitmap);
			}
			// The saved type follows the source extension: a path ending in png is saved with type
			// 1, any other with type 0.
			boolean pngFlag = path.toLowerCase().endsWith("png");
			int savedImageType = pngFlag ? 1 : 0;
			String decomposePath = ImageUtils.saveBitmap(bitmap, "", "hers/useravaster", false,
			        savedImageType);
			Intent intent = new Intent(this, ImageCropActivity.class);
			intent.putExtra("id", decomposePath);
			this.startActivityForResult(intent, 5);
		} else if (resultCode == RESULT_OK && requestCode == 5) {
			String path = data.getStringExtra("id");
			Bitmap out = ImageUtils.decodeBitmapWithScale(path, 500.0F);
			boolean pngFlag = path != null && path.toLowerCase().endsWith("png");
			int savedImageType = pngFlag ? 1 : 0;
			String outPath = ImageUtils.saveBitmap(out, "", "hers/useravaster", false,
			        savedImageType);
			getPresenter().uploadAvatar(outPath);
		}
	}
	
	@Override
	public void onAvatarUpdated(String pic) {
		// With awaitingAvatarUpload set the upload came from submitProfile and continues with the
		// nickname save; otherwise it was a manual change, so the dialog is shown and the new
		// picture loaded.
		avatarUploaded = true;
		if (awaitingAvatarUpload) {
			awaitingAvatarUpload = false;
			saveNicknameAndCleanup();
		} else {
			showDialogUpdateOk(this);
			ImageLoader.loadImage(avatarView, pic);
		}
	}
	
	@Override
	public void onAvatarError(String message) {
		// An upload error during submit still saves the nickname, so the avatar does not block the
		// profile.
		if (awaitingAvatarUpload) {
			awaitingAvatarUpload = false;
			saveNicknameAndCleanup();
		} else {
			showDialogUpdateFail(this, message);
		}
	}
	
	private void saveNicknameAndCleanup() {
		// Reads the field again instead of reusing the value checked in submitProfile, so edits
		// made during the download and upload are included.
		String nickname = nicknameEdit.getText().toString().trim();
		getPresenter().updateNickname(nickname);
		// Deletes the downloaded temp avatar and clears the path so a later call does not try
		// again.
		if (!TextUtils.isEmpty(tempAvatarPath)) {
			FileUtils.deleteFile(new File(tempAvatarPath));
			tempAvatarPath = null;
		}
	}
	
	@Override
	public void onNicknameUpdated(String result) {
		Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
		// Name and state "1" are stored before RESULT_OK and the live status event, then the
		// screen closes.
		UserSession.setName(result);
		UserSession.setState("1");
		setResult(RESULT_OK);
		LiveStatusEvent.post(true, currentTimeId);
		finish();
	}
	
	@Override
	public void onNicknameError(int errCode, String errorMessage) {
		String message = errorMessage;
		// The server message wins; only when it is empty is one picked by code: 3 and 4 have their
		// own strings, any other code the generic failure text.
		if (TextUtils.isEmpty(errorMessage)) {
			if (errCode == 3) {
				message = JcnBizApplication.getInstance().getString(R.string.profile_nickname_occupied);
			} else if (errCode == 4) {
				message = JcnBizApplication.getInstance().getString(R.string.profile_nickname_invalid);
			} else {
				message = JcnBizApplication.getInstance().getString(R.string.profile_nickname_fail);
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onBindSuccess() {
		Toast.makeText(this, "关联成功！", Toast.LENGTH_SHORT).show();
		// On a successful bind the chosen account's avatar and nickname become the session's
		// portrait and name.
		ImageLoader.loadImage(avatarView, selectedHeadUrl);
		UserSession.setPortrait(selectedHeadUrl);
		UserSession.setName(selectedNickname);
		UserSession.setState("1");
		setResult(RESULT_OK);
		LiveStatusEvent.post(true, currentTimeId);
		finish();
	}
	
	@Override
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onLogoutSuccess() {
		Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT).show();
		// Clears the local account only after the presenter reports success, then returns
		// RESULT_OK.
		Account.logout();
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onBindError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public Context getContext() {
		return this;
	}
}
