package cn.j.guang.ui.helper.video;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies one extractor track's samples unchanged into a MuxerWriter and registers the track's
 * format in the constructor. Each writeNextSample call copies at most one sample. It returns false
 * once finished, or when the extractor's current sample belongs to another track, so one extractor
 * can be shared between pipelines. When the extractor runs out, one empty end-of-stream sample is
 * written and the reader is marked finished. start and release do nothing.
 */
public class TrackReader {
    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MuxerWriter.TrackType trackType;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final MuxerWriter writer;
    private MediaFormat format;
    private int maxInputSize;
    private ByteBuffer inputBuffer;
    private boolean finished;
    private long lastPresentationTimeUs;

    public TrackReader(MediaExtractor extractor, int trackIndex, MuxerWriter writer, MuxerWriter.TrackType trackType) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.writer = writer;
        this.trackType = trackType;

        format = this.extractor.getTrackFormat(this.trackIndex);
        this.writer.addTrack(trackType, format);
        // The track format must carry KEY_MAX_INPUT_SIZE. The direct buffer is sized to it once
        // and reused for every sample.
        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        inputBuffer = ByteBuffer.allocateDirect(maxInputSize).order(ByteOrder.nativeOrder());
    }

    @SuppressLint("Assert")
    public boolean writeNextSample() {
        if (finished) {
            return false;
        }

        int trackIndex = extractor.getSampleTrackIndex();
        // A negative index means the extractor has no samples left on any selected track.
        if (trackIndex < 0) {
            inputBuffer.clear();
            bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            writer.writeSample(trackType, inputBuffer, bufferInfo);
            finished = true;
            return true;
        }

        // The sample is left unread and unadvanced so the pipeline that owns that track can take
        // it.
        if (trackIndex != this.trackIndex) {
            return false;
        }

        inputBuffer.clear();
        int sampleSize = extractor.readSampleData(inputBuffer, 0);
        assert sampleSize <= maxInputSize;

        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        // Offset is 0 because readSampleData filled the buffer from position 0. Only the sync flag
        // is carried over, as a key-frame flag.
        bufferInfo.set(0, sampleSize, extractor.getSampleTime(), flags);

        writer.writeSample(trackType, inputBuffer, bufferInfo);
        // Transcoder divides this by the duration to estimate audio progress.
        lastPresentationTimeUs = bufferInfo.presentationTimeUs;

        // Advance only after the write, so a sample is never skipped.
        extractor.advance();
        return true;
    }

    public long getLastPresentationTimeUs() {
        return lastPresentationTimeUs;
    }

    public boolean isFinished() {
        return finished;
    }

    public void start() {
    }

    public void release() {
    }
}
