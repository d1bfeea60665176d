/*
 * Shows in-app notices in two forms: a dialog built from a PullShowContent, and a top banner
 * PopupWindow built from a PullEntity. Dialog content can be cached as a JSON string under the
 * "app_ins" preference; showPendingNotify() shows it later and clears it, so each cached notice is
 * shown at most once. The banner replaces any dialog and any earlier banner, and sits below the
 * screen's title bar. It is closed by a delayed handler message, the close button or an upward
 * swipe. All state is static, so at most one dialog and one banner exist at a time across the app.
 */
package cn.jalrevik.guang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.ViewVisibilityUtils;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.dialog.alert.AppInnerNotifyDialog;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.util.EventReporter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import org.json.JSONException;

public class InnerNotifyHelper {

    /**
     * The dialog currently shown; showInnerDialog() replaces it and the dismiss methods clear it.
     */
    private static AppInnerNotifyDialog innerDialog;
    /**
     * The current banner; showTopBanner() dismisses it before creating the next one.
     */
    private static PopupWindow topPopup;

    /**
     * Message 1 carries the activity that showed the banner and is ignored once that activity is
     * finishing; otherwise it closes the banner when its stay time is up.
     */
    private static Handler dismissHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && topPopup != null) {
                Activity activity = (Activity) msg.obj;
                if (activity.isFinishing()) {
                    return;
                }
                topPopup.dismiss();
            }
        }
    };

    /**
     * Parses the cached notice with Gson and shows it only if it is neither expired nor invalid.
     * An expired or invalid entry is cleared without being shown, and a shown one is cleared too.
     */
    public static void showPendingNotify(Context context) {
        String innerNotify = PrefUtils.getString("app_ins", "");
        if (TextUtils.isEmpty(innerNotify)) {
            return;
        }
        Gson gson = new Gson();
        PullEntity.PullShowContent pullContent = gson.fromJson(innerNotify.trim(), PullEntity.PullShowContent.class);
        if (pullContent == null || pullContent.isExpire() || !pullContent.isValid()) {
            PrefUtils.putString("app_ins", "");
            return;
        }
        showInnerDialog(context, pullContent);
        // 清除上次通知
        PrefUtils.putString("app_ins", "");
    }

    /**
     * Any current dialog is dismissed before the checks, so calling this with null or invalid
     * content just closes the old dialog.
     */
    public static void showInnerDialog(Context context, PullEntity.PullShowContent content) {
        dismissInnerDialog();
        if (content == null) {
            return;
        }
        if (!content.isValid()) {
            return;
        }
        innerDialog = new AppInnerNotifyDialog(context, content);
        innerDialog.show();
    }

    /**
     * Caches only when no notice is already pending, so the first cached notice is kept until
     * showPendingNotify() consumes it and later ones are dropped.
     */
    public static void cacheInnerNotify(PullEntity.PullShowContent content) {
        if (content == null) {
            return;
        }
        String innerNotify = PrefUtils.getString("app_ins", "");
        if (!TextUtils.isEmpty(innerNotify)) {
            return;
        }
        if (!content.isValid()) {
            return;
        }
        try {
            PrefUtils.putString("app_ins", content.getInnerNotifyString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from dismiss() is printed and swallowed; the field is cleared only if
     * dismiss() returns normally.
     */
    public static void dismissInnerDialog() {
        try {
            if (innerDialog != null) {
                innerDialog.dismiss();
                innerDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same steps as dismissInnerDialog(); showTopBanner() uses this one.
     */
    public static void dismissInnerDialogQuietly() {
        try {
            if (innerDialog != null) {
                innerDialog.dismiss();
                innerDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gesture tracking for the banner swipe, shared by every banner because it is static.
     */
    private static float touchDownY;
    private static float touchY;
    /**
     * True from the moment an upward swipe starts the exit animation until that gesture's
     * ACTION_UP, which is then consumed.
     */
    private static boolean swipedAway = false;

    /**
     * Builds the banner view and its listeners, replaces any old banner, and shows the new one
     * below the activity's home title, or else below its common title. If neither view exists, or
     * the activity is finishing, the popup is created but never shown and no dismiss message is
     * posted. The banner stays for entity.stayTime milliseconds.
     */
    public static void showTopBanner(final Activity activity, final PullEntity entity) {
        dismissInnerDialogQuietly();

        View view = LayoutInflater.from(activity).inflate(R.layout.toast_tip_top, null);
        SimpleDraweeView imgHead = (SimpleDraweeView) view.findViewById(R.id.img_toast_headview);
        TextView textContent = (TextView) view.findViewById(R.id.tv_toast_content);
        ImageView closeDialog = (ImageView) view.findViewById(R.id.close_iv);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the same exit slide, by the banner height, and reports the same event as
                // an upward swipe.
                topPopup.getContentView().startAnimation(ViewVisibilityUtils.createExitAnimation(activity, -ActivityUtils.getDimenPx(activity, R.dimen.banner_height)));
                EventReporter.reportEvent(activity, "gold_broadcast_push");
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Marks where the gesture began and resets the flag, so each new gesture
                        // can swipe once.
                        touchDownY = event.getY();
                        swipedAway = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchY = event.getY();
                        float offset = touchY - touchDownY;

                        // An upward drag of more than 10 px slides the banner out once and swallows
                        // the rest of the gesture, so the click listener does not fire on release.
                        if (!swipedAway && offset < 0 && Math.abs(offset) > 10) {
                            topPopup.getContentView().startAnimation(ViewVisibilityUtils.createExitAnimation(activity, -ActivityUtils.getDimenPx(activity, R.dimen.banner_height)));
                            EventReporter.reportEvent(activity, "gold_broadcast_push");
                            swipedAway = true;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (swipedAway) {
                            swipedAway = false;
                            return true;
                        }
                        break;
                }
                // Returning false for all other events lets the view's click listener receive a
                // tap.
                return false;
            }
        });
        // Style 1 shows the avatar and composed text; style 2 hides the avatar and shows the text
        // alone; any other style leaves the inflated layout as it is.
        if (entity.showStye == 1) {
            imgHead.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(imgHead, entity.showContent.head_url);
            String nickName = entity.showContent.nick_name;
            String content = nickName + " 砸出 " + entity.showContent.text + " 金币";
            SpannableString spanStr = new SpannableString(content);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);
            // The black span covers the nickname plus the four-character separator after it; a
            // 3-character nickname gives span 0 to 7.
            spanStr.setSpan(span, 0, nickName.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textContent.setText(spanStr);
        } else if (entity.showStye == 2) {
            imgHead.setVisibility(View.GONE);
            textContent.setText("" + entity.showContent.text);
        }
        // 气泡点击的事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理点击 启动WEBView或者跳转到对应的schema
                if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Schema")) {
                    String schema = entity.openUrl;
                    if (!TextUtils.isEmpty(schema)) {
                        Uri uriSchema = Uri.parse(schema);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriSchema);
                        activity.startActivity(intent);
                    }
                } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Webview")) {
                    if (!TextUtils.isEmpty(entity.openUrl)) {
                        MineNavigator.getInstance().openWebViewWithType(activity, 6, entity.openTitle, entity.openUrl);
                    }
                }
            }
        });

        float popupWidth = ScreenUtils.getScreenWidth();
        // Full screen width, 65 dp tall.
        int popupHeight = ScreenUtils.dpToPx(65);
        // A banner still showing gives way to the new one, and its stay time no longer counts.
        if (topPopup != null) {
            topPopup.dismiss();
        }
        dismissHandler.removeMessages(1);
        topPopup = new PopupWindow(view, (int) popupWidth, popupHeight);
        topPopup.setFocusable(false);
        topPopup.setTouchable(true);
        topPopup.setOutsideTouchable(false);
        topPopup.setBackgroundDrawable(new BitmapDrawable());
        topPopup.getContentView().startAnimation(ViewVisibilityUtils.createEnterAnimation(activity, -ActivityUtils.getDimenPx(activity, R.dimen.banner_height)));
        View titleView = (View) activity.findViewById(R.id.home_title);
        if (titleView != null) {
            // Checked just before showing so no popup window is attached to an activity that is
            // finishing.
            if  (activity.isFinishing()) {
                return;
            }
            // x is 0 and y is the status bar height plus the title height; a 24 px bar and a 48 px
            // title put the banner's top at 72 px.
            topPopup.showAtLocation(titleView, Gravity.NO_GRAVITY, 0, StatusBarUtils.getStatusBarHeight(activity) + titleView.getHeight());
            android.os.Message msg = new android.os.Message();
            msg.what = 1;
            // The activity travels in the message so the handler can skip dismissing for one that
            // is finishing.
            msg.obj = activity;
            dismissHandler.sendMessageDelayed(msg, entity.stayTime);
        } else {
            // Fallback anchor for screens without the home title.
            View title = (View) activity.findViewById(R.id.common_title_layout);
            if (title != null) {
                if  (activity.isFinishing()) {
                    return;
                }
                topPopup.showAtLocation(title, Gravity.NO_GRAVITY, 0, StatusBarUtils.getStatusBarHeight(activity) + title.getHeight());
                android.os.Message msg = new android.os.Message();
                msg.what = 1;
                msg.obj = activity;
                dismissHandler.sendMessageDelayed(msg, entity.stayTime);
            }
        }
    }
}
