/*
 * Hands player samples to Config.executor as PlayerUploadTask runs; each task reads the static
 * directory and prefix fields back when it caches samples and renames a full package.
 */
package cn.j.b.events;

import cn.j.monitor.Config;

public class PlayerManager {

    private static PlayerManager instance;
    public static String dirName = "player_data";
    public static String filePrefix = "player_pck";

    private PlayerManager() {
    }

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public void submit(String src, int data, long timestamp) {
        PlayerUploadTask task = new PlayerUploadTask(src, data, timestamp);
        Config.executor.execute(task);
    }
}
