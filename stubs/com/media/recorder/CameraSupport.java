// Stand-in for the Magic camera/media recording library: whether the microphone can be opened now (not held by another app).
package com.media.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class CameraSupport {
    public static boolean isMicAvailable() {
        AudioRecord record = null;
        try {
            int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) return false;
            record.startRecording();
            boolean recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            record.stop();
            return recording;
        } catch (Throwable e) {
            return false;
        } finally {
            if (record != null) record.release();
        }
    }
}
