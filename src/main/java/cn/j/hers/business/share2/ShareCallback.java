package cn.j.hers.business.share2;

/**
 * Reports how a share ends: success, failure, cancel, or an error with a message (such as the
 * install hint of a missing client).
 */
public interface ShareCallback {

    void onSuccess();
    void onFailure();
    void onCancel();
    void onError(String message);
}
