/*
 * Holds one download record as plain fields that DataKeeper maps to and from a table row, field
 * for field. taskID also names the partial file on disk, so the same record always finds the same
 * temp file.
 */
package cn.j.hers.business.plugin.down;

import cn.j.guang.library.util.ImageUtils;

import java.io.File;

/**
 * One download as stored in the downloadinfo table: who asked for it, the md5 of its url as task
 * id, how much of it is on disk and where the finished file is.
 */
public class SQLDownLoadInfo {
    private String userID;
    /**
     * Also used as the temp file's name; changing it after a download has started points the
     * record at a different partial file.
     */
    private String taskID;
    private String url;
    private String fileName;
    private String filePath;
    private long fileSize;
    /**
     * Stored in the downloadSize column and read back as a long.
     */
    private long downloadSize;
    /**
     * Stored as isPlugin, 1 for true and 0 for false.
     */
    private boolean plugin;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public boolean isPlugin() {
        return plugin;
    }

    public void setPlugin(boolean plugin) {
        this.plugin = plugin;
    }

    /**
     * The partial file that DownLoadTask writes before moving it to its final place.
     */
    public File getTempFile() {
        // The path depends only on taskID, so two records with the same task share one temp file.
        return new File(ImageUtils.getDirFilePath("hers/temp", taskID));
    }
}
