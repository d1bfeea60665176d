/*
 * Lets the user pick one video from the device's media store and hands it back to the caller.
 * onPrepareViews starts a background VideoLoaderThread. That thread reads every video row newest
 * first, groups the rows by bucket name, and posts the lists to the UI thread through
 * VideoListUpdater. VideoListUpdater fills the grid with the combined list and gives all lists to
 * the folder popup. A tap checks duration and file extension against limits set in
 * onPrepareProperties and onPrepareGetIntent. Depending on chooserMode, it then either opens
 * VideoPreviewActivity and forwards that screen's result, or returns the tapped entry at once.
 */
package cn.j.guang.ui.activity.post;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.talrolor.guang.ui.adapter.VideoSelectAdapter;
import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.pop.VideoFolderPopup;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.hers.business.model.post.VideoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 选择视频
 */
public class SelectVideoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        VideoFolderPopup.FolderSelectListener {

    private GridView gridView;

    private VideoSelectAdapter adapter;
    private TextView groupTextView;
    private Button confirmButton;

    private VideoFolderPopup folderPopup;
    private RelativeLayout titleLayout;
    private View emptyView;


    /**
     * Last tapped grid entry; it is set before validation, so it may hold a video that was then
     * rejected.
     */
    private VideoEntity selectedVideo;
    /**
     * Longest accepted duration in milliseconds; it defaults to 300000 (five minutes) and may be
     * replaced from remote config in onPrepareProperties.
     */
    private int timeLimitMillis = 5 * 60 * 1000;
    /**
     * When true the length limit is skipped, though zero-length videos are still rejected.
     */
    private boolean noTimeLimit;
    /**
     * Lower-case extensions accepted by isSupportedFormat; they are matched with equals, so the
     * comparison is exact.
     */
    private String[] supportedFormats = new String[]{"mov", "3gp", "mp4"};
    /**
     * 0 opens VideoPreviewActivity and waits for its result; any other value returns the tapped
     * video straight away.
     */
    private int chooserMode = 0;//默认是从通用界面打开

    /**
     * Starts the picker with no extras, so chooserMode stays 0 and the length limit applies.
     */
    public static void launchForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SelectVideoActivity.class), requestCode);
    }


    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_video_chooser);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // The config value is read as whole seconds; a missing or empty value keeps the
        // five-minute default.
        SimpleConfig config = ConfigManager.getInstance().get("videoPostTimeLimit");
        if (config == null || TextUtils.isEmpty(config.value)) return;

        int sec = 0;
        // A value that is not an integer leaves sec at 0, which matches neither branch below and
        // keeps the default.
        try {
            sec = Integer.valueOf(config.value);
        } catch (NumberFormatException ignored) {
        }

        // -1 selects the longest limit, 43200000 ms (12 h). Positive values are converted to ms
        // and capped at 12 h, and anything of 3 s or less is ignored. Example: 90 gives 90000 ms,
        // 86400 is capped to 43200000, and 2 keeps 300000.
        if (sec == -1) {
            this.timeLimitMillis = 12 * 60 * 60 * 1000; // 12h
        } else if (sec > 0) {
            int duration = sec * 1000;
            if (duration > 12 * 60 * 60 * 1000)
                this.timeLimitMillis = 12 * 60 * 60 * 1000;
            else if (duration > 3 * 1000)
                this.timeLimitMillis = duration;
        }

    }

    @Override
    protected boolean onPrepareGetIntent(Intent data) {
        // Callers that want the choice returned directly, such as the contest screen, pass a
        // non-zero value here.
        chooserMode = data.getIntExtra("istochooseractivity", 0);
        noTimeLimit = data.getBooleanExtra("notimelimit", false);
        return super.onPrepareGetIntent(data);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        gridView = (GridView) findViewById(R.id.photogridview);
        confirmButton = (Button) findViewById(R.id.confirm);
        groupTextView = (TextView) findViewById(R.id.cameragroup);
        titleLayout = (RelativeLayout) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(this);

        confirmButton.setVisibility(View.GONE);
        groupTextView.setOnClickListener(this);


        adapter = new VideoSelectAdapter();
        gridView.setAdapter(adapter);
        // A transparent selector removes the default pressed highlight on grid cells.
        gridView.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        gridView.setOnItemClickListener(this);
        emptyView = findViewById(R.id.choose_video_empty_view);

        // Loading runs on its own thread; the grid stays empty until VideoListUpdater runs on the
        // UI thread.
        loadVideos();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v == groupTextView) {
            // The popup is built lazily and may already exist if VideoListUpdater ran first.
            ensurePopup();
            // The arrow is pointed up before the toggle; when the popup closes, the onDismissed
            // callback points it back down.
            updateArrow(true);
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else {
                folderPopup.showAsDropDown(titleLayout);
            }
        }

    }

    public void updateArrow(boolean expanded) {
        if (expanded) {
            Drawable drawable = getResources().getDrawable(R.drawable.navigationbar_arrow_up);
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set here
            // or the icon has no size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            groupTextView.setCompoundDrawables(null, null, drawable, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.navigationbar_arrow_down);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            groupTextView.setCompoundDrawables(null, null, drawable, null);
        }
    }

    @Override
    public void onDismissed() {
        updateArrow(false);
    }

    public void loadVideos() {
        VideoLoaderThread loader = new VideoLoaderThread();
        loader.start();
    }

    public void ensurePopup() {
        if (folderPopup == null) {
            folderPopup = new VideoFolderPopup(this, this);
        }
    }

    @Override
    public void onFolderSelected(ArrayList<VideoEntity> medias, String parentName) {
        groupTextView.setText(parentName);
        adapter.setVideos(medias);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checks run in order: missing duration, then length limit, then extension. Each failure
        // shows a toast, reports the reason and keeps the user on the grid.
        selectedVideo = adapter.getVideo(position);

        // A duration of 0 is rejected even when noTimeLimit is set.
        if (selectedVideo.duration == 0) {
            showToast(R.string.post_alert_video_no_duration);
            EventReporter.reportEventType(this, "post_video_invalid", "length");
            return;
        } else if (selectedVideo.duration > timeLimitMillis && !noTimeLimit) {
            showToast(R.string.post_alert_video_duration);
            EventReporter.reportEventType(this, "post_video_invalid", "length");
            return;
        }

        if (!isSupportedFormat(selectedVideo.path)) {
            showToast(R.string.post_alert_video_format_unsupport);
            EventReporter.reportEventType(this, "post_video_invalid", "format");
            return;
        }
        // The preview screen reads the path, UI type 1 (which shows its select button) and the
        // entity.
        Intent intent = new Intent(SelectVideoActivity.this, VideoPreviewActivity.class);
        intent.putExtra("KEY_VIDEO_URL", selectedVideo.path);
        intent.putExtra("KEY_UI_TYPE", 1);
        intent.putExtra("exo_video_entity", selectedVideo);
        if (chooserMode == 0) {//chooserMode==0 表示 作为通用的activity打开 ，意味着 需要startActivityForresult
            startActivityForResult(intent, 5001);
        } else {
            // In this mode the intent built for the preview is returned as the result. It carries
            // the media-store entry without width, height or thumbnail.
            this.setResult(RESULT_OK, intent);
            finish();
        }


    }

    /**
     * Takes the extension from the path via FileUtils; a path with no extension is rejected.
     */
    private boolean isSupportedFormat(String path) {
        File file = new File(path);
        String ext = FileUtils.getExtension(file);
        if (!TextUtils.isEmpty(ext)) {
            for (String eachFormat : supportedFormats) {
                if (eachFormat.equals(ext)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed preview that has data is forwarded; if the user backs out of the
        // preview, the picker stays open for another choice.
        if (requestCode == 5001 && resultCode == RESULT_OK) {
            if (null != data) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Runs on the UI thread with the lists built by VideoLoaderThread; when any list exists, index
     * 0 is the combined list.
     */
    public class VideoListUpdater implements Runnable {

        private ArrayList<ArrayList<VideoEntity>> videoFolders;

        public VideoListUpdater(ArrayList<ArrayList<VideoEntity>> videoFolders) {
            this.videoFolders = videoFolders;
        }

        @Override
        public void run() {
            ensurePopup();
            // An empty list means the media query returned no cursor; the label, grid and empty
            // view are then left unchanged.
            if (videoFolders != null && videoFolders.size() > 0) {
                groupTextView.setText("全部视频");
                folderPopup.setFolders(videoFolders);
                // An empty combined list means no videos were found, so the empty view is shown
                // instead.
                if (!ListUtils.isEmpty(videoFolders.get(0))) {
                    adapter.setVideos(videoFolders.get(0));
                    adapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Queries the media store off the UI thread. Its three collections are filled only here and
     * are handed over once, through runOnUiThread, after the query ends.
     */
    public class VideoLoaderThread extends Thread {
        /**
         * Combined list of every video, also stored in both collections under the key 全部.
         */
        private ArrayList<VideoEntity> videos = new ArrayList<VideoEntity>();
        /**
         * Maps each bucket name to its video list; insertion order keeps folders in the order each
         * first appears among the newest-first rows.
         */
        private LinkedHashMap<String, ArrayList<VideoEntity>> videoFolderMap = new LinkedHashMap<String, ArrayList<VideoEntity>>();
        /**
         * Holds the same lists as videoFolderMap's values, in the same order, with the combined
         * list first.
         */
        private ArrayList<ArrayList<VideoEntity>> videoFolders = new ArrayList<ArrayList<VideoEntity>>();

        @Override
        public void run() {
            queryVideos();
            runOnUiThread(new VideoListUpdater(videoFolders));
        }

        private void queryVideos() {
            Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    getProjection(), null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");

            // Returning here leaves videoFolders empty, which the updater treats as nothing to
            // show.
            if (videoCursor == null) return;

            // Added before the loop so the combined list sits at index 0.
            videoFolderMap.put("全部", videos);
            videoFolders.add(videos);

            try {
                while (videoCursor.moveToNext()) {
                    VideoEntity tmp = new VideoEntity();
                    // Column indexes follow the order of getProjection: bucket id, bucket name,
                    // file path, size, duration.
                    tmp.parentId = videoCursor.getInt(0);
                    tmp.parentName = videoCursor.getString(1);
                    tmp.path = videoCursor.getString(2);
                    tmp.size = videoCursor.getLong(3);
                    tmp.duration = videoCursor.getLong(4);

                    videos.add(tmp);

                    /** 按文件夹分类添加 **/
                    ArrayList<VideoEntity> folderVideos = videoFolderMap.get(tmp.parentName);
                    // The first video from a bucket creates its list and registers it in both the
                    // map and the ordered list.
                    if (folderVideos == null) {
                        folderVideos = new ArrayList<VideoEntity>();
                        videoFolderMap.put(tmp.parentName, folderVideos);
                        videoFolders.add(folderVideos);
                    }
                    folderVideos.add(tmp);


                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                videoCursor.close();
            }

        }

        public String[] getProjection() {
            return new String[]{
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION};
        }

    }
}
