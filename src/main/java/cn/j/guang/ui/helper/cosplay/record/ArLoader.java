/*
 * Connects a video encoder to the GL pipeline so rendered frames are recorded to a file. The
 * constructor builds a MagicEncoder for the output path and hooks a MagicRecorder and
 * CameraSupport to it, with this object as listener. startRecording prepares and starts the
 * encoder. When the recorder reports start, a RecordingSurface is built over its input Surface and
 * handed to the listener to render into; when it reports stop, the surface is released on the GL
 * thread and the listener receives the output path.
 */
package cn.j.guang.ui.helper.cosplay.record;

import android.os.Build;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;

import com.media.encoder.CameraSupport;
import com.media.encoder.MagicEncoder;
import com.media.encoder.MagicFrame;
import com.media.encoder.MagicRecorder;

public class ArLoader implements MagicFrame.Listener {

    private int height;
    private GlThread glThread;
    private MagicEncoder encoder;
    private String outputPath;
    private int width;
    private ArLoadListener listener;
    private RecordingSurface recordingSurface;


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public ArLoader(String outputPath, GlThread glThread, int width, int height, ArLoadListener listener) {
        this.glThread = glThread;
        this.encoder = new MagicEncoder(outputPath);
        // The recorder and camera helper are not stored in fields.
        new MagicRecorder(this.encoder, this, width, height);
        new CameraSupport(encoder, this);
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.outputPath = outputPath;
    }

    public void startRecording() {
        try {
            encoder.prepare();
            encoder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing the recording surface stops the recorder; its stop callback then reports the file.
     */
    public void stop() {
        // The field is cleared before release so the stop callback's posted release finds null and
        // does not release the surface a second time.
        RecordingSurface surface = recordingSurface;
        recordingSurface = null;
        if (surface != null) {
            surface.release();
        }
    }

    public String getOutputPath() {
        // Releases the encoder as a side effect before returning the path.
        if (encoder != null) encoder.release();
        return outputPath;
    }

    private void createRecordingSurface(MagicRecorder encoder, Surface surface) {
        recordingSurface = new RecordingSurface(encoder, this.glThread, surface, width, height);
    }

    public RecordingSurface getRecordingSurface() {
        return recordingSurface;
    }

    public interface ArLoadListener {
        void onRecordingStarted(MagicFrame encoder, RenderTarget surface);

        void onRecordingStopped(MagicFrame encoder, String out);
    }

    @Override
    public void onEncoderStart(MagicFrame encoder) {
        // Only MagicRecorder frames yield a surface; other encoder starts are ignored.
        if (encoder instanceof MagicRecorder) {
            MagicRecorder recorder = (MagicRecorder) encoder;
            createRecordingSurface(recorder, recorder.getSurface());
            listener.onRecordingStarted(encoder, recordingSurface);
        }
    }

    @Override
    public void onEncoderStop(final MagicFrame encoder) {
        // Release runs on the GL thread the surface was built with, while the listener below is
        // called at once, possibly before that release runs.
        glThread.post(new Runnable() {
            @Override
            public void run() {
                if (recordingSurface != null) {
                    recordingSurface.release();
                    recordingSurface = null;
                }
            }
        });
        listener.onRecordingStopped(encoder, outputPath);
    }
}
