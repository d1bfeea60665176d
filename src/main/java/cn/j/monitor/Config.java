/*
 * Holds static settings shared by the whole process, which any code can change at run time.
 * expireTime is 3 × 24 × 3600 × 1000 = 259,200,000 ms, three days, kept as a long by the trailing
 * L. getLocalIp reads the wifi IP through the AppMonitor singleton.
 */
package cn.j.monitor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Settings of the monitor: sampling, packaging and upload of the records.
 */
public class Config {
    /** Runs the recording tasks one after another, off the caller's thread. */
    public static Executor executor = Executors.newSingleThreadExecutor();
    /** Records per package: a package is uploaded when it holds this many. */
    public static int packageSize = 10;
    /** A package older than this (ms) is expired. */
    public static long expireTime = 3 * 24 * 3600 * 1000L;
    /** An expired package is still sent once it has waited this long (ms); a younger one is dropped. */
    public static long uploadDelay = 60 * 1000L;

    /** IP of the wifi connection (see AppMonitor.NetworkInfo). */
    public String getLocalIp() {
        // Creates the AppMonitor instance if none exists yet.
        return AppMonitor.getInstance().getNetworkInfo().getIp();
    }
}
