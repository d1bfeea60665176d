/*
 * Runs a full-screen camera screen that opens the front or back camera, shows its preview in a
 * custom surface view, toggles the flash torch and takes one picture. A shot goes from the shutter
 * button through takePicture to pictureCallback, which releases the camera and passes the JPEG
 * bytes to handlePicture. handlePicture decodes the bytes, rotates or mirrors the bitmap by the
 * stored camera angle, saves it to a generated file and starts the change-face screen with that
 * path plus the extras this activity received. The camera is opened in onResume through
 * startPreview and released in onPause. cameraFacing uses 1 for front and 2 for back, and
 * openCamera, switchCamera and handlePicture all branch on it.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.app.camera.CameraUtils;
import cn.j.guang.app.camera.MySurfaceView;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.util.PermissionUtils;

import java.io.IOException;

@SuppressLint("NewApi")
public class MagicCameraActivity extends BaseFooterActivity implements View.OnClickListener {
    private Camera camera;
    private MySurfaceView previewSurface;
    private ImageView takePictureButton, changeCameraButton;
    private TextView flashText;
    /**
     * Last JPEG bytes from the camera; cleared to null on resume and on camera switch, and read
     * again by the upload button.
     */
    byte[] pictureData = null;

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            PrefUtils.getBoolean("audioswitch", true).booleanValue();
        }
    };

    /**
     * Runs once the JPEG is ready: the camera is released before the slow decode and save in
     * handlePicture, and the bytes are kept in pictureData.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            pictureData = data;
            releaseCamera();
            handlePicture(pictureData);
        }
    };

    /**
     * Set from the boolean extra issns in onCreate, false when absent.
     */
    boolean isSnsMode = false;

    @Override
    protected void initHeader() {
    }

    @Override
    protected void initWidget() {
    }

    @Override
    protected void initListener() {
    }

    /**
     * Turns raw JPEG bytes into an upright image file and opens the change-face screen with it;
     * null bytes or an undecodable image stop here with nothing saved or started.
     */
    protected void handlePicture(byte[] data) {
        if (data == null) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            // cameraFacing 2 is the back camera
            if (cameraFacing == 2 || (Build.BRAND + Build.MODEL + Build.VERSION.RELEASE).equals("koobeeS35.1")) {
                // The back camera, and one device matched by brand, model and release, get a fixed
                // 90 degree turn regardless of backCameraAngel.
                Bitmap bm = ImageUtils.rotateBitmap(bitmap, 90.0F);
                bitmap = bm;
            } else {
                // Front camera: rotate back by the sensor angle, e.g. an angle of 270 gives a
                // rotation of -270, then apply flipBitmap with mode 0.
                bitmap = ImageUtils.flipBitmap(ImageUtils.rotateBitmap(bitmap, (float) -frontCameraAngel), 0);
            }
        }
        if (bitmap != null) {
            String imagePath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
            ImageUtils.compressBitmapToFile(bitmap, imagePath);
            // The bitmap is recycled after it has been written, so it must not be used past this
            // line.
            ImageUtils.recycleBitmapLegacy(bitmap);

            if (!TextUtils.isEmpty(imagePath)) {
                // startChangeFace copies this activity's extras, so an intent must exist even if
                // it is empty.
                if (getIntent() == null) {
                    setIntent(new Intent());
                }
                startChangeFace(imagePath);
            }
        }
    }

    /**
     * Carries every incoming extra forward and adds the saved image path and PATH_FROM set to
     * photo.
     */
    public void startChangeFace(String path) {
        Intent intent = new Intent(MagicCameraActivity.this,
                MagicChangeFaceActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("imagePath", path);
        intent.putExtra("PATH_FROM", "photo");
        startActivity(intent);
    }

    /**
     * 保存数据
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the launch extras, including itemId, into the saved state so onCreate can rebuild
        // the intent after recreation; any exception, such as absent extras, is only logged and
        // saving continues.
        try {
            outState.putAll(getIntent().getExtras());
            outState.putString("itemId", getIntent().getStringExtra("itemId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera whenever the activity leaves the foreground; onResume reopens it
        // through startPreview.
        releaseCamera();
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any content view is set, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // On recreation the saved bundle is merged back into the intent, so issns, itemId and the
        // other extras are read as on first launch.
        if (null != savedInstanceState) {
            Intent intent = getIntent();
            if (null == intent) {
                intent = new Intent();
            }
            intent.putExtras(savedInstanceState);
            intent.putExtra("itemId", savedInstanceState.getString("itemId"));
            setIntent(intent);
        }

        isSnsMode = getIntent().getBooleanExtra("issns", false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_changeface_camera);
        setSwipeBackEnable(false);
        previewSurface = (MySurfaceView) findViewById(R.id.previewsurfaceview);
        findViewById(R.id.close).setOnClickListener(this);
        takePictureButton = (ImageView) findViewById(R.id.takepicture);
        takePictureButton.setOnClickListener(this);
        changeCameraButton = (ImageView) findViewById(R.id.changecamera);
        changeCameraButton.setOnClickListener(this);
        flashText = (TextView) findViewById(R.id.camera_falsh_text);
        flashText.setOnClickListener(this);
        // Start on the front camera; onResume then opens it through startPreview.
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, true, null);
    }

    /**
     * Sensor rotation per facing, computed by CameraUtils each time openCamera scans the cameras;
     * handlePicture and startPreview use them.
     */
    private int frontCameraAngel = 0;
    private int backCameraAngel = 0;


    /**
     * Opens the camera for the given facing (1 front, 2 back, -1 any available).
     */
    @TargetApi(9)
    public Camera openCamera(int facing) {
        Camera camera = null;
        int frontCameraId = -1;
        int backCameraId = -1;
        try {
            // Scans every camera and keeps the last id of each facing with its rotation; if the
            // scan throws, the ids stay -1 and the branches below treat the camera as absent.
            int numOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                    frontCameraAngel = CameraUtils.calculateRotation(Camera.CameraInfo.CAMERA_FACING_FRONT, this, cameraInfo);
                    Logger.log("-------------angel front ", frontCameraAngel + "");
                }
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    backCameraAngel = CameraUtils.calculateRotation(Camera.CameraInfo.CAMERA_FACING_BACK, this, cameraInfo);
                    Logger.log("-------------angel back ", backCameraAngel + "");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A missing front camera falls back to the back camera, e.g. facing 1 with frontCameraId
        // -1 becomes facing 2.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1) {
            DialogUtils.showToast("未检测到前置摄像头...");
            facing = 2;
        }
        // Any-camera mode prefers the front camera and, unlike the explicit branches, passes no
        // angle to the preview surface.
        if (facing == -1) {
            if (frontCameraId != -1) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                // The flash label is hidden for the front camera and shown for the back one.
                flashText.setText("OFF");
                flashText.setVisibility(View.GONE);
                try {
                    camera = Camera.open(frontCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An open failure leaves camera null and shows the camera-permission dialog.
                    DialogUtils.showCameraPermissionDialog(this);
                }
            } else if (backCameraId != -1) {
                cameraFacing = 2;
                flashText.setVisibility(View.VISIBLE);
                try {
                    camera = Camera.open(backCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);
                }
            } else {
                DialogUtils.showToast("您的手机真的有摄像头吗？");
            }
        } else {
            // Explicit request: the preview surface also gets the rotation of the chosen facing;
            // facing 2 with no back camera, or any other value, returns null.
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId != -1) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                flashText.setText("OFF");
                flashText.setVisibility(View.GONE);
                try {
                    camera = Camera.open(frontCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);
                }
                if (previewSurface != null) {
                    previewSurface.setAngel(frontCameraAngel);
                }
            } else if (facing == 2 && backCameraId != -1) {
                cameraFacing = 2;
                flashText.setVisibility(View.VISIBLE);
                try {
                    camera = Camera.open(backCameraId);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showCameraPermissionDialog(this);
                }
                if (previewSurface != null) {
                    previewSurface.setAngel(backCameraAngel);
                }
            }
        }
        return camera;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Switching cameras re-enables the shutter and drops any earlier shot.
            case R.id.changecamera:
                try {
                    switchCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                takePictureButton.setEnabled(true);
                pictureData = null;
                break;
            case R.id.camera_falsh_text:
                // Flash toggles only between off and torch: any mode other than off, such as auto,
                // becomes off; a camera that reports no flash mode (null) is left untouched.
                if (camera == null) return;
                Camera.Parameters parameters = null;
                try {
                    parameters = camera.getParameters();
                } catch (Exception e) {
                }
                if (parameters == null) return;

                String flashMode = parameters.getFlashMode();
                if (flashMode == null) return;
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashText.setText("ON");
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashText.setText("OFF");
                }

                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.takepicture:
                if (camera != null) {
                    // The shutter stays disabled until the shot ends so a second tap cannot call
                    // takePicture again; it is re-enabled here only if takePicture throws,
                    // otherwise by onResume, switching or re-preview.
                    takePictureButton.setEnabled(false);
                    try {
                        camera.takePicture(shutterCallback, null, pictureCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "拍照失败,请重试", Toast.LENGTH_SHORT).show();
                        takePictureButton.setEnabled(true);
                    }
                }
                break;
            // Re-sends the stored shot; handlePicture does nothing if pictureData is null.
            case R.id.upload:
                handlePicture(pictureData);
                break;
            case R.id.repreview:
                // Reopens the camera with the current facing after a shot released it.
                startPreview();
                takePictureButton.setEnabled(true);
                break;
            case R.id.close:
                finish();
                break;
        }
    }

    /**
     * Opens the camera for cameraFacing and hands it, with that facing's rotation, to the surface;
     * a null result from openCamera is passed on as is.
     */
    public void startPreview() {
        camera = openCamera(cameraFacing);
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            previewSurface.changeCamera(camera, frontCameraAngel);
        } else {
            previewSurface.changeCamera(camera, backCameraAngel);
        }
    }

    private int cameraFacing = -1;

    /**
     * Releases first so the current camera is free before the other opens; toggles 1 to 2 and 2 to
     * 1, and with cameraFacing at -1 neither branch runs and the surface gets null. The rotation
     * was already set by openCamera, so only the camera is passed.
     */
    private void switchCamera() throws IOException {
        releaseCamera();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camera = openCamera(2);
        } else if (cameraFacing == 2) {
            camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        previewSurface.changeCamera(camera);
    }

    /**
     * Teardown order: drop the preview callback and detach the surface listener before stopping
     * and releasing, then tell the surface the camera is gone; a null camera returns at once, so
     * repeat calls from onPause and pictureCallback do nothing, and exceptions are ignored.
     */
    public void releaseCamera() {
        if (camera == null) return;
        try {
            camera.setPreviewCallback(null);
            previewSurface.getHolder().removeCallback(previewSurface);
            camera.stopPreview();
            camera.release();
            camera = null;
            previewSurface.changeCamera(camera);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground starts fresh: shutter enabled, old shot dropped, camera
        // reopened.
        takePictureButton.setEnabled(true);
        pictureData = null;
        startPreview();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always opens a new home screen, which receives none of this activity's extras.
        startActivity(new Intent(this, MagicHomeActivity.class));
        finish();
    }
}
