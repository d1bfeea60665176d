/*
 * Shows a chosen photo, runs a makeup effect on it through a lazily built PhotoCosplayHelper, and
 * then offers sharing, saving or picking another photo. The activity is the helper's EffectHost.
 * Its callbacks swap the static photo view for a TextureView that has the helper as its
 * SurfaceTexture listener, end the scan animation, or show an error text, running UI work on the
 * main thread. The result is found by the helper's photo name in the hers/ar_photo_cache storage
 * directory, which save, share and onRestart all read, and which is wiped at start and on destroy.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.StorageUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.helper.cosplay.controller.EffectHost;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget.BitmapCallback;
import cn.jalrevik.guang.ui.helper.cosplay.PhotoCosplayHelper;
import cn.j.guang.ui.view.LoadingButton;
import cn.j.guang.ui.view.OkView.OnAnimEndListener;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.share.ShareHelper;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.cos.MenuDetailEntity;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Of the EffectHost methods, the preview size, the SurfaceTexture and drawBitmap feed data to the
 * helper, while stopPreview, setParameter and setAlpha do nothing here.
 */
public class MMPhotoActivity extends BaseActivity implements EffectHost
{
    private static final String TAG = "MMPhotoActivity";
    /**
     * One handler is shared by every instance. Each post passes the posting activity as its token,
     * so onDestroy removes only that instance's pending runnables.
     */
    private static Handler mainHandler = new Handler(Looper.myLooper());
    private TextureView textureView;
    private SimpleDraweeView photoView;
    private LoadingButton loadingButton;
    private ImageView animImageView;
    private LinearLayout selectPhotoLayout;
    private LinearLayout animLayout;
    private LinearLayout shareView;

    /**
     * Created only by getHelper and set back to null in onDestroy after its renderer is cleared.
     */
    private PhotoCosplayHelper cosplayHelper;
    private String zipPath;
    private String photoPath;

    /**
     * The preview size reported to the helper: the full screen width, with a height taken from the
     * photo's aspect ratio in onPrepareGetIntent.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Copies of the preview size, used to size the TextureView and to choose its top margin in
     * release.
     */
    private int layoutWidth;
    private int layoutHeight;

    /**
     * Name of the last photo copied successfully to hers/ar_photo. A repeated save of the same
     * name only shows the saved path.
     */
    private String lastSavedName;

    /**
     * Required launch data. The activity refuses to start without it, and every statistics call
     * reads its ids.
     */
    private MenuDetailEntity menuEntity;

    @Override
    protected boolean onPrepareGetIntent(Intent intent)
    {
        super.onPrepareGetIntent(intent);
        // A missing "tb" bundle or a missing "bean" extra rejects the launch by returning false.
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle == null)
        {
            return false;
        }
        String photoPath = bundle.getString("tsmmphto_photo");
        String zipPath = bundle.getString("tsmmphto_zip");
        int width = bundle.getInt("tsmmphto_width");
        int height = bundle.getInt("tsmmphto_height");
        menuEntity = (MenuDetailEntity) intent.getSerializableExtra("bean");
        if (menuEntity == null)
        {
            return false;
        }
        this.zipPath = zipPath;
        this.photoPath = photoPath;
        screenWidth = (int) ScreenUtils.getScreenWidth();
        // Height = width / (photoWidth / photoHeight). Example: a 1080 px screen and a 3000x4000
        // photo give 1080 / 0.75 = 1440.
        screenHeight = (int) (screenWidth / ((float) width / height));
        layoutWidth = screenWidth;
        layoutHeight = screenHeight;
        // The fields are assigned before this check, so a zero photo size or an empty zip path
        // still leaves them set while the method returns false.
        return width > 0 && height > 0 && !TextUtils.isEmpty(zipPath);
    }

    @Override
    protected void onPrepareViews()
    {
        super.onPrepareViews();
        ActivityUtils.applyDefaults();
        textureView = (TextureView) findViewById(R.id.mm_photo_textureview);
        photoView = (SimpleDraweeView) findViewById(R.id.face_detc_photo_imgview);
        loadingButton = (LoadingButton) findViewById(R.id.face_detc_loadingLayout);
        loadingButton.setOkViewAnimEndListener(animEndListener);
        animImageView = (ImageView) findViewById(R.id.face_detc_anim_imgview);
        selectPhotoLayout = (LinearLayout) findViewById(R.id.face_detc_selctphoto_layout);
        animLayout = (LinearLayout) findViewById(R.id.face_detc_anim_layout);
        shareView = (LinearLayout) findViewById(R.id.face_detc_share_view);
        // The cast to LinearLayout.LayoutParams requires the TextureView to sit in a LinearLayout.
        // Giving it the preview size makes its shape match the photo.
        LayoutParams layoutParams = (LayoutParams) textureView.getLayoutParams();
        layoutParams.height = layoutHeight;
        layoutParams.width = layoutWidth;
        textureView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onPrepareLayout()
    {
        super.onPrepareLayout();
        setContentView(R.layout.activity_mm_photo);
        setSwipeBackEnable(false);
    }

    @Override
    protected void onPrepareProperties()
    {
        super.onPrepareProperties();
        // Clearing first means later lookups by photo name only find files written after this
        // point.
        clearPhotoCache();
        loadPhoto(photoPath);
    }

    private void loadPhoto(String photoPath)
    {
        // The field is updated because the delayed runnable reads the field when it runs, not this
        // parameter. A later loadPhoto call therefore changes the path that the pending load uses.
        this.photoPath = photoPath;
        // Hides any error text left from an earlier attempt.
        showErrorView(false, 0);
        showPhoto(this.photoPath);
        startLoadingAnimation();
        // The makeup load is delayed 1.5 s so the scan animation started just above can run first.
        // The runnable goes through a static handler and is removed in onDestroy, so it does not
        // fire after the activity has been destroyed.
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run()
            {
                getHelper().loadPhotoWithMakeup(MMPhotoActivity.this.photoPath, zipPath);
            }
        }, MMPhotoActivity.this, SystemClock.uptimeMillis() + 1500L);
    }

    @Override
    public int getPreviewWidth()
    {
        return screenWidth;
    }

    @Override
    public int getPreviewHeight()
    {
        return screenHeight;
    }

    /**
     * TextureView returns null here until its surface is available.
     */
    @Override
    public SurfaceTexture getSurfaceTexture()
    {
        return textureView.getSurfaceTexture();
    }

    @Override
    public void setOrientation(final int orientation)
    {
        // These host callbacks wrap their view work in runOnUiThread, so they can be called from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Ends the loading UI and brings back the select-photo layout. The error text
                // depends on whether orientation equals 1.
                hideLoading();
                // 提示
                showErrorView(true, orientation == 1 ? R.string.common_alert_decface_limit : R.string.common_alert_decface);
            }
        });
    }

    private void showErrorView(boolean isShow, int idRes)
    {
        RelativeLayout errTxtLayout = (RelativeLayout) findViewById(R.id.face_detc_err_txtview);
        if (isShow)
        {
            errTxtLayout.setVisibility(View.VISIBLE);
            // An idRes of 0 shows the layout but keeps its current text.
            if (idRes > 0)
            {
                ((TextView) errTxtLayout.findViewById(R.id.magic_tip_all)).setText(getString(idRes));
            }
        }
        else
        {
            errTxtLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void release()
    {
        // Switches the display from photoView to the TextureView. This is the only place in the
        // file that sets the helper as the SurfaceTexture listener, and onStop clears it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // 调整texture位置
                LayoutParams textViewParams = (LayoutParams) textureView.getLayoutParams();
                // A landscape or square preview is pushed down by 70 dp. For example, 1080x810
                // gets the margin, while 1080x1440 gets 0.
                textViewParams.topMargin = layoutWidth >= layoutHeight ? ScreenUtils.dpToPx(50 + 20) : 0;
                textureView.setLayoutParams(textViewParams);
                // 显示texture
                textureView.setVisibility(View.VISIBLE);
                textureView.setSurfaceTextureListener(getHelper());
                photoView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void stopPreview()
    {

    }

    @Override
    public void setSurfaceSize(SurfaceTexture st, int width, int height)
    {
        // Ignores the surface and its size. Being called only ends the scan and moves the loading
        // button into its success state.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                stopLoadingAnimation();
            }
        });
    }

    @Override
    public void setParameter(String key, int value)
    {

    }

    /**
     * Builds the helper on first use and hands it this host, the zip path and the capture
     * callback. A call after onDestroy builds a new one.
     */
    public PhotoCosplayHelper getHelper()
    {
        if (cosplayHelper == null)
        {
            cosplayHelper = new PhotoCosplayHelper();
            cosplayHelper.setCosplayView(this);
            cosplayHelper.setPhotoPath(zipPath);
            cosplayHelper.setPendingListener(bitmapListener);
        }
        return cosplayHelper;
    }

    @Override
    public void setAlpha(int alpha)
    {

    }

    /**
     * Deletes the cache directory in the same storage directory used by the save and share code.
     * Any IOException is only printed.
     */
    private void clearPhotoCache()
    {
        try
        {
            FileUtils.deleteDir(StorageUtils.getStorageDir(this, "hers/ar_photo_cache"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(this);
        clearPhotoCache();
        // The renderer is cleared before the reference is dropped, so the helper's GL resources
        // are not left to the next instance.
        if (cosplayHelper != null)
        {
            cosplayHelper.clearRenderer();
            cosplayHelper = null;
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, int width, int height)
    {
        // Only the bitmap is passed on. The width and height are not used.
        getHelper().detectFromBitmap(bitmap);
    }

    /**
     * Last step of the success path. stopLoadingAnimation starts the button's success state, and
     * when its OK view finishes animating, the rotation stops, the button hides and the share
     * options appear.
     */
    private OnAnimEndListener animEndListener = new OnAnimEndListener() {
        @Override
        public void onAnimEnd()
        {
            if (loadingButton != null)
            {
                loadingButton.stopRotate();
                loadingButton.setVisibility(View.GONE);
            }
            showShareView();
        }
    };

    private void showShareView()
    {
        shareView.setVisibility(View.VISIBLE);
    }

    private void hideShareView()
    {
        // The null check lets this be called even if shareView was never found.
        if (shareView != null)
        {
            shareView.setVisibility(View.GONE);
        }
    }

    /**
     * Used on the error path, unlike stopLoadingAnimation. It removes the button at once and lets
     * the user pick another photo instead of showing the share options.
     */
    private void hideLoading()
    {
        loadingButton.stopRotate();
        loadingButton.setVisibility(View.GONE);

        selectPhotoLayout.setVisibility(View.VISIBLE);
        // Drops the reference to any animation still attached to the layout before hiding it.
        animLayout.setAnimation(null);
        animLayout.setVisibility(View.GONE);
    }

    @Override
    protected boolean isShowInnerNotification()
    {
        return false;
    }

    private TranslateAnimation createScanAnimation()
    {
        // Moves the scan image from the parent's top edge down by one full parent height over 1.5
        // s. It repeats forever from the top at constant speed, matching the delay before the
        // makeup load starts.
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        mTranslateAnimation.setDuration(1500);
        mTranslateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        mTranslateAnimation.setInterpolator(new LinearInterpolator());
        mTranslateAnimation.setRepeatMode(Animation.RESTART);
        return mTranslateAnimation;
    }

    private void stopLoadingAnimation()
    {
        // The button keeps rotating after showSuccess. animEndListener stops it later.
        loadingButton.showSuccess();
        loadingButton.startRotate();
        animLayout.setVisibility(View.GONE);
        animImageView.setVisibility(View.GONE);
        animImageView.setAnimation(null);
    }

    private void startLoadingAnimation()
    {
        // The select-photo entry is hidden for as long as a load is running.
        selectPhotoLayout.setVisibility(View.GONE);
        loadingButton.setVisibility(View.VISIBLE);
        loadingButton.restartLoading();

        animLayout.setVisibility(View.VISIBLE);
        animImageView.setVisibility(View.VISIBLE);
        animImageView.startAnimation(createScanAnimation());
    }

    private void showPhoto(String photoPath)
    {
        // An empty path leaves the photo view unchanged.
        if (TextUtils.isEmpty(photoPath))
            return;
        photoView.setVisibility(View.VISIBLE);
        ImageLoader.bindController("file://" + photoPath, photoView, true, new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim)
            {
                if (photoView == null)
                    return;
                // 调整photoView大小
                LayoutParams photoViewPrams = (LayoutParams) photoView.getLayoutParams();
                if (photoViewPrams != null)
                {
                    ImageInfo imageIn = (ImageInfo) imageInfo;
                    // Scales the view to the screen width while keeping the image's aspect.
                    // Example: 1080 * 600 / 800 = 810 px for an 800x600 image.
                    photoViewPrams.height = (int) (ScreenUtils.getScreenWidth() * imageIn.getHeight() / imageIn.getWidth());
                    photoViewPrams.width = (int) ScreenUtils.getScreenWidth();
                    // Same rule as the TextureView in release: wide or square images get a 70 dp
                    // top margin.
                    if (imageIn.getWidth() >= imageIn.getHeight())
                    {
                        photoViewPrams.topMargin = ScreenUtils.dpToPx(50 + 20);
                    }
                    else
                    {
                        photoViewPrams.topMargin = 0;
                    }
                    photoView.setLayoutParams(photoViewPrams);
                }
            }
        });
    }

    public void onClickBackButton(View view)
    {
        finish();
    }

    public void onClickHomeButton(View view)
    {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task is reused and the activities above
        // it are closed. This one also finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickSelctPhotoView(View view)
    {
        if (menuEntity != null)
        {
            // The click is recorded before the picker opens, and only when menu data is present.
            StatsRecorder.sendMenuClick("mdressing", menuEntity.menuId,
                    String.valueOf(menuEntity.typeId),
                    menuEntity.itemId,
                    menuEntity.buildSaveClickParams(),
                    ActionFrom.Dressing);
        }
        SelectPhotoActivity.startForResult(this, 1);
    }

    /**
     * Receives captured bitmaps from the helper, which is given this callback in getHelper, and
     * hands each one back to saveMirroredPhoto.
     */
    private BitmapCallback bitmapListener = new BitmapCallback() {

        @Override
        public void onCaptured(Bitmap bitmap)
        {
            getHelper().saveMirroredPhoto(bitmap);
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 200 with requestCode 4 is handled. Only the first returned path is used,
        // and it restarts the whole load flow after hiding the share options.
        if (resultCode == 200)
        {
            if (requestCode == 4)
            {
                ArrayList<String> loadPhotos = data.getStringArrayListExtra("loadimagepath");
                if (!StringFormatUtils.isListEmpty(loadPhotos))
                {
                    String photo = loadPhotos.get(0);
                    if (!TextUtils.isEmpty(photo))
                    {
                        hideShareView();
                        loadPhoto(photo);
                    }
                }
            }
        }
    }

    public void onClickShareQQView(View view)
    {
        // Each share button shares the watermarked cached photo and records its own label: "QQ",
        // "Friend" or "Circle".
        JcnApplication.getInstance().initComponent(this).share(this, ShareHelper.SharePlatform.QQ, getSharePhotoPath(), shareListener);
        reportShareClick("QQ");
    }

    public void onClickShareWXView(View view)
    {
        JcnApplication.getInstance().initComponent(this).share(this, ShareHelper.SharePlatform.WXSESSION, getSharePhotoPath(), shareListener);
        reportShareClick("Friend");
    }

    public void onClickShareWXFriendView(View view)
    {
        JcnApplication.getInstance().initComponent(this).share(this, ShareHelper.SharePlatform.WXTIMELINE, getSharePhotoPath(), shareListener);
        reportShareClick("Circle");
    }

    public void onClickSaveView(View view)
    {
        // Saving writes to shared storage, so it runs only after the storage permission is
        // granted.
        PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted()
            {
                String photoName = getHelper().getPhotoName();
                if (TextUtils.isEmpty(photoName))
                {
                    showToast(R.string.unknow_error);
                    return;
                }
                // A repeated save of the same photo name skips the copy and only shows the target
                // path.
                if (lastSavedName != null && photoName.equals(lastSavedName))
                {
                    showToast(String.format(getString(R.string.mm_save_repetition),
                            "hers/ar_photo/" + photoName + ".jpg"));
                }
                else
                {
                    File cacheDir = StorageUtils.getStorageDir(MMPhotoActivity.this, "hers/ar_photo_cache");
                    File photoDir = StorageUtils.getStorageDir(MMPhotoActivity.this, "hers/ar_photo");
                    // Example: photo name "abc" copies cache file ".../hers/ar_photo_cache/abc" to
                    // ".../hers/ar_photo/abc.jpg".
                    String savedName = photoName + ".jpg";
                    File cachePhotoFile = new File(cacheDir, photoName);
                    File savePhotoFile = new File(photoDir, savedName);
                    try
                    {
                        // A missing cache file and a copy that leaves no output both end up in the
                        // same catch, which shows the generic error toast.
                        if (cachePhotoFile.exists())
                        {
                            FileUtils.copyFile(cachePhotoFile, savePhotoFile);
                            if (savePhotoFile.exists())
                            {
                                lastSavedName = photoName;
                                showToast(String.format(getString(R.string.mm_save_repetition), savePhotoFile.getAbsolutePath()));
                            }
                            else
                            {
                                throw new IOException();
                            }
                        }
                        else
                        {
                            throw new IOException();
                        }
                    }
                    catch (IOException e)
                    {
                        showToast(R.string.unknow_error);
                    }
                    // The save statistic is sent once the copy has been tried, whichever branch
                    // the try took.
                    if (menuEntity != null)
                    {
                        StatsRecorder.sendMenuClick("mdressing", menuEntity.menuId,
                                "" + menuEntity.typeId,
                                menuEntity.itemId,
                                "save" + "_" + menuEntity.menuId + "_" + menuEntity.itemId + "_success_null_file",
                                ActionFrom.Dressing);
                    }
                }
            }
        });
    }

    /**
     * Only a successful share sends the completion statistic. Failure, cancel and error just show
     * a toast.
     */
    private ShareCallback shareListener = new ShareCallback() {
        @Override
        public void onSuccess()
        {
            MMPhotoActivity.this.showToast(R.string.sharesuccess);
            reportShareComplete();
        }

        @Override
        public void onFailure()
        {
            MMPhotoActivity.this.showToast(R.string.share_faild);
        }

        @Override
        public void onCancel()
        {
            MMPhotoActivity.this.showToast(R.string.share_cancel);
        }

        @Override
        public void onError(String msg)
        {
            MMPhotoActivity.this.showToast(msg);
        }
    };

    private String getSharePhotoPath()
    {
        // 拿到分享的图片路径
        File storDir = StorageUtils.getStorageDir(this, "hers/ar_photo_cache");
        String photoName = getHelper().getPhotoName();

        // The cache path is joined with "/", and the path returned by addQrWatermarkAndSave is
        // what gets shared.
        return ImageUtils.addQrWatermarkAndSave(storDir.getAbsolutePath() + "/" + photoName);
    }

    private String getCachePhotoPath()
    {
        // 拿到缓存的图片路径
        File storDir = StorageUtils.getStorageDir(this, "hers/ar_photo_cache");
        String photoName = getHelper().getPhotoName();
        // Same cache file as getSharePhotoPath, built with File.separator and without a watermark.
        return storDir.getAbsolutePath() + File.separator + photoName;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Detaches the helper from the surface while stopped. Only release attaches it again.
        if (textureView != null)
        {
            textureView.setSurfaceTextureListener(null);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.textureView != null)
        {
            // On return, the cached result must exist for the current photo name. If it does, the
            // static view shows it in place of the TextureView; otherwise the activity closes.
            String photoName = getHelper().getPhotoName();
            String path = getCachePhotoPath();
            if (TextUtils.isEmpty(photoName) || !new File(path).exists())
            {
                finish();
            }
            else
            {
                textureView.setVisibility(View.GONE);
                showPhoto(path);
            }
        }
    }

    private void reportShareClick(String shareType)
    {
        // 保存分享类型
        if (menuEntity != null)
        {
            // These fields are set on menuEntity before the click params are built. The actionFrom
            // value set here is also what reportShareComplete later sends.
            menuEntity.mShareType = shareType;
            menuEntity.mPhotoType = "file";
            menuEntity.actionFrom = ActionFrom.Dressing;
            StatsRecorder.sendMenuClick("mdressing", menuEntity.menuId,
                    String.valueOf(menuEntity.typeId),
                    String.valueOf(menuEntity.itemId),
                    menuEntity.buildShareClickParams(),
                    menuEntity.actionFrom);
        }
    }

    private void reportShareComplete()
    {
        if (menuEntity != null)
        {
            // menuEntity.actionFrom is set in this file only by reportShareClick, which runs on
            // every share click before the share result arrives.
            StatsRecorder.sendMenuClick("mdressing", menuEntity.menuId,
                    menuEntity.typeId,
                    menuEntity.itemId,
                    menuEntity.buildShareCompleteParams(),
                    menuEntity.actionFrom);
        }
    }

}
