/*
 * Builds the same numbered-key JSON sample line as the first-screen task. It is filed under
 * PlayerManager's directory and prefix and reported with the type player, so both streams reach
 * ApiConfig.reportApi through UploadTask's cache-then-package flow.
 */
package cn.j.b.events;

import cn.j.monitor.AppMonitor;
import cn.j.monitor.api.ApiConfig;
import cn.j.monitor.util.FileNameParser;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.b.upload.UploadTask;

import org.json.JSONObject;

public class PlayerUploadTask extends UploadTask {
    private String source;
    private int kind;
    private long timestamp;

    public PlayerUploadTask(String source, int kind, long timestamp) {
        this.source = source;
        this.timestamp = timestamp;
        this.kind = kind;
    }

    @Override
    public String buildBody() {
        try {
            JSONObject data = new JSONObject();
            // Integer division turns milliseconds into whole seconds, so 2999 ms is stored as 2.
            data.putOpt("1", timestamp / 1000);
            data.putOpt("2", NetworkUtils.getNetworkType());
            data.putOpt("3", AppMonitor.getInstance().getUploadClient().getUserId());
            data.putOpt("4", AppMonitor.getInstance().getUploadClient().getRoomId());
            data.putOpt("5", "");
            data.putOpt("6", "live");
            data.putOpt("7", kind);
            // The source string is reduced to an integer by FileNameParser.parseInt before it is
            // stored.
            data.putOpt("8", FileNameParser.parseInt(source));
            data.putOpt("9", 0);
            data.putOpt("10", AppMonitor.getInstance().getUploadClient().getDeviceId());
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning null after any JSON failure makes upload skip caching this sample.
        return null;
    }

    @Override
    public String getDir() {
        return PlayerManager.dirName;
    }

    @Override
    public String getPrefix() {
        return PlayerManager.filePrefix;
    }

    @Override
    public String getUploadUrl() {
        return ApiConfig.reportApi;
    }


    @Override
    public String getType() {
        return "player";
    }
}
