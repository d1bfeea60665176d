/*
 * Decodes the first track of a media file with MediaCodec and writes the PCM to a sidecar file at
 * the same path plus ".pcm", in the layout AudioPlayer's reader parses. setSource opens the
 * extractor and reads the track format; startExtraction then runs the decode on this thread. The
 * output is a 12-byte header of duration and sample rate, followed by one size, timestamp and data
 * record per decoded output buffer. Progress and the final path go to the listener from the
 * extraction thread, and all resources are released at the end, so each instance extracts once.
 */
package cn.j.guang.ui.helper.video.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.annotation.RequiresApi;

import cn.jalrevik.guang.utils.NumberBytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Uses the buffer-array MediaCodec calls available from API 16.
 */
@RequiresApi(api = 16)
public class PcmExtractor extends Thread {

    private String inputPath;
    private String pcmPath;
    private MediaExtractor extractor;
    private MediaFormat format;
    private long durationUs;
    /**
     * Timestamp of the first written chunk, used as the origin for progress percentages.
     */
    private long firstTimeUs = -1;

    private ExtractListener listener;

    public interface ExtractListener {

        void onProgress(int progressPercent);

        void onFinished(String path);

    }

    public PcmExtractor() {
    }

    /**
     * Must precede startExtraction, because run reads the format and pcmPath set here.
     */
    public void setSource(String source) {
        inputPath = source;
        pcmPath = inputPath + ".pcm";
        openSource();
    }

    public void openSource() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            // Track 0 is taken as the audio track and supplies the MIME type, duration and sample
            // rate. If opening fails, format stays null and the getters return 0, but run then
            // fails at decoder creation and takes the failure path.
            format = extractor.getTrackFormat(0);
            durationUs = getDurationUs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getDurationUs() {
        return format == null ? 0 : format.getLong(MediaFormat.KEY_DURATION);
    }

    public int getSampleRate() {
        return format == null ? 0 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    /**
     * run reads the listener, so it is set before the thread starts; Thread.start throws if called
     * a second time.
     */
    public void startExtraction(ExtractListener listener) {
        this.listener = listener;
        start();
    }

    @Override
    public void run() {
        MediaCodec decoder = null;
        OutputStream outputStream = null;
        try {
            File pcmFile = new File(pcmPath);
            if (!pcmFile.exists()) {
                pcmFile.createNewFile();
            }
            outputStream = new FileOutputStream(pcmFile);
            // 文件头：时长(8 byte) + 采样率(4 byte)
            outputStream.write(NumberBytes.longToBytes(getDurationUs()));
            outputStream.write(NumberBytes.intToBytes(getSampleRate()));

            // Configured straight from the track format with no output surface, so the decoder
            // hands back raw PCM buffers.
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);

            decoder.start();

            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();

            extractor.selectTrack(0);

            MediaCodec.BufferInfo decodeBufferInfo = new MediaCodec.BufferInfo();
            boolean sawEOS = false;
            boolean inputEOS = false;
            int timeoutCount = 0;
            // Ends on the decoder's end-of-stream flag or after 50 consecutive passes without
            // non-empty output. Each pass waits up to 10 ms for input and 10 ms for output, so a
            // stalled decoder gives up after about a second.
            while (!sawEOS && timeoutCount < 50) {
                timeoutCount++;

                if (!inputEOS) {
                    int inputIndex = decoder.dequeueInputBuffer(10 * 1000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long sampleTimeUs = 0;
                        // At the end of the samples, an empty buffer flagged end-of-stream is
                        // queued once; after that, only output is drained.
                        if (sampleSize < 0) {
                            inputEOS = true;
                            sampleSize = 0;
                        } else {
                            sampleTimeUs = extractor.getSampleTime();
                        }
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, inputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputEOS) {
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = decoder.dequeueOutputBuffer(decodeBufferInfo, 10 * 1000);

                if (outputIndex >= 0) {
                    if (decodeBufferInfo.size > 0) {
                        timeoutCount = 0;
                    }
                    if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // 解码器配置条目，不用渲染
                        decoder.releaseOutputBuffer(outputIndex, false);
                    } else {
                        ByteBuffer outputBuffer = decoderOutputBuffers[outputIndex];

                        ((Buffer) outputBuffer).position(decodeBufferInfo.offset);
                        ((Buffer) outputBuffer).limit(decodeBufferInfo.offset + decodeBufferInfo.size);

                        byte[] data = new byte[decodeBufferInfo.size];

                        outputBuffer.get(data);
                        ((Buffer) outputBuffer).clear();

                        // Only non-empty buffers become records, since readChunk treats a zero
                        // size as the end of the file.
                        if (data.length > 0) {
                            AudioChunk chunk = new AudioChunk();
                            chunk.data = data;
                            chunk.size = data.length;
                            chunk.timeUs = decodeBufferInfo.presentationTimeUs;
                            writeChunk(outputStream, chunk);
                            if (firstTimeUs == -1) {
                                firstTimeUs = chunk.timeUs;
                            }
                            if (listener != null) {
                                // Progress is measured from the first timestamp: with a first
                                // chunk at 0 and durationUs 10000000, a chunk at 5000000 reports
                                // 50.
                                listener.onProgress((int) ((double) ((chunk.timeUs - firstTimeUs) * 100) / durationUs));
                            }
                        }
                        decoder.releaseOutputBuffer(outputIndex, false);
                        if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawEOS = true;
                        }
                    }

                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderOutputBuffers = decoder.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failed extraction leaves no partial or header-only file, and reports no path.
            new File(pcmPath).delete();
            pcmPath = null;
        } finally {
            // onFinished runs even after an exception, then with a null path.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onFinished(pcmPath);
            }
        }
    }

    /**
     * Writes one record in the order readChunk parses it; an IO error is printed and decoding
     * continues.
     */
    private void writeChunk(OutputStream outputStream, AudioChunk chunk) {
        try {
            outputStream.write(NumberBytes.intToBytes(chunk.size));
            outputStream.write(NumberBytes.longToBytes(chunk.timeUs));
            outputStream.write(chunk.data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
