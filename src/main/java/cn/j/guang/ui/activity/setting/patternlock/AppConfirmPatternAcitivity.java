/*
 * Unlock screen for the app lock, shown with back navigation blocked so the user must draw the
 * stored pattern or use the forgotten-password path. Pattern checking and the show-path setting
 * come from LocalCacheCleaner and a preference, while the parent class runs the draw, compare and
 * finish cycle. A static flag is true from onResume until onDestroy, so other code can ask whether
 * the screen is up. A failed attempt shakes the message and turns it yellow, and a new stroke
 * turns it white again. Logging in from the forgot link clears the saved pattern and closes the
 * screen.
 */
package cn.j.guang.ui.activity.setting.patternlock;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.widget.patternlock.PatternView;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.LocalCacheCleaner;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 应用锁解锁界面
 */
public class AppConfirmPatternAcitivity extends ConfirmPatternActivity {
    /**
     * Static, so it describes whichever instance last resumed or was destroyed; it is not reset on
     * pause, so it stays true while the screen is in the background.
     */
    private static boolean active;

    public static void setActive(boolean active) {
        AppConfirmPatternAcitivity.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    // 抖动动画
    private Animation shakeAnimation;

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        // The layout must be in place before the parent's setupViews looks up the message and
        // pattern views.
        setContentView(R.layout.pattern_confirm);
        super.setupViews(savedInstanceState);

        // 设置头像
        String portrait = UserSession.getPortrait();
        // With no stored portrait the header keeps whatever image the layout gives it.
        if (TextUtils.isEmpty(portrait)) {
            return;
        }
        SimpleDraweeView header = (SimpleDraweeView) findViewById(R.id.pattern_confirm_header);
        ImageLoader.loadImage(header, portrait);
    }

    @Override
    protected boolean isStealthMode() {
        // Stealth mode, which hides the drawn path, is on when the preference is false; an unset
        // preference falls back to LocalCacheCleaner.ENABLED.
        return !PrefUtils.getPref("pref_key_pattern_visible", LocalCacheCleaner.ENABLED);
    }

    @Override
    protected boolean checkPattern(List<PatternView.Cell> pattern) {
        return LocalCacheCleaner.checkPattern(pattern, this);
    }

    @Override
    protected TextView getMessageView() {
        return (TextView) findViewById(R.id.pl_message_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume so the flag reflects a fully resumed screen.
        AppConfirmPatternAcitivity.setActive(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfirmPatternAcitivity.setActive(false);
    }

    @Override
    public PatternView getPatternView() {
        return (PatternView) findViewById(R.id.pl_pattern);
    }

    @Override
    public void onPatternStart() {
        super.onPatternStart();
        if (messageText != null) {
            messageText.setTextColor(ActivityUtils.getColor(this, android.R.color.white));
        }
    }

    @Override
    protected void incrementFailedAttempts() {
        super.incrementFailedAttempts();
        // Loaded lazily on the first failure and reused for later ones.
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.common_shake);
        }
        if (messageText != null) {
            messageText.startAnimation(shakeAnimation);
            // Yellow marks a failed attempt until the next stroke starts and onPatternStart resets
            // it to white.
            messageText.setTextColor(Color.parseColor("#FFFF00"));
        }
    }

    public void onClickForgetPasswordTxtView(View view) {
        EventReporter.reportEventType(this, "gesture_lock", "lost_pw");

        // 启动登录
        MineNavigator.getInstance().openLogin(this, new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // 登录成功时，清除保存的密码，直接进入到应用
                LocalCacheCleaner.clearPattern(AppConfirmPatternAcitivity.this);
                // With the pattern cleared, the lock no longer applies; finish runs without
                // RESULT_OK, so the caller sees a cancel rather than a confirmed unlock.
                finish();
            }

            @Override
            public void onLoginFail() {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user from dismissing the lock without unlocking.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
