/*
 * Runs the login screen, which has a third-party login panel and a username/password panel that
 * swap in place, and a privacy-agreement checkbox that every login button checks first. Password
 * logins go to AccountPresenter.loginByPassword. QQ, WeChat and Weibo authorizations post their
 * results back to the shared handler, whose default case parses the JSON and runs a config-driven
 * gender check. That check may show an animated dialog whose timed handler messages, or a tap, end
 * in loginWithPlatform. Both login paths need a stored user id first, fetched through
 * RedDotManager when absent, and the presenter reports back through onLoginSuccess.
 */
package cn.j.guang.ui.activity.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.mine.setting.MyRegisterActivity;
import cn.jalrevik.guang.service.RedDotManager;
import cn.jalrevik.guang.utils.StatusBarUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.event.BusinessEvents.LoginEvent;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.obrovel.business.service.AuthDialogManager;
import cn.j.hers.business.presenter.account.AccountPresenter;
import cn.j.hers.business.presenter.account.view.LinkPlatformView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLoginActivity extends BaseFooterActivity implements View.OnClickListener, LinkPlatformView {

    /**
     * Performs password and platform logins. It is given this activity as its link view in
     * onPrepareGetIntent and is reset in onDestroy.
     */
    private AccountPresenter mPresenter = new AccountPresenter();
    private ImageView mBackBtn;
    /**
     * Result image inside the gender dialog. checkGenderAndLogin picks its drawable and hides it,
     * and the handler shows it once the detecting stage ends.
     */
    private ImageView mIv_jiance_result;
    private EditText mPwdEt;
    private EditText mUserEt;

    private View mQqLoginBtn;
    private View mWxLoginBtn;
    private View mSinaLoginBtn;
    private View mQa;//帮助

    private View mPwdView;
    private View mSnsView;
    private Button mRegisterBtn;
    private Button mForgetPwdBtn;
    private CheckBox mCb_agreement;
    private TextView mTv_agreement;
    private View mOtherLogin;

    private Button mLoginBtn;
    /**
     * Detecting layout of the gender dialog, hidden by the first timed handler stage.
     */
    private View mLayout_jiance;

    /**
     * 从Intent传入的group id
     */
    private String exsGroupId;
    /**
     * Gender dialog built by checkGenderAndLogin. It is dismissed either by the second timed
     * message or by a tap on its root layout.
     */
    private Dialog sexDialog;

    /**
     * Raw JSON of the last platform authorization result, forwarded to the profile editor in
     * onLoginSuccess.
     */
    private String authInfo;

    /**
     * Receives both the platform authorization results and the two timed gender-dialog stages. Any
     * what value not matched by the two stage ids is treated as an authorization result.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // Stage one is posted 2000 ms after the dialog opens. It swaps the detecting
                // layout for the result image and schedules stage two 3000 ms later, passing on
                // the same map.
                case R.id.login_msg_sex_anim_end:
                    if (null != mLayout_jiance) {
                        mLayout_jiance.setVisibility(View.GONE);
                    }
                    if (null != mIv_jiance_result) {
                        mIv_jiance_result.setVisibility(View.VISIBLE);
                    }
                    Message endMsg = Message.obtain();
                    endMsg.obj = msg.obj;
                    endMsg.what = R.id.login_msg_sex_end;
                    handler.sendMessageDelayed(endMsg, 3000);

                    break;
                case R.id.login_msg_sex_end:

                    // The delayed message can fire after the activity has closed, so the dialog
                    // and login are skipped in that case.
                    if (isFinishing() || isDestroyed()) {
                        return true;
                    }

                    try {
                        if (null != sexDialog) {
                            sexDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the HashMap built by checkGenderAndLogin is accepted, and its keys must
                    // match the ones written there.
                    if (null == msg.obj || !(msg.obj instanceof HashMap)) {
                        return true;
                    }

                    @SuppressWarnings("unchecked") HashMap<String, Object> objs = (HashMap<String, Object>) msg.obj;
                    String what = (String) objs.get("PLATFORM_MSG_WHAT");
                    String qqUserId = (String) objs.get("PLATFORM_QQ_USER_ID");
                    String token = (String) objs.get("PLATFORM_TOKEN");
                    String exsGroupId = (String) objs.get("PLATFORM_GROUP_ID");
                    String sex = (String) objs.get("PLATFORM_SEX");
                    // Only a "woman" result continues to login; any other value just closes the
                    // dialog. For example, a map with PLATFORM_MSG_WHAT "1" leads to
                    // loginWithPlatform(1, id, token, groupId).
                    if ("woman".equals(sex)) {
                        loginWithPlatform(Integer.valueOf(what), qqUserId, token, exsGroupId);
                    }
                    break;
                default:
                    // These messages come from AuthDialogManager, which was handed this handler in
                    // onClick. msg.what carries the platform code that the gender check compares
                    // with 0, 1 and 2.
                    handleAuthMessage(msg);
                    break;
            }

            return false;
        }

    });

    /**
     * Reads the optional sex, id and token fields from msg.obj, and absent fields stay null.
     * authInfo is set only after the JSON parses, so a malformed payload keeps the previous value
     * and goes no further.
     */
    private void handleAuthMessage(Message msg) {
        if (null != msg && null != msg.obj) {
            try {
                JSONObject jsonobject = new JSONObject(msg.obj.toString());
                authInfo = msg.obj.toString();
                String sex = null;
                if (jsonobject.has("sex")) {
                    sex = jsonobject.getString("sex");
                }
                String id = null;
                if (jsonobject.has("id")) {
                    id = jsonobject.getString("id");
                }
                String token = null;
                if (jsonobject.has("token")) {
                    token = jsonobject.getString("token");
                }
                checkGenderAndLogin(sex, msg.what, id, token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_my_login);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        mPresenter.setLinkView(this);
        // Defaults to -1 when the extra is absent. This id tags every LoginEvent this screen
        // posts.
        currentTimeAsId = intent.getLongExtra("currentTimeAsId", -1);
        exsGroupId = intent.getStringExtra("exs_group_id");
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle == null) {
            return true;
        }
        // With the flag set, RESULT_OK is set in advance, so the caller receives OK even if the
        // screen is then closed with back.
        if (bundle.getBoolean("tbrfc")) {
            setResult(Activity.RESULT_OK);
        }
        return true;
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        setSwipeBackEnable(false);
        mBackBtn = (ImageView) findViewById(R.id.my_login_btn_back);
        mBackBtn.setOnClickListener(this);
        mQqLoginBtn = findViewById(R.id.btn_my_login_loginfromqq);
        mWxLoginBtn = findViewById(R.id.btn_my_login_loginfromwx);
        mSinaLoginBtn = findViewById(R.id.btn_my_login_loginfromsina);
        mCb_agreement = (CheckBox) findViewById(R.id.cb_agree_privacy);
        mTv_agreement = (TextView) findViewById(R.id.tv_agree_privacy_content);
        mQa = findViewById(R.id.qa_btn);
        mOtherLogin = findViewById(R.id.other_btn);
        mSnsView = findViewById(R.id.login_sns_view);
        mPwdView = findViewById(R.id.login_pwd_view);
        mLoginBtn = (Button) findViewById(R.id.btn_my_login_login);
        mRegisterBtn = (Button) findViewById(R.id.btn_my_login_register);
        // The register button is hidden here but still gets the click listener below, along with
        // its request-code path in onActivityResult.
        mRegisterBtn.setVisibility(View.GONE);
        mForgetPwdBtn = (Button) findViewById(R.id.btn_my_login_forget_pwd);
        mPwdEt = (EditText) findViewById(R.id.edt_my_login_pwd);
        mUserEt = (EditText) findViewById(R.id.edt_my_login_username);
        mQqLoginBtn.setOnClickListener(this);
        mWxLoginBtn.setOnClickListener(this);
        mSinaLoginBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mForgetPwdBtn.setOnClickListener(this);
        mOtherLogin.setOnClickListener(this);
        mQa.setOnClickListener(this);
        adjustLayoutMargins();
        mTv_agreement.setText(createPrivacyText());
        // LinkMovementMethod is what routes taps to the ClickableSpans. The transparent highlight
        // hides the tap flash.
        mTv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        mTv_agreement.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * 生成带用户协议和隐私政策链接的文本
     */
    private SpannableString createPrivacyText() {
        // Both links cover fixed character ranges of the string resource, [10,16) and [17,23).
        // Editing that text needs these offsets changed too, and a text shorter than 23 characters
        // makes setSpan throw.
        final String userAgreementUrl = AppConfig.mobileApiUrl + "/html/uistatic/protocol.html";
        final String privacyPolicyUrl = AppConfig.mobileApiUrl + "/html/uistatic/private.html";
        SpannableString agreementTemp = new SpannableString(getString(R.string.agree_privacy_text));
        ClickableSpan userAgreementSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                MineNavigator.getInstance().openWebViewWithType(MyLoginActivity.this, 19, "", userAgreementUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is turned off, so the foreground color span alone marks each link.
                ds.setUnderlineText(false);
            }
        };
        agreementTemp.setSpan(userAgreementSpan, 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        try {
            // A parse failure is swallowed; the link then stays clickable with the default color.
            agreementTemp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6666")), 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {

        }
        ClickableSpan privacyPoilcySpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                MineNavigator.getInstance().openWebViewWithType(MyLoginActivity.this, 19, "", privacyPolicyUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        agreementTemp.setSpan(privacyPoilcySpan, 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        try {
            agreementTemp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6666")), 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {

        }
        return agreementTemp;
    }

    /**
     * 调整LinearLayout的间距
     */
    private void adjustLayoutMargins() {
        // The top spacer is kept only when the dark-mode check reports unsupported.
        if (!StatusBarUtils.isUnsupportedDarkMode()) {
            findViewById(R.id.top_space).setVisibility(View.GONE);
        }
        // 适配全屏手机
        if (ScreenUtils.isFullScreen(this)) {
            View logoLayout = findViewById(R.id.logo_layout);
            final View bottomLayout = findViewById(R.id.bottom_layout);

            // On full-screen devices the existing layout params are edited in place, setting a 15
            // dp top margin on the logo and a 15 dp bottom margin on the bottom block.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoLayout.getLayoutParams();
            params.topMargin = ScreenUtils.dp2px(15.0F);

            params = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
            params.bottomMargin = ScreenUtils.dp2px(15.0F);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_login_btn_back:
                // Back from the password panel returns to the third-party panel without leaving.
                // Otherwise the listener gets 0, LoginEvent code 2 is posted and the screen
                // finishes, which is the same path as onKeyDown.
                if (mPwdView.getVisibility() == View.VISIBLE) {
                    showSnsLogin();
                    return;
                }
                if (AccountPresenter.loginListener != null) {
                    AccountPresenter.loginListener.onLoginResult(0);
                }
                LoginEvent.post(currentTimeAsId, 2);
                finish();
                break;
            case R.id.other_btn:
                showPwdLogin();
                break;
            case R.id.btn_my_login_forget_pwd:
                startWebViewActivity(16, AppConfig.mobileApiUrl + "/html/uistatic/forget_pwd.html", getString(R.string.login_forget_pwd));
                break;
            case R.id.btn_my_login_login:
                // The password login and all three platform buttons refuse to start until the
                // agreement box is checked.
                if (!mCb_agreement.isChecked()) {
                    showToast(R.string.accept_hers_terms_and_conditions);
                    return;
                }
                // Trimmed inputs are passed on, so whitespace-only entries count as empty and are
                // rejected by login.
                login(mUserEt.getText().toString().trim(), mPwdEt.getText().toString().trim(), exsGroupId);
                break;
            case R.id.qa_btn:
                startWebViewActivity(19, "https://help.example/xkskt/help", getString(R.string.login_help));
                break;
            case R.id.btn_my_login_register:
                // Request code 3 is the one matched in onActivityResult.
                startActivityForResult(new Intent(this, MyRegisterActivity.class), 3);
                break;
            case R.id.btn_my_login_loginfromwx:
                if (!mCb_agreement.isChecked()) {
                    showToast(R.string.accept_hers_terms_and_conditions);
                    return;
                }
                // Each authorize call receives handler, so its result arrives in the handler's
                // default case and goes on to handleAuthMessage.
                AuthDialogManager.getInstance().authorizeWechat(this, null, null, handler);
                break;
            case R.id.btn_my_login_loginfromqq:
                if (!mCb_agreement.isChecked()) {
                    showToast(R.string.accept_hers_terms_and_conditions);
                    return;
                }
                AuthDialogManager.getInstance().authorizeWithHandler(this, null, null, handler);
                break;

            case R.id.btn_my_login_loginfromsina:
                if (!mCb_agreement.isChecked()) {
                    showToast(R.string.accept_hers_terms_and_conditions);
                    return;
                }
                AuthDialogManager.getInstance().authorize(this, null, null, handler);
                break;
            default:
                break;
        }
    }

    /**
     * The visibility switch takes effect at once; the fade-in and fade-out animations are only
     * attached to the two panels.
     */
    private void showPwdLogin() {
        mSnsView.setVisibility(View.GONE);
        mPwdView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.common_fade_in);
        mPwdView.setAnimation(animation);

        animation = AnimationUtils.loadAnimation(this, R.anim.common_fade_out);
        mSnsView.setAnimation(animation);
    }

    private void showSnsLogin() {
        mSnsView.setVisibility(View.VISIBLE);
        mPwdView.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.common_fade_out);
        mPwdView.setAnimation(animation);

        animation = AnimationUtils.loadAnimation(this, R.anim.common_fade_in);
        mSnsView.setAnimation(animation);
    }

    /**
     * Rejects empty input with a toast, then shows the loading dialog, which hideLoading later
     * closes. The stored user id is needed before calling the presenter; when it is missing, it is
     * fetched first and the returned id is used instead.
     */
    public void login(final String username, final String pwd, final String groupId) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
            ToastUtils.showToast(JcnApplication.getAppContext(), "您的输入有误，请检查后重试");
            return;
        }
        showLoading();
        // An empty default means no id has been stored yet, which triggers the fetch.
        String jcnUserId = PrefUtils.getString("Member-jcnuserid", "");
        if (TextUtils.isEmpty(jcnUserId)) {
            RedDotManager.fetchStartConfig(JcnBizApplication.getAppContext(), new RedDotManager.UserInfoCallback() {
                @Override
                public void onSuccess(String userId) {
                    if (!TextUtils.isEmpty(userId)) {
                        mPresenter.loginByPassword(username, pwd, groupId, userId);
                    } else {
                        // An empty returned id takes the same path as a failed fetch: the loading
                        // dialog closes and a network error toast is shown.
                        onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    hideLoading();
                    ToastUtils.showToast(JcnBizApplication.getAppContext(), R.string.netlinkerror);
                }

            });
        } else {
            mPresenter.loginByPassword(username, pwd, groupId, jcnUserId);
        }
    }

    /**
     * Same user-id step as login, but with no input check and no loading dialog. qqUserId carries
     * whatever id the platform returned, not only QQ ids.
     */
    public void loginWithPlatform(final int platform, final String qqUserId, final String token, final String groupId) {
        String jcnUserId = PrefUtils.getString("Member-jcnuserid", "");
        if (TextUtils.isEmpty(jcnUserId)) {
            RedDotManager.fetchStartConfig(JcnBizApplication.getAppContext(), new RedDotManager.UserInfoCallback() {

                @Override
                public void onSuccess(String userId) {
                    if (!TextUtils.isEmpty(userId)) {
                        mPresenter.linkPlatform(platform, qqUserId, token, groupId, userId);
                    } else {
                        onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    ToastUtils.showToast(JcnBizApplication.getAppContext(), R.string.netlinkerror);
                }

            });
        } else {
            mPresenter.linkPlatform(platform, qqUserId, token, groupId, jcnUserId);
        }
    }

    /**
     * Resolves which gender rule applies, using three config keys in turn. Each block only acts
     * when what matches its platform code: 0 for the QQ key, 1 for WeChat and 2 for Weibo. For any
     * one call, at most the matching block changes the result that the QQ block set.
     */
    private void checkGenderAndLogin(String sex, int what, String id, String token) {

        final int platform = what;
        final String userId = id;
        final String token2 = token;
        String checkedGender;

        SimpleConfig configQQ = ConfigManager.getInstance().getConfig("LOGIN_GENDER_CHECK_QQ");

        // A missing, empty or "0" value, or a non-QQ code, gives "unknown", meaning no check. The
        // value "1" uses the reported sex, and any other value forces "woman".
        if (null == configQQ || TextUtils.isEmpty(configQQ.value) || configQQ.value.equals("0") || what != 0) {
            checkedGender = "unknown"; // 不需要验证
        } else if (configQQ.value.equals("1")) {
            // 判断性别
            checkedGender = sex;
        } else {
            checkedGender = "woman"; // 默认女性
        }

        SimpleConfig configWechat = ConfigManager.getInstance().getConfig("LOGIN_GENDER_CHECK_WECHAT");

        // Example: what=1, QQ value "1", WeChat value "2". The first block gives "unknown" because
        // what != 0, this block then forces "woman", and the Weibo block is skipped because what
        // != 2.
        if (null == configWechat || TextUtils.isEmpty(configWechat.value) || configWechat.value.equals("0") || what != 1) {
            // 沿用上面的结果
        } else if (configWechat.value.equals("1")) {
            // 判断性别
            checkedGender = sex;
        } else {
            checkedGender = "woman";
        }

        SimpleConfig configWeibo = ConfigManager.getInstance().getConfig("LOGIN_GENDER_CHECK_WEIBO");

        if (null == configWeibo || TextUtils.isEmpty(configWeibo.value) || configWeibo.value.equals("0") || what != 2) {
            // 沿用上面的结果
        } else if (configWeibo.value.equals("1")) {
            // 判断性别
            checkedGender = sex;
        } else {
            checkedGender = "woman";
        }
        final String gender = checkedGender;

        // "unknown" logs in at once with no dialog. A null sex under a "1" rule is not "unknown",
        // so the dialog shows the non-woman image and no login follows.
        if ("unknown".equals(gender)) {
            loginWithPlatform(what, id, token, exsGroupId);
            return;
        }
        if (isFinishing()) {
            return;
        }
        View sexView = View.inflate(this, R.layout.dialog_sex, null);
        try {
            // If the dialog cannot be created, the method stops and no login happens.
            this.sexDialog = DialogUtils.createDialog(this, sexView, Gravity.CENTER, R.style.FadeDialogAnimation, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ImageView imgAnim = (ImageView) sexView.findViewById(R.id.img_anim);
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.anim_login_sex_rotate);

        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnim.setInterpolator(linearInterpolator);
        imgAnim.startAnimation(rotateAnim);

        View layoutall = sexView.findViewById(R.id.layoutall);
        mIv_jiance_result = (ImageView) sexView.findViewById(R.id.img_jiance_result);
        if ("woman".equals(gender)) {
            mIv_jiance_result.setImageResource(R.drawable.ltj_xingbiepanduan_nv);
        } else {
            mIv_jiance_result.setImageResource(R.drawable.ltj_xingbiepanduan_nan);
        }
        // Hidden until stage one of the handler reveals it.
        mIv_jiance_result.setVisibility(View.GONE);
        mLayout_jiance = sexView.findViewById(R.id.layout_jiance);
        Window dialogWindow = sexDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
        }
        // A tap skips the wait: it dismisses the dialog, logs in if the result is "woman", and
        // removes both pending stage messages so they cannot dismiss again or log in a second
        // time.
        layoutall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }
                sexDialog.dismiss();

                if ("woman".equals(gender)) {
                    loginWithPlatform(platform, userId, token2, exsGroupId);
                }
                if (null != handler) {
                    handler.removeMessages(R.id.login_msg_sex_anim_end);
                    handler.removeMessages(R.id.login_msg_sex_end);
                }
            }
        });

        // The map carries the login arguments into the delayed handler stages. The platform is
        // stored as a string and read back there with Integer.valueOf.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("PLATFORM_MSG_WHAT", String.valueOf(platform));
        map.put("PLATFORM_QQ_USER_ID", userId);
        map.put("PLATFORM_TOKEN", token2);
        map.put("PLATFORM_GROUP_ID", exsGroupId);
        map.put("PLATFORM_SEX", gender);
        Message msg = Message.obtain();
        msg.obj = map;
        msg.what = R.id.login_msg_sex_anim_end;
        handler.sendMessageDelayed(msg, 2000);
    }

    @Override
    public void onLoginSuccess(String success, String headUrl, String meiXinConnectedUsers) {
        // LoginEvent code 1 is posted before either branch.
        LoginEvent.post(currentTimeAsId, 1);
        // "0" opens the profile editor with the head URL, the optional extra and authInfo, then
        // finishes. Any other value returns RESULT_OK to the caller.
        if ("0".equals(success)) {
            Intent intent = new Intent(this, MyProfileEditActivity.class);
            intent.putExtra("headurl", headUrl);
            if (meiXinConnectedUsers != null){
                intent.putExtra("meiXinConnectedUsers",meiXinConnectedUsers);
            }
            intent.putExtra("exo_third_auth_info", authInfo);
            startActivity(intent);
            finish();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    public void showLoading() {
        // Kept in mLoadingDialog so that hideLoading dismisses the same dialog.
        mLoadingDialog = ActivityUtils.showLoadingDialog((Context) this);
    }

    @Override
    public void hideLoading() {
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only the register screen, started with request code 3, is handled here.
            if (requestCode == 3) {
                if (data != null && data.getBooleanExtra("redirect_to_edit", false)) {
                    // The returned intent is retargeted at the profile editor, so any extras the
                    // register screen put in it are passed along.
                    data.setClass(this, MyProfileEditActivity.class);
                    startActivity(data);
                    finish();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Code 0 is posted on every destroy, including after a success or back has already posted
        // 1 or 2.
        LoginEvent.post(currentTimeAsId, 0);
        Logger.log("login", "onDestroy");
        mPresenter.reset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back button: password panel to third-party panel, otherwise notify, post
        // code 2 and finish.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPwdView.getVisibility() == View.VISIBLE) {
                showSnsLogin();
                return true;
            }
            if (AccountPresenter.loginListener != null) {
                AccountPresenter.loginListener.onLoginResult(0);
            }
            LoginEvent.post(currentTimeAsId, 2);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
