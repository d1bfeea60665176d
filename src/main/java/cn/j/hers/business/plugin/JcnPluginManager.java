package cn.j.hers.business.plugin;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.j.hers.business.model.stream.HotCatItemEntity;
import cn.j.hers.business.model.stream.HotItemEntity;
import cn.talrolor.hers.business.JcnBizApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the plugin host: this build has no engine that loads third-party APKs as plugins.
 * No plugin ever runs, installing one fails, entries that open a plugin ("thirdparty_apk" scheme)
 * are filtered out of the lists, and there are no plugin records to clear.
 */
public class JcnPluginManager {
    private static JcnPluginManager instance;

    public interface InstallCallBack {
        void onSuccess(String packageName);

        void onFail(String packageName, String errorMessage);
    }

    public static synchronized JcnPluginManager getInstance() {
        if (instance == null) {
            instance = new JcnPluginManager();
        }
        return instance;
    }

    public boolean isRunningPlugin() {
        return false;
    }

    public void installPlugin(String filePath, InstallCallBack callBack) {
        String packageName = "";
        if (!TextUtils.isEmpty(filePath)) {
            PackageInfo info = JcnBizApplication.getContext().getPackageManager()
                    .getPackageArchiveInfo(filePath, 0);
            if (info != null) {
                packageName = info.packageName;
            }
        }
        if (callBack != null) {
            callBack.onFail(packageName, "no plugin host");
        }
    }

    /**
     * A copy of the list without the entries that open a plugin.
     */
    public ArrayList<HotItemEntity> filterHotItem(List<HotItemEntity> items) {
        ArrayList<HotItemEntity> result = new ArrayList<HotItemEntity>();
        if (items == null) {
            return result;
        }
        for (HotItemEntity item : items) {
            if (item != null && (item.schemaUri == null || !item.schemaUri.contains("thirdparty_apk"))) {
                result.add(item);
            }
        }
        return result;
    }

    public void clearDownLoadRecord(List<HotCatItemEntity> entities) {
        // No plugin is ever downloaded here, so there is no record to clear.
    }

    public void clearPlugin() {
        // No plugin is ever installed here.
    }
}
