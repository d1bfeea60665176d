/*
 * Caches one IP address string for the process and refreshes it when it is missing or expired. The
 * address comes first from AppMonitor's network info, with a stored preference as fallback, and
 * failing that from the device's local IP. Each source sets its own time-to-live. getIp returns
 * the value directly, while getIpAsync reports it through a callback on the caller's thread. Both
 * methods are synchronized on the singleton.
 */
package cn.j.hers.business.network;

import android.text.TextUtils;

import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.monitor.AppMonitor;

public class HttpRequestQueue {

    private int ipTtl;
    private String ip;
    private long ipTimestamp;
    private static HttpRequestQueue instance = null;

    private HttpRequestQueue() {
    }

    public static HttpRequestQueue getInstance() {
        if (instance == null) {
            instance = new HttpRequestQueue();
        }
        return instance;
    }

    /**
     * Forces the next getIp or getIpAsync call to resolve again. The timestamp and TTL are left
     * unchanged.
     */
    public void invalidate() {
        clearIp();
    }

    private void clearIp() {
        ip = null;
    }

    private boolean isIpExpired() {
        // ipTtl is in milliseconds. Example: stamped at 10000 with a TTL of 60000, the value stays
        // fresh until the clock passes 70000. With a TTL of 0 it expires as soon as the clock
        // moves.
        return ipTimestamp + ipTtl < System.currentTimeMillis();
    }

    /**
     * 阻塞式获取最新的IP
     *
     * @return
     */
    public synchronized String getIp() {
        if (!TextUtils.isEmpty(ip) && !isIpExpired()) {
            return ip;
        }

        // Addresses from the monitor or from preferences are kept for one minute.
        ip = resolveIp();
        if (!TextUtils.isEmpty(ip)) {
            ipTimestamp = System.currentTimeMillis();
            ipTtl = 60 * 1000;
            return ip;
        }

        // Reached only when both the monitor and the stored preference come back empty. An empty
        // local IP leaves ip empty and the old timestamp unchanged, so the next call tries again.
        ip = NetworkUtils.getLocalIp();
        if (!TextUtils.isEmpty(ip)) {
            ipTimestamp = System.currentTimeMillis();
            if (NetworkUtils.isPrivateIp(ip)) {
                ipTtl = 0;  // 内网IP不缓存
            } else {
                ipTtl = 30 * 1000;
            }
        }

        return ip;
    }

    /**
     * 获取IP并通过回调返回结果
     *
     * @param configCallback
     */
    public synchronized void getIpAsync(final ConfigCallback configCallback) {
        // Despite the name, this runs synchronously: the callback fires before the method returns.
        if (!TextUtils.isEmpty(ip) && !isIpExpired()) {
            if (configCallback != null)
                configCallback.onSuccess(ip);
            return;
        }

        ip = resolveIp();
        if (!TextUtils.isEmpty(ip)) {
            ipTimestamp = System.currentTimeMillis();
            ipTtl = 60 * 1000;
            if (configCallback != null)
                configCallback.onSuccess(ip);
            return;
        }

        ip = NetworkUtils.getLocalIp();
        if (!TextUtils.isEmpty(ip)) {
            ipTimestamp = System.currentTimeMillis();
            if (NetworkUtils.isPrivateIp(ip)) {
                ipTtl = 0;  // 内网IP不缓存
            } else {
                ipTtl = 30 * 1000;
            }
            if (configCallback != null)
                configCallback.onSuccess(ip);
            return;
        }

        // onFailure fires only when every source came back empty.
        if (configCallback != null)
            configCallback.onFailure();
    }

    private String resolveIp() {
        String localhostIp = "";

        AppMonitor appMonitor = AppMonitor.getInstance();

        if (appMonitor != null && appMonitor.getNetworkInfo() != null) {
            String ipStr = appMonitor.getNetworkInfo().getIp();
            if (!TextUtils.isEmpty(ipStr)) {
                try {
                    // The monitor supplies the address as a decimal integer string, which
                    // NetworkUtils.intToIp converts. A non-numeric string is logged and treated as
                    // absent.
                    localhostIp = NetworkUtils.intToIp(Integer.parseInt(ipStr));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!TextUtils.isEmpty(localhostIp)) {
            // A fresh value is persisted so it can stand in later when the monitor has none.
            PrefUtils.putPref("key_localhost_ip", localhostIp);
        } else {
            localhostIp = PrefUtils.getPref("key_localhost_ip", "");
        }

        return localhostIp;
    }

    public interface ConfigCallback {
        public void onFailure();

        public void onSuccess(String localhostIp);
    }

}
