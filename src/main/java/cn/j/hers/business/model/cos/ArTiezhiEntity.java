/*
 * Holds one AR sticker's server fields alongside client-side state: whether it is selected, a
 * download status taken from the DOWNLOAD_STATUS constants, the downloaded size and an unzipping
 * flag. Local files are found through ArDownloader from downloadUrl, so the cache and unzip checks
 * are meaningful only once downloadUrl is set. isExistInCache looks for the downloaded archive,
 * while isUnzipped requires the extraction directory to contain at least one entry.
 */
package cn.j.hers.business.model.cos;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.StorageUtils;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.util.ArDownloader;

import java.io.File;

/**
 * AR餐目的貼紙
 * 
 */
public class ArTiezhiEntity extends BaseEntity {
    /**
     * 未开始下载状态
     */
    public static final int DOWNLOAD_STATUS_NOT_DOWNLOAD = 0;
    /**
     * 开始下载状态
     */
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    /**
     * 下载失败状态
     */
    public static final int DOWNLOAD_STATUS_DOWNLOADFAIL = 2;
    /**
     * 下载完成状态
     */
    public static final int DOWNLOAD_STATUS_DOWNLOAD_FINISH = 3;
    /**
     * 来自资源文件
     */
    public static final int DOWNLOAD_STATUS_FRMO_RES = 4;

    private static final long serialVersionUID = 1653601644428010762L;
    // 是否选中
    public boolean isSeleted = false;
    // 当前贴纸的下载状态
    public int currentDownloadStatus;
    // 当前贴纸下载的大小
    public long downloadSize;
    public String downloadUrl;
    public String preUrl;
    public int bind; // 是否绑带

    public int preLoad;

    /**
     * True only when bind is exactly 1; any other value, including the default 0, counts as not
     * bound.
     */
    public boolean isBind() {
        return 1 == bind;
    }

    /**
     * True only when preLoad equals 1; every other value, including the default 0, returns false.
     */
    public boolean isInAssert() {
        return preLoad == 1;
    }

    // 本地缓存的zip位置
    public File getLocalCacheFile() {
        return ArDownloader.getDownloadFile(downloadUrl, "", true);
    }

    public File getLocalUnzipFile() {
        return ArDownloader.getDirForUrl(downloadUrl, "", true);
    }

    public File getStorageDir() {
        return StorageUtils.getDirectory(JcnBizApplication.getAppContext(), "");
    }
  

    public File getLocalUnzipTiezhi() {
        return getLocalUnzipFile();
    }

    public boolean isExistInCache() {
        File cacheFile = getLocalCacheFile();
        return null != cacheFile && cacheFile.exists();
    }
    
    /**
     * A directory that exists but is empty, or whose listing comes back null, counts as not
     * unzipped, so a created but still empty extraction folder is not mistaken for a finished one.
     */
    public boolean isUnzipped() {
        boolean res = false;
        File dir = getLocalUnzipFile();
        if (null != dir && dir.exists()) {
            File[] files = dir.listFiles();
            if (null != files && files.length != 0) {
                res = true;
            }
        }
        return res;
    }
    
    /**
     * Nothing in this class changes this flag except setUnzipping, so it stays false until a
     * caller sets it around extraction.
     */
    private boolean isUnzipping = false;
    
    public boolean isUnzipping() {
        return isUnzipping;
    }
    
    public void setUnzipping(boolean isUnzipping) {
        this.isUnzipping = isUnzipping;
    }

    /**
     * 获取Assert资源文件名称
     */
    public String getAssertFile() {
        return "";
    }

}
