/*
 * Subscribes to a stream made by com.g.a.b_2 for one permission string and dispatches each emitted
 * com.g.a.a_2 item. The first overload passes items straight to a listener. The other two branch
 * on the item's b and c flags: they call onGranted, or finish the activity if asked, or show a
 * modal dialog whose positive button opens this app's system settings page. onComplete,
 * onSubscribe and onError are empty in both subscribers.
 */
package cn.j.hers.business.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.R;

public class PermissionUtils {

    /**
     * Every result is passed to listener, if one is set. Completion, onSubscribe and errors are
     * ignored, so on error listener is never called.
     */
    public static void requestPermission(FragmentActivity activity, final PermissionResultListener listener, String permission) {
        new com.g.a.b_2(activity)
                .b(permission)
                .subscribe(new io.reactivex.Observer<com.g.a.a_2>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(com.g.a.a_2 permission) {
                        onPermissionResult(permission);
                    }

                    public void onPermissionResult(com.g.a.a_2 permission) {
                        if (listener != null) {
                            listener.onResult(permission);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * 申请权限
     *
     * @param permission 权限
     * @param callback   回调
     */
    public static void requestPermission(final FragmentActivity activity, final String permission,
                                         final boolean finishActivity, final PermissionCallback callback) {
        // The branching: if b is true, onGranted runs. If b is false and c is true, the activity
        // finishes only when finishActivity is set. If both are false, showSettingsDialog runs.
        // PermissionCallback has no method for a refusal.
        new com.g.a.b_2(activity)
                .b(permission)
                .subscribe(new io.reactivex.Observer<com.g.a.a_2>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(com.g.a.a_2 result) {
                        onPermissionResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    public void onPermissionResult(com.g.a.a_2 result) {
                        if (result.b) {
                            //已拥有权限
                            if (callback != null) {
                                callback.onGranted();
                            }

                        } else {
                            if (result.c) {
                                //被拒绝
                                if (finishActivity) {
                                    activity.finish();
                                }

                            } else {
                                //被禁止
                                showSettingsDialog(activity, permission, finishActivity);
                            }
                        }
                    }
                });
    }


    /**
     * 申请权限
     *
     * @param permission 权限
     * @param callback   回调
     */
    public static void requestPermission(final FragmentActivity activity, final String permission, final PermissionCallback callback) {
        // Same as the four-argument version with finishActivity set to false, so the activity is
        // never closed.
        requestPermission(activity, permission, false, callback);
    }

    public static void showSettingsDialog(final Activity activity, final String permission, final boolean finishActivity) {
        // A finishing activity gets no dialog, which avoids showing a window on an activity that
        // is going away.
        if (activity.isFinishing()) {
            return;
        }
        //以下权限禁止无需提示
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getPermissionTitle(permission))
                .setMessage(getPermissionMessage(permission))
                .setPositiveButton(JcnBizApplication.getInstance().getString(R.string.common_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The package URI points the settings screen at this app's own details
                        // page.
                        intent.setData(Uri.fromParts("package", JcnBizApplication.getInstance().getPackageName(), null));
                        JcnBizApplication.getInstance().startActivity(intent);
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(JcnBizApplication.getInstance().getString(R.string.common_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog first, and then the activity finishes if
                        // finishActivity is set.
                        dialog.cancel();
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .create();
        // Neither a touch outside nor the back key closes the dialog, so only its two buttons can
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private static String getPermissionTitle(String permission) {

        // Every permission gets the same default title.
        return JcnBizApplication.getInstance().getString(R.string.default_permission_title);
    }

    private static String getPermissionMessage(String permission) {
        // Storage, camera and audio have their own message text. Any other permission falls back
        // to the default message.
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return JcnBizApplication.getInstance().getString(R.string.write_storage_permission_msg);
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return JcnBizApplication.getInstance().getString(R.string.camera_permission_msg);
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return JcnBizApplication.getInstance().getString(R.string.audio_permission_msg);
        } else {
            return JcnBizApplication.getInstance().getString(R.string.default_permission_msg);
        }
    }


    public interface PermissionCallback {

        void onGranted();
    }

    public interface PermissionResultListener {
        void onResult(com.g.a.a_2 result);
    }
}
