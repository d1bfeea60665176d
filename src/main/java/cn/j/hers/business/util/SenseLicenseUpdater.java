/*
 * Keeps a downloaded license file current. updateLicense compares the md5 stored in preferences
 * with the md5 in a SimpleConfig, downloads the file from the config's value when they differ, and
 * the download callback copies the file into place and only then stores the new md5.
 */
package cn.j.hers.business.util;

import android.text.TextUtils;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.model.common.SimpleConfig;

import java.io.File;

/**
 * 商汤证书更新管理类
 *
 */
public class SenseLicenseUpdater {

    public static void updateLicense() {
        try {
            // When nothing is stored yet, a fixed default is compared against the config md5.
            String localMd5 = PrefUtils.getString("KEY_SENTIME_LIC_VERSION", "0002");
            // 如果md5 不一致，重新下载lic 文件，并覆盖
            final SimpleConfig config = ConfigManager.getInstance().getConfig("");
            // With no config or an empty md5, nothing is downloaded.
            if (config != null && !TextUtils.isEmpty(config.md5) && !config.md5.equals(localMd5)) {
                downloadLicense(config.value, config.md5);
            }
        } catch (Exception e) {
            // Any error here is only printed, so startup work calling this keeps going.
            e.printStackTrace();
        }
    }

    private static void downloadLicense(String url, final String md5) {
        ArDownloader.downloadFile(JcnBizApplication.getAppContext(), url, "", false, new ArDownloader.DownloadCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onComplete2(File file) {
                String licPath = com.sensetime.stmobile.a.d_2.b("", JcnBizApplication.getAppContext());
                try {
                    FileUtils.copyFile(file, new File(licPath));
                    // The md5 is recorded only after the copy succeeds; if the copy throws, the
                    // old md5 stays and a later call downloads again.
                    PrefUtils.putString("KEY_SENTIME_LIC_VERSION", md5);
                    Logger.log("down", "senstime lic =" + licPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("down", e.getLocalizedMessage() + "");
                }
                // The downloaded temporary file is deleted whether or not the copy succeeded.
                file.delete();
            }

            @Override
            public void onProgress2(int i, int total) {

            }
        }, 0);
    }
}
