/*
 * Plays 16-bit stereo PCM from the sidecar file that PcmExtractor writes next to a media path,
 * streaming it into an AudioTrack. setPath opens that file and builds the track from its header.
 * prepare starts a reader thread that fills a small chunk queue and a writer thread that drains it
 * into the track, while play and pause toggle the track and the writer waits on a shared lock
 * whenever the track is paused. Before each write the writer reports first frame, position and raw
 * data to the listeners; when the queue runs dry it either rewinds for looping or reports
 * buffering and exits. setPath must come before prepare, because prepare uses the track that
 * setPath creates.
 */
package cn.j.guang.ui.helper.video.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.j.guang.library.util.Logger;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.jalrevik.guang.utils.NumberBytes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class AudioPlayer {

    /**
     * All four listeners are invoked on the writer thread, not on the caller's thread.
     */
    private AudioDataListener dataListener;

    private PositionListener positionListener;

    private PlaybackListener playbackListener;

    private FirstFrameListener firstFrameListener;

    /**
     * Receives each chunk's bytes, length and the timestamp stored in the file just before the
     * chunk is written to the track; unlike the position callback, this timestamp is not shifted
     * to start at zero.
     */
    public interface AudioDataListener {
        void onAudioData(byte[] chunkData, int size, long timeUs);
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setDataListener(AudioDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    public void setFirstFrameListener(FirstFrameListener listener) {
        this.firstFrameListener = listener;
    }

    /**
     * Owns the track and both threads; release sets it to null, after which play, setPath and
     * setSpeed have no effect.
     */
    private AudioTrackWriter player;

    private String path;

    public AudioPlayer() {
        player = new AudioTrackWriter();
    }

    /**
     * This is the media path, not the PCM path: the reader appends ".pcm", the same suffix
     * PcmExtractor uses for its output.
     */
    public void setPath(String path) {
        this.path = path;
        if (player != null) {
            player.setSource(path);
        }
    }

    /**
     * Resumes the track and wakes the writer if it is waiting while paused.
     */
    public void play() {
        if (player != null) {
            player.play();
        }
    }

    public void pause() {
        player.pause();
    }

    /**
     * Drops the data listener, stops the track and the reader, then discards the writer, so this
     * player cannot be started again.
     */
    public void release() {
        dataListener = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * 输入视频是否播放完成，如果完成，而且 循环播放 那么音频也会播放完成后重新播放
     */
    private boolean inputEnded;

    /**
     * When set, the writer treats an exhausted reader as the end of a loop pass and rewinds; when
     * clear, it treats it as buffering and stops.
     */
    public void setInputEnded(boolean inputEnded) {
        this.inputEnded = inputEnded;
    }

    public void setSpeed(float newSpeed) {
        if (player != null) {
            player.setSpeed(newSpeed);
        }
    }

    /**
     * run is the writer loop that moves chunks from the reader's queue into the track; the other
     * methods control the track and the threads from outside.
     */
    public class AudioTrackWriter implements Runnable {

        /**
         * 音频 读取线程
         */
        private Thread readerThread;
        /**
         * 音频 播放线程
         */
        private Thread writerThread;
        private AudioTrack track;
        /**
         * 播放线程锁
         */
        private Object lock = new Object();

        /**
         * Requires setSource to have run so that track exists; each call starts a new pair of
         * threads that share the same reader and track.
         */
        public void startThreads() {
            // 先暂停音轨，等待 play 调用
            // Paused before the writer starts, which would leave its loop on a new track's stopped state.
            track.pause();
            readerThread = new Thread(reader);
            writerThread = new Thread(this);
            readerThread.start();
            writerThread.start();
        }

        /**
         * 播放线程 从中获取 音频数据
         */
        private PcmReader reader = new PcmReader();
        private int sampleRate;
        private long durationUs;

        /**
         * The header must be read first because the track's sample rate comes from it; if the
         * first open of a file fails, the rate is 0.
         */
        public void setSource(String source) {
            reader.setPath(source);
            //播放器初始化 应该在读取配置后
            sampleRate = reader.getSampleRate();
            durationUs = reader.getDurationUs();
            // The track uses the minimum buffer size the platform reports for this rate and
            // format, in streaming mode, so each write blocks until its data fits.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        }

        /**
         * 音频播放速率，默认1.0
         */
        private float speed = 1.0f;

        /**
         * Changes speed and pitch together by resampling: the track's playback rate becomes the
         * source rate times the factor, and an unchanged factor skips the call. Does nothing
         * before setSource.
         */
        public void setSpeed(float newSpeed) {
            if (track == null) {
                return;
            }
            if (speed != newSpeed) {
                track.setPlaybackRate(computeRate(sampleRate, newSpeed));
            }
            speed = newSpeed;
        }

        /**
         * Restarts reading from the top of the file in a new reader thread; the writer calls this
         * itself on a looping input, so it keeps its own loop and the same track.
         */
        public void rewind() {
            if (reader != null) {
                reader.rewind();
                readerThread = new Thread(reader);
                readerThread.start();
            }
        }

        private boolean isPlaying() {
            return track != null && track.getPlayState() != 0;
        }

        public void play() {
            try {
                if (!isPlaying()) {
                    return;
                }
                Logger.logInfo(CosplayPlayer.LOG_TAG, "track.play");
                // Resuming and notifying under the lock means the writer, which checks the paused
                // state and waits under the same lock, cannot miss this wake-up.
                synchronized (lock) {
                    try {
                        track.play();
                        lock.notifyAll();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void pause() {
            try {
                if (!isPlaying()) {
                    return;
                }
                synchronized (lock) {
                    track.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Releases the track only while isPlaying holds, then wakes a writer waiting on the lock
         * and stops the reader, so a writer blocked in take gets null.
         */
        public void release() {
            try {
                if (isPlaying()) {
                    track.release();
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
                reader.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 第一帧音频开始播放的 音频时间戳
         */
        private long startTimeUs = -1;

        @Override
        public void run() {
            while (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                AudioChunk chunk = reader.take();
                if (chunk != null) {
                    // firstFrameSent belongs to the outer player and is only ever set to true, so
                    // this fires once per AudioPlayer, even across rewinds.
                    if (firstFrameListener != null && !firstFrameSent) {
                        firstFrameSent = true;
                        firstFrameListener.onFirstFrame();
                    }
                    synchronized (lock) {
                        // A single wake-up from play or release ends the wait; the stopped check
                        // right after decides whether to continue.
                        if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        break;
                    }
                    // 第一帧音频的时间
                    if (startTimeUs == -1) {
                        startTimeUs = chunk.timeUs;
                    }
                    // 实际播放时间戳 相对时间，即从0开始，而不是一开始就是 当前音频所在的时间戳
                    long realTimeUs = chunk.timeUs - startTimeUs;
                    // With a first chunk at 40000 us, a chunk at 140000 us is reported as position
                    // 100000 us, against the full durationUs from the header.
                    if (positionListener != null) {
                        positionListener.onPosition(realTimeUs, durationUs);
                    }
                    if (dataListener != null) {
                        dataListener.onAudioData(chunk.data, chunk.size, chunk.timeUs);
                    }
                    synchronized (lock) {
                        if (chunk.timeUs == 0) {
                            Logger.logDebug("record", "first audio play:" + System.currentTimeMillis());
                        }
                        // The write happens under the lock, so pause and play wait until this
                        // blocking write returns.
                        try {
                            track.write(chunk.data, 0, chunk.size);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        break;
                    }
                } else {
                    // take returns null once the reader has stopped and the queue is empty, or if
                    // its wait was interrupted. With inputEnded, rewind restarts the reader and
                    // this loop continues; otherwise buffering is reported and the writer thread
                    // ends.
                    if (inputEnded) {
                        rewind();
                        if (playbackListener != null) {
                            playbackListener.onComplete();
                        }
                    } else {
                        if (playbackListener != null) {
                            playbackListener.onBuffering();
                        }
                        break;
                    }
                }
            }
            // Everything is released only when the loop ended on a stopped track; on the buffering
            // exit the track and reader are left as they are.
            if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                release();
            }
        }

        /**
         * 按播放速率计算采样率
         *
         * @param sampleRate 采样率
         * @param speed      播放速率
         * @return 播放采样率
         */
        private int computeRate(int sampleRate, float speed) {
            // For example, 44100 Hz at speed 1.5 gives 66150 Hz; the cast drops any fraction.
            return (int) (sampleRate * speed);
        }
    }

    /**
     * Producer side: run reads records from the PCM file into chunks, and take hands them to the
     * writer. Both sides synchronize and signal on the chunks list itself.
     */
    public class PcmReader implements Runnable {

        private String pcmPath;
        private InputStream stream;

        /**
         * The reader waits only once the queue holds more than this, so the queue fills to six
         * chunks before the reader blocks.
         */
        private int maxQueued = 5;
        private int sampleRate;
        private long durationUs;
        /**
         * Set by stop and at the end of run, cleared by rewind; once it is set and the queue is
         * empty, take returns null instead of waiting.
         */
        private boolean stopped;
        /**
         * 可播放的音频缓冲列表，队列元素数量由 {@link #maxQueued} 控制
         */
        private LinkedList<AudioChunk> chunks = new LinkedList<>();

        /**
         * Reads the header right away, so sample rate and duration are ready before the track is
         * built.
         */
        public void setPath(String path) {
            this.pcmPath = path + ".pcm";
            openStream();
        }

        /**
         * Reads the 12-byte header PcmExtractor writes, 8 bytes of duration then 4 of sample rate,
         * leaving the stream at the first chunk record. On any exception the fields keep their
         * previous values.
         */
        public void openStream() {
            try {
                stream = new FileInputStream(pcmPath);
                byte[] durationBytes = new byte[8];
                byte[] sampleRateBytes = new byte[4];
                stream.read(durationBytes);
                stream.read(sampleRateBytes);
                this.durationUs = NumberBytes.bytesToLong(durationBytes);
                this.sampleRate = NumberBytes.bytesToInt(sampleRateBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears stopped, reopens the file from its header and drops queued chunks, all under the
         * queue lock. run does not restart by itself; the caller must start a new thread for it.
         */
        public void rewind() {
            synchronized (chunks) {
                stopped = false;
                openStream();
                chunks.clear();
            }
        }

        public long getDurationUs() {
            return durationUs;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        // take 会等待 读取线程，stop 方法会修改 stopped 变量 并通知 等待的 播放线程，让其退出
        public AudioChunk take() {
            synchronized (chunks) {
                try {
                    while (chunks.size() <= 0) {
                        if (stopped) {
                            return null;
                        }
                        // 当音频队列为空，即没有可播放音频时，等待 读取线程 填充 音频数据
                        chunks.wait();
                    }
                    // Removing from the head keeps file order, and notifyAll wakes a reader
                    // blocked on a full queue.
                    AudioChunk chunk = chunks.remove(0);
                    chunks.notifyAll();
                    return chunk;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * 让 等待的 播放线程 退出等待，并退出该线程
         */
        public void stop() {
            // Queued chunks are discarded, so audio already read but not yet written is lost.
            // notifyAll wakes both a waiting writer and a waiting reader.
            synchronized (chunks) {
                stopped = true;
                chunks.clear();
                chunks.notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                while (!stopped) {
                    synchronized (chunks) {
                        // 读取线程 控制音频在队列中的数量
                        if (chunks.size() > maxQueued) {
                            try {
                                // 当可播放音频队列元素 大于 定义的缓冲元素数量，让 读取 线程 进入等待状态
                                // 等待 播放线程 取出队列头部音频数据 后 会 执行 notifyAll()
                                chunks.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        if (stopped) {
                            break;
                        }
                        // Reading happens while holding the queue lock, so take waits for each
                        // file read; a null here means end of file or a zero-size record, which
                        // ends the reader.
                        AudioChunk chunk = readChunk(stream);
                        if (chunk == null) {
                            break;
                        }
                        chunks.add(chunk);
                        // 唤醒 播放线程 开始播放音频
                        chunks.notifyAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (chunks) {
                    stopped = true;
                    chunks.notifyAll();
                }
            }
        }

        /**
         * Parses one record in the order writeChunk writes it. Returns null when any field hits
         * end of file, when the size is zero, or on an IO error.
         */
        private AudioChunk readChunk(InputStream inputStream) {
            try {
                AudioChunk chunk = new AudioChunk();
                // 音频帧大小，占用4 byte
                byte[] frameSizeBytes = new byte[4];
                // 音频帧时间戳，即在视频中的时间，占用8 byte
                byte[] timeUsBytes = new byte[8];
                int frameSizeReadByte = inputStream.read(frameSizeBytes);
                if (frameSizeReadByte < 0) {
                    return null;
                }
                int timeUsReadByte = inputStream.read(timeUsBytes);
                if (timeUsReadByte < 0) {
                    return null;
                }
                chunk.size = NumberBytes.bytesToInt(frameSizeBytes);
                if (chunk.size == 0) {
                    return null;
                }
                chunk.timeUs = NumberBytes.bytesToLong(timeUsBytes);
                byte[] frameBytes = new byte[chunk.size];
                int frameReadByte = inputStream.read(frameBytes);
                chunk.data = frameBytes;
                if (frameReadByte < 0) {
                    return null;
                }
                return chunk;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Starts the reader and writer threads with the track paused; call it after setPath, then call
     * play to hear audio.
     */
    public void prepare() {
        if (player != null) {
            player.startThreads();
        }
    }

    public interface PositionListener {
        void onPosition(long timeUs, long durationUs);
    }

    /**
     * onComplete fires each time a looping pass runs out and rewinds; onBuffering fires once, as
     * the writer gives up for lack of data.
     */
    public interface PlaybackListener {

        void onComplete();

        void onBuffering();

    }

    public interface FirstFrameListener {

        void onFirstFrame();

    }

    private boolean firstFrameSent;

}
