/*
 * Entry screen that makes app startup wait on privacy-policy consent stored in preferences: on
 * every start it either shows the consent dialog or forwards to SplashActivity, passing along an
 * intent that holds a "notify-intent" extra. It keeps two flags: storageAgreed, read once in
 * onCreate from a preference that goToSplash writes, and splashStarted, set after the splash is
 * launched so that a later onNewIntent launches it again. The activity finishes itself in onStop,
 * so it lives only until the next screen covers it.
 */
package cn.j.guang.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.AppBootstrap;
import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.EventBusHelper;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.dialog.alert.AlertDialog2;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.jalrevik.guang.service.RedDotManager;
import cn.jalrevik.guang.utils.ShortcutUtil;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.obrovel.business.service.StatsRecorder;

public class StartActivity extends BaseActivity {

    private boolean storageAgreed;
    private boolean splashStarted;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean hasNotifIntent = getIntent().getStringExtra("notify-intent") != null;
        Logger.logInfo(TAG, "onNewIntent:" + getTaskId() + " " + (hasNotifIntent ? "has notif extra" : ""));

        // Once the splash has been launched, a new intent (for example one carrying the
        // notification extra) is forwarded by starting the splash again; before that, the intent
        // is only stored so the later goToSplash call picks it up.
        if (splashStarted) {
            this.setIntent(intent);
            goToSplash();
            Logger.logInfo(TAG, "onNewIntent:start splash");
            return;
        }

        this.setIntent(intent);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When launched into a task that already has activities below it, this screen closes at
        // once instead of running the startup flow a second time.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setSwipeBackEnable(false);

        boolean hasNotifIntent = getIntent().getStringExtra("notify-intent") != null;
        Logger.logInfo(TAG, "onCreate:" + getTaskId() + " " + (hasNotifIntent ? "has notif extra" : ""));
        // 检查是否同意的存储权限的标记
        storageAgreed = PrefUtils.getPref("key_agree_storage_permission", false);
    }

    @Override
    protected void OnMobClickAgentPause() {
        // The analytics pause and resume hooks run only when an earlier launch already reached
        // goToSplash, which is what writes the storage-agreement preference read in onCreate.
        if (storageAgreed) {
            super.OnMobClickAgentPause();
        }
    }

    @Override
    protected void OnMobClickAgentResume() {
        if (storageAgreed) {
            super.OnMobClickAgentResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The shortcut is created once per install for this preference key; the flag is written
        // right after the call whatever the call did.
        if (!PrefUtils.getPref("Member-is-have-shortcut-v8", false)) {// 创建桌面快捷方式
            ShortcutUtil.createShortcut(this);
            PrefUtils.putPref("Member-is-have-shortcut-v8", true);
        }
        DownLoadManager.isBackgroundRun = false;
        StatsRecorder.recordEnvironment(NetworkUtils.getNetworkName(NetworkUtils.getNetworkType(this)), JcnApplication.getAppContext());
        // 隐私政策
        boolean privacyChecked = PrefUtils.getPref("key_agree_privacy_policy", false);
        // Consent is checked on every onStart; once it has been given the dialog is skipped and
        // the splash opens directly.
        if (!privacyChecked) {
            showPrivacyDialog();
        }
        else {
            goToSplash();
        }

    }

    private void showPrivacyDialog() {
        final AlertDialog2 dialog = new AlertDialog2(this, R.layout.app_privacy_policy_dialog);
        dialog.show();
        TextView textView = (TextView) dialog.findView(R.id.dialog_message_web);
        textView.setText(buildPrivacySpannable());
        // Without LinkMovementMethod the ClickableSpans in the message would not receive taps; the
        // transparent highlight color hides the tap highlight.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        dialog.setListener(new AlertDialog2.AlertDialogListener() {
            @Override
            public void onSure() {
                // The splash is started first and the consent flag is stored last, so if
                // goToSplash or cancel throws, the flag write is skipped and the dialog appears
                // again on the next start.
                try {
                    goToSplash();
                    dialog.cancel();
                    PrefUtils.putPref("key_agree_privacy_policy", true);
                }
                catch (Exception e) { }
            }

            @Override
            public void onCancel() {
                // Declining never reaches goToSplash; it calls finishAll on EventBusHelper
                // instead.
                EventBusHelper.getInstance().finishAll();
            }
        });
    }

    /**
     * Builds the dialog message with two tappable, recolored ranges, each opening one of two pages
     * under AppConfig.mobileApiUrl through MineNavigator.
     */
    private SpannableString buildPrivacySpannable() {
        final String proptocolUrl = AppConfig.mobileApiUrl + "/html/uistatic/protocol.html"; // 用户协议
        final String privateUrl = AppConfig.mobileApiUrl + "/html/uistatic/private.html"; // 隐私政策
        SpannableString ss = new SpannableString(getString(R.string.privacy_policy_message));

        // The character ranges 16–22 and 23–29 are fixed positions inside
        // R.string.privacy_policy_message, so editing that string means updating these offsets, or
        // the links will cover the wrong text.
        ss.setSpan(new ClickableSpan() { //用户协议
            @Override
            public void onClick(View view) {
                MineNavigator.getInstance().openWebViewWithType(StartActivity.this, 19, "", proptocolUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The default ClickableSpan drawing underlines the text, so the underline is
                // switched off after calling super.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#67ABF4")), 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ClickableSpan() { //隐私政策
            @Override
            public void onClick(View view) {
                MineNavigator.getInstance().openWebViewWithType(StartActivity.this, 19, "", privateUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#67ABF4")), 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    @Override
    protected void onStop() {
        // Because it finishes on every stop, this screen never stays in the back stack behind the
        // splash, and a later launch runs onCreate on a new instance.
        super.onStop();
        finish();
    }

    private void goToSplash() {
        try {
            Intent intent;
            // The incoming intent is reused only when it carries a non-empty notify-intent extra,
            // so that its extras reach SplashActivity; otherwise a blank intent is retargeted.
            if (getIntent() == null
                    || TextUtils.isEmpty(getIntent().getStringExtra("notify-intent"))) {
                intent = new Intent();
            }
            else {
                intent = getIntent();
            }
            intent.setClass(this, SplashActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a SplashActivity already in the task and
            // delivers the intent to it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This is set only after startActivity returns, so if the launch fails, onNewIntent
            // keeps merely storing intents.
            splashStarted = true;

            // Bootstrap, red-dot loading and the storage-agreement flag run only after the splash
            // has started; an exception anywhere in this block is reported as an app_error event
            // and not rethrown.
            AppBootstrap.getInstance().initActivity(this);
            RedDotManager.load(JcnApplication.getAppContext());
            // 记录用户是否同意了存储权限
            PrefUtils.putPref("key_agree_storage_permission", true);

        }
        catch (Exception e) {
            EventReporter.reportEventLabel(this, "app_error", "start_ac_sec");
        }
    }
}
