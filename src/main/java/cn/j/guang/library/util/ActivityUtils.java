/*
 * Gathers static helpers, where several names share one implementation each, so the aliases behave
 * the same. Extras always travel as a single Bundle under the "tb" key, which receiving screens
 * must read back with that key. Loading dialogs are tracked in one static field for the whole
 * process: showing a new one forgets the previous, and init or dismissLoading closes whichever was
 * shown last. The other helpers wrap resources, dp conversion, the soft keyboard and package
 * details.
 */
package cn.j.guang.library.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.j.guang.library.Library;
import cn.j.guang.library.dialog.LoadingDialog;
import cn.talrolor.hers.business.login.UserSession;

/**
 * Starting screens, loading dialogs, resources, dp conversion and the soft keyboard.
 */
public class ActivityUtils {

    /** The last loading dialog shown, so a later screen can close one its opener left open. */
    private static Dialog lastLoading;

    // ---- starting screens ----

    public static void startActivity(Context context, Class<?> cls) {
        // Null extras add nothing to the intent.
        startActivity(context, cls, null);
    }

    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        // A fresh Intent is built for each call.
        startActivity(context, new Intent(), cls, extras);
    }

    public static void startActivity(Context context, Intent intent, Class<?> cls) {
        startActivity(context, intent, cls, null);
    }

    private static void startActivity(Context context, Intent intent, Class<?> cls, Bundle extras) {
        // setClass makes the intent explicit, replacing any component the caller set.
        intent.setClass(context, cls);
        if (extras != null) {
            // Extras are nested as one Bundle rather than merged into the intent's own extras; a
            // receiver reads them with getBundleExtra("tb").
            intent.putExtra("tb", extras);
        }
        // A non-Activity context, such as the application, needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, Class<?> cls) {
        startActivity(context, cls, null);
    }

    public static void openActivity(Context context, Class<?> cls, Bundle extras) {
        startActivity(context, cls, extras);
    }

    public static void startActivityWithBundle(Context context, Class<?> cls, Bundle extras) {
        startActivity(context, cls, extras);
    }

    /**
     * Unlike startActivity, these variants never add NEW_TASK; the result returns to
     * onActivityResult of the activity or fragment passed in.
     */
    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtra("tb", extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Fragment fragment, Class<?> cls, int requestCode, Bundle extras) {
        // The fragment must be attached, so that getActivity() supplies the package context.
        Intent intent = new Intent(fragment.getActivity(), cls);
        if (extras != null) {
            intent.putExtra("tb", extras);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, Class<?> cls, int requestCode, Bundle extras) {
        startActivityForResult(activity, cls, requestCode, extras);
    }

    /**
     * Only builds the intent, and the caller starts it. to and cc are each wrapped in a
     * one-element array, as EXTRA_EMAIL and EXTRA_CC expect. The message/rfc822 type narrows the
     * handlers to mail apps.
     */
    public static Intent buildEmailIntent(Context context, String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        return intent;
    }

    // ---- loading dialogs ----

    /** Shows a new loading dialog and returns it. */
    public static Dialog showLoadingDialog(Context context) {
        // Passes a null dialog, so a new one is built each time, with a null message.
        return showProgressDialog(null, context, null);
    }

    public static Dialog createLoadingDialog(Context context) {
        return showLoadingDialog(context);
    }

    public static Dialog showProgressDialog(Context context) {
        return showLoadingDialog(context);
    }

    public static Dialog createProgressDialog(Context context) {
        return showLoadingDialog(context);
    }

    /** Shows dialog again when there is one, else a new loading dialog with the message. */
    public static Dialog showProgressDialog(Dialog dialog, Context context, String message) {
        if (dialog == null) {
            LoadingDialog loading = new LoadingDialog(context);
            loading.setMessage(message);
            loading.setCanceledOnTouchOutside(false);
            dialog = loading;
        }
        // A finishing activity's window cannot show a dialog, so the dialog is then returned and
        // tracked without being shown; a non-Activity context is always tried.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        // Tracked even when not shown, so dismissLoading still clears it.
        lastLoading = dialog;
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        // Only a showing dialog is dismissed; any exception from dismiss is printed and swallowed.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Forgets the tracked dialog only when it is the one being closed, so closing an older
        // dialog keeps the latest tracked.
        if (dialog == lastLoading) {
            lastLoading = null;
        }
    }

    public static void dismissLoadingDialog(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static void hideLoadingDialog(Dialog dialog) {
        dismissDialog(dialog);
    }

    /** Closes the last loading dialog shown, wherever it was opened. */
    public static void dismissLoading() {
        // Does nothing when none is tracked, since dismissDialog accepts null.
        dismissDialog(lastLoading);
    }

    /** Called as a screen starts: closes a loading dialog that an earlier screen left open. */
    public static void init() {
        dismissLoading();
    }

    public static void reset() {
        init();
    }

    public static void applyDefaults() {
        init();
    }

    // ---- resources ----

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getStringById(Context context, int resId) {
        return context.getString(resId);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static int getColorById(Context context, int resId) {
        return getColor(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getDimension(Context context, int resId) {
        // getDimension returns a float in pixels, which the cast truncates; getDimensionPixelSize
        // instead rounds and keeps at least 1 px for a non-zero size.
        return (int) context.getResources().getDimension(resId);
    }

    public static int getDimenPx(Context context, int resId) {
        return getDimensionPixelSize(context, resId);
    }

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    // ---- dp to px ----

    public static int dip2px(Context context, float dp) {
        // The context is not used; the conversion comes from ScreenUtils.dpToPx.
        return ScreenUtils.dpToPx(dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPixels(Context context, float dp) {
        return dip2px(context, dp);
    }

    // ---- soft keyboard ----

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used, which still reaches the
        // activity's window.
        hideSoftInput(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideSoftInput(Context context, View view) {
        if (view != null) {
            // hideSoftInputFromWindow needs only the window token, so any view of the window
            // works; a null view does nothing.
            imm(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        hideSoftInput(activity);
    }

    public static void showSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            imm(activity).showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // With nothing focused, toggleSoftInput flips the keyboard state, so it hides a
            // keyboard that is already up.
            imm(activity).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /** Raises the keyboard for view when it is a text field (which takes the focus), else takes it down from view's window. */
    public static void toggleSoftInput(Context context, View view) {
        // requestFocus must succeed first, because the input method serves the focused view;
        // otherwise the keyboard is taken down instead.
        if (view != null && view.onCheckIsTextEditor() && view.requestFocus()) {
            imm(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            hideSoftInput(context, view);
        }
    }

    // ---- app information ----

    public static String getVersionName(Context context) {
        PackageInfo info = ScreenUtils.getOwnPackageInfo(context);
        // A missing package info gives "" instead of null.
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        return ScreenUtils.getVersionCode(context);
    }

    /** The channel named by the UMENG_CHANNEL meta-data of the manifest, else Library.channel. */
    public static String getChannel(Context context) {
        try {
            // Without GET_META_DATA, metaData comes back null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A numeric manifest value is read back as an Integer, so get plus String.valueOf
            // covers both numbers and strings.
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure or missing entry falls through to the library channel, or "" when that is
        // null too.
        return Library.channel != null ? Library.channel : "";
    }

    /** MD5 (hex) of the app's first signing certificate, or "" when it has none. */
    @SuppressWarnings("deprecation")
    public static String getAppSignature(Context context) {
        // GET_SIGNATURES and the signatures field are deprecated, which the annotation silences;
        // only the first certificate is hashed.
        PackageInfo info = packageInfo(context, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        Signature signature = info.signatures[0];
        // toByteArray gives the certificate's encoded bytes, which are then hashed.
        return Md5Utils.md5(signature.toByteArray());
    }

    /** The signed-in user's id, "" when nobody is signed in. */
    @SuppressWarnings("deprecation")
    public static String getUserId(Context context) {
        // The context argument is not used.
        return UserSession.getUserId();
    }

    public static String getCurrentUserId(Context context) {
        return getUserId(context);
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        // Any failure, including an unknown package name, gives null, which callers treat as no
        // information.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (Exception e) {
            return null;
        }
    }
}
