/*
 * Shows a splash ad with a countdown, a skip control, an optional detail button and an optional
 * muted video, and reports show, skip, click, timeout and error to a SplashAdListener. Its layout
 * sits in a ViewStub that is inflated only when the view is made VISIBLE. So
 * setVisibility(VISIBLE) must come before bindAd, which uses the inflated children. bindAd checks
 * the model, starts the countdown, shows the image, reports exposure and then picks the button and
 * the video. The countdown is a chain of Handler messages whose arg1 holds the seconds left, and
 * detaching the view destroys the model and releases any player.
 */
package cn.j.guang.ui.view.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.ad.model.SplashAdModel;

import com.dralafen.PreloadManager;
import com.dralafen.video.VideoProxyCache;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * 自渲染Splash广告控件
 *
 */
public class SplashNativeAdView extends LinearLayout {
    private static final String TAG = "SplashNativeAdView";

    private SplashAdModel adModel;

    private SplashADImageView splashImageView;

    private LinearLayout jumpView;
    public View adView;
    private TextView jumpText;
    private TextView tagText;
    private Button clickButton;
    private PlayerView videoView;

    private ViewGroup splashContainer;

    private FrameLayout topLayout;

    private SplashAdListener eventListener;
    private AdClickHandler clickHandler;

    // 用于显示倒计时提示
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {//倒计时结束后自动跳转
            // Each message shows its arg1 and, unless that is 0, posts the next message one lower
            // after one second; at 0 it clears pending ticks and reports timeout. Example:
            // showMillis 3000 shows 3, then 2 after 300 ms, then 1 and 0 a second apart each,
            // timing out at about 2.3 s.
            if (msg.what == R.id.splash_msg_ad_progress_id) {
                int progress = msg.arg1;
                jumpText.setText(String.valueOf(progress));
                if (progress == 0) {
                    countdownHandler.removeMessages(R.id.splash_msg_ad_progress_id);
                    if (eventListener != null) {
                        eventListener.onTimeout();
                    }
                } else {
                    Message message = Message.obtain(countdownHandler, R.id.splash_msg_ad_progress_id);
                    message.arg1 = progress - 1;
                    countdownHandler.sendMessageDelayed(message, 1000);
                }
            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    });

    public SplashNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SplashNativeAdView(Context context) {
        this(context, null);
    }

    public SplashNativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only a stub is added here; the real layout is deferred until the view becomes visible.
     */
    void init(Context context) {
        ViewStub stub = new ViewStub(context);
        stub.setId(R.id.ad_splash_view_stub);
        stub.setLayoutResource(R.layout.view_ad_splash);
        addView(stub, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void inflateAdView() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.ad_splash_view_stub);
        // A ViewStub removes itself once inflated, so a later VISIBLE call finds nothing and keeps
        // the views already bound.
        if (viewStub == null) {
            return;
        }
        adView = viewStub.inflate();
        splashImageView = (SplashADImageView) adView.findViewById(R.id.splash_adview);
        jumpView = (LinearLayout) adView.findViewById(R.id.splash_adjump_view);
        jumpText = (TextView) adView.findViewById(R.id.splash_adjump_txt);
        tagText = (TextView) adView.findViewById(R.id.splash_ad_tag_txt);
        clickButton = (Button) adView.findViewById(R.id.splash_ad_click_btn);
        videoView = (PlayerView)adView.findViewById(R.id.splash_ad_video_view);
        topLayout = adView.findViewById(R.id.layout_top);
        splashContainer = (ViewGroup) adView.findViewById(R.id.splash_container);

        // A clickable root consumes touches, so they do not reach views behind the splash; only
        // the button and the skip view act on them.
        setClickable(true);
        clickButton.setOnClickListener(adClickListener);
        jumpView.setOnClickListener(skipClickListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroying the model and releasing the player here frees them whenever the view leaves
        // its window.
        if (adModel != null) {
            adModel.destroy();
        }
        if (videoView != null && videoView.getPlayer() != null) {
            videoView.getPlayer().release();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // 开始显示时才加载这部分的内容
            inflateAdView();
        }
    }

    public void bindAd(SplashAdModel adModel) {
        this.adModel = adModel;
        if (adModel != null) {
            // The click callback is the same lazily created handler the button uses, so the model
            // and the view share one instance.
            adModel.setAdClickCallback(getClickHandler());
        }
        // A missing model or a non-positive duration reports error -2 and leaves the ad unshown,
        // with no countdown started.
        if (adModel == null) {
            if (eventListener != null) {
                eventListener.onError(-2);
            }
            return;
        }
        long time = adModel.getShowMillis();
        if (time <= 0) {
            if (eventListener != null) {
                eventListener.onError(-2);
            }
            return;
        }
        // The countdown starts before any content is set, so its timing does not depend on how
        // long the image or video takes.
        startCountdown(time);

        Bitmap bitmap = adModel.getDrawable();
        // A ready bitmap is shown at once with a fade-in on the whole view. Otherwise the main
        // image URL is loaded, and with neither the image view stays as laid out.
        if (bitmap != null) {
            splashImageView.setVisibility(View.VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.img_fade_in));
            splashImageView.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(adModel.getMainImgUrl())) {
            splashImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(splashImageView, adModel.getMainImgUrl(), true);
        }
        // Exposure and onShow fire whenever the model passed validation, even if no image was set.
        adModel.onExpose(this);
        if (eventListener != null) {
            eventListener.onShow(this);
        }

        // 投放类型为0时显示查看详情按钮
        if (adModel.getBizType() == 0) {
            clickButton.setVisibility(View.VISIBLE);
        }

        //显示视频
        if (!TextUtils.isEmpty(adModel.getVideoUrl()) && PreloadManager.getInstance(JcnBizApplication.getContext())
                .isCached(adModel.getVideoUrl(),100)) {
            // Video plays only when its URL is non-empty and the preload manager reports it
            // cached. Then the top layout is shown, any earlier player is released, a new muted
            // player with no controller reads through the proxy URL, and the image is hidden.
            topLayout.setVisibility(View.VISIBLE);
            if (videoView.getPlayer() != null) {
                videoView.getPlayer().release();
            }
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext()).build();
            videoView.setPlayer(player);
            videoView.setUseController(false);

            String url = VideoProxyCache.getInstance(getContext()).getProxyUrl(adModel.getVideoUrl());
            MediaItem mediaSource = MediaItem.fromUri(url);
            player.setMediaItem(mediaSource);
            player.setVolume(0.0F);
            player.prepare();
            player.play();

            splashImageView.setVisibility(View.GONE);
        }
    }

    private void startCountdown(long time) {
        if (countdownHandler == null) {
            // onError for this case
            if (eventListener != null) {
                // Error -1 marks a countdown that could not start.
                eventListener.onError(-1);
            }
            return;
        }
        jumpView.setVisibility(View.VISIBLE);
        // The seconds come from integer division, so 2500 ms shows 2. The first tick is posted
        // after 300 ms with one second already taken off.
        int progress = (int) (time / 1000);
        jumpText.setText(String.valueOf(progress));
        Message message = Message.obtain(countdownHandler, R.id.splash_msg_ad_progress_id);
        message.arg1 = progress - 1;
        countdownHandler.sendMessageDelayed(message, 300);
    }

    public void stopCountdown() {
        if (countdownHandler != null) {
            // Removing the pending ticks stops the countdown, so no further updates and no
            // onTimeout follow.
            countdownHandler.removeMessages(R.id.splash_msg_ad_progress_id);
        }
    }

    public interface SplashAdListener {
        void onError(int code);

        void onShow(View adView);

        void onSkip();

        void onAdClick(View view);

        void onTimeout();
    }

    /**
     * 返回广告父View
     */
    public ViewGroup getSplashContainer() {
        return splashContainer;
    }

    /**
     * 获得点击事件处理器
     */
    private AdClickHandler getClickHandler() {
        if (clickHandler == null) {
            clickHandler = new AdClickHandler();
        }
        return clickHandler;
    }

    public void setSplashNativeAdViewEventListener(SplashAdListener listener) {
        eventListener = listener;
    }

    private OnClickListener skipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skip stops the countdown first, so onTimeout cannot also fire after onSkip.
            stopCountdown();
            if (adModel != null) {
                adModel.onSkip(SplashNativeAdView.this);
            }
            if (eventListener != null) {
                eventListener.onSkip();
            }
        }
    };

    private OnClickListener adClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adModel != null) {
                // The model handles the click with the shared handler before the listener hears of
                // it, and the countdown keeps running.
                adModel.onClick(SplashNativeAdView.this, getClickHandler());
            }
            if (eventListener != null) {
                eventListener.onAdClick(v);
            }
        }
    };

}
