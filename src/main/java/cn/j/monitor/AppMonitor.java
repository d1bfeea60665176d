/*
 * The app feeds the monitor through this singleton. It hands out two Stats sinks for live-play
 * timings and one Reporter for finished requests, and holds the UploadClient that decides which
 * requests are recorded. The stats sinks note the room on the client and then forward to
 * FirstScreenManager or PlayerManager. The reporter turns each accepted request into a RequestTask
 * run on Config.executor. No request is recorded until setUploadClient has been called, and before
 * init, getContext falls back to Library.getInstance().
 */
package cn.j.monitor;

import android.content.Context;
import android.net.wifi.WifiManager;

import cn.j.b.events.FirstScreenManager;
import cn.j.b.events.PlayerManager;
import cn.j.b.upload.UploadTask;
import cn.j.guang.library.Library;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.monitor.api.ApiConfig;

import org.json.JSONObject;

/**
 * Records live-play and request statistics in local files and uploads them in packages through
 * the app's UploadClient (see UploadTask).
 */
public class AppMonitor {

    /** A live-play statistic: source is the room, value the time in ms, timestamp when it ended. */
    public interface Stats {
        void record(String source, int value, long timestamp);
    }

    /** A finished request: its url, start, duration (ms), size in bytes and status code. */
    public interface Reporter {
        void report(String url, long startTime, long elapsed, int size, int code);
    }

    /**
     * Holds no state; every getIp call reads the current wifi connection afresh.
     */
    public static class NetworkInfo {
        /** IP of the wifi connection, as the int Android keeps it ("" when none). */
        public String getIp() {
            try {
                WifiManager wm = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // With no wifi manager or no connection info the value is 0, which then becomes an
                // empty string.
                int ip = wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getIpAddress() : 0;
                // The int is written as a decimal number, not in dotted form; 16885952 becomes
                // "16885952".
                return ip != 0 ? String.valueOf(ip) : "";
            } catch (Exception e) {
                // Any exception also gives an empty string, so callers never see an error.
                return "";
            }
        }
    }

    private static AppMonitor instance;
    /**
     * Static so getContext works for callers that hold no instance, such as UploadClient.
     */
    private static Context context;

    private final Config config = new Config();
    private final NetworkInfo networkInfo = new NetworkInfo();
    /**
     * Null until setUploadClient; the reporter and setRoom read it without a lock.
     */
    private UploadClient uploadClient;

    private final Stats startupStats = new Stats() {
        @Override
        public void record(String source, int value, long timestamp) {
            // Updates the client's room before handing the timing on, so request records carry the
            // latest room.
            setRoom(source);
            FirstScreenManager.getInstance().submit(source, value, timestamp);
        }
    };

    private final Stats bufferStats = new Stats() {
        @Override
        public void record(String source, int value, long timestamp) {
            setRoom(source);
            PlayerManager.getInstance().submit(source, value, timestamp);
        }
    };

    private final Reporter networkMonitor = new Reporter() {
        @Override
        public void report(String url, long startTime, long elapsed, int size, int code) {
            // Read once into a local, so a concurrent setUploadClient cannot swap the client
            // between the check and the task.
            UploadClient client = uploadClient;
            // Null urls, and urls the client rejects, are dropped before any work is queued.
            if (client != null && url != null && client.accept(url)) {
                // The task runs on Config.executor's single thread, away from the reporting thread
                // and in arrival order.
                Config.executor.execute(new RequestTask(client, url, startTime, elapsed, size, code));
            }
        }
    };

    public static synchronized void init(Context c) {
        // Keeps the application context when there is one. A later init replaces the context even
        // when the instance already exists.
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (instance == null) {
            instance = new AppMonitor();
        }
    }

    /**
     * Creates the instance even without init; the context then stays null until init runs.
     */
    public static synchronized AppMonitor getInstance() {
        if (instance == null) {
            instance = new AppMonitor();
        }
        return instance;
    }

    public static Context getContext() {
        return context != null ? context : Library.getInstance();
    }

    public void setUploadClient(UploadClient client) {
        uploadClient = client;
    }

    public UploadClient getUploadClient() {
        return uploadClient;
    }

    public Config getConfig() {
        return config;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public Stats getStartupStats() {
        return startupStats;
    }

    public Stats getBufferStats() {
        return bufferStats;
    }

    public Reporter getNetworkMonitor() {
        return networkMonitor;
    }

    /**
     * Returns the same object as getNetworkMonitor.
     */
    public Reporter getReporter() {
        return networkMonitor;
    }

    private void setRoom(String room) {
        // Ignored without a client or with a null room; an empty room still replaces the previous
        // one.
        if (uploadClient != null && room != null) {
            uploadClient.roomId = room;
        }
    }

    /** One request, sampled into the "net_data" records. */
    private static class RequestTask extends UploadTask {
        private final UploadClient client;
        private final String url;
        private final long startTime;
        private final long elapsed;
        private final int size;
        private final int code;

        RequestTask(UploadClient client, String url, long startTime, long elapsed, int size, int code) {
            this.client = client;
            this.url = url;
            this.startTime = startTime;
            this.elapsed = elapsed;
            this.size = size;
            this.code = code;
        }

        @Override
        public String buildBody() {
            try {
                JSONObject data = new JSONObject();
                // Start time in seconds: 1500 ms becomes 1, because integer division drops the
                // rest.
                data.put("1", startTime / 1000);
                data.put("2", NetworkUtils.getNetworkType().getValue());
                data.put("3", client.getUid());
                data.put("4", url);
                data.put("5", elapsed);
                data.put("6", size);
                data.put("7", code);
                data.put("8", client.getClientIp());
                data.put("9", client.getLongitude());
                data.put("10", client.getLatitude());
                data.put("11", client.getSource());
                return data.toString();
            } catch (Exception e) {
                // Any failure while building gives a null body after the stack trace is printed.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getUploadUrl() {
            return ApiConfig.reportApi;
        }

        @Override
        public String getDir() {
            return "net_data";
        }

        @Override
        public String getPrefix() {
            return "net_pck";
        }

        @Override
        public String getType() {
            return "network";
        }
    }
}
