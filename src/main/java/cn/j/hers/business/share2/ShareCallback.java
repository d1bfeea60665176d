package cn.j.hers.business.share2;

/**
 * Reports how a share ends: success, cancel, or an error with a message.
 */
public interface ShareCallback {

    void onStart();
    void onSuccess();
    void onCancel();
    void onError(String message);
}
