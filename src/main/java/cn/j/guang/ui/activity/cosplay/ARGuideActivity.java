/*
 * Runs the downloads an AR camera screen needs and then opens ARCameraActivity. On start it checks
 * whether a newer license file is configured and fetches it first; the video comes next, then each
 * sticker in list order. The callbacks chain these steps, so each download begins only when the
 * one before it ends. One progress bar spans all files: it counts bytes when every size is known
 * and whole files otherwise. A failed video or sticker shows NetworkErrorDialog, whose retry
 * starts the whole chain again from the license check.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.dialog.alert.NetworkErrorDialog;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.util.ArDownloader;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;

import com.sensetime.stmobile.a.d_2;

import java.io.File;
import java.util.ArrayList;

/**
 * AR引导页
 */
public class ARGuideActivity extends BaseActivity implements NetworkErrorDialog.DialogActionListener {


    /**
     * 视频下载路径
     */
    private String videoUrl;
    /**
     * 显示下载进度。
     */
    private ProgressBar progressBar;
    /**
     * 显示进度数值
     */
    private TextView downloadText;
    private MenuDetailEntity menuDetail;
    private ArrayList<ArTiezhiEntity> stickerList;
    /**
     * Only ever set, in prepareDownloads.
     */
    private long startTime;
    private long timeoutMillis = 8000;
    private boolean finished;
    private File videoFile;

    /**
     * Set only once the camera screen is launched; onDestroy shows the failure toast while it is
     * still false.
     */
    private boolean cameraLaunched = false;
    private int firstPlay = 0;

    /**
     * Bytes when every size is known; otherwise totalSize is the file count and downloadedSize the
     * number of files done.
     */
    private long totalSize, downloadedSize;
    /**
     * 当前素材之前已下载完成的字节数
     */
    long stickerBaseBytes;

    /**
     * 当前下载的素材下标
     */
    private int stickerIndex = 0;
    /**
     * 下载大小未知时，按文件个数计算进度
     */
    private boolean sizeUnknown = false;

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_ar_guide);
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!cameraLaunched) {
            ToastUtils.showToast(this, "视频下载失败");
        }
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Read here but not used anywhere else in this class.
        firstPlay = PrefUtils.getInt("KEY_FIRST_PLAY", 0).intValue();
        videoUrl = intent.getStringExtra("videoUrl");
        menuDetail = (MenuDetailEntity) intent.getSerializableExtra("bean");
        if (null != menuDetail) stickerList = menuDetail.pasters;//获取素材列表
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.showToast(this, "数据解析错误");
            finish();
        }
        return super.onPrepareGetIntent(intent);
    }

    /**
     * 计算所有要下载的文件的总byte数。[视频/动图 + 所有其他的镜片文件]
     * <ul>
     * <li>1，如果文件的大小是0，那么没争取方法处理进度。完全无法估计进度</li>
     * </ul>
     */
    private void computeTotalSize() {
        // Resets the totals so a retry from onRetry starts its progress at zero.
        sizeUnknown = false;
        totalSize = 0;
        downloadedSize = 0;
        if (menuDetail.videoSize == 0) sizeUnknown = true;
        totalSize += menuDetail.videoSize;
        if (null == stickerList) return;
        for (ArTiezhiEntity arTiezhiEntity : stickerList) {
            if (arTiezhiEntity.downloadSize == 0) {
                sizeUnknown = true;
                break;
            }
            totalSize += arTiezhiEntity.downloadSize;
        }
        // Falls back to a count of files: the video plus each sticker. Example: three stickers
        // with one of size 0 give totalSize 4, whatever sizes were summed before the break.
        if (sizeUnknown) totalSize = stickerList.size() + 1;
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the stopDownLoad call in onPrepareViews.
        DownLoadManager.getInstance().recoverData();
        // Stops launchCamera from opening the camera if a download callback arrives after the user
        // has left.
        finished = true;
        ImageDownloader.getInstance().cancel(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        // Calls stopDownLoad on the shared DownLoadManager while this screen is downloading;
        // finish() calls recoverData on it.
        DownLoadManager.getInstance().stopDownLoad();
        progressBar = (ProgressBar) findViewById(R.id.downloadbar);
        downloadText = (TextView) findViewById(R.id.downloadText);
        if (null != menuDetail) prepareDownloads();
        else finish();
    }

    /**
     * 准备下载。
     */
    public void prepareDownloads() {
        computeTotalSize();
        startTime = System.currentTimeMillis();
        try {
            String configVersion = PrefUtils.getString("KEY_SENTIME_LIC_VERSION", "0002");
            SimpleConfig licenseConfig = ConfigManager.getInstance().getConfig("K1");
            // The stored version defaults to "0002". A download happens only when the config's md5
            // is present and differs from the stored value.
            if (null != licenseConfig && !TextUtils.isEmpty(licenseConfig.md5) && !licenseConfig.md5.equals(configVersion)) {
                // 授权文件有新版本，先下载授权文件
                downloadLicense(licenseConfig.value, licenseConfig.md5);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after an exception in the license check, so a config error never blocks the
        // video download.
        downloadVideo();
    }

    private void downloadLicense(final String url, final String version) {
        ArDownloader.downloadFile(this, url, "hers/lic", false, new ArDownloader.DownloadCallback() {
            @Override
            public void onFailure() {
                // A license failure does not stop the flow; the video download still goes ahead.
                downloadVideo();
            }

            @Override
            public void onComplete2(File file) {
                String destPath = d_2.b("SenseME.lic", JcnApplication.getAppContext());
                try {
                    FileUtils.copyFile(file, new File(destPath));
                    // The new version is stored only after the copy succeeds. A failed copy keeps
                    // the old version, so the license is fetched again next time.
                    PrefUtils.putString("KEY_SENTIME_LIC_VERSION", version);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("downLoadLicenes", e.getLocalizedMessage() + "-->下载失败");
                }
                file.delete();
                downloadVideo();
            }

            @Override
            public void onProgress2(int downloaded, int total) {

            }
        }, 0);
    }

    /**
     * 更新下载进度，finish 为 true 时直接显示 100%。
     *
     * @param finish 是否全部下载完成
     */
    public void updateProgress(boolean finish) {
        if (finish) {
            downloadText.setText("100 %");
            progressBar.setProgress(100);
        } else {
            // Example: 1500 of 6000 bytes gives 25. In count mode, 2 of 4 files gives 50. The cap
            // below keeps a total that is too small from pushing past 100.
            int rate = (int) ((downloadedSize / (float) totalSize) * 100);
            Logger.log("rate ", downloadedSize + " " + totalSize + " " + rate);
            rate = (rate > 100) ? 100 : rate;
            downloadText.setText(rate + " %");
            progressBar.setProgress(rate);
        }
    }

    /** 下载视频素材。*/
    private void downloadVideo() {
        ArDownloader.downloadFile(this, videoUrl, "hers/ar_video_cache", false, new ArDownloader.DownloadCallback() {
            @Override
            public void onProgress2(int downloaded, int total) {
                // In count mode, byte progress is ignored and the bar moves only when a file
                // completes.
                if (sizeUnknown) return;
                downloadedSize = downloaded;
                // If the listed sizes summed to zero, the server-reported total of this download
                // becomes the total.
                if (totalSize == 0) totalSize = total;
                updateProgress(false);
            }

            @Override
            public void onFailure() {
                EventReporter.reportEvent(JcnApplication.getAppContext(), "dressing_camera_load_fail");
                if (isFinishing()) return;
                new NetworkErrorDialog(ARGuideActivity.this, ARGuideActivity.this).show();
            }

            @Override
            public void onComplete2(File file) {
                videoFile = file;
                if (sizeUnknown) {
                    // In count mode the video counts as the first finished file, e.g. 1 of 4 gives
                    // 25.
                    downloadedSize = 1;
                    updateProgress(false);
                }
                downloadStickers();
            }

        }, 2);
    }

    /** 下载素材列表 。*/
    private void downloadStickers() {
        // With no stickers, the camera opens as soon as the video is done.
        if (null == stickerList || stickerList.size() <= 0) launchCamera();
        else {
            stickerIndex = 0;
            downloadSticker(stickerIndex);
        }
    }

    /** 下载列表中的某个素材。*/
    private void downloadSticker(final int index) {
        final ArTiezhiEntity sticker = stickerList.get(index);
        if (!sizeUnknown) {
            // Counts the bytes of the video and of all earlier stickers. Example: video 3000 and
            // stickers of 1000 and 2000 give a base of 6000 at index 2, so the bar keeps rising
            // instead of restarting per file.
            stickerBaseBytes = menuDetail.videoSize;
            if (index > 0) for (int i = 0; i < index; i++)
                stickerBaseBytes += stickerList.get(i).downloadSize;
        }
        ArDownloader.downloadFile(this, sticker.downloadUrl, "hers/ar_tiezhi", true, new ArDownloader.DownloadCallback() {
            @Override
            public void onProgress2(int downloaded, int total) {
                if (sizeUnknown) return;
                downloadedSize = stickerBaseBytes + downloaded;
                updateProgress(false);
            }

            @Override
            public void onFailure() {
                if (isFinishing()) return;
                new NetworkErrorDialog(ARGuideActivity.this, ARGuideActivity.this).show();
            }

            @Override
            public void onComplete2(File file) {
                EventReporter.reportEventType(ARGuideActivity.this, "dressing_camera_sticker_download", String.valueOf(sticker.id));
                if (sizeUnknown) {
                    // The video is file 1, so sticker k completing makes k+2 files. The last
                    // sticker gives stickerList.size()+1, which equals totalSize, so the bar reads
                    // 100.
                    downloadedSize = stickerIndex + 2;
                    updateProgress(false);
                }
                sticker.currentDownloadStatus = ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOAD_FINISH;
                // Uses the field stickerIndex, not the captured index; the two match because only
                // this chain advances it.
                if (stickerIndex < stickerList.size() - 1) {
                    stickerIndex++;
                    downloadSticker(stickerIndex);
                } else {
                    updateProgress(true);
                    launchCamera();
                }
            }
        }, 1);
    }

    /**
     * 展示相机
     */
    public void launchCamera() {
        if (finished) return;
        cameraLaunched = true;
        // Reuses the incoming intent, so its extras such as "bean" and "videoUrl" reach the
        // camera, plus the downloaded video path.
        Intent intent = getIntent();
        intent.setClass(this, ARCameraActivity.class);
        intent.putExtra("KEY_PATH", videoFile.getAbsolutePath());
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the camera's result code to this screen's caller and closes, so the guide never
        // stays on the back stack.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onRetry() {
        // Recomputes totals and repeats the whole chain, including any files that already
        // finished.
        prepareDownloads();
    }

    @Override
    public void onCancel() {
        finish();
    }


}
