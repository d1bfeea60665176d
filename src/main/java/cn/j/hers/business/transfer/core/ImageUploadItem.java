package cn.j.hers.business.transfer.core;

import cn.j.guang.library.util.FileUtils;

/**
 * 这里的part用来创建分段下载的单位.
 */
public class ImageUploadItem extends Request {

    /**
     * the path of the file, used as the request key.
     */
    private String path = null;

    /**
     * the filename, taken from @link #path
     */
    private String fileName = null;

    private PartListener listener;

    /**
     * the absolute path of local storage file, it could be a file path contains dir
     * if a slash is specified. It could also just be a single file name.
     */
    private String savePath = "";

    /**
     * the file size of this part
     */
    private long size = -1;

    /**
     * the number of downloaded bytes.
     */
    private long downloadedBytes = 0;

    /**
     * the task groupInfo info
     */
    private UploadResult group = null;

    /**
     * the retry count, each failure will increase the count.
     */
    private int retryCount = -1;

    /**
     * the timestamp when part was created.
     */
    private long createdTime;

    /**
     * the state of this part
     */
    private volatile  int state;

    public ImageUploadItem(String path, UploadResult group) {
        this.path = path;
        this.group = group;
        this.fileName = FileUtils.getFileName(path,true);
        this.createdTime = System.currentTimeMillis();
        this.state = 0;
    }

    public PartListener getListener() {
        return listener;
    }

    public void setListener(PartListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    /**
     * 控制重试时间
     */
    public boolean canRetry() {
        if (System.currentTimeMillis() - createdTime >= 8000 && retryCount < 3) {
            return true;
        } else {
            return false;
        }
    }

    public int getState() {
        return state;
    }

    public synchronized void setState(int status) {
        state = status;
        if (status == 1) {
            retryCount++;
        } else if (status == 4) {
            group.setPhase(1);
        }
    }

    /**
     * check and remove from class:TaskGroup, ensure the group not held memory
     * resource.
     *
     * @return true if the part is normal and was removed successfully, otherwise return false
     */
    public boolean removeFromGroup() {
        if (!isActive() && group != null) {
            group.removePart(this);
            return true;
        } else {
            return false;
        }
    }

    public boolean isActive() {
        return state != 0
                && state != 6 && state != 7;
    }

    @Override
    public String getKey() {
        return path;
    }

    public String getSavePath(){
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public UploadResult getGroup() {
        return group;
    }


    @Override
    public String toString() {
        String contentInfo = "path:" + path;
        contentInfo += "size:" + size + "|";
        String info = "Part["
                + contentInfo + "]";
        return info;
    }

}
