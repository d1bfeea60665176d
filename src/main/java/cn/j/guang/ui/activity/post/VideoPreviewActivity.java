/*
 * Plays a chosen video and, when allowed, lets the user confirm it as the pick. onPrepareGetIntent
 * reads the path, UI type and media entry. onPrepareViews then starts playback plus a background
 * thread that loads or creates a cached JPEG thumbnail. Once the thumbnail exists, the UI thread
 * gets the frame size and the select button's listener. Select then returns a new VideoEntity with
 * frame size, thumbnail, duration and byte size through the launching intent.
 */
package cn.j.guang.ui.activity.post;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.post.VideoEntity;

import java.io.FileOutputStream;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from KEY_VIDEO_URL; onPrepareViews and the thumbnail thread need it already set.
     */
    private String videoPath;
    /**
     * Taken from the thumbnail bitmap, so they reflect the decoded frame's size.
     */
    private int videoWidth, videoHeight;
    private long videoDuration;
    /**
     * Path of the cached JPEG; it stays null until extractThumbnail runs, which onClick checks.
     */
    private String thumbnailPath;
    private BackgroudMediaPlayerView playerView;
    private View loadingView;
    private ImageView backButton;
    private TextView selectButton;
    private VideoEntity videoEntity;
    /**
     * 2 hides the select button and any other value shows it; SelectVideoActivity passes 1.
     */
    private int uiType = 2;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_video_preview);
    }

    @Override
    protected void onPrepareViews() {
        playerView = (BackgroudMediaPlayerView) findViewById(R.id.mv_mediaplayer);
        backButton = (ImageView) findViewById(R.id.iv_back);
        selectButton = (TextView) findViewById(R.id.tv_select);
        loadingView = findViewById(R.id.pb_loading_preview);
        playerView.setPath(videoPath);
        playerView.setUiType(BackgroudMediaPlayerView.UI_TYPE_PREVIEW);

        backButton.setOnClickListener(this);
        if (uiType == 2) {
            selectButton.setVisibility(View.GONE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
        }

        playerView.setVisibility(View.VISIBLE);
        playerView.getPreview().setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // Decoding and writing the thumbnail run off the UI thread; failures are only printed.
        Thread thumb = new Thread() {
            @Override
            public void run() {
                try {
                    extractThumbnail(videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thumb.start();
        // Playback starts right away, before the thumbnail is ready.
        playerView.togglePlayPause();

    }

    @Override
    protected boolean onPrepareGetIntent(Intent data) {
        videoPath = data.getStringExtra("KEY_VIDEO_URL");
        uiType = data.getIntExtra("KEY_UI_TYPE", 2);
        videoEntity = (VideoEntity) data.getSerializableExtra("exo_video_entity");
        return super.onPrepareGetIntent(data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerView.release();
    }

    public Bitmap extractThumbnail(String videoPath) {
        // The cache file name is the MD5 of the video path plus _big.jpg, so the same path reuses
        // one file.
        String file = Md5Utils.md5(videoPath);
        thumbnailPath = ImageUtils.getDirFilePath("hers/video_thumb", file
                + "_big.jpg");
        // A readable cached file skips the retriever entirely.
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
        if (bitmap == null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            String bitmapStr = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoDuration = parseDuration(bitmapStr);
            // The time is in microseconds, so 500 means 0.0005 s; OPTION_CLOSEST_SYNC picks the
            // nearest key frame, which is usually the first one.
            bitmap = mmr.getFrameAtTime(500L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            if (bitmap == null) {
                // With no frame the UI runnable is never posted, so the select button gets no
                // listener.
                return null;
            }

            try {
                // Saved at JPEG quality 85; a write failure is ignored and the bitmap is still
                // used.
                FileOutputStream out = new FileOutputStream(thumbnailPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.close();

            } catch (Exception e) {
            }
        }
        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        // Also records the thumbnail on the entity received from the intent.
        videoEntity.preViewImg = thumbnailPath;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                // The select listener is attached only here, after width, height and thumbnailPath
                // are known.
                selectButton.setOnClickListener(VideoPreviewActivity.this);
                playerView.setVideoSize(videoWidth, videoHeight);
            }
        });
        return bitmap;

    }

    /**
     * Returns 0 when the text is null or not a whole number.
     */
    private long parseDuration(String bitmapStr) {
        long duration = 0l;
        try {
            duration = Long.parseLong(bitmapStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == selectButton) {
            if (thumbnailPath == null) {
                ToastUtils.showToast(this, "正在获取视频信息...");
                return;
            }
            // A fresh entity carries width, height and thumbnail from this screen, and duration
            // and size from the entity received.
            VideoEntity returnEntity = new VideoEntity();
            returnEntity.width = videoWidth;
            returnEntity.height = videoHeight;
            returnEntity.path = videoPath;
            returnEntity.preViewImg = thumbnailPath;
            returnEntity.duration = videoEntity.duration;
            returnEntity.size = videoEntity.size;
            // Reusing the launching intent sends its extras back too, with exo_video_entity
            // replaced.
            Intent intent = getIntent();
            intent.putExtra("exo_video_entity", returnEntity);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
