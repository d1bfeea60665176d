/*
 * Shows an animated egg the user can tap to collect energy, driven by numbered messages on a
 * main-thread handler. scheduleShow posts message 1, which slides the view in and arms message 5
 * to collect with argument 0 and hide after 30 seconds. A tap, after login if needed, cancels
 * those timers and asks EnergyPresenter to collect with argument 1. Either presenter callback
 * plays the collected animation. A positive count shows a tip (messages 3 then 4) before a final
 * animation and a hide (message 2), while zero just hides after 3 seconds; the next tap opens the
 * returned url.
 */
package cn.j.guang.ui.view.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.view.SRelativeLayout;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.my.EnergyPresenter;
import cn.j.hers.business.presenter.my.view.ResultCallback;
import cn.j.hers.business.util.UrlSigner;

import java.lang.ref.SoftReference;

public class EnergyCollecter extends SRelativeLayout implements View.OnClickListener, ResultCallback {
    /**
     * Created with the object, so scheduleShow can post before inflation finishes.
     */
    private Handler handler = new EnergyHandler(this);
    private View collectView;
    private ImageView eggImage;
    private TextView tipText;
    private AnimationDrawable collectAnim, finalAnim, collectedAnim;
    private EnergyPresenter presenter;
    /**
     * Set on the first tap and never cleared here, so later taps on the collect listener are
     * ignored for the life of this view.
     */
    private boolean clickPending;

    public EnergyCollecter(Context context) {
        super(context);
    }

    public EnergyCollecter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnergyCollecter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views and the presenter come from inflation, and stopCollecting and onClick
        // use them, so this view must be inflated from XML before use.
        collectView = findViewById(R.id.energy_collecter);
        eggImage = (ImageView) findViewById(R.id.golden_egg_collect_iv);
        tipText = (TextView) findViewById(R.id.golden_egg_collect_tv);
        collectView.setOnClickListener(this);
        presenter = new EnergyPresenter(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window drops pending timers and releases the presenter.
        stopCollecting();
    }

    public void stopCollecting() {
        // Removes queued show, hide, tip-hide and timeout messages, then destroys the presenter.
        handler.removeMessages(1);// 出现
        handler.removeMessages(2);// 隐藏
        handler.removeMessages(4);
        handler.removeMessages(5);
        presenter.destroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.energy_collecter) {// 能量采集器
            if (clickPending) return;
            clickPending = true;
            if (collectAnim != null) {
                collectAnim.stop();
            }
            // Cancels the 30-second timeout and any pending hide so the view stays up while the
            // request runs.
            handler.removeMessages(2);// 隐藏
            handler.removeMessages(5);
            // 跳转登录
            if (!Account.isLoggedIn()) {
                // After a successful login the collect request still goes out; a failed login
                // hides the view. clickPending stays true either way.
                MineNavigator.getInstance().openLogin(getContext(), new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        requestCollect();
                    }

                    @Override
                    public void onLoginFail() {
                        collectView.setVisibility(GONE);
                    }
                });
                return;
            }

            requestCollect();
        }
    }

    private void requestCollect() {
        // The presenter reports back through onResult or onError on this object.
        presenter.collectEnergy(1);
    }

    public void scheduleShow(long delay) {// 延迟显示
        // The delay is in milliseconds.
        handler.sendEmptyMessageDelayed(1, delay);
    }


    private void setCollectVisible(int visibility) {
        if (visibility == VISIBLE) {
            collectView.setVisibility(VISIBLE);
            try {
                // A missing drawable is only logged; the view still slides in, without the egg
                // animation.
                collectAnim = (AnimationDrawable) getResources().getDrawable(
                        R.drawable.anim_energy_1);
                eggImage.setImageDrawable(collectAnim);
                collectAnim.start();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_right_in);
            collectView.startAnimation(animation);
        } else {
            collectView.setVisibility(GONE);
            // Removes the tap listener when hiding. Only onFinishInflate and showCollected set
            // one, so a view shown again by message 1 has no click handler.
            collectView.setOnClickListener(null);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_right_out);
            collectView.startAnimation(animation);
        }
    }

    @Override
    public void onResult(int count, String url) {
        showCollected(count, url);
    }

    @Override
    public void onError(int errorStatus, String errore) {
        // A failed request is shown like a zero count: collected animation, then a hide after 3
        // seconds. A tap with the empty url takes the non-http branch.
        showCollected(0, "");
    }

    private void showCollected(int count, final String url) {
        // anim collect
        collectedAnim = (AnimationDrawable) getResources().getDrawable(
                R.drawable.anim_energy_2);
        eggImage.setImageDrawable(collectedAnim);
        collectedAnim.start();
        // For example, count 5 fills the tip string with "5" and shows it 1.4 s later. Hiding
        // starts 1.5 s after the fade-in ends, then the final animation plays for 2 s before the
        // view hides.
        if (count > 0) {
            tipText.setText(String.format(getContext().getString(R.string.tip_energy_collected),
                    String.valueOf(count)));
            handler.sendEmptyMessageDelayed(3, 1400);// 显示提示
        } else {
            handler.sendEmptyMessageDelayed(2, 3000);
        }
        // Replaces the collect listener, so taps from now on open the reward url instead of
        // requesting again; its own clicked flag allows only one open.
        collectView.setOnClickListener(new View.OnClickListener() {
            private boolean clicked;

            @Override
            public void onClick(View v) {
                if (clicked) return;
                clicked = true;
                // http urls open in the app's web view under the incubate title. Anything else is
                // sent as an ACTION_VIEW intent, which needs the context to be an Activity;
                // otherwise the cast fails and the exception is caught.
                if (UrlSigner.isHttpUrl(url)) {
                    MineNavigator.getInstance().openWebView(v.getContext(), getContext().getResources().getString(R.string.incubate_egg), url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        Activity activity = (Activity) getContext();
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cancels the tip and hide timers, since the view is hidden right away.
                handler.removeMessages(4);
                handler.removeMessages(2);
                handler.removeMessages(5);
                collectView.setVisibility(GONE);
            }
        });
    }

    private void showTip() {
        Animation tipAnim = AnimationUtils.loadAnimation(getContext(), R.anim.common_fade_in);
        tipText.startAnimation(tipAnim);
        tipText.setVisibility(VISIBLE);
        tipAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Waits 1.5 s after the tip has faded in before hiding it.
                handler.sendEmptyMessageDelayed(4, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void hideTip() {
        Animation tipAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.common_scale_out);
        tipText.startAnimation(tipAnimOut);
        // Visibility becomes GONE as soon as the animation starts; the final egg animation starts
        // only when that animation ends.
        tipText.setVisibility(GONE);
        tipAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (collectedAnim != null) {
                    collectedAnim.stop();
                }
                finalAnim = (AnimationDrawable) getResources().getDrawable(
                        R.drawable.anim_energy_3);
                eggImage.setImageDrawable(finalAnim);
                finalAnim.start();
                // Hides the view 2 s after the final animation starts.
                handler.sendEmptyMessageDelayed(2, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Holds the view through a SoftReference so queued messages do not keep it strongly reachable;
     * once it is cleared, messages are dropped.
     */
    private static class EnergyHandler extends Handler {
        private SoftReference<EnergyCollecter> collecterRef;

        EnergyHandler(EnergyCollecter collecter) {
            // The main looper makes every message run on the UI thread, whichever thread posts it.
            super(Looper.getMainLooper());
            collecterRef = new SoftReference<>(collecter);
        }

        @Override
        public void handleMessage(Message msg) {
            EnergyCollecter collecter = collecterRef.get();
            if (collecter == null) return;
            switch (msg.what) {
                case 1:// show collect view
                    collecter.setCollectVisible(VISIBLE);
                    sendEmptyMessageDelayed(5, 30000);
                    break;
                case 5:// hide collect view with net request
                    // There is no break, so after the timeout request with argument 0, execution
                    // falls through to case 2 and hides the view.
                    collecter.presenter.collectEnergy(0);
                case 2:// hide collect view
                    collecter.setCollectVisible(GONE);
                    break;
                case 3:// show tip
                    collecter.showTip();
                    break;
                case 4:// hide tip
                    collecter.hideTip();
                    break;
            }
        }
    }
}
