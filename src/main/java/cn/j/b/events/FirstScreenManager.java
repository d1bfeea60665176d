/*
 * Hands first-screen samples to Config.executor as FirstScreenTask runs; each task reads the
 * static directory and prefix fields back when it caches samples and renames a full package.
 */
package cn.j.b.events;

import cn.j.monitor.Config;

/**
 * 首屏
 */
public class FirstScreenManager {

    private static FirstScreenManager instance;
    public static String dirName = "fs_data";
    public static String filePrefix = "";

    private FirstScreenManager() {
    }

    public static FirstScreenManager getInstance() {
        if (instance == null) {
            instance = new FirstScreenManager();
        }
        return instance;
    }

    public void submit(String src, int data, long timestamp) {
        FirstScreenTask task = new FirstScreenTask(src, data, timestamp);
        Config.executor.execute(task);
    }
}
