// Stand-in for the AdProto ad-exchange messages: a slot request and the ad that answers it (no fields are read by the app).
// See com.google.b.a_2 for how they travel.
package com.ads.proto;

import com.google.b.a_2;

import org.json.JSONObject;

import java.io.IOException;

public final class AdProto {
    private AdProto() {
    }

    /** A request for an ad in one slot. */
    public static final class Slot extends a_2 {
        public Slot(JSONObject fields) { super(fields); }
    }

    /** The ad that answers a slot request. */
    public static final class Ad extends a_2 {
        Ad(JSONObject fields) { super(fields); }

        public static Ad parseFrom(byte[] data) throws IOException { return new Ad(parse(data)); }
    }
}
