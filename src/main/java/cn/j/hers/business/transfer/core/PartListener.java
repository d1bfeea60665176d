package cn.j.hers.business.transfer.core;

public interface PartListener {
    /**
     * update the progress
     * @param degress the percent of the progress
     */
    void onPartProgress(ImageUploadItem item, float degress);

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
    void onPartSucceed(ImageUploadItem item, String rs);
}
