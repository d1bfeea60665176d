// Stand-in for the Magic camera/media recording library: one track of a recording; it tells its listener when the recording starts and stops.
package com.media.encoder;

public abstract class MagicFrame {
    public interface Listener {
        void onEncoderStart(MagicFrame frame);

        void onEncoderStop(MagicFrame frame);
    }

    private final Listener listener;

    protected MagicFrame(MagicEncoder encoder, Listener listener) {
        this.listener = listener;
        encoder.add(this);
    }

    void started() {
        if (listener != null) listener.onEncoderStart(this);
    }

    void stopped() {
        if (listener != null) listener.onEncoderStop(this);
    }
}
