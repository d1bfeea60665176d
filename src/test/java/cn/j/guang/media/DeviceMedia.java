package cn.j.guang.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The device's media store for the pickers (tests and the start command): the given rows under the uris with the given path segment. */
public class DeviceMedia extends ContentProvider {
    private final String segment;
    private final List<Map<String, Object>> rows;

    private DeviceMedia(String segment, List<Map<String, Object>> rows) {
        this.segment = segment;
        this.rows = rows;
    }

    static void holds(String segment, List<Map<String, Object>> rows) {
        ShadowContentResolver.registerProviderInternal("media", new DeviceMedia(segment, rows));
    }

    /** The gallery holds these picture files (the rows that the photo pickers list). */
    public static void photos(List<String> paths) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String path : paths) rows.add(Map.of("_data", path, "_id", rows.size() + 1));
        holds("file", rows);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        if (!uri.getPathSegments().contains(segment)) return c;
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) values[k] = row.getOrDefault(projection[k], 1);
            c.addRow(values);
        }
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
