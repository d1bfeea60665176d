/*
 * A ContentProvider registered under the authority "media" that answers queries from an in-memory
 * list of rows and accepts new rows. holds builds a provider around the given rows and registers
 * it, and photos fills that list from file paths. Every row's _id is its one-based position in the
 * list. insert keeps that rule, and openFile relies on it to find a row from the id that ends a
 * uri.
 */
package cn.j.guang.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The device's media store for the pickers (tests and the start command): the given rows under the uris with the given path segment, and the pictures that the app adds. */
public class DeviceMedia extends ContentProvider {
    private final String segment;
    private final List<Map<String, Object>> rows;

    private DeviceMedia(String segment, List<Map<String, Object>> rows) {
        this.segment = segment;
        this.rows = rows;
    }

    static void holds(String segment, List<Map<String, Object>> rows) {
        DeviceMedia media = new DeviceMedia(segment, rows);
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(RuntimeEnvironment.getApplication(), info); // the app's writes open its files through it
        ShadowContentResolver.registerProviderInternal("media", media);
    }

    /** The gallery holds these picture files (the rows that the photo pickers list). */
    public static void photos(List<String> paths) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The size before the add, plus one, gives ids 1, 2 and 3 in order.
        for (String path : paths) rows.add(Map.of("_data", path, "_id", rows.size() + 1));
        holds("file", rows);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        String id = uri.getLastPathSegment(); // an item's uri ends in its _id
        boolean item = id != null && id.matches("\\d+");
        // A uri without a numeric last segment must contain the provider's segment, or the cursor
        // comes back empty. An item uri is matched on its id whatever its path.
        if (!item && !uri.getPathSegments().contains(segment)) return c;
        for (Map<String, Object> row : rows) {
            if (item && !id.equals(String.valueOf(row.get("_id")))) continue;
            Object[] values = new Object[projection.length];
            // Any column a row lacks reads as 1, so every projected column gets a value.
            for (int k = 0; k < projection.length; k++) values[k] = row.getOrDefault(projection[k], 1);
            c.addRow(values);
        }
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    /** A picture added to the store: at the given path, or where a phone puts one that has none (its Pictures folder). */
    @Override public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        // Without _data, the path is the public Pictures folder plus the display name and the new
        // id: the name "IMG" with two rows held gives IMG3.jpg.
        if (path == null) path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), values.getAsString("_display_name") + (rows.size() + 1) + ".jpg").getPath();
        rows.add(Map.of("_data", path, "_id", rows.size() + 1));
        // The returned id is the new list size, which equals the _id just stored.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id maps straight to index id - 1. An id past the list makes get throw.
        File file = new File((String) rows.get((int) ContentUris.parseId(uri) - 1).get("_data"));
        // Missing parent folders are created first so that the app can write into a folder that
        // does not yet exist.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
