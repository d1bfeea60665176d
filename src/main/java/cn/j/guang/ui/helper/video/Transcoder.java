package cn.j.guang.ui.helper.video;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import cn.j.guang.R;
import cn.j.guang.ui.helper.cosplay.model.FaceInVideoModel;
import cn.j.guang.ui.helper.video.listener.MagicProcessListener;
import cn.jalrevik.guang.utils.CosplayParamsParser;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.util.UrlSigner;

import java.io.IOException;

/**
 * Renders a face-in-video model into an MP4 file. The model's video, landmark and skin files are
 * resolved, the video track is re-encoded through VideoTranscoder with the face data, the first
 * audio track is copied as-is by TrackReader, and both go through one shared MuxerWriter.
 * transcode runs the whole job on the calling thread: readDuration, setupPipelines, runPipelines,
 * then muxer.stop and onComplete. Any exception instead reports onError. The finally block always
 * releases the pipelines, extractor and muxer. cancel sets a flag the run loop checks on every
 * pass.
 */
public class Transcoder {
    private long durationUs;
    private volatile float progress;
    private boolean cancelled = false;//标记取消导出
    private MagicProcessListener progressListener;
    private MediaMuxer muxer;
    private TrackReader audioPipeline;
    private VideoTranscoder videoPipeline;
    private MediaExtractor extractor;
    private String landmarkPath;
    private String skinPath;
    private String videoPath;
    private String faceDir;
    private float[] landmarks;
    private String modelId;

    private int outputWidth;
    private int outputHeight;

    public void setProgressListener(MagicProcessListener listener) {
        this.progressListener = listener;
    }

    /**
     * A progress listener must be set first: onComplete and onError are called without a null
     * check, unlike onProgress.
     */
    public void transcode(String faceDir, float[] landmarks, String modelId, String outputPath) {
        try {
            this.modelId = modelId;
            this.faceDir = faceDir;
            this.landmarks = landmarks;

            FaceInVideoModel model = CosplayParamsParser.loadFaceInVideoModel(modelId);
            videoPath = model.resDir + "/" + model.foldername + "/" + model.video;
            landmarkPath = model.resDir + "/" + model.foldername + "/" + model.landmark;
            skinPath = model.resDir + "/" + model.foldername + "/" + model.skin;

            extractor = new MediaExtractor();
            extractor.setDataSource(videoPath);

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            readDuration();
            setupPipelines();
            runPipelines();
            // After a cancel the muxer is not stopped and no callback is made. The finally block
            // still releases everything.
            if (cancelled) {
                return;
            }

            muxer.stop();
            progressListener.onComplete(outputPath, outputWidth, outputHeight);
        } catch (Exception e) {
            e.printStackTrace();
            progressListener.onError(JcnBizApplication.getContext().getString(R.string.trans_code_fail));
        } finally {
            try {
                if (videoPipeline != null) {
                    videoPipeline.release();
                    videoPipeline = null;
                }
                if (audioPipeline != null) {
                    audioPipeline.release();
                    audioPipeline = null;
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            } catch (RuntimeException e) {
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", e);
            }
            try {
                if (muxer != null) {
                    muxer.release();
                    muxer = null;
                }
            } catch (RuntimeException e) {
                Log.e("transcodeVideo", "Failed to release muxer.", e);
            }
        }
    }

    private void readDuration() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        // The metadata duration is in milliseconds and is multiplied by 1000 to get microseconds,
        // e.g. "12000" becomes 12,000,000. A value of 0 or less turns off percentage progress.
        durationUs = UrlSigner.toLongSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
    }

    private void setupPipelines() {
        // Throws if there is no video track; a missing audio track leaves its index at -1.
        TrackInfo trackInfo = selectTracks(extractor);

        // 音视频写入器
        MuxerWriter writer = new MuxerWriter(muxer, new MuxerWriter.WriterCallback() {
            @Override
            public void onFinished() {

            }
        });
        // The output keeps the source video's width and height.
        outputWidth = trackInfo.videoTrackFormat.getInteger(MediaFormat.KEY_WIDTH);
        outputHeight = trackInfo.videoTrackFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // 视频输出格式
        MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputWidth, outputHeight);
        // 2 * 1024 * 1000 = 2,048,000 bps at 20 fps, with a key frame every second.
        // COLOR_FormatSurface means the encoder takes frames through an input Surface.
        videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2 * 1024 * 1000);
        videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        videoPipeline  = new VideoTranscoder( extractor,
                 trackInfo.videoTrackIndex,
                videoOutputFormat,
                writer,modelId,landmarkPath,skinPath,faceDir,landmarks);

        videoPipeline.prepare();
        // Video and audio are selected on the same extractor, so their samples arrive interleaved;
        // TrackReader passes over samples that are not its own.
        extractor.selectTrack(trackInfo.videoTrackIndex);

        if (trackInfo.audioTrackIndex != -1) {
            audioPipeline = new TrackReader(extractor, trackInfo.audioTrackIndex, writer, MuxerWriter.TrackType.AUDIO);
            audioPipeline.start();
            extractor.selectTrack(trackInfo.audioTrackIndex);
        } else {
            // Without audio the writer is told up front that no audio track will come.
            writer.setAudioAbsent(true);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    private void runPipelines() {
        long loopCount = 0;
        // With an unknown duration a single -1 is reported and no further progress is sent.
        if (durationUs <= 0) {
            progress = -1;
            if (progressListener != null) {
                progressListener.onProgress(-1);
            }
        }
        if (audioPipeline != null) {
            while (!(videoPipeline.isEncoderDone() && audioPipeline.isFinished()) && !cancelled) {
                // Short-circuit: the audio reader is tried only when the video drain did no work
                // on this pass. If neither moved forward, the loop sleeps 5 ms before polling
                // again.
                boolean stepped = videoPipeline.drain() || audioPipeline.writeNextSample();
                loopCount++;
                // Progress is sent every 10th pass as the mean of both tracks. Video at 6 s of 12
                // s gives 0.5; with audio finished at 1.0, progress is 0.75.
                if (durationUs > 0 && loopCount % 10 == 0) {
                    float videoProgress = videoPipeline.isEncoderDone() ? 1.0f
                            : Math.min(1.0f, (float) videoPipeline.getPresentationTime() / durationUs);
                    float audioProgress = audioPipeline.isFinished() ? 1.0f
                            : Math.min(1.0f, (float) audioPipeline.getLastPresentationTimeUs() / durationUs);
                    progress = (videoProgress + audioProgress) / 2.0f;
                    if (progressListener != null) {
                        progressListener.onProgress(progress);
                    }
                }
                if (!stepped) {
                    try {
                        Log.e("------","stop  10 ms");
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            while (!videoPipeline.isEncoderDone() && !cancelled) {
                boolean stepped = videoPipeline.drain();
                loopCount++;
                // With no audio, progress is the video fraction alone, capped at 1.0.
                if (durationUs > 0 && loopCount % 10 == 0) {
                    progress = videoPipeline.isEncoderDone() ? 1.0f
                            : Math.min(1.0f, (float) videoPipeline.getPresentationTime() / durationUs);
                    if (progressListener != null) {
                        progressListener.onProgress(progress);
                    }
                }
                if (!stepped) {
                    try {
                        Log.e("------","stop  10 ms");
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Takes the first video and the first audio track by index and stops scanning once both are
     * found.
     */
    public static TrackInfo selectTracks(MediaExtractor extractor) {
        TrackInfo info = new TrackInfo();
        info.videoTrackIndex = -1;
        info.audioTrackIndex = -1;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (info.videoTrackIndex < 0 && mime.startsWith("video/")) {
                info.videoTrackIndex = i;
                info.videoTrackMime = mime;
                info.videoTrackFormat = format;
            } else if (info.audioTrackIndex < 0 && mime.startsWith("audio/")) {
                info.audioTrackIndex = i;
                info.audioTrackMime = mime;
                info.audioTrackFormat = format;
            }
            if (info.videoTrackIndex >= 0 && info.audioTrackIndex >= 0) {
                break;
            }
        }
        if (info.videoTrackIndex < 0) {
            throw new IllegalArgumentException("extractor does not contain video and/or audio tracks.");
        }
        return info;
    }
}
