/*
 * Builds the bid request in one static call. build fills a single impression, the app identity and
 * the device description, and Gson turns the result into the request body. The nested classes are
 * field-only holders whose field names become the JSON keys, so renaming a field changes the wire
 * format.
 */
package cn.j.hers.business.ad.model.ads.acelink;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * OpenRTB style bid request to the acelink ad server, written with Gson; the loader renames the
 * "nativeAd" key to "native" before sending.
 */
public class Request {

    private String id;
    private List<Imp> imp = new ArrayList<>();
    private App app;
    private Device device;

    /**
     * One native slot asking for count ads of the given template (0 single image, 1 several).
     */
    public static Request build(Context context, String appId, String placementId, int count, int template) {
        Request request = new Request();
        // A fresh random id on every call, so no two requests share one.
        request.id = UUID.randomUUID().toString();

        Imp imp = new Imp();
        // There is always exactly one impression, so its id is the fixed "1"; count asks the
        // server for several ads in that one slot.
        imp.id = "1";
        imp.tagid = placementId;
        imp.nativeAd = new NativeAd();
        imp.nativeAd.plcmtcnt = count;
        imp.nativeAd.layout = template;
        request.imp.add(imp);

        request.app = new App();
        request.app.id = appId;
        request.app.bundle = context.getPackageName();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        request.device = new Device();
        // The system http.agent property, which can be null; Gson leaves null fields out of the
        // output by default.
        request.device.ua = System.getProperty("http.agent");
        request.device.osv = Build.VERSION.RELEASE;
        request.device.make = Build.MANUFACTURER;
        request.device.model = Build.MODEL;
        // Pixel size of the display in its current orientation, so the two values swap when the
        // device is rotated.
        request.device.w = metrics.widthPixels;
        request.device.h = metrics.heightPixels;
        return request;
    }

    static class Imp {
        String id;
        String tagid;
        NativeAd nativeAd;
    }

    static class NativeAd {
        String ver = "1.2";
        int plcmtcnt;
        int layout;
    }

    static class App {
        String id;
        String bundle;
    }

    static class Device {
        String ua;
        String os = "android";
        String osv;
        String make;
        String model;
        int w;
        int h;
    }
}
