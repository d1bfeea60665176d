/*
 * Records microphone audio to a file in AMR narrowband format through one MediaRecorder held by a
 * lazily created singleton. startRecording() always builds a fresh recorder through
 * prepareRecorder(), which first stops and releases any previous one.
 */
package cn.jalrevik.guang.utils;

import android.media.MediaRecorder;

import java.io.IOException;

public class AudioRecorder {
    private static AudioRecorder instance;

    private MediaRecorder recorder;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public MediaRecorder getRecorder() {
        return recorder;
    }

    /**
     * The platform requires the audio source, then the output format, then the encoder, in this
     * order; startRecording() sets the output file afterwards.
     */
    public void prepareRecorder() {
        stopRecording();
        recorder = new MediaRecorder();
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

    }

    public void startRecording(String path) {
        prepareRecorder();
        recorder.setOutputFile(path);
        // Failures in prepare() or start() are only printed; the recorder stays allocated until
        // stopRecording() runs.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            // stop() throws if recording never started or captured nothing; catching the exception
            // makes sure release() still runs and the field is cleared.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
