/*
 * Assembles the request body in two steps. build fills the place, client ip and device fields,
 * then the caller adds one Imp per wanted ad with addImp before Gson serializes it. Fields set to
 * null are left out of the JSON by Gson's default settings.
 */
package cn.j.hers.business.ad.model.ads.uniad;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the forum's /api/fetchAds call, written with Gson: the place, the device and one imp per
 * wanted ad.
 */
public class UniAdRequest {

    private String placeId;
    private String ip;
    private String pkg;
    private String os = "android";
    private String osv;
    private String model;
    /**
     * Starts empty and build adds nothing, so a request sent without any addImp call asks for no
     * ads.
     */
    private List<Imp> imps = new ArrayList<>();

    /**
     * ip is passed through as given; pkg, osv and model come from the running app and device.
     */
    public static UniAdRequest build(Context context, String placeId, String ip) {
        UniAdRequest request = new UniAdRequest();
        request.placeId = placeId;
        request.ip = ip;
        request.pkg = context.getPackageName();
        request.osv = Build.VERSION.RELEASE;
        request.model = Build.MODEL;
        return request;
    }

    public void addImp(Imp imp) {
        imps.add(imp);
    }

    /**
     * Describes one wanted ad. The setters fill it, and all values default to 0 when not set.
     */
    public static class Imp {
        private int id;
        /** Slot type of the ad area, see AdUtils.getSlotType. */
        private int site;
        private int width;
        private int height;

        public void setId(int id) {
            this.id = id;
        }

        public void setSite(int site) {
            this.site = site;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
