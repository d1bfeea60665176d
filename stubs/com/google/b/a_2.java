// Stand-in for the protocol-buffer message base that the ad-exchange messages (app.catalog, com.ads.proto, com.d.a)
// build on: N() gives the message's bytes. The exchanges can't be reached from here, so the stand-in messages
// keep their fields in a JSON object and travel as its UTF-8 text; parse() reads such bytes back.
package com.google.b;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class a_2 {
    protected final JSONObject f;

    protected a_2(JSONObject fields) {
        this.f = fields == null ? new JSONObject() : fields;
    }

    /** The message's bytes. */
    public byte[] N() {
        return f.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected static JSONObject parse(byte[] data) throws IOException {
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("not a message: " + e.getMessage(), e);
        }
    }

    /** Sets a field; a message value is stored as its fields. */
    protected static void put(JSONObject fields, String name, Object value) {
        try {
            fields.put(name, value instanceof a_2 ? ((a_2) value).f : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Adds to a repeated field. */
    protected static void add(JSONObject fields, String name, Object value) {
        JSONArray list = fields.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            put(fields, name, list);
        }
        list.put(value instanceof a_2 ? ((a_2) value).f : value);
    }

    protected int count(String name) {
        JSONArray list = f.optJSONArray(name);
        return list == null ? 0 : list.length();
    }

    protected List<String> strings(String name) {
        List<String> out = new ArrayList<>();
        for (int n = 0; n < count(name); n++) out.add(f.optJSONArray(name).optString(n));
        return out;
    }

    protected <T> List<T> messages(String name, Function<JSONObject, T> wrap) {
        List<T> out = new ArrayList<>();
        for (int n = 0; n < count(name); n++) out.add(wrap.apply(f.optJSONArray(name).optJSONObject(n)));
        return out;
    }
}
