/*
 * Transcodes one video track. Samples from a MediaExtractor are decoded onto the surface of an
 * EglInputSurface, each frame is drawn through a BlendChainFilter of sticker layers into the
 * encoder's input surface, and encoded samples go to MuxerWriter. The object is also the per-frame
 * data source for those layers: it returns face points and mask values indexed by frameIndex,
 * which advances once per drawn frame in onProgress. Callers run prepare once, call drain
 * repeatedly until isEncoderDone returns true, then call release.
 */
package cn.j.guang.ui.helper.video;

import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.face.FaceFeatureSource;
import cn.j.guang.ui.helper.cosplay.filter.BlendChainFilter;
import cn.j.guang.ui.helper.cosplay.filter.FaceInVideoLayer;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.model.StickPackage;
import cn.jalrevik.guang.utils.CosplayParamsParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Desc: 视频编解码转码器
 */
public class VideoTranscoder implements FrameCallback, FaceActionSource, FaceFeatureSource {

    /**
     * Shared by drainDecoder and drainEncoder; each dequeue overwrites it before it is read.
     */
    private final MediaCodec.BufferInfo bufferInfo;
    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat trackFormat;
    /**
     * Receives the encoder's output format once and then each encoded sample.
     */
    private final MuxerWriter callback;
    private boolean decoderStarted;
    private boolean encoderStarted;
    private boolean extractorEos;
    private boolean decoderEos;
    private MediaCodec decoder;
    private CodecInputSurface inputSurface;
    private EglInputSurface renderer;
    private MediaCodec encoder;
    private boolean encoderEos;
    private MediaFormat encoderFormat;
    private ByteBuffer[] encoderOutputBuffers;
    private long presentationTime;
    private ByteBuffer[] decoderInputBuffers;
    /**
     * Taken from the encoder's input surface, not from trackFormat, and used for layer parsing and
     * both render targets.
     */
    private int width;
    private int height;
    private BlendChainFilter glRenderer;
    private StickPackage layers;
    private ArrayList<PointF[]> pointFrames;
    private ArrayList<float[]> maskFrames;
    /**
     * Starts at -1 so the first onProgress call moves it to frame 0; getFacePoints returns null
     * before then.
     */
    private int frameIndex = -1;
    private String inputPath;
    private String stickerPath;
    private String maskPath;
    private String outputPath;
    private float[] transform;

    public VideoTranscoder(
            MediaExtractor extractor,
            int trackIndex,
            MediaFormat trackFormat,
            MuxerWriter callback,
            String inputPath,
            String stickerPath,
            String maskPath,
            String outputPath,
            float[] transform) {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.trackFormat = trackFormat;
        this.callback = callback;
        this.inputPath = inputPath;
        this.stickerPath = stickerPath;
        this.maskPath = maskPath;
        this.outputPath = outputPath;
        this.transform = transform;
    }

    public void prepare() {
        try {
            // trackFormat describes the output: it picks and configures the encoder, while the
            // decoder below uses the extractor's own format for the track.
            encoder = MediaCodec.createEncoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
            extractor.selectTrack(trackIndex);
            encoder.configure(trackFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = new CodecInputSurface(encoder.createInputSurface());
            // The encoder surface's EGL context has to be current before the filters below create
            // GL resources.
            inputSurface.makeCurrent();

            width = inputSurface.getWidth();
            height = inputSurface.getHeight();

            // Layers come from the stick package at inputPath, sized to the encoder surface.
            layers = CosplayParamsParser.parseStickPackage(inputPath, width, height, this);
            ArrayList<GlFilter> arrayList = layers.glLayers;
            // 初始化滤镜
            for (int i = 0; i < arrayList.size(); i++) {
                GlFilter filter = arrayList.get(i);
                // Face-in-video layers also get outputPath and transform; other layers get the
                // plain init.
                if (filter instanceof FaceInVideoLayer) {
                    ((FaceInVideoLayer)filter).init(null, null, true, outputPath, transform);
                } else {
                    filter.init(null, null, true);
                }
            }

            pointFrames = CosplayParamsParser.readPointArrays(stickerPath);
            // Mask data is optional; without it getValues falls back to three zeros.
            if (!TextUtils.isEmpty(maskPath)) {
                maskFrames = CosplayParamsParser.readFloatArrays(maskPath);
            }
            glRenderer = new BlendChainFilter(arrayList, this, width, height);
            glRenderer.init(null, null, false);
            encoder.start();
            encoderStarted = true;
            // Output buffers are fetched after start, since the codec provides them only once
            // started.
            encoderOutputBuffers = encoder.getOutputBuffers();
            // Decoded frames land on this renderer's surface and come back through onProgress.
            renderer = new EglInputSurface(inputSurface.getWidth(), inputSurface.getHeight(), this);

            MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);

            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // The decoder writes to the renderer surface rather than to its own output buffers.
            decoder.configure(inputFormat, renderer.getSurface(), null, 0);
            decoder.start();
            decoderStarted = true;
            decoderInputBuffers = decoder.getInputBuffers();

        } catch (Exception e) {
            // Failures are only printed; the started flags let release stop just the codecs that
            // actually started.
            e.printStackTrace();
        }
    }

    public boolean drain() {
        // Set when any stage moved data, so a false result means this pass made no progress.
        boolean dirty = false;

        while (drainEncoder(0) != DRAIN_STATE_NONE) dirty = true;

        // Encoder output is emptied first, then the decoder is drained until it hands over one
        // buffer or has nothing (format or buffer changes repeat the call), and finally all ready
        // input is fed. Every dequeue uses a timeout of 0, so none waits on the codecs.
        int result;
        do {
            result = drainDecoder(0);
            if (result != DRAIN_STATE_NONE) dirty = true;
        } while (result == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY);

        while (feedDecoder(0) != DRAIN_STATE_NONE) dirty = true;

        return dirty;
    }

    public long getPresentationTime() {
        return presentationTime;
    }

    /**
     * True once the encoder has emitted its end-of-stream buffer, which ends the caller's drain
     * loop.
     */
    public boolean isEncoderDone() {
        return encoderEos;
    }

    /**
     * Each codec is stopped only if its start succeeded, since stop on an unstarted codec throws.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (decoder != null) {
            if (decoderStarted) decoder.stop();
            decoder.release();
            decoder = null;
        }

        if (encoder != null) {
            if (encoderStarted) encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (glRenderer != null) {
            glRenderer.release();
        }
    }

    /**
     * Result codes shared by feedDecoder, drainDecoder and drainEncoder: nothing done, a state
     * change that calls for an immediate retry, or a buffer moved.
     */
    private static final int DRAIN_STATE_NONE = 0;

    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;

    private static final int DRAIN_STATE_CONSUMED = 2;

    private int feedDecoder(long timeoutUs) {
        // After end of stream is queued, the decoder gets no more input.
        if (extractorEos) return DRAIN_STATE_NONE;
        int trackIndex = extractor.getSampleTrackIndex();
        // A sample of another selected track is left in the extractor for that track's reader.
        if (trackIndex >= 0 && trackIndex != this.trackIndex) return DRAIN_STATE_NONE;

        int result = decoder.dequeueInputBuffer(timeoutUs);
        if (result < 0) return DRAIN_STATE_NONE;
        // A negative index means the extractor has no samples left, so the dequeued buffer carries
        // the end-of-stream flag instead of data.
        if (trackIndex < 0) {
            extractorEos = true;
            decoder.queueInputBuffer(result, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return DRAIN_STATE_NONE;
        }

        int sampleSize = extractor.readSampleData(decoderInputBuffers[result], 0);
        // Sync samples from the extractor are passed on as key frames.
        final int isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                : 0;

        decoder.queueInputBuffer(result, 0, sampleSize, extractor.getSampleTime(), isKeyFrame);
        extractor.advance();
        return DRAIN_STATE_CONSUMED;
    }

    private int drainDecoder(long timeoutUs) {
        if (decoderEos) return DRAIN_STATE_NONE;

        int result = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // Format and buffer changes carry no frame, so drain calls again at once.
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }

        // Decoder end of stream becomes encoder end of input via the surface; size is zeroed so no
        // empty frame is rendered.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoder.signalEndOfInputStream();
            decoderEos = true;
            bufferInfo.size = 0;
        }

        boolean doRender = (bufferInfo.size > 0);
        // Releasing with render set sends the frame to the renderer surface.
        decoder.releaseOutputBuffer(result, doRender);
        if (doRender) {
            renderer.awaitFrame();
            renderer.drawFrame();
            // The encoder surface takes nanoseconds: a frame at 40,000 µs is stamped 40,000,000
            // ns.
            inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
            // Swapping submits the drawn frame to the encoder.
            inputSurface.swapBuffers();
        }
        return DRAIN_STATE_CONSUMED;
    }

    private int drainEncoder(long timeoutUs) {
        if (encoderEos) return DRAIN_STATE_NONE;

        int result = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The muxer track is added exactly once; a second format change throws.
                if (encoderFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                encoderFormat = encoder.getOutputFormat();
                callback.addTrack(MuxerWriter.TrackType.VIDEO, encoderFormat);
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // The array is refreshed before result is used as an index into it.
                encoderOutputBuffers = encoder.getOutputBuffers();
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }

        // Data arriving before any format change would have no muxer track to go to.
        if (encoderFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderEos = true;
            // The end-of-stream buffer is zeroed but keeps its flags, so it still reaches
            // writeSample unless it is also a config buffer.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        // Codec config data is skipped and never written as a sample.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            encoder.releaseOutputBuffer(result, false);
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }

        callback.writeSample(MuxerWriter.TrackType.VIDEO, encoderOutputBuffers[result], bufferInfo);
        // Last written timestamp in microseconds, exposed through getPresentationTime.
        presentationTime = bufferInfo.presentationTimeUs;
        encoder.releaseOutputBuffer(result, false);
        return DRAIN_STATE_CONSUMED;
    }

    @Override
    public void onProgress(int progress) {
        // Advances the frame counter that indexes pointFrames and maskFrames, then draws the chain
        // with the int argument as its input texture.
        frameIndex++;
        glRenderer.setInputTexture(progress);
        glRenderer.draw();

    }

    @Override
    public PointF[] getFacePoints() {
        // Null before the first frame and once frames outnumber the stored point arrays.
        if (this.pointFrames.size() > frameIndex && frameIndex >= 0) {
            return this.pointFrames.get(frameIndex);
        } else {
            return null;
        }
    }

    @Override
    public boolean hasFaceAction(int have) {
        // Face actions are never reported.
        return false;
    }

    @Override
    public float[] getValues() {
        if (this.maskFrames == null) {
            // Without a mask file this returns a fresh array of three zeros.
            return new float[3];
        } else {
            // Null once frames outnumber the stored mask arrays.
            if (this.maskFrames.size() > frameIndex) {
                return this.maskFrames.get(frameIndex);
            } else {
                return null;
            }
        }
    }
}
