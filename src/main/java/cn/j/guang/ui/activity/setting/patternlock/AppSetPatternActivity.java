/*
 * Screen for setting the app lock pattern on top of SetPatternActivity. It supplies the layout,
 * the title, a back button and the two views the base class needs. When the parent reports a
 * finished pattern, it saves the pattern with LocalCacheCleaner, logs the "gesture_lock"/"open"
 * event and shows a success toast. The message text turns black when a stroke starts, and turns
 * red and shakes when the parent reports a pattern error.
 */
package cn.j.guang.ui.activity.setting.patternlock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.widget.patternlock.PatternView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.LocalCacheCleaner;

import java.util.List;

/**
 * 应用锁设置界面
 */
public class AppSetPatternActivity extends SetPatternActivity {

    // 抖动动画
    private Animation shakeAnimation;

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        // The content view must exist before super.setupViews resolves the message and pattern
        // views.
        setContentView(R.layout.pattern_setting);
        super.setupViews(savedInstanceState);

        setTitleText(getString(R.string.pl_setting_title));
        setLeftListener(backListener);
    }

    /**
     * 设置左侧监听
     * 
     * @param listener
     */
    protected void setLeftListener(View.OnClickListener listener) {
        // Makes the title bar's left area visible and sends its taps to the given listener.
        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.common_title_left_layout);
        leftLayout.setVisibility(View.VISIBLE);
        leftLayout.setOnClickListener(listener);
    }

    /**
     * 设置标题
     * 
     * @param content
     */
    protected void setTitleText(String content) {
        ((TextView) findViewById(R.id.common_title_txt)).setText(content);
    }

    /**
     * As a field initializer this is assigned when the object is constructed, before onCreate
     * calls setupViews, so setLeftListener never receives null.
     */
    private android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onPatternSet(List<PatternView.Cell> pattern) {
        // The parent's handling runs first; saving, logging and the toast follow only after it
        // returns.
        super.onPatternSet(pattern);
        // 保存图案密码
        LocalCacheCleaner.savePattern(pattern, this);
        // 事件统计
        EventReporter.reportEventType(this, "gesture_lock", "open");

        ToastUtils.showSuccessToast(this, R.string.common_alert_setsuccess);
    }

    @Override
    protected TextView getMessageView() {
        return (TextView) findViewById(R.id.pl_message_text);
    }

    @Override
    public PatternView getPatternView() {
        return (PatternView) findViewById(R.id.pl_pattern);
    }

    @Override
    public void onPatternStart() {
        super.onPatternStart();
        if (messageText != null) {
            messageText.setTextColor(Color.BLACK);
        }
    }

    @Override
    protected void showPatternError() {
        // Created on the first error and reused, so repeated errors do not reload the animation.
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.common_shake);
        }
        if (messageText != null) {
            messageText.startAnimation(shakeAnimation);
            messageText.setTextColor(Color.parseColor("#EE5253"));
        }
    }
}
