/*
 * Installs downloaded plugin APKs through PluginHelper and keeps a PluginDao row for each one. It
 * also clears stale download and plugin records, and copies feed item lists. installPlugin reads
 * the archive's package, installs it, then stores the install time and the APK path. clearPlugin
 * later uses that stored path to find APKs that have vanished. clearDownLoadRecord deletes
 * DataKeeper rows by url, so the downloadUrl taken from a link must equal the url the download was
 * saved under.
 */
package cn.j.hers.business.plugin;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.morgoo.droidplugin.PluginHelper;

import cn.j.hers.business.database.PackageUsageTable;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.stream.HotCatItemEntity;
import cn.j.hers.business.model.stream.HotItemEntity;
import cn.j.hers.business.plugin.down.DataKeeper;
import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.util.UrlSigner;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.login.PluginDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 插件管理: has the plugin host install the plugins that DownLoadManager fetched, and keeps a record
 * of each installed one (PluginDao: its package, APK path and time of install).
 */
public class JcnPluginManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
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
        return PluginHelper.getInstance().isPluginRunning();
    }

    public void installPlugin(String filePath, InstallCallBack callBack) {
        // An empty path never reaches the package manager, and getPackageArchiveInfo gives null
        // for a file it cannot parse as an APK; both cases end in onFail.
        PackageInfo info = TextUtils.isEmpty(filePath) ? null
                : JcnBizApplication.getContext().getPackageManager().getPackageArchiveInfo(filePath, 0);
        // Without package info the callback still gets an empty name rather than null.
        String packageName = info == null ? "" : info.packageName;
        // The install is only tried once the archive has been parsed; a false from installPackage
        // goes to onFail just like an unreadable archive.
        if (info != null && PluginHelper.getInstance().installPackage(filePath)) {
            // Rows are written only after a successful install: first the time, then the path that
            // clearPlugin later checks on disk.
            PluginDao.getInstance().saveOrUpdateLastLively(packageName, System.currentTimeMillis());
            PluginDao.getInstance().updatePath(packageName, filePath);
            if (callBack != null) {
                callBack.onSuccess(packageName);
            }
        } else if (callBack != null) {
            // With a null callback a failure goes unreported.
            callBack.onFail(packageName, "install failed");
        }
    }

    /**
     * The entries in a list of their own; a plugin's entry stays (SchemeActivity opens it).
     */
    public ArrayList<HotItemEntity> filterHotItem(List<HotItemEntity> items) {
        // Returns a copy, so the caller may change the result without touching the input; a null
        // input gives an empty list.
        return items == null ? new ArrayList<HotItemEntity>() : new ArrayList<HotItemEntity>(items);
    }

    /**
     * Drops the stored download of each plugin that the lists link to (thirdparty_apk with its
     * downloadUrl), so that opening one fetches it afresh.
     */
    public void clearDownLoadRecord(List<HotCatItemEntity> entities) {
        // A null entities list throws here, while an entry whose items list is null is treated as
        // empty.
        for (HotCatItemEntity entity : entities) {
            for (HotItemEntity item : entity.items == null ? new ArrayList<HotItemEntity>() : entity.items) {
                String link = item.schemaUri;
                // Only links containing "://thirdparty_apk" carry a plugin download; other links,
                // and null ones, are skipped.
                if (link != null && link.contains("://thirdparty_apk")) {
                    SchemeInfoEntity info = UrlSigner.parseScheme(link.substring(0, link.indexOf(':')), link);
                    // Deletes every row whose url equals that value, for all users, so the next
                    // open downloads from scratch.
                    DataKeeper.getDao().deleteDownLoadInfo(info.getValue("downloadUrl"));
                }
            }
        }
    }

    /**
     * Forgets the installed plugins whose APK is gone.
     */
    public void clearPlugin() {
        // Rows are deleted straight through DbManager, on the "plugin" table's "package" column.
        for (PackageUsageTable plugin : PluginDao.getInstance().findAll()) {
            // A row with no stored path counts as gone, just like one whose file has been deleted.
            if (TextUtils.isEmpty(plugin.path) || !new File(plugin.path).exists()) {
                DbManager.getInstance().deleteByColumn("plugin", "package", plugin.packageName);
            }
        }
    }
}
