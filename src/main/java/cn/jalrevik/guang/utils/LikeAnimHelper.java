/*
 * Plays a short like or broken-heart animation in an 80 by 80 dp popup near a tapped view, then
 * dismisses the popup and calls back with caller-supplied data. A singleton holds the inflated
 * view and animations, built once from the context of the first anchor. The popup is static and is
 * rebuilt whenever it is null, for example after reset(). playLikeAnimation() stores the callback,
 * shows the popup and starts the animation; the animation's end listener then triggers
 * onAnimationFinished().
 */
package cn.jalrevik.guang.utils;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;

/**
* 点赞动画管理辅助类
*/
public class LikeAnimHelper {

    public static LikeAnimHelper instance;

    private ImageView likeImage;
    private ImageView brokenLeftImage;
    private ImageView brokenRightImage;
    private Animation likeAnimation;
    private Animation brokenLeftAnimation;
    private Animation brokenRightAnimation;
    private LinearLayout brokenHeartLayout;

    /**
     * Static so reset() can drop it together with the instance; initPopup() recreates it on the
     * next show.
     */
    private static PopupWindow popupWindow;
    private View animContentView;
    /**
     * Callback and data for the current animation; each playLikeAnimation() call overwrites them,
     * so only the latest caller is notified.
     */
    Callback callback;
    Object callbackData;
    private Handler handler = new Handler();
    /**
     * Reused buffer for getLocationOnScreen().
     */
    private int location[] = new int[2];

    public interface Callback {
        void onAnimationDone(Object data);
    }

    public static LikeAnimHelper getInstance() {
        if (instance == null) {
            instance = new LikeAnimHelper();
        }
        return instance;
    }

    /**
     * After this, the next getInstance() inflates the views again from the next anchor's context.
     */
    public static void reset() {
        instance = null;
        popupWindow = null;
    }

    /**
     * Views are inflated only the first time; each new popup reuses the same content view.
     */
    public void initPopup(View anchor) {
        if (animContentView == null) {
            initViews(anchor);
        }
        popupWindow = new PopupWindow(animContentView, ScreenUtils.dpToPx(80), ScreenUtils.dpToPx(80));
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void initViews(View anchor) {
        animContentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.like_anim_pop, null);
        likeImage = (ImageView) animContentView.findViewById(R.id.like_btn_animlike);
        brokenLeftImage = (ImageView) animContentView.findViewById(R.id.heart_broke_left);
        brokenRightImage = (ImageView) animContentView.findViewById(R.id.heart_broke_right);
        brokenHeartLayout = (LinearLayout) animContentView.findViewById(R.id.heartbroken);

        initAnimations(anchor);
    }

    /**
     * Only the like animation and the right half of the broken heart get end listeners. The
     * broken-heart case therefore finishes when its right half ends, and onAnimationFinished()
     * runs once per play.
     */
    public void initAnimations(View anchor) {
        likeAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.likebtn_like_anim);
        likeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationFinished();
            }
        });
        brokenLeftAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.likebtn_brokenleft_anim);
        brokenRightAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.likebtn_brokenright_anim);
        brokenRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationFinished();
            }
        });
    }

    /**
     * A popup already showing is closed first, so repeated taps restart it at the new anchor.
     */
    public void showPopup(View anchor) {
        if (popupWindow == null) {
            initPopup(anchor);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        anchor.getLocationOnScreen(location);

        // Places the popup up and to the left of the anchor's top-left corner. At 2x density, an
        // anchor at (100, 300) gives x = 100 + 20 - 80 = 40 and y = 300 + 40 - 160 = 180.
        int x = location[0] + ScreenUtils.dpToPx(10) - ScreenUtils.dpToPx(40);
        int y = location[1] + ScreenUtils.dpToPx(20) - ScreenUtils.dpToPx(80);

        // Clamped so the popup never starts off the left or top screen edge.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void onAnimationFinished() {
        // The dismissal and callback are posted to the handler with a 10 ms delay instead of
        // running inside the animation end callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                if (callback != null) {
                    callback.onAnimationDone(callbackData);
                }
            }
        }, 10);
    }

    public void playLikeAnimation(View anchor, int likeIndex, Callback callback, Object callbackData) {
        this.callback = callback;
        this.callbackData = callbackData;

        showPopup(anchor);
        // Index 0 plays the like animation; any other value plays the broken heart.
        if (likeIndex == 0) {
            likeImage.setVisibility(View.VISIBLE);
            brokenHeartLayout.setVisibility(View.GONE);
            likeImage.startAnimation(likeAnimation);
        } else {
            likeImage.setVisibility(View.GONE);
            brokenHeartLayout.setVisibility(View.VISIBLE);
            brokenLeftImage.startAnimation(brokenLeftAnimation);
            brokenRightImage.startAnimation(brokenRightAnimation);
        }
    }
}
