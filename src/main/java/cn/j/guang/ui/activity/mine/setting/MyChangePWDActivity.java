/*
 * Collects the old, new and confirmation passwords and hands them to an AccountPresenter, which
 * reports back through the ChangePwdView callbacks implemented here. The presenter is created and
 * bound to this activity in onCreate, before any click can reach it. showLoading and hideLoading
 * share the inherited mLoadingDialog, and onChangeSuccess closes the screen with RESULT_OK.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.hers.business.presenter.account.AccountPresenter;
import cn.j.hers.business.presenter.account.view.ChangePwdView;

/**
 * 
 * 类的作用:修改密码
 */
public class MyChangePWDActivity extends BaseFooterActivity implements View.OnClickListener, ChangePwdView {
	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	private Button submitButton;
	
	private AccountPresenter presenter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_changepwd);
		presenter = new AccountPresenter();
		presenter.setPasswordView(this);
	}

	@Override
	protected void initHeader() {
		showTitle("修改密码");
		showLeftBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initWidget() {
		oldPwdEdit = (EditText) findViewById(R.id.edt_my_profile_pwdold);
		newPwdEdit = (EditText) findViewById(R.id.edt_my_profile_pwdnew);
		confirmPwdEdit = (EditText) findViewById(R.id.edt_my_profile_pwdnew2);
		submitButton = (Button) findViewById(R.id.btn_profile_pwd_conform);
	}

	@Override
	protected void initListener() {
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the submit button gets this listener in initListener, so any other id falls to the
		// empty default.
		switch (v.getId()) {
		case R.id.btn_profile_pwd_conform:
			// Values are trimmed, so input made only of spaces reaches the presenter as an empty
			// string; no comparison or check is done here.
			String oldPwd = oldPwdEdit.getText().toString().trim();
			String newPwd = newPwdEdit.getText().toString().trim();
			String confirmPwd = confirmPwdEdit.getText().toString().trim();

			presenter.changePassword(oldPwd, newPwd, confirmPwd);
			break;
		default:
			break;
		}
	}

	@Override
	public void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onChangeSuccess() {
		Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
		// RESULT_OK lets the caller tell a finished change from a back press, which closes without
		// setting a result.
		setResult(RESULT_OK);
		this.finish();
	}

	@Override
	public void showLoading() {
		// Keeps the dialog in the inherited field so hideLoading dismisses the same instance.
		mLoadingDialog = ActivityUtils.showLoadingDialog((Context) this);
	}

	@Override
	public void hideLoading() {
		ActivityUtils.dismissDialog(mLoadingDialog);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
