package cn.j.guang.ui.helper.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes encoded video and audio samples into one MP4. The muxer can start only once every track
 * is known, so samples that come earlier are kept and written after the start. With the audio
 * marked absent, the video track alone starts it.
 */
public class MuxerWriter {

    public enum TrackType {VIDEO, AUDIO}

    public interface WriterCallback {
        void onFinished();
    }

    private final MediaMuxer muxer;
    private final WriterCallback callback;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean audioAbsent;
    private boolean started;
    private boolean videoEnded;
    private boolean audioEnded;
    private final List<TrackType> pendingTypes = new ArrayList<>();
    private final List<ByteBuffer> pendingData = new ArrayList<>();
    private final List<MediaCodec.BufferInfo> pendingInfos = new ArrayList<>();

    public MuxerWriter(MediaMuxer muxer, WriterCallback callback) {
        this.muxer = muxer;
        this.callback = callback;
    }

    public synchronized void addTrack(TrackType type, MediaFormat format) {
        if (type == TrackType.VIDEO) {
            videoFormat = format;
        } else {
            audioFormat = format;
        }
        startIfReady();
    }

    public synchronized void setAudioAbsent(boolean absent) {
        audioAbsent = absent;
        startIfReady();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void writeSample(TrackType type, ByteBuffer data, MediaCodec.BufferInfo info) {
        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (info.size > 0) {
            if (started) {
                muxer.writeSampleData(type == TrackType.VIDEO ? videoTrack : audioTrack, data, info);
            } else {
                ByteBuffer copy = ByteBuffer.allocate(info.size);
                data.position(info.offset);
                data.limit(info.offset + info.size);
                copy.put(data);
                copy.flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                pendingTypes.add(type);
                pendingData.add(copy);
                pendingInfos.add(copyInfo);
            }
        }
        if (end) {
            if (type == TrackType.VIDEO) {
                videoEnded = true;
            } else {
                audioEnded = true;
            }
            if (videoEnded && (audioEnded || audioAbsent) && callback != null) {
                callback.onFinished();
            }
        }
    }

    private void startIfReady() {
        if (started || videoFormat == null || (audioFormat == null && !audioAbsent)) {
            return;
        }
        videoTrack = muxer.addTrack(videoFormat);
        if (audioFormat != null) {
            audioTrack = muxer.addTrack(audioFormat);
        }
        muxer.start();
        started = true;
        for (int i = 0; i < pendingData.size(); i++) {
            TrackType type = pendingTypes.get(i);
            if (type == TrackType.AUDIO && audioTrack < 0) {
                continue;
            }
            muxer.writeSampleData(type == TrackType.VIDEO ? videoTrack : audioTrack, pendingData.get(i), pendingInfos.get(i));
        }
        pendingTypes.clear();
        pendingData.clear();
        pendingInfos.clear();
    }
}
