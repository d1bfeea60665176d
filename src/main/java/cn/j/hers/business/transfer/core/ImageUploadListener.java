package cn.j.hers.business.transfer.core;

/**
 * Listen the status of the upload task.
 */
public interface ImageUploadListener {
    /**
     * called when task group finished
     *
     * @param result the upload result
     */
    void onTaskFinished(UploadResult result);

    /**
     * update the progress
     * @param degress the percent of the progress
     */
    void onPartProgress(ImageUploadItem item, float degress, int index, int total);

    /**
     * called when task failed
     * @param item the uploaded file
     * @param i given error number
     * @param msg the message
     */
    void onPartFailed(ImageUploadItem item, int i, String msg);

    /**
     * called when task successfully finished
     */
    void onPartFinished(ImageUploadItem item, int code, String msg);
}
