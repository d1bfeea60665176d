/*
 * Hands a local video file to e.a.a.a_2.a().a with an mp4 output path, and relays the callback
 * results to a TranscodeListener. transcode opens the input and builds the output path from the
 * MD5 of the input path under hers/video_trans. It keeps the returned Future in transcodeTask,
 * which the callback methods clear when the run ends. cancel sets the shared cancelled flag, which
 * mutes listener calls, and cancels the Future with interruption; the next transcode resets the
 * flag.
 */
package cn.j.hers.business.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.talrolor.hers.business.JcnBizApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.concurrent.Future;

public class VideoTranscoder {

    private static VideoTranscoder instance;
    private final String tag;
    private boolean cancelled;
    private Future<Void> transcodeTask;

    public VideoTranscoder() {

        tag = getClass().getSimpleName();
    }

    /**
     * Creates the shared instance on the first call; the public constructor can still make
     * separate ones.
     */
    public static VideoTranscoder getInstance() {

        if (instance == null) {
            instance = new VideoTranscoder();
        }
        return instance;
    }

    public void cancel() {

        cancelled = true;
        if (transcodeTask != null) {

            transcodeTask.cancel(true);
        }
    }

    public boolean transcode(
            String inputPath,
            TranscodeListener listener) {

        // Below API 18 it returns false without doing any work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        // Cleared on each run so that cancelling an earlier run does not mute this one. A second
        // run while one is active replaces transcodeTask, and cancel then reaches only the newest.
        cancelled = false;

        // The same input path always gives the same output name, so a repeat run writes to the
        // same file.
        final String outputPath = ImageUtils.getOutputFilePath("hers/video_trans", Md5Utils.md5(inputPath) + ".mp4");
        ContentResolver resolver = JcnBizApplication.getContext().getContentResolver();
        ParcelFileDescriptor parcelFileDescriptor;

        try {
            parcelFileDescriptor = resolver.openFileDescriptor(Uri.fromFile(new File(inputPath)), "r");
        } catch (FileNotFoundException e) {
            // A missing file is shown as a toast and returns false; the listener is not called.
            Toast.makeText(JcnBizApplication.getContext(), "File not found.", Toast.LENGTH_LONG).show();
            return false;
        }

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        final long startTime = SystemClock.uptimeMillis();

        e.a.a.a_2.a_3 callback = new e.a.a.a_2.a_3() {

            @Override
            public void a(double progress) {

                if (!cancelled && listener != null) {

                    listener.onProgress(inputPath, progress);
                }
            }

            @Override
            public void a() {

                // Duration is logged in whole seconds, so 2500 ms logs 2 s.
                long duration = SystemClock.uptimeMillis() - startTime;
                Log.e(tag, "transcoding took " + duration / 1000 + " s");
                FileUtils.scanFile(new File(inputPath));
                FileUtils.scanFile(new File(outputPath));
                transcodeTask = null;
                if (!cancelled && listener != null) {

                    // A final progress of 1 comes before onSuccess, and neither is sent after
                    // cancel().
                    listener.onProgress(inputPath, 1d);
                    listener.onSuccess(inputPath, outputPath);
                }
            }

            @Override
            public void a(Exception exception) {

                Log.w(tag, "transcode failed.");
                transcodeTask = null;
                if (!cancelled && listener != null) {

                    // Failure carries an empty error text; the exception itself is not passed on.
                    listener.onFailure(inputPath, "");
                }
            }

            @Override
            public void b() {

                // Only clears the task; the listener gets no call here.
                Log.w(tag, "transcode canceled.");
                transcodeTask = null;
            }
        };

        transcodeTask = e.a.a.a_2.a().a(
                fileDescriptor, outputPath,
                e.a.a.b.d_2.a(),
                callback);

        return true;
    }

    public interface TranscodeListener {

        void onSuccess(String videoPath, String transPath);

        void onProgress(String videoPath, double progress);

        void onFailure(String videoPath, String errorInfo);
    }
}
