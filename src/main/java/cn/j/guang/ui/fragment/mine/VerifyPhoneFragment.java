/*
 * Binds a phone number to the account using a verification code. The get-code button checks the
 * terms checkbox and the phone number, then asks BindMobilePresenter to send a code. onCodeSent
 * starts a background countdown whose ticks reach CountdownHandler, which calls updateCodeText to
 * relabel the button and enables it again at zero. canGetCode is the flag shared by clicks,
 * presenter callbacks and the countdown. The verify button sends the phone number and code. On
 * success the activity closes, and the account's bind details are fetched and saved to
 * preferences.
 */
package cn.j.guang.ui.fragment.mine;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.presenter.my.setting.BindMobilePresenter;
import cn.j.hers.business.presenter.my.setting.view.BindMobileView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

public class VerifyPhoneFragment extends BaseFragment implements View.OnClickListener, BindMobileView
{
    /**
     * False while a code request is in flight or a countdown is running, and it blocks repeated
     * get-code clicks.
     */
    private boolean canGetCode = true;
    private EditText phoneEdit, codeEdit;
    private Button verifyButton;
    private TextView getCodeText;
    private CheckBox agreeCheckBox;
    private String phone;
    /**
     * The countdown thread. At most one runs, because startCountdown interrupts the previous one
     * first.
     */
    private Thread thread = null;
    /**
     * Value applied by resetCountdown. It starts at 0, which is the ready state of the button.
     */
    public int countdown = 0;
    private BindMobilePresenter bindMobilePresenter;
    private Dialog codeLoadingDialog;
    private CountdownHandler countdownHandler = new CountdownHandler(this);
    private TextView privacyText;

    @Override
    protected void initView(View view)
    {
        phoneEdit = (EditText) view.findViewById(R.id.phone_num_et);
        codeEdit = (EditText) view.findViewById(R.id.code_et);
        getCodeText = (TextView) view.findViewById(R.id.get_code_tv);
        verifyButton = (Button) view.findViewById(R.id.verify_btn);
        agreeCheckBox = view.findViewById(R.id.cb_agree_privacy);
        privacyText = view.findViewById(R.id.tv_agree_privacy_content);
        getCodeText.setOnClickListener(this);
        verifyButton.setOnClickListener(this);

        bindMobilePresenter = new BindMobilePresenter(this);

        privacyText.setText(buildPrivacyText());
        // LinkMovementMethod is what delivers taps to the ClickableSpans, and the transparent
        // highlight keeps tapped words from being tinted.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

     private SpannableString buildPrivacyText()
    {
        // Both link targets are pages under the mobile API base URL.
        String hersTerms = AppConfig.mobileApiUrl + "/html/uistatic/protocol.html";
        String hersPrivacy = AppConfig.mobileApiUrl + "/html/uistatic/private.html";
        String text = getString(R.string.agree_privacy_text);
        SpannableString styledText = new SpannableString(text);
        // Character offsets 10 to 16 and 17 to 23 of agree_privacy_text carry the two links and
        // their red color, with the end offsets exclusive. These offsets must match the resource
        // text, or the links land on the wrong characters.
        styledText.setSpan(new ClickableSpan()
          {
              @Override
              public void onClick(View widget)
              {
                  MineNavigator.getInstance().openWebViewWithType(JcnBizApplication.getInstance(),19,"",hersTerms);
              }

              @Override
              public void updateDrawState(TextPaint ds)
              {
                  super.updateDrawState(ds);
                  // Drops the default link underline. The color comes from the separate
                  // ForegroundColorSpan.
                  ds.setUnderlineText(false);
              }
          }
                , 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_font_red)), 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new ClickableSpan()
          {
              @Override
              public void onClick(View widget)
              {
                  MineNavigator.getInstance().openWebViewWithType(JcnBizApplication.getInstance(),19,"",hersPrivacy);
              }
              @Override
              public void updateDrawState(TextPaint ds)
              {
                  super.updateDrawState(ds);
                  ds.setUnderlineText(false);
              }
          }
                , 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_font_red)), 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.verify_phone_fragment;
    }

    /**
     * Passes countdown values to the fragment on the looper of the thread that built the fragment.
     * It holds the fragment only weakly, so queued messages don't keep it alive. A message with
     * what 0 carries the seconds left as an Integer.
     */
    static class CountdownHandler extends Handler
    {
        WeakReference<VerifyPhoneFragment> activityRef;

        CountdownHandler(VerifyPhoneFragment activity)
        {
            activityRef = new WeakReference<VerifyPhoneFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            VerifyPhoneFragment fragment = activityRef.get();
            switch (msg.what)
            {
                case 0:
                    fragment.updateCodeText((Integer) msg.obj);
            }
        }
    }

    class CountdownTask implements Runnable
    {
        int countDown = 0;

        public CountdownTask(int countDown)
        {
            this.countDown = countDown;
        }

        @Override
        public void run()
        {
            // The count is lowered before each message is posted, so a start of 3 posts 2, 1 and 0
            // about a second apart, and the final 0 enables the button again. An interrupt during
            // sleep throws and ends the loop.
            try
            {
                while (countDown > 0)
                {
                    countDown--;
                    // onDestroy sets countdownHandler to null, which stops the posting.
                    if (countdownHandler != null)
                    {
                        countdownHandler.obtainMessage(0, countDown).sendToTarget();
                    }

                    Thread.sleep(1000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_code_tv:
                // The checks run in order: terms accepted, phone number not empty, phone number
                // format. The first check that fails shows a toast and stops the click.
                if (canGetCode) {
                    if (!agreeCheckBox.isChecked()) {
                        showToastRes(getContext(), R.string.accept_hers_terms_and_conditions);
                        return;
                    }
                    phone = phoneEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        ToastUtils.showToast(getActivity(), getString(R.string.no_phone_num));
                        return;
                    }

                    if (!AppUtils.isPhoneNumber(phone)) {
                        ToastUtils.showToast(getActivity(), getString(R.string.not_phone_num));
                        return;
                    }
                    // Blocked before the request is sent. onCodeSent with empty data, onCodeFailed
                    // and onVerifyFailed allow it again.
                    canGetCode = false;
                    codeLoadingDialog = ActivityUtils.showLoadingDialog((Context) getActivity());
                    bindMobilePresenter.sendIdentifyCode(phone, 0);
                }
                break;
            case R.id.verify_btn:
                // The click is reported before validation, so attempts that fail the checks are
                // counted too.
                EventReporter.reportEventLabel(JcnApplication.getAppContext(), "add_phone_number", "click");
                phone = phoneEdit.getText().toString().trim();

                if (!agreeCheckBox.isChecked()) {
                    showToastRes(getContext(), R.string.accept_hers_terms_and_conditions);
                    return;
                }
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showToast(getActivity(), getString(R.string.no_phone_num));
                    return;
                }
                if (!AppUtils.isPhoneNumber(phone)) {
                    ToastUtils.showToast(getActivity(), getString(R.string.not_phone_num));
                    return;
                }
                if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
                    ToastUtils.showToast(getActivity(), getString(R.string.not_code_num));
                    return;
                }
                // The result arrives in onVerifySuccess or onVerifyFailed.
                bindMobilePresenter.bindMobile(phone, codeEdit.getText().toString().trim());
                break;
            default:
        }
    }

    private void resetCountdown()
    {
        // The thread is stopped first so no more ticks arrive, and then the label is set from the
        // countdown field.
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
        updateCodeText(countdown);
    }

    private void startCountdown(int countDown)
    {
        // Replaces any running countdown so that two threads never post ticks at once.
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
        thread = new Thread(new CountdownTask(countDown));
        thread.start();
    }

    @Override
    public void onCodeSent(String data, String notice)
    {
        if(codeLoadingDialog!=null){
            codeLoadingDialog.dismiss();
        }
        // An empty data value means no countdown is started, and getting a code is allowed again.
        if (TextUtils.isEmpty(data))
        {
            canGetCode = true;
            return ;
        }
        if(!TextUtils.isEmpty(notice)){
            showToast(getActivity(),notice);
        }
        // data is read as the number of seconds to count, for example "60" shows 59 down to 0, one
        // step per second.
        startCountdown(Integer.valueOf(data));
    }

    public void onCodeNotice(String notice)
    {

    }

    public void onCodeError(String message)
    {

    }

    @Override
    public void onVerifyFailed(String msg)
    {
        if(codeLoadingDialog!=null){
            codeLoadingDialog.dismiss();
        }
        canGetCode = true;
        ToastUtils.showToast(JcnApplication.getAppContext(),msg);
    }

    @Override
    public void onVerifySuccess(String msg)
    {
        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "add_phone_number", "success");
        ToastUtils.showToast(JcnApplication.getAppContext(),msg);
        // Closes the screen, then fetches the account menu so the new bind state is stored.
        getActivity().finish();
        fetchBindInfo();
    }

    private void fetchBindInfo() {
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object data) {
                handleResponse((JsonObject) data);
            }

            public void handleResponse(JsonObject response) {
                if (response != null) {
                    // The bind details are saved only when the response includes bindMobile. The
                    // four preference keys hold the bind flag, the shown number, the real number
                    // and the schema.
                    MenuPluginListEntity menuPluginListEntity = new Gson().fromJson(response, MenuPluginListEntity.class);
                    if (menuPluginListEntity != null && menuPluginListEntity.bindMobile != null) {
                        PrefUtils.put("my_has_bind_mobile", Boolean.valueOf(menuPluginListEntity.bindMobile.getHasBind()));
                        PrefUtils.put("my_bind_mobile", menuPluginListEntity.bindMobile.getMobileNumber());
                        PrefUtils.put("my_bind_mobile_real", menuPluginListEntity.bindMobile.getMobileNumberReal());
                        PrefUtils.put("my_kefu_schema",menuPluginListEntity.bindMobile.getSchema());
                    }
                }
            }
        };
        // Errors are ignored, so the preferences keep their earlier values.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        HttpClient.getJsonObject(MenuPluginListEntity.buildMyMenuUrl(), listener, errorListener, getContext());
    }

    @Override
    public void onCodeFailed(String msg)
    {
        if(codeLoadingDialog!=null){
            codeLoadingDialog.dismiss();
        }
        canGetCode = true;
        ToastUtils.showToast(JcnApplication.getAppContext(),msg);
    }

    void updateCodeText(int countDown) {
        try {
            // A value above 0 shows the seconds left in grey and blocks requests, 0 restores the
            // red ready state, and a negative value changes nothing. Exceptions, such as getString
            // throwing after the fragment is detached, are caught and printed.
            if (countDown > 0) {
                canGetCode = false;
                getCodeText.setText(String.format(getString(R.string.re_get_code_format), countDown + ""));
                getCodeText.setTextColor(getResources().getColor(R.color.groups_item_per_txt));
                getCodeText.setBackgroundResource(R.drawable.ltj_bdshj_yanzhengma_hui);
            } else if (countDown == 0) {
                canGetCode = true;
                getCodeText.setText(getString(R.string.re_get_code));
                getCodeText.setTextColor(getResources().getColor(R.color.search_groups_item_pattern));
                getCodeText.setBackgroundResource(R.drawable.ltj_bdshj_yanzhengma_hong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy()
    {
        // The thread is interrupted before the handler is cleared and set to null, so late ticks
        // are dropped.
        resetCountdown();
        bindMobilePresenter.destroy();
        if(countdownHandler!=null){
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler=null;
        }
        super.onDestroy();
    }
}
