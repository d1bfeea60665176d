/*
 * Collects feedback text and an optional contact, URL-encodes them, and sends them as query
 * parameters in a POST to the mobile API's comment method, with a loading overlay shown while it
 * waits. A second button opens a chat link in a messaging app, but only when that app's package is
 * installed. The click listener stores the encoded values in fields, and submitFeedback reads
 * those fields to build the request.
 */
package cn.j.guang.ui.activity.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.j.guang.AppConfig;
import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.KeyboardUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFeedbackActivity extends BaseFooterActivity {
	private RelativeLayout loadingLayout;
	private EditText contentEdit = null;
	private EditText qqEdit = null;
	private Button commitButton = null;
	private String feedbackContent;
	private String feedbackContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_feedback);
	}

	@Override
	protected void initHeader() {
		showTitle(getString(R.string.my_feedback_feed));
		showLeftBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyFeedbackActivity.this.finish();
			}
		});
	}

	@Override
	protected void initWidget() {
		this.loadingLayout = (RelativeLayout) this.findViewById(R.id.layout_common_loaing);
		// The loading overlay starts hidden; submitFeedback shows it and both response callbacks
		// hide it again.
		this.loadingLayout.setVisibility(View.GONE);
		this.qqEdit = (EditText) findViewById(R.id.edt_my_feedback_qq);
		this.contentEdit = (EditText) findViewById(R.id.edt_my_feedback_content);
		this.commitButton = (Button) findViewById(R.id.btn_my_feedback_commit);
	}

	@Override
	protected void initListener() {
		this.commitButton.setOnClickListener(clickListener);
		this.findViewById(R.id.contactqq).setOnClickListener(clickListener);
	}

	/**
	 * The listener is created with the activity object, so it exists before initListener attaches
	 * it to both buttons.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_my_feedback_commit:
				MyFeedbackActivity.this.feedbackContent = MyFeedbackActivity.this.contentEdit.getText().toString().trim();
				MyFeedbackActivity.this.feedbackContact = MyFeedbackActivity.this.qqEdit.getText().toString().trim();
				// Empty or whitespace-only content shows a toast and sends nothing.
				if (TextUtils.isEmpty(MyFeedbackActivity.this.feedbackContent)) {
					Toast.makeText(MyFeedbackActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The values are encoded so that spaces and '&' cannot break the query
						// string; for example, "a b&c" becomes "a+b%26c".
						MyFeedbackActivity.this.feedbackContent = URLEncoder.encode(MyFeedbackActivity.this.feedbackContent, "UTF-8");
						// An empty contact is left as the empty string, so it is sent as
						// "contact=" with nothing after it.
						if (!TextUtils.isEmpty(MyFeedbackActivity.this.feedbackContact)) {
							MyFeedbackActivity.this.feedbackContact = URLEncoder.encode(MyFeedbackActivity.this.feedbackContact, "UTF-8");
						}
					} catch (UnsupportedEncodingException e) {
						// If encoding fails, the fields keep whatever values they already hold and
						// submission still goes ahead.
						e.printStackTrace();
					}
					MyFeedbackActivity.this.submitFeedback();
				}
				break;
			case R.id.contactqq:
				// Without the package, a toast is shown and no intent is started.
				if (KeyboardUtils.isPackageInstalled(MyFeedbackActivity.this, "com.tencent.mobileqq")) {
					String url = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1&src_type=web&web_src=b.qq.com";// uin是发送过去的qq号码
					MyFeedbackActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} else {
					DialogUtils.showToast("您当前未安装QQ");
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 反馈提交
	 */
	public void submitFeedback() {
		this.loadingLayout.setVisibility(View.VISIBLE);
		// The uid comes from the "Member-miei" preference, defaulting to empty. With content "hi"
		// and no contact, the URL ends "/?method=comment&uid=…&content=hi&contact=". It then goes
		// through KeyboardUtils.buildDeviceQuery before posting.
		String commentUrl = String.format("%s%s&uid=%s&content=%s&contact=%s", AppConfig.mobileApiUrl, "/?method=comment",
				PrefUtils.getString("Member-miei", ""), this.feedbackContent, this.feedbackContact);
		HttpClient.postJson(KeyboardUtils.buildDeviceQuery(commentUrl), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				MyFeedbackActivity.this.loadingLayout.setVisibility(View.GONE);
				Logger.log("myfeedback", "" + response.toString());
				if (null != response) {
					try {
						// Only a true "result" shows the thanks toast and closes the screen. A
						// false result leaves it open without a message, and a missing key is
						// caught as JSONException.
						if (response.getBoolean("result")) {
							Toast.makeText(MyFeedbackActivity.this, "您的意见已提交，我们会尽快处理", Toast.LENGTH_SHORT).show();
							MyFeedbackActivity.this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyFeedbackActivity.this.loadingLayout.setVisibility(View.GONE);
				// On a network error the screen stays open with the entered text, so the user can
				// press submit again.
				Toast.makeText(MyFeedbackActivity.this, "网络繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}, this);
	}
}
