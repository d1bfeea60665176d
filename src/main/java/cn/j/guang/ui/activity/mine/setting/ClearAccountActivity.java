/*
 * Takes the user through closing their account in two pages. The first page shows the notice and
 * enables the apply button only after a 15-second countdown, and that button opens the second page
 * with the bound number. There, get-code sends a verification code through BindMobilePresenter,
 * and after four characters are typed the confirm button calls abandonAccount. Presenter callbacks
 * dismiss the loading dialog, start a resend countdown, toast errors, or finish with result 200
 * once the account is cleared.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.CountDownUtils;
import cn.j.hers.business.presenter.my.setting.view.BindMobileView;
import cn.j.hers.business.presenter.my.setting.BindMobilePresenter;

public class ClearAccountActivity extends BaseActivity implements BindMobileView {

    private TextView noticeText;
    private TextView mobileText;
    private TextView getCodeText;

    private Button applyClearButton;
    private Button sureButton;

    private RelativeLayout firstPage;
    private RelativeLayout secondPage;

    private EditText codeEdit;

    /**
     * Gates code requests. It is cleared when a request starts, and set again on failure, on an
     * empty seconds value, or when the resend countdown ends.
     */
    private boolean canGetCode = true;

    /**
     * Shared by the code request and the clear request; each callback dismisses whichever dialog
     * was shown last.
     */
    private Dialog loadingDialog;

    /**
     * Created in onPrepareLayout; every later click goes through it.
     */
    private BindMobilePresenter presenter;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.clear_account_activity);

        presenter = new BindMobilePresenter(this);
    }

    @Override
    protected void onPrepareViews() {
        noticeText = (TextView) findViewById(R.id.cancellation_notice_content_tv);
        applyClearButton = (Button) findViewById(R.id.apply_clear_btn);
        sureButton = (Button) findViewById(R.id.sure_btn);
        firstPage = (RelativeLayout) findViewById(R.id.first_page_rl);
        secondPage = (RelativeLayout) findViewById(R.id.second_page_rl);
        mobileText = (TextView) findViewById(R.id.mobile_num_tv);
        getCodeText = (TextView) findViewById(R.id.get_code_tv);
        codeEdit = (EditText) findViewById(R.id.code_et);

        // 输入4位校验码后验证
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The confirm button gets its listener only once four characters are typed. A
                // later edit greys the button again, but the listener stays, so the click checks
                // the length of the current text again before sending.
                if (!TextUtils.isEmpty(s.toString()) && s.toString().length() == 4) {
                    sureButton.setBackground(getDrawable(R.drawable.shape_circle_red_bg));
                    sureButton.setOnClickListener(v -> {
                        if (!TextUtils.isEmpty(s.toString()) && s.toString().length() == 4) {
                            loadingDialog = ActivityUtils.showLoadingDialog((Context) ClearAccountActivity.this);
                            presenter.abandonAccount(s.toString());
                        }
                    });
                } else {
                    sureButton.setBackground(getDrawable(R.drawable.shape_circle_gray_bg));
                }
            }
        });

        // The notice resource string is parsed as HTML.
        noticeText.setText(Html.fromHtml(getResources().getString(R.string.cancellation_notice_content)));

        showTitle(getString(R.string.clear_account_title));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearAccountActivity.this.finish();
            }
        });

        // The apply button gets no click listener here until this 15-second countdown ends; until
        // then it only shows the seconds left. On finish it turns red and opens the second page.
        CountDownUtils.startCountdown(15L, new CountDownUtils.CountDownCallback() {
            @Override
            public void onCountdownTick(long time) {
                if (applyClearButton != null) {
                    applyClearButton.setText(String.format(getString(R.string.apply_to_clear_count_down), time + "s"));
                }
            }

            @Override
            public void onCountdownFinished() {
                if (applyClearButton != null) {
                    applyClearButton.setText(getString(R.string.apply_to_clear));
                    applyClearButton.setBackground(getDrawable(R.drawable.shape_circle_red_bg));
                    applyClearButton.setOnClickListener(v -> {
                        showSecondPage();
                    });
                }
            }
        });
    }

    private void showSecondPage() {
        firstPage.setVisibility(View.GONE);
        secondPage.setVisibility(View.VISIBLE);

        // Displays the value stored under my_bind_mobile, while the code request sends the one
        // under my_bind_mobile_real.
        mobileText.setText(PrefUtils.getString("my_bind_mobile", ""));

        // The get-code listener is attached only if a code may be requested at this moment, and
        // onGetCodeClick checks canGetCode again on every tap.
        if (canGetCode) {
            getCodeText.setOnClickListener(v -> {
                onGetCodeClick(v);
            });
        }
    }

    private void onGetCodeClick(View v) {
        if (canGetCode) {
            // Cleared before sending so repeated taps don't fire more requests.
            canGetCode = false;
            // 进行获取验证码的操作
            loadingDialog = ActivityUtils.showLoadingDialog((Context) this);
            presenter.sendIdentifyCode(PrefUtils.getString("my_bind_mobile_real", ""), 1);
        }
    }

    // --------------------------------------------- 请求回调方法 ---------------------------------------------

    @Override
    public void onCodeSent(String second, String errMsg) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // An empty seconds value ends the call with no countdown, and getting a code is allowed
        // again. Integer.valueOf below throws if the value is not numeric.
        if (TextUtils.isEmpty(second)) {
            canGetCode = true;
            return;
        }

        // Any error message is toasted, but the countdown still starts.
        if (!TextUtils.isEmpty(errMsg)) {
            ToastUtils.showToast(ClearAccountActivity.this, errMsg);
        }
        // The returned seconds drive the resend countdown; for example, "60" counts down from 60.
        // Each tick keeps canGetCode false and shows the waiting text and colours, and the finish
        // restores the tappable style and allows a new request.
        CountDownUtils.startCountdown(Integer.valueOf(second), new CountDownUtils.CountDownCallback() {
            @Override
            public void onCountdownTick(long time) {
                if (getCodeText != null) {
                    canGetCode = false;
                    getCodeText.setText(String.format(getString(R.string.re_get_code_format), time + ""));
                    getCodeText.setTextColor(getResources().getColor(R.color.groups_item_per_txt));
                    getCodeText.setBackgroundResource(R.drawable.ltj_bdshj_yanzhengma_hui);
                }
            }

            @Override
            public void onCountdownFinished() {
                if (getCodeText != null) {
                    canGetCode = true;
                    getCodeText.setText(getString(R.string.re_get_code));
                    getCodeText.setTextColor(getResources().getColor(R.color.search_groups_item_pattern));
                    getCodeText.setBackgroundResource(R.drawable.ltj_bdshj_yanzhengma_hong);
                }
            }

        });

    }

    @Override
    public void onCodeFailed(String errMsg) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // A failed send allows a new request right away.
        canGetCode = true;
        ToastUtils.showToast(ClearAccountActivity.this, errMsg);
    }

    public void onCodeVerified(String errMsg) {

    }

    @Override
    public void onClearSuccess(String errMsg) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // Result code 200 goes back to the caller once the account is cleared.
        setResult(200);
        finish();
    }

    @Override
    public void onClearError(String errMsg) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // On error only the dialog closes and a toast shows, so the user stays on the second page
        // and can try again.
        ToastUtils.showToast(ClearAccountActivity.this, errMsg);
    }

    public void onApplySuccess(String errMsg) {

    }
}
