// Stand-in for the Magic camera/media recording library: the sound track of a recording (nothing is captured).
package com.media.encoder;

public class CameraSupport extends MagicFrame {
    public CameraSupport(MagicEncoder encoder, Listener listener) {
        super(encoder, listener);
    }
}
