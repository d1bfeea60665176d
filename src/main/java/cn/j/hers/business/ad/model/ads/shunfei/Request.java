/*
 * Assembles one ad request from device, network, locale and app state. build creates a Request and
 * fills its top-level fields, then a Mobile with its OsVersion and MobileApp, then a single
 * AdSlot, and returns the filled object. The nested static classes are plain holders with getters
 * and setters and no logic of their own. One order inside build matters: detected_time is set
 * before the MobileApp sign is computed, because the sign reads that value back from the request.
 * Failures to parse the location or the OS version are caught and logged, leaving those values
 * unset or zero rather than stopping the build.
 */
package cn.j.hers.business.ad.model.ads.shunfei;

import android.content.Context;

import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.LanguageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;

import java.util.ArrayList;

/**
 * Top-level holder. The fields declared after the Mobile class, from ip through is_test, belong to
 * Request itself, not to Mobile.
 */
public class Request {
    private String api_version;
    private Mobile mobile;

    /**
     * Device section of the request, filled by build from ScreenUtils and NetworkUtils readings
     * plus a few fixed values.
     */
    public static class Mobile {


        private int platform;
        private String device_id;
        private int device_type;

        /**
         * Attached by build even when parsing the version fails, so after build it is not null;
         * any part that could not be parsed stays 0.
         */
        private OsVersion os_version;

        private String brand; //品牌
        private String model;  //型号
        private int screen_width;
        private int screen_height;

        /**
         * Holds the numeric id of the carrier object that NetworkUtils returns, not a carrier
         * name.
         */
        private int carrier_id;
        private int wireless_network_type;
        private String for_advertising_id;
        private String android_id;


        private MobileApp mobile_app;

        public int getPlatform() {
            return platform;
        }

        public void setPlatform(int platform) {
            this.platform = platform;
        }

        public String getDevice_id() {
            return device_id;
        }

        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }

        public int getDevice_type() {
            return device_type;
        }

        public void setDevice_type(int device_type) {
            this.device_type = device_type;
        }

        public OsVersion getOs_version() {
            return os_version;
        }

        public void setOs_version(OsVersion os_version) {
            this.os_version = os_version;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getScreen_width() {
            return screen_width;
        }

        public void setScreen_width(int screen_width) {
            this.screen_width = screen_width;
        }

        public int getScreen_height() {
            return screen_height;
        }

        public void setScreen_height(int screen_height) {
            this.screen_height = screen_height;
        }

        public int getCarrier_id() {
            return carrier_id;
        }

        public void setCarrier_id(int carrier_id) {
            this.carrier_id = carrier_id;
        }

        public int getWireless_network_type() {
            return wireless_network_type;
        }

        public void setWireless_network_type(int wireless_network_type) {
            this.wireless_network_type = wireless_network_type;
        }

        public String getFor_advertising_id() {
            return for_advertising_id;
        }

        public void setFor_advertising_id(String for_advertising_id) {
            this.for_advertising_id = for_advertising_id;
        }

        public String getAndroid_id() {
            return android_id;
        }

        public void setAndroid_id(String android_id) {
            this.android_id = android_id;
        }

        public MobileApp getMobile_app() {
            return mobile_app;
        }

        public void setMobile_app(MobileApp mobile_app) {
            this.mobile_app = mobile_app;
        }

        /**
         * Holds the three numeric parts of the dotted OS version string. A part that is missing
         * keeps the int default 0, so "10" becomes 10, 0, 0.
         */
        public static class OsVersion {
            private int os_version_major;
            private int os_version_minor;
            private int os_version_micro;

            public int getOs_version_major() {
                return os_version_major;
            }

            public void setOs_version_major(int os_version_major) {
                this.os_version_major = os_version_major;
            }

            public int getOs_version_minor() {
                return os_version_minor;
            }

            public void setOs_version_minor(int os_version_minor) {
                this.os_version_minor = os_version_minor;
            }

            public int getOs_version_micro() {
                return os_version_micro;
            }

            public void setOs_version_micro(int os_version_micro) {
                this.os_version_micro = os_version_micro;
            }
        }

        /**
         * App identity plus a signature for each request. The sign only matches the detected_time
         * it was computed from, so it has to be recomputed whenever that time changes.
         */
        public static class MobileApp {

            private int app_id;
            private String sign;
            private String app_bundle_id; //包名
            private boolean first_launch;
            // sign = md5(appKeyInt+appKey+detected_time），返回结果小写

            public int getApp_id() {
                return app_id;
            }

            public void setApp_id(int app_id) {
                this.app_id = app_id;
            }

            public String getSign() {
                return sign;
            }

            public void setSign(String sign) {
                this.sign = sign;
            }

            public String getApp_bundle_id() {
                return app_bundle_id;
            }

            public void setApp_bundle_id(String app_bundle_id) {
                this.app_bundle_id = app_bundle_id;
            }


            public boolean isFirst_launch() {
                return first_launch;
            }

            public void setFirst_launch(boolean first_launch) {
                this.first_launch = first_launch;
            }

        }
    }

    private String ip;
    private String user_agent; //浏览器user_agent

    private String detected_language;
    /**
     * Unix time in seconds, held as an int. It is also an input to the MobileApp sign, so changing
     * it after build makes the two disagree.
     */
    private int detected_time;
    private String time_zone;

    /**
     * Null when either stored coordinate is missing or cannot be parsed, because build attaches a
     * Geo only after both have parsed.
     */
    private Geo geo;

    /**
     * Starts as an empty list. build replaces it with a new one-element list instead of adding to
     * this one.
     */
    private ArrayList<AdSlot> adslot = new ArrayList<AdSlot>();

    private boolean is_test;

    /**
     * adAppId becomes mobile_app.app_id and adBlockId becomes the single slot's ad_block_key. ip
     * is copied as given. appKeyInt and appKey feed only the sign. Each call makes a new Request;
     * nothing is kept between calls.
     */
    public static Request build(Context context, int adAppId, int adBlockId, String ip, int appKeyInt, String appKey ) {
        Request request = new Request();
        request.setIp(ip);
        request.setUser_agent(ScreenUtils.getUserAgent());
        request.setDetected_language(LanguageUtils.getLanguage(context));
        request.setDetected_time(DateFormatUtil.currentUnixSeconds());
        request.setTime_zone(DateFormatUtil.getTimeZoneOffset());
        try {
            Geo geo = new Geo();
            // The default "" makes Float.parseFloat throw, so when no coordinate is stored the
            // catch runs and geo stays null.
            geo.setLongitude(Float.parseFloat(PrefUtils.getPref("Location_Longitude", "")));
            geo.setLatitude(Float.parseFloat(PrefUtils.getPref("Location_Latitude", "")));
            // Reached only when both coordinates parsed. A longitude that parsed on its own is
            // dropped along with the Geo that never got attached.
            request.setGeo(geo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Mobile mobile = new Mobile();
        mobile.setDevice_id(NetworkUtils.getDeviceId(context));
        mobile.setDevice_type(1);
        mobile.setPlatform(2);

        Mobile.OsVersion osVersion = new Mobile.OsVersion();
        // split takes a regex, so the dot is escaped to match it literally. "8.1.0" gives three
        // parts, and "10" gives one part, which leaves minor and micro at 0.
        String[] os = ScreenUtils.getOsVersion().split("\\.");
        // One try covers all three parses, so a bad part stops the rest. For "9.x.3", major is set
        // to 9, the "x" throws, and minor and micro stay 0.
        try {
            if (os.length > 0){
                osVersion.setOs_version_major(Integer.parseInt(os[0]));

            }
            if (os.length > 1){
                osVersion.setOs_version_minor(Integer.parseInt(os[1]));

            }
            if (os.length > 2){
                osVersion.setOs_version_micro(Integer.parseInt(os[2]));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mobile.setOs_version(osVersion);
        mobile.setBrand(ScreenUtils.getBrand());
        mobile.setModel(ScreenUtils.getModel());
        // The int cast drops any fractional part of the size that ScreenUtils reports.
        mobile.setScreen_width((int) ScreenUtils.getScreenWidth());
        mobile.setScreen_height((int) ScreenUtils.getScreenHeight());
        mobile.setCarrier_id(NetworkUtils.getCarrier(context).getId());
        mobile.setWireless_network_type(NetworkUtils.getNetworkType(context).getType());
        mobile.setFor_advertising_id(ScreenUtils.getOaid(context));
        mobile.setAndroid_id(ScreenUtils.getAndroidId(context));

        Mobile.MobileApp app = new Mobile.MobileApp();
        app.setApp_id(adAppId);
        // int + String concatenates, so appKeyInt 7, appKey "k" and a detected time of 100 hash
        // the text "7k100". The time is read back from the request, so the sign matches the
        // detected_time that is sent.
        app.setSign(Md5Utils.md5(appKeyInt+appKey+request.getDetected_time()).toLowerCase());
        // The bundle id is the running app's package name, taken from the Context.
        app.setApp_bundle_id(context.getPackageName());
        // first launch while no app start has been recorded yet
        app.setFirst_launch(PrefUtils.getPref("app_start_times", 0) == 0);

        mobile.setMobile_app(app);

        request.setMobile(mobile);

        // Each request carries exactly one slot, with a fixed type and a 300 by 300 size. The
        // block key is the only part the caller chooses.
        AdSlot adSlot = new AdSlot();
        adSlot.setAd_block_key(adBlockId);
        adSlot.setAdslot_type(17);
        adSlot.setWidth(300);
        adSlot.setHeight(300);
        ArrayList<AdSlot> list = new ArrayList<>();
        list.add(adSlot);

        request.setAdslot(list);
        // The API version string and the test flag are fixed here, so every request that build
        // returns has is_test false.
        request.setApi_version("1.6.1");
        request.setIs_test(false);
        return request;
    }


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUser_agent() {
        return user_agent;
    }

    public void setUser_agent(String user_agent) {
        this.user_agent = user_agent;
    }

    public String getDetected_language() {
        return detected_language;
    }

    public void setDetected_language(String detected_language) {
        this.detected_language = detected_language;
    }

    public int getDetected_time() {
        return detected_time;
    }

    public void setDetected_time(int detected_time) {
        this.detected_time = detected_time;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
    }

    public Geo getGeo() {
        return geo;
    }

    public void setGeo(Geo geo) {
        this.geo = geo;
    }

    public Mobile getMobile() {
        return mobile;
    }

    public void setMobile(Mobile mobile) {
        this.mobile = mobile;
    }

    /**
     * Returns the live list, so changes a caller makes to it change this request.
     */
    public ArrayList<AdSlot> getAdslot() {
        return adslot;
    }

    public void setAdslot(ArrayList<AdSlot> adslot) {
        this.adslot = adslot;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public boolean isIs_test() {
        return is_test;
    }

    public void setIs_test(boolean is_test) {
        this.is_test = is_test;
    }

    /**
     * Latitude and longitude as floats. build fills them only from the stored location
     * preferences.
     */
    public static class Geo {
        private float latitude;
        private float longitude;

        public float getLatitude() {
            return latitude;
        }

        public void setLatitude(float latitude) {
            this.latitude = latitude;
        }

        public float getLongitude() {
            return longitude;
        }

        public void setLongitude(float longitude) {
            this.longitude = longitude;
        }
    }

    /**
     * Describes one requested placement. ad_block_key carries the adBlockId passed to build.
     */
    public static class AdSlot {
        private int ad_block_key;
        private int adslot_type;
        private int width;
        private int height;

        public int getAd_block_key() {
            return ad_block_key;
        }

        public void setAd_block_key(int ad_block_key) {
            this.ad_block_key = ad_block_key;
        }

        public int getAdslot_type() {
            return adslot_type;
        }

        public void setAdslot_type(int adslot_type) {
            this.adslot_type = adslot_type;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
