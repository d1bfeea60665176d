// Stand-in for the Magic camera/media recording library: a plain stand-in for the recording (muxer) of an output path: it starts and stops its tracks; no media is encoded or written.
package com.media.encoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MagicEncoder {
    private final String outputPath;
    private final List<MagicFrame> frames = new ArrayList<>();
    private boolean running;

    public MagicEncoder(String outputPath) {
        this.outputPath = outputPath;
    }

    synchronized void add(MagicFrame frame) {
        frames.add(frame);
    }

    /** Makes the output folder. */
    public void prepare() {
        File parent = new File(outputPath).getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
    }

    public void start() {
        List<MagicFrame> list;
        synchronized (this) {
            if (running) return;
            running = true;
            list = new ArrayList<>(frames);
        }
        for (MagicFrame f : list) f.started();
    }

    /** Ends the recording: every track reports that it stopped. */
    void stop() {
        List<MagicFrame> list;
        synchronized (this) {
            if (!running) return;
            running = false;
            list = new ArrayList<>(frames);
        }
        for (MagicFrame f : list) f.stopped();
    }

    public void release() {
        stop();
        synchronized (this) {
            frames.clear();
        }
    }
}
