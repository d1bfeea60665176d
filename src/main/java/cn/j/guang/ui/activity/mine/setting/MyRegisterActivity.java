/*
 * Registration screen: sends username, password and confirmation to an AccountPresenter, or starts
 * loginQq, loginWeixin or loginWeibo through it, and receives results via the AccountView
 * callbacks. The presenter is created and bound in onCreate and reset in onDestroy. A registration
 * success returns RESULT_OK with "redirect_to_edit" and the new head URL; a login success returns
 * plain RESULT_OK.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.hers.business.presenter.account.view.AccountView;
import cn.j.hers.business.presenter.account.AccountPresenter;

/**
 * 
 * 类的作用:注册
 */
public class MyRegisterActivity extends BaseFooterActivity implements View.OnClickListener, AccountView {
	private Button qqLoginButton;
	private Button wxLoginButton;
	private Button sinaLoginButton;
	private Button loginButton;
	private Button registerButton;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	
	private AccountPresenter presenter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_register);
		presenter = new AccountPresenter();
		presenter.setAccountView(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.reset();
	}
	
	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}
	
	@Override
	protected void initHeader() {
		showTitle("注册");
		showLeftBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void initWidget() {
		qqLoginButton = (Button) findViewById(R.id.btn_my_login_loginfromqq);
		wxLoginButton = (Button) findViewById(R.id.btn_my_login_loginfromwx);
		sinaLoginButton = (Button) findViewById(R.id.btn_my_login_loginfromsina);
		loginButton = (Button) findViewById(R.id.btn_my_login_login);
		registerButton = (Button) findViewById(R.id.btn_my_login_register);
		passwordEdit = (EditText) findViewById(R.id.edt_my_login_pwd);
		usernameEdit = (EditText) findViewById(R.id.edt_my_login_username);
		confirmPasswordEdit = (EditText) findViewById(R.id.edt_my_login_pwd2);
	}
	
	@Override
	protected void initListener() {
		// Only these five buttons get listeners; the three text fields are read when the register
		// button is clicked.
		qqLoginButton.setOnClickListener(this);
		wxLoginButton.setOnClickListener(this);
		sinaLoginButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 注册信息
		case R.id.btn_my_login_register:
			// Fields are trimmed, so spaces-only input reaches the presenter as empty; no length
			// or match check between the two passwords is done here.
			String username = usernameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			String confirmPassword = confirmPasswordEdit.getText().toString().trim();
			presenter.registerAccount(username, password, confirmPassword);
			break;
		case R.id.btn_my_login_login:
			// The login button only closes this screen, going back to whatever started it, with no
			// result set.
			finish();
			break;
		// QQ第三方登录
		case R.id.btn_my_login_loginfromqq:
			presenter.loginQq();
			break;
		case R.id.btn_my_login_loginfromwx:
			presenter.loginWeixin();
			break;
		case R.id.btn_my_login_loginfromsina:
			presenter.loginWeibo();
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
	public void onRegisterSuccess(String headUrl) {
		Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		// These extras go back to the caller; "headurl" is the same key MyProfileEditActivity
		// reads for its first avatar.
		intent.putExtra("redirect_to_edit", true);
		intent.putExtra("headurl", headUrl);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onLoginSuccess() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public Context getContext() {
		return this;
	}
	
}
