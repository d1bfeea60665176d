/*
 * Shows a swipeable gallery of image URLs taken from the launching intent, opening at the given
 * index, with a "page/total" counter, and lets the user save the visible image to external
 * storage. The pager's page listener keeps currentIndex in step with the visible page, and the
 * download button reads that index once the storage permission is granted. downloadImage builds a
 * target path from the URL's last segment and starts DownloadTask. DownloadTask fetches the image
 * on a background thread, appends an extension taken from the response's content type, and writes
 * the bytes. Its result code then picks a toast on the UI thread, and on success the file is
 * registered with the media store.
 */
package cn.j.guang.ui.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.ui.adapter.group.PhotoGalleryAdapter;
import cn.j.guang.ui.view.BigPhotoViewPager;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.net.SslHelper;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.guang.library.touchgallery.GalleryWidget.GalleryPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GalleryUrlActivity extends FragmentActivity {
    /**
     * The raw array from the "urls" extra. pageUrls holds the same URLs in the same order, so one
     * index addresses both the adapter's list and this array.
     */
    String[] urls;
    List<String> pageUrls;
    int currentIndex;
    private TextView pageNumberView;
    private BigPhotoViewPager viewPager;
    private String saveDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_bbs);
        urls = getIntent().getStringArrayExtra("urls");
        currentIndex = getIntent().getIntExtra("item", 0);
        pageUrls = new ArrayList<String>();
        Collections.addAll(pageUrls, urls);
        pageNumberView = (TextView) findViewById(R.id.page_number_gallery);
        // The counter is 1-based: item 0 of 5 URLs shows "1/5".
        pageNumberView.setText(currentIndex + 1 + "/" + pageUrls.size());
        PhotoGalleryAdapter adapter = new PhotoGalleryAdapter(this, pageUrls);
        adapter.setListener(new GalleryPagerAdapter.OnPageChangedListener() {

            @Override
            public void onPageChanged(int index) {
                // Keeping currentIndex in step with the pager is what lets the download button
                // save the image on screen rather than the one first opened.
                currentIndex = index;
                pageNumberView.setText(index + 1 + "/" + pageUrls.size());
            }
        });
        viewPager = (BigPhotoViewPager) findViewById(R.id.viewer);
        // A limit of 1 keeps only the pages next to the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        findViewById(R.id.back_gallery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.gc();
                exitWithFade();
            }
        });
        findViewById(R.id.image_down_load_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download only starts from onGranted; nothing in this listener runs when the
                // permission is refused.
                PermissionUtils.requestPermission(GalleryUrlActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        new PermissionUtils.PermissionCallback() {

                            @Override
                            public void onGranted() {

                                // currentIndex is read when the grant arrives, not when the button
                                // was pressed.
                                downloadImage(urls[currentIndex]);

                            }
                        });
            }
        });
    }

    private void downloadImage(String url) {
        // A null or empty URL returns quietly, with no message.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hers/download/";
        String path = saveDir + url.substring(url.lastIndexOf("/") + 1, url.length());
        File f = new File(path);
        // This check uses the name before the extension is appended.
        if (f.exists()) {
            showMessage("该图片亲已经下载过了~" + path);
            return;
        }
        File pf = f.getParentFile();
        // mkdirs only runs when the folder is missing; if it cannot create it, no task starts.
        if (pf.exists() || pf.mkdirs()) {
            new DownloadTask(path).execute(url);
        } else {
            showMessage("保存失败~");
        }
    }

    // Result codes: 200 saved, 1 file already exists, 500 failed.
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * The path starts without an extension, and doInBackground appends one. onPostExecute runs
         * after doInBackground, so it reads the extended path whenever the code got that far.
         */
        private String targetPath;

        DownloadTask(String path) {
            targetPath = path;
        }

        @Override
        protected Integer doInBackground(String... url) {
            InputStream is = null;
            FileOutputStream fos = null;
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) new URL(url[0]).openConnection();
                // Only URLs starting with "https" get SslHelper's socket factory and hostname
                // verifier; plain http connections keep the defaults.
                if (url[0].startsWith("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) conn;
                    https.setSSLSocketFactory(SslHelper.getSslSocketFactory());
                    https.setHostnameVerifier(SslHelper.getHostnameVerifier());
                }
                conn.connect();
                // Any status other than 200 ends the task with the failure code 500.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    showMessage(conn.getResponseCode() + "");
                    return 500;
                }
                is = conn.getInputStream();
                // Parameters after ';' are dropped. For example, "image/png; charset=x" gives
                // "image/png", which becomes ".png". An empty type falls back to ".jpeg".
                String type = conn.getContentType().split(";")[0].trim();
                String ext;
                if (TextUtils.isEmpty(type)) {
                    ext = ".jpeg";
                } else {
                    ext = "." + type.substring(type.lastIndexOf("/") + 1, type.length());
                }
                targetPath += ext;
                File f = new File(targetPath);
                // The length is kept as a float so the ratio below is fractional; 512 of 2048
                // bytes gives 25.
                float fileSize = conn.getContentLength();

                float fileLoadedSize = 0;
                if (is == null) {
                    return 500;
                }
                // createNewFile returns false when the file already exists, which maps to result
                // 1.
                if (!f.createNewFile()) {
                    return 1;
                }
                fos = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    fileLoadedSize += read;
                    fos.write(buffer, 0, read);
                    publishProgress((int) ((fileLoadedSize / fileSize) * 100));
                }
                fos.flush();
                return 200;
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file is deleted only when the output stream had been opened;
                // the method then falls through to return 500.
                if (fos != null) {
                    new File(targetPath).delete();
                }
            } finally {
                // Errors while closing the streams are ignored and do not change the result code.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }

                } catch (IOException e) {
                }
            }
            return 500;
        }

        @Override
        protected void onPostExecute(Integer code) {
            switch (code) {
                case 200:
                    // The file is registered with the gallery before the success toast is shown.
                    insertIntoGallery(targetPath);
                    showMessage("保存成功~" + targetPath);
                    break;
                case 500:
                    showMessage("保存失败~");
                    break;
                case 1:
                    showMessage("图片已存在~" + targetPath);
                    break;
            }
        }

    }

    /**
     * Registers the file by its path with a wildcard image MIME type, then broadcasts a media-scan
     * request for it. An IllegalArgumentException from either call is swallowed, so the caller
     * still reports success.
     */
    private void insertIntoGallery(String path) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.DATA, path);
        try {
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        } catch (IllegalArgumentException e) {

        }
    }

    private void showMessage(String msg) {
        ToastUtils.showToast(this, msg);
    }

    private void exitWithFade() {
        // overridePendingTransition comes right after finish so that the exit uses the fade
        // animations.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
