// Stand-in for the JD ad-exchange messages (short names): the bid request (a_3, with its app, device and slots)
// and the bid response (c_2, with its ads). See com.google.b.a_2 for how they travel.
package com.d.a.a.a;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

public final class a_2 {
    private a_2() {
    }

    /** The parts of a native ad a slot asks for. */
    public enum e_2 { TITLE, DESC, ICON, IMGS, CLICK_URL }

    /** The bid request. */
    public static final class a_3 extends com.google.b.a_2 {
        a_3(JSONObject f) { super(f); }

        /** A new request builder. */
        public static c_2 v() { return new c_2(); }

        public static final class c_2 {
            private final JSONObject f = new JSONObject();

            /** API version. */
            public c_2 a(int v) { put(f, "version", v); return this; }

            /** App id. */
            public c_2 b(String v) { put(f, "appId", v); return this; }

            /** Request time. */
            public c_2 a(long v) { put(f, "time", v); return this; }

            /** User agent. */
            public c_2 d(String v) { put(f, "userAgent", v); return this; }

            /** Language. */
            public c_2 e(String v) { put(f, "language", v); return this; }

            /** The app. */
            public c_2 a(a_4 v) { put(f, "app", v); return this; }

            /** Client IP. */
            public c_2 c(String v) { put(f, "ip", v); return this; }

            /** App category. */
            public c_2 b(int v) { put(f, "category", v); return this; }

            /** App sub-category. */
            public c_2 c(int v) { put(f, "subCategory", v); return this; }

            /** Adds a slot. */
            public c_2 a(d_2 v) { add(f, "slots", v); return this; }

            /** Builds the request. */
            public a_3 e() { return new a_3(f); }
        }

        /** One ad slot of the request. */
        public static final class d_2 extends com.google.b.a_2 {
            d_2(JSONObject f) { super(f); }

            /** A new slot builder. */
            public static Builder m() { return new Builder(); }

            public static final class Builder {
                private final JSONObject f = new JSONObject();

                /** Publisher id. */
                public Builder a(String v) { put(f, "pid", v); return this; }

                /** Placement id. */
                public Builder b(String v) { put(f, "placement", v); return this; }

                /** Size, "WxH". */
                public Builder c(String v) { put(f, "size", v); return this; }

                /** Ad type. */
                public Builder a(int v) { put(f, "type", v); return this; }

                /** The native ad parts asked for. */
                public Builder a(b_2 v) { put(f, "native", v); return this; }

                /** Builds the slot. */
                public d_2 e() { return new d_2(f); }
            }

            /** The native ad a slot asks for: its parts and text lengths. */
            public static final class b_2 extends com.google.b.a_2 {
                b_2(JSONObject f) { super(f); }

                /** A new builder. */
                public static Builder f() { return new Builder(); }

                public static final class Builder {
                    private final JSONObject f = new JSONObject();

                    /** Asks for a part. */
                    public Builder a(e_2 v) { add(f, "assets", v.name()); return this; }

                    /** Title length. */
                    public Builder a(int v) { put(f, "titleLength", v); return this; }

                    /** Description length. */
                    public Builder b(int v) { put(f, "descLength", v); return this; }

                    /** Image width. */
                    public Builder c(int v) { put(f, "imageWidth", v); return this; }

                    /** Image height. */
                    public Builder d(int v) { put(f, "imageHeight", v); return this; }

                    /** Image count. */
                    public Builder e(int v) { put(f, "imageCount", v); return this; }

                    /** Builds it. */
                    public b_2 e() { return new b_2(f); }
                }
            }
        }

        /** The app making the request. */
        public static final class a_4 extends com.google.b.a_2 {
            a_4(JSONObject f) { super(f); }

            /** A new app builder. */
            public static Builder g() { return new Builder(); }

            public static final class Builder {
                private final JSONObject f = new JSONObject();

                /** App name. */
                public Builder a(String v) { put(f, "name", v); return this; }

                /** Package name. */
                public Builder b(String v) { put(f, "package", v); return this; }

                /** The device. */
                public Builder a(b_2 v) { put(f, "device", v); return this; }

                /** Builds it. */
                public a_4 e() { return new a_4(f); }
            }

            /** The device making the request. */
            public static final class b_2 extends com.google.b.a_2 {
                b_2(JSONObject f) { super(f); }

                /** A new device builder. */
                public static a_5 G() { return new a_5(); }

                public static final class a_5 {
                    private final JSONObject f = new JSONObject();

                    /** Platform. */
                    public a_5 a(String v) { put(f, "platform", v); return this; }

                    /** OS version. */
                    public a_5 b(String v) { put(f, "osVersion", v); return this; }

                    /** OS. */
                    public a_5 c(String v) { put(f, "os", v); return this; }

                    /** Brand. */
                    public a_5 d(String v) { put(f, "brand", v); return this; }

                    /** Hardware. */
                    public a_5 e(String v) { put(f, "hardware", v); return this; }

                    /** Screen size, "HxW". */
                    public a_5 f(String v) { put(f, "screen", v); return this; }

                    /** Longitude. */
                    public a_5 g(String v) { put(f, "longitude", v); return this; }

                    /** Latitude. */
                    public a_5 h(String v) { put(f, "latitude", v); return this; }

                    /** IPv4 address. */
                    public a_5 i(String v) { put(f, "ipv4", v); return this; }

                    /** IPv6 address. */
                    public a_5 j(String v) { put(f, "ipv6", v); return this; }

                    /** IMEI. */
                    public a_5 k(String v) { put(f, "imei", v); return this; }

                    /** MAC address. */
                    public a_5 l(String v) { put(f, "mac", v); return this; }

                    /** Advertising id. */
                    public a_5 m(String v) { put(f, "adId", v); return this; }

                    /** Device type. */
                    public a_5 a(int v) { put(f, "deviceType", v); return this; }

                    /** Carrier. */
                    public a_5 b(int v) { put(f, "carrier", v); return this; }

                    /** Network type. */
                    public a_5 c(int v) { put(f, "network", v); return this; }

                    /** Screen height. */
                    public a_5 d(int v) { put(f, "height", v); return this; }

                    /** Screen width. */
                    public a_5 e(int v) { put(f, "width", v); return this; }

                    /** Builds it. */
                    public b_2 e() { return new b_2(f); }
                }
            }
        }
    }

    /** The bid response. */
    public static final class c_2 extends com.google.b.a_2 {
        c_2(JSONObject f) { super(f); }

        public static c_2 parseFrom(byte[] data) throws IOException { return new c_2(parse(data)); }

        /** The ads. */
        public List<a_3> h() { return messages("ads", a_3::new); }

        /** How many ads. */
        public int i() { return count("ads"); }

        /** One ad: its fields as key/value pairs and its tracking URLs. */
        public static final class a_3 extends com.google.b.a_2 {
            a_3(JSONObject f) { super(f); }

            /** The ad's fields. */
            public List<a_4> o() { return messages("fields", a_4::new); }

            /** Impression tracking URLs. */
            public List<String> q() { return strings("impressionUrls"); }

            public int r() { return count("impressionUrls"); }

            /** Click tracking URLs. */
            public List<String> s() { return strings("clickUrls"); }

            public int t() { return count("clickUrls"); }

            /** A field of an ad. */
            public static final class a_4 extends com.google.b.a_2 {
                a_4(JSONObject f) { super(f); }

                /** Key. */
                public String b() { return f.optString("key", null); }

                /** Value. */
                public String d() { return f.optString("value", null); }
            }
        }
    }
}
