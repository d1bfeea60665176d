/*
 * Shows a chosen photo, finds face points on it off the main thread, and passes the points to a
 * DownloadHelper that reports back through the MagicProcessListener callbacks. detectFaceFromFile
 * displays the bitmap and starts the scan animation. A task on the app executor then detects
 * points and returns to the UI thread, which either calls processFace or switches to
 * showFaceNotFound. That failure screen offers album and camera buttons, and their results come
 * back in onActivityResult, which calls resetPreview and detects again. The helper's callbacks are
 * posted to the main looper, and onComplete hands the result to the host's FaceResultListener;
 * initView must run before any of this because every step touches the views it binds.
 */
package cn.j.guang.ui.fragment.cos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.MagicVideoCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoSelectPhotoActivity;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.helper.video.DownloadHelper;
import cn.j.guang.ui.helper.video.listener.MagicProcessListener;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.view.LoadingButton;
import cn.j.guang.ui.view.progress.HProgressView;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.obrovel.business.service.StatsRecorder;

public class CheckFaceFragment extends BaseFragment implements MagicProcessListener {

    private ImageView magicAnimView;

    private ImageView photoView;
    /**
     * Path stored by initProcessor; processFace uses this field, not its own argument, when it has
     * to create the processor.
     */
    private String imagePath;
    private View picLayout;

    private View cameraLayout;
    private RelativeLayout progressLayout;
    private TextView progressText;

    private View maskView;
    private LoadingButton centerButton;
    /**
     * Created once, by initProcessor or processFace, then reused for later starts; onDestroy
     * cancels it.
     */
    private DownloadHelper processor;
    private HProgressView uploadProgress;
    private TextView tipView;
    private FaceTracker faceDetector;
    private FaceResultListener resultListener;
    private String menuId;
    private MenuDetailEntity menuDetail;
    /**
     * Set to file or photo by onActivityResult and appended to the stats labels; getTitle and
     * setTitle read and write this same field, so picking a new image also changes the title.
     */
    private String sourceType;
    /**
     * Built once in initView and reused for every scan; stopScanAnimation cancels it but never
     * rebuilds it.
     */
    private TranslateAnimation scanAnimation;

    @Override
    public String getTitle() {
        return this.sourceType;
    }

    @Override
    public void setTitle(String title) {
        this.sourceType = title;
    }

    /**
     * onComplete calls this with its path, magicId and takeMagicId as the three arguments, in that
     * order.
     */
    public interface FaceResultListener {
        void onResult(String imagePath, int width, int height);
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public void setMenuDetail(MenuDetailEntity menuDetail) {
        this.menuDetail = menuDetail;
    }

    public void setResultListener(FaceResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_check_face;
    }

    @Override
    protected void initView(View view) {
        photoView = view.findViewById(R.id.iv_photo_show);
        picLayout = view.findViewById(R.id.layout_pic);
        cameraLayout = view.findViewById(R.id.layout_camera);
        centerButton = view.findViewById(R.id.layout_center);
        progressText = view.findViewById(R.id.tv_num_progress);
        progressLayout = (RelativeLayout) view.findViewById(R.id.layout_progress);
        maskView = view.findViewById(R.id.layout_mengceng);
        maskView.setVisibility(View.GONE);
        magicAnimView = view.findViewById(R.id.magic_anim);
        tipView = view.findViewById(R.id.magic_tip_all);
        uploadProgress = (HProgressView) view.findViewById(R.id.pb_upload_progress);
        progressLayout.setVisibility(View.GONE);
        // Moves the view down by one full parent height in parent-relative units, so the bar
        // sweeps from top to bottom; the linear interpolator, RESTART mode and INFINITE count make
        // it jump back to the top every 2000 ms until it is cancelled.
        scanAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        scanAnimation.setDuration(2000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanAnimation.setRepeatMode(Animation.RESTART);
        faceDetector = new FaceTracker(getActivity());
    }

    /**
     * Hides the progress bar and the parent of the center button, then shows the mask, the tip and
     * the album and camera buttons. Each click sends a stats event only when menuDetail is set,
     * with labels such as file_12_34 for menuId 12 and itemId 34. It then starts the picker with
     * request code 1 or the camera with code 2 on the host activity.
     */
    private void showFaceNotFound() {
        maskView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        ((ViewGroup) centerButton.getParent()).setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        tipView.setText(R.string.can_not_find_face);
        picLayout.setVisibility(View.VISIBLE);
        cameraLayout.setVisibility(View.VISIBLE);
        picLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuDetail != null) {

                    StatsRecorder.sendMenuClick("vdressing", menuId, "" + menuDetail.typeId
                            , menuDetail.itemId, "file_" + menuId + "_" + menuDetail.itemId, ActionFrom.Dressing);
                }

                //打开相册
                Intent intent = new Intent(getActivity(), MagicVideoSelectPhotoActivity.class);
                getActivity().startActivityForResult(intent, 1);
            }
        });
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDetail != null) {

                    StatsRecorder.sendMenuClick("vdressing", menuId, "" + menuDetail.typeId
                            , menuDetail.itemId, "photo_" + menuId + "_" + menuDetail.itemId, ActionFrom.Dressing);

                }

                //打开拍照
                Intent intent = new Intent(getActivity(), MagicVideoCameraActivity.class);
                getActivity().startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Undoes showFaceNotFound before a new detection. The tip text is reset so that an error message
     * from onErrorMessage does not stay on it.
     */
    private void resetPreview() {

        maskView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        ((ViewGroup) centerButton.getParent()).setVisibility(View.VISIBLE);
        tipView.setVisibility(View.GONE);
        tipView.setText(R.string.can_not_find_face);
        picLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes 1 and 2 match the album and camera launches in showFaceNotFound. sourceType is
        // recorded before the result code is checked, so it changes even when no image comes back.
        // Only result code 200 reads the imagePath extra and starts a new detection.
        if (requestCode == 1 || requestCode == 2) {
            if (requestCode == 1) {
                sourceType = "file";
            } else {
                sourceType = "photo";
            }
            if (resultCode == 200) {
                String imagePath = data.getStringExtra("imagePath");
                // resetPreview runs first so the old failure screen is gone while the new scan
                // runs.
                resetPreview();

                detectFaceFromFile(imagePath);

            }
        }

    }

    /**
     * Decodes the file on the calling thread and shows it at once; only the point detection runs
     * on the app executor.
     */
    public void detectFaceFromFile(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        photoView.setImageBitmap(bitmap);
        startScanAnimation();
        final String path = imagePath;
        JcnApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //延迟1秒
                try {
                    Thread.sleep(1000);
                    // A null result means no face was found. That path and any exception both end
                    // in showFaceNotFound.
                    final float[] points = com.sensetime.stmobile.a.d_2.a(faceDetector.detectFacePoints(bitmap, 0));

                    // Views change only inside this runnable on the UI thread, and
                    // stopScanAnimation runs first in both branches.
                    CheckFaceFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            stopScanAnimation();
                            if (points == null) {
                                showFaceNotFound();

                                // menuDetail is null-checked here, as in the click handlers.
                                if (menuDetail != null) {
                                    // Label example: menuId 12, itemId 34 and sourceType photo
                                    // give recognize_12_34_fail_null_photo.
                                    StatsRecorder.sendMenuClick("vdressing", menuId, "" + menuDetail.typeId
                                            , menuDetail.itemId, "recognize_" + menuId + "_" + menuDetail.itemId + "_fail_null" + "_" + sourceType, ActionFrom.Dressing);
                                }

                            } else {
                                progressLayout.setVisibility(View.VISIBLE);
                                maskView.setVisibility(View.VISIBLE);

                                // The path captured before the task started goes to processFace
                                // along with the detected points.
                                processFace(path, points);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception from sleeping, detecting or posting lands here. The fallback
                    // UI update is skipped when getActivity returns null.
                    e.printStackTrace();

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopScanAnimation();
                                showFaceNotFound();
                            }
                        });
                    }
                }


            }
        });


    }

    /**
     * The loading state on centerButton starts together with the sweep; stopScanAnimation undoes
     * both and leaves the button in its success state.
     */
    private void startScanAnimation() {
        magicAnimView.setVisibility(View.VISIBLE);
        magicAnimView.startAnimation(scanAnimation);
        centerButton.startLoading();
    }

    private void stopScanAnimation() {
        magicAnimView.setVisibility(View.GONE);
        scanAnimation.cancel();
        centerButton.showSuccess();
        // Detaches the cancelled animation from the now hidden view.
        magicAnimView.setAnimation(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A processor exists only if initProcessor or processFace ran, so it may still be null
        // here.
        if (processor != null) processor.cancel();
    }

    /**
     * Only the first call creates the processor and sets the listener; later calls update
     * imagePath but keep the existing helper.
     */
    public void initProcessor(String imagePath) {
        this.imagePath = imagePath;
        if (processor == null) {
            processor = DownloadHelper.get(imagePath);
            processor.setListener(this);
        }
    }

    /**
     * If initProcessor never ran, the helper is created from the stored imagePath field; it then
     * starts with the path and points passed in here.
     */
    public void processFace(String imagePath, float[] faceData) {
        if (processor == null) {
            processor = DownloadHelper.get(this.imagePath);
            processor.setListener(this);
        }

        processor.start(imagePath, faceData);
    }

    @Override
    public void onProgress(final float progress) {

        // Each helper callback is posted to the main looper, so the views are always touched on
        // the main thread, whatever thread reports.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Returns early while initView has not yet bound the progress view.
                if (uploadProgress == null) return;
                progressLayout.setVisibility(View.VISIBLE);
                uploadProgress.setProgress(progress);
                // Progress is a fraction shown as a truncated percentage, so 0.456 becomes 45%.
                progressText.setText((int) (progress * 100) + "%");
            }
        });
    }

    @Override
    public void onError(final String msg) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //失败页
                showFaceNotFound();
                // This must follow showFaceNotFound, which writes the default not-found text, so
                // that the helper's message replaces it.
                tipView.setText(msg);
            }
        });
    }

    @Override
    public void onComplete(final String path, final int magicId, final int takeMagicId) {

        // The listener is checked here and again inside the runnable, because it can be cleared
        // between the post and the run.
        if (resultListener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultListener == null) return;
                progressLayout.setVisibility(View.GONE);

                // The stats call is wrapped so that a failure in it, such as a null menuDetail,
                // still lets the result reach the listener; the label looks like
                // deal_12_34_success_null_file.
                try {
                    StatsRecorder.sendMenuClick("vdressing", menuId, "" + menuDetail.typeId
                            , menuDetail.itemId, "deal_" + menuId + "_" + menuDetail.itemId + "_success_null" + "_" + sourceType, ActionFrom.Dressing);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultListener.onResult(path, magicId, takeMagicId);

            }
        });
    }
}
