/*
 * Starts the system camera on an empty MediaStore image entry and copies the photo it writes into
 * the app's private "camera" folder. The copied file's path is then returned with result code 200.
 * The target Uri survives activity recreation through the saved state, so the result can still be
 * read after a restart. If the capture is cancelled or the copy fails, the MediaStore entry is
 * deleted and the activity closes without a result.
 */
package cn.j.guang.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.hers.business.model.post.LvjingImageEntity;

import java.io.File;
import java.io.InputStream;

/**
 * Takes one photo with the device camera and returns it with result code 200: under
 * "loadimagepath" as a path when started with "issns" (web pages), else as a LvjingImageEntity
 * under "loadimagepath" and "loadimagepath_take" (photo pickers and post editors).
 */
public class CameraActivity extends BaseActivity {

    private static final int REQUEST_CAPTURE = 1;
    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity only restores the target Uri. The capture is already running, and
        // starting it again would open a second camera.
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable("output");
            return;
        }
        // An empty image entry is inserted so the camera app has a Uri to write the full-size
        // photo to.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException | IllegalArgumentException | UnsupportedOperationException e) {
            showToast(R.string.common_alert_unknownerror);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("output", outputUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        String path = resultCode == RESULT_OK ? copyPhoto() : null;
        if (path != null) {
            Intent result = new Intent();
            if (getIntent().getBooleanExtra("issns", false)) {
                result.putExtra("loadimagepath", path);
            } else {
                LvjingImageEntity entity = new LvjingImageEntity(path, path);
                result.putExtra("loadimagepath", entity);
                result.putExtra("loadimagepath_take", entity);
            }
            // Callers check for 200, not RESULT_OK.
            setResult(200, result);
        } else if (outputUri != null) {
            getContentResolver().delete(outputUri, null, null);
        }
        finish();
    }

    /** Copies the taken photo into the app's files; null when there is none. */
    private String copyPhoto() {
        if (outputUri == null) {
            return null;
        }
        // The file name is the current time in milliseconds, for example 1700000000000.jpg under
        // files/camera.
        File file = new File(new File(getFilesDir(), "camera"), System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(outputUri);
            if (in == null) {
                return null;
            }
            FileUtils.writeToFile(in, file);
        } catch (Exception e) {
            // A partial copy is deleted, so no broken file stays behind.
            file.delete();
            return null;
        }
        // An empty file means the camera wrote nothing to the Uri, and that counts as no photo.
        return file.length() > 0 ? file.getAbsolutePath() : null;
    }
}
