/*
 * The app extends this to plug into the monitor. Subclasses decide which urls are recorded, build
 * upload addresses, perform the upload, and supply the user, location, IP and source fields that
 * RequestTask writes into each record. The concrete getters are thin: getUploadUrl and getUserId
 * delegate to the abstract methods, and the device id, app id and channel come from
 * AppMonitor.getContext(). roomId is package-private and set by AppMonitor whenever a live stat
 * arrives.
 */
package cn.j.monitor;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.NetworkUtils;

import java.io.File;

/**
 * What the app gives the monitor: which requests to record, where and how packages are uploaded,
 * and who the user is.
 */
public abstract class UploadClient {

    /** Room of the latest live stat recorded. */
    String roomId = "";

    /** true when requests to url are to be recorded. */
    public abstract boolean accept(String url);

    /** Address the package file is uploaded to. */
    public abstract String buildUploadUrl(File file);

    public abstract void upload(String url, File file, UploadCallback callback);

    public abstract String getUid();

    public abstract double getLongitude();

    public abstract double getLatitude();

    public abstract String getClientIp();

    public abstract int getSource();

    public String getUploadUrl(File file) {
        // Delegates only, so overriding buildUploadUrl changes both methods.
        return buildUploadUrl(file);
    }

    public String getUserId() {
        return getUid();
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Uses AppMonitor's context, which before init is the Library instance.
     */
    public String getDeviceId() {
        return NetworkUtils.getDeviceId(AppMonitor.getContext());
    }

    public String getAppId() {
        // The package name of that same context.
        return AppMonitor.getContext().getPackageName();
    }

    public String getChannel() {
        return ActivityUtils.getChannel(AppMonitor.getContext());
    }

    public interface UploadCallback {
        void onSuccess(String result);

        void onFailure(int code, String msg);

        /**
         * Defaults to onFailure, so an implementer that overrides only onFailure handles both
         * cases.
         */
        default void onError(int code, String msg) {
            onFailure(code, msg);
        }
    }
}
