/*
 * Shows an app-update prompt built from a StartConfigEntity.VersionUpadte, with a description, a
 * download button, a close icon and a "don't remind" checkbox. The update type decides the rules:
 * a force update cannot be cancelled, hides the checkbox, and closing it shuts down every
 * activity, while an optional update behaves like a normal dismissable dialog. A download tap asks
 * for WRITE_EXTERNAL_STORAGE on the owner activity, and only when it is granted does startDownload
 * enqueue the APK through DownloadBuilder. The returned id and an "updating" flag go into
 * PrefUtils, and downloadId also blocks repeat downloads from this dialog.
 */
package cn.j.guang.ui.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.obrovel.business.service.ActivityStackManager;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.EventBusHelper;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.model.StartConfigEntity;
import cn.j.hers.business.network.DownloadBuilder;
import cn.j.hers.business.util.PermissionUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;

public class VersionUpdateDialog extends Dialog implements View.OnClickListener {

    /**
     * 版本更新信息
     */
    StartConfigEntity.VersionUpadte updateInfo;
    /**
     * 当前正在下载的ID
     */
    private long downloadId;

    public VersionUpdateDialog(Context context, StartConfigEntity.VersionUpadte updateInfo) {
        super(context);
        // The context must be a FragmentActivity or this cast throws. The owner activity is cast
        // again in onClick to request the storage permission.
        this.setOwnerActivity((FragmentActivity) context);
        this.updateInfo = updateInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.version_update_dialog, null);
        setContentView(rootView);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView desc_tv = (TextView) rootView.findViewById(R.id.versionupdate_desc);
        TextView download_tv = (TextView) rootView.findViewById(R.id.versionupdate_download);
        download_tv.setOnClickListener(this);
        ImageView cancel_btn = (ImageView) rootView.findViewById(R.id.versionupdate_cancel);
        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The key includes the installed version code, as RedDotManager reads it, so an opt-out applies only to
                    // this version and a new install prompts again.
                    PrefUtils.put("sp_versionupdate_notice_" + ActivityUtils.getVersionCode(getContext()), 1);
                } else {
                    // Unchecking writes 0 back, so the opt-out can be undone before the dialog
                    // closes.
                    PrefUtils.put("sp_versionupdate_notice_" + ActivityUtils.getVersionCode(getContext()), 0);
                }
            }
        });

        desc_tv.setText(updateInfo.describe);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Only a force update ends the app when the dialog is closed. An optional update
                // just dismisses.
                if (updateInfo.updateType == StartConfigEntity.VersionUpadte.UPDATE_TYPE_FORCEUPDATE) {
                    // The flag is written before the activities are finished, so it is already
                    // stored when they go away.
                    PrefUtils.put("app_running", false);
                    EventBusHelper.getInstance().finishAll();
                    ActivityStackManager.getInstance().finishAll();
                }
            }
        });

        // For a force update, back presses and outside taps cannot dismiss the dialog. The only
        // ways out are downloading or the close icon, which quits the app.
        if (updateInfo.updateType == StartConfigEntity.VersionUpadte.UPDATE_TYPE_FORCEUPDATE) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            checkBox.setVisibility(View.GONE);
        } else {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            checkBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.versionupdate_download:
                // If a download id is already held, isDownloading shows a toast instead, so
                // repeated taps cannot enqueue a second download.
                if (!isDownloading()) {
                    // The permission is requested on every tap that passes the guard. Only
                    // onGranted is handled, so a denial leaves the dialog as it is.
                    PermissionUtils.requestPermission((FragmentActivity) getOwnerActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startDownload();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否已有正在进行的下载，有则提示并返回 true
     */
    private boolean isDownloading() {
        if (downloadId <= 0) {
            return false;
        } else {
            // Uses the application context for the toast and the dialog context only to look up
            // the string.
            ToastUtils.showToast(JcnApplication.getAppContext(), getContext().getString(R.string.update_has_down));
            return true;
        }
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // A force update keeps the dialog on screen while downloading, so the user still cannot
        // get past it.
        if (updateInfo.updateType != StartConfigEntity.VersionUpadte.UPDATE_TYPE_FORCEUPDATE) {
            VersionUpdateDialog.this.dismiss();
        }
        String apkUrl = updateInfo.downUrl;

        // With an empty URL the method returns after the possible dismiss. No download is started,
        // no toast is shown and no prefs are written.
        if (TextUtils.isEmpty(apkUrl)) {
            return;
        }

        String fileName = StringFormatUtils.getFileNameFromUrl(apkUrl);

        // The file name taken from the URL is used both as the notification title and as the
        // destination name. The enqueue result becomes downloadId.
        downloadId = DownloadBuilder.getInstance(getContext()).setShowRunningNotification(true).setVisibleInDownloadsUi(true).setTitle(fileName).setDestination("", fileName).enqueueDownload(apkUrl);
        ToastUtils.showToast(JcnApplication.getAppContext(), fileName + " 开始下载");
        // Only a positive id is saved, but the "updating" flag below is set to true in either
        // case.
        if (downloadId > 0) {
            PrefUtils.put("sp_versionupdate_notice_id", downloadId);
        }
        PrefUtils.put("sp_versionupdate_notice_isupdating", true);
    }

}
