/*
 * Adds a media player to the effect camera that starts looping the given media once background
 * preparation finishes, and exposes the camera, sticker, capture and recording operations as
 * public methods that forward to the inherited ones. release frees both the player and the
 * renderer, so it must be the last call, because a released MediaPlayer cannot be used again.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cn.j.guang.JcnApplication;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.helper.cosplay.record.ArLoader;

/**
 * The AR camera: the effect camera of CameraCosplayHelper with the screen's media playing (looped)
 * while the camera is open, stickers applied from a package folder, photo capture and recording.
 */
public class ARCameraHelper extends CameraCosplayHelper {

    private final MediaPlayer recorder = new MediaPlayer();

    public ARCameraHelper(Uri media, PreviewHost host) {
        super(host);
        try {
            recorder.setDataSource(JcnApplication.getAppContext(), media);
            recorder.setLooping(true);
            recorder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs in the background, and the listener starts playback when it
            // completes, so the constructor returns before anything plays.
            recorder.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MediaPlayer getRecorder() {
        return recorder;
    }

    public void processFrame(byte[] data, Camera camera, boolean isFrontCamera) {
        onPreviewFrame(data, camera, isFrontCamera);
    }

    public void applySticker(String stickerPackageFolder) {
        applyStickerPackage(stickerPackageFolder);
    }

    public void requestBitmap(RenderTarget.BitmapCallback callback) {
        setTaskListener(callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startRecording(int width, int height, String outputPath, ArLoader.ArLoadListener listener) {
        startPipeline(width, height, outputPath, listener);
    }

    public void stopRecording() {
        stopPipeline();
    }

    public void release() {
        recorder.release();
        clearRenderer();
    }
}
