// Stand-in for the Magic camera/media recording library: the video track; frames drawn into its surface are dropped.
package com.media.encoder;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class MagicRecorder extends MagicFrame {
    private final MagicEncoder encoder;
    private final SurfaceTexture texture;
    private final Surface surface;

    public MagicRecorder(MagicEncoder encoder, Listener listener, int width, int height) {
        super(encoder, listener);
        this.encoder = encoder;
        texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        surface = new Surface(texture);
    }

    /** Where the video frames are drawn. */
    public Surface getSurface() {
        return surface;
    }

    /** Stops the recording this track belongs to. */
    public void stop() {
        encoder.stop();
    }
}
