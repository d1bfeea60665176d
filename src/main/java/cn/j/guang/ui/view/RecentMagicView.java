/*
 * Keeps a most-recent-first list of images in preferences under "KEY_HISTORY_MAGIC_IMG" as one
 * comma-joined string, and shows that list as a row of thumbnails. addHistoryImage is the entry
 * point: it copies an image into the "hers/magic_history" storage folder under a hashed name
 * ending in "_" plus its source, then either inserts the new path or moves an existing one to the
 * front. refreshHistory rebuilds the thumbnails from the stored string and routes a tap by mode.
 * removeMissingHistory drops entries whose files are gone. Every method reads or writes that one
 * preference value.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.StorageUtils;
import cn.j.guang.ui.activity.cosplay.MagicChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumActivity;
import cn.jalrevik.guang.utils.FileNameHasher;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecentMagicView extends LinearLayout {

    private LinearLayout imageLayout;
    /**
     * One LayoutParams instance is shared by every thumbnail: 60 dp square with a 15 dp right
     * margin.
     */
    private LinearLayout.LayoutParams params;

    public RecentMagicView(Context context) {
        super(context);
        this.initView();
    }

    public RecentMagicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public RecentMagicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    public void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.recent_magic_view, null);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        addView(view, -1, -2);

        imageLayout = (LinearLayout) view.findViewById(R.id.img_layout);

        // Starts INVISIBLE so the strip keeps its space until refreshHistory decides what to show.
        setVisibility(INVISIBLE);

        params = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(60.0F), ScreenUtils.dpToPx(60.0F));
        params.rightMargin = ScreenUtils.dpToPx(15.0F);
    }


    /**
     * Mode 1 opens MagicChangeFaceActivity, mode 2 opens MakeAlbumActivity, and mode 3 relaunches
     * sourceIntent itself; any other mode gives thumbnails that do nothing on tap. An otype of
     * "VideoChange" hides the strip with GONE, which frees its space, while an empty history only
     * makes it INVISIBLE.
     */
    public void refreshHistory(final Intent sourceIntent, final int mode) {
        if ("VideoChange".equals(sourceIntent.getStringExtra("otype"))) {
            setVisibility(GONE);
            return;
        }
        String base64historyStr = PrefUtils.get("KEY_HISTORY_MAGIC_IMG", "");
        if (TextUtils.isEmpty(base64historyStr)) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);

        // String.split drops trailing empty strings, so the trailing comma the writers leave adds
        // no entry. An empty entry in the middle still gets a blank thumbnail, with no image and
        // no click handler.
        String[] showUrlArray = base64historyStr.split(",");
        ArrayList<String> imagePathList = new ArrayList<String>(Arrays.asList(showUrlArray));

        imageLayout.removeAllViews();
        for (final String imagePath : imagePathList) {
            SimpleDraweeView imageView = new SimpleDraweeView(getContext(), ImageLoader.buildDefaultHierarchy(getContext()));
            imageView.setLayoutParams(params);
            imageLayout.addView(imageView);
            if (!TextUtils.isEmpty(imagePath)) {
                ImageLoader.loadImage(imageView, FileUtils.toFileUrl(imagePath));
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mode == 2) {
                            Intent intent = new Intent(getContext(), MakeAlbumActivity.class);
                            intent.putExtras(sourceIntent);
                            intent.putExtra("itemId", sourceIntent.getStringExtra("itemId"));
                            intent.putExtra("imagePath", imagePath);
                            // Stored backup paths end in "_photo" or "_file" (see
                            // addHistoryImage), so this suffix tells the next screen where the
                            // image came from.
                            if (imagePath.endsWith("photo")) {
                                intent.putExtra("PATH_FROM", "photo");
                            } else {
                                intent.putExtra("PATH_FROM", "file");
                            }
                            getContext().startActivity(intent);
                        } else if (mode == 1) {
                            Intent intent = new Intent(getContext(), MagicChangeFaceActivity.class);
                            intent.putExtras(sourceIntent);
                            intent.putExtra("imagePath", imagePath);
                            if (imagePath.endsWith("photo")) {
                                intent.putExtra("PATH_FROM", "photo");
                            } else {
                                intent.putExtra("PATH_FROM", "file");
                            }
                            getContext().startActivity(intent);
                        } else if (mode == 3) {
                            // Mode 3 writes into the caller's own intent, using the key "FROM_"
                            // rather than "PATH_FROM", and moves the tapped image to the front of
                            // the history before starting it.
                            sourceIntent.putExtra("imagePath", imagePath);
                            if (imagePath.endsWith("photo")) {
                                sourceIntent.putExtra("FROM_", "photo");
                                RecentMagicView.addHistoryImage(imagePath, "photo");
                            } else {
                                sourceIntent.putExtra("FROM_", "file");
                                RecentMagicView.addHistoryImage(imagePath, "file");
                            }
                            getContext().startActivity(sourceIntent);
                        }
                    }
                });
            }
        }
    }

    public void removeMissingHistory() {
        String base64historyStr = PrefUtils.get("KEY_HISTORY_MAGIC_IMG", "");
        if (TextUtils.isEmpty(base64historyStr)) {
            return;
        }
        String[] showUrlArray = base64historyStr.split(",");
        // A stored string made only of commas, such as ",", splits into an empty array.
        if (showUrlArray.length <= 0) {
            return;
        }

        List<String> imgUrlList = Arrays.asList(showUrlArray);
        ArrayList<String> existImgList = new ArrayList<String>();
        // The preference is rewritten only if at least one entry was empty or missing. If every
        // entry was, it becomes the empty string, which the readers treat as no history.
        boolean isFlush = false;
        for (String imgUrl : imgUrlList) {
            if (!TextUtils.isEmpty(imgUrl) && FileUtils.exists(imgUrl)) {
                existImgList.add(imgUrl);
            } else {
                isFlush = true;
            }
        }
        if (isFlush) {
            StringBuilder sBuilder = new StringBuilder();
            for (String imgUrl : existImgList) {
                sBuilder.append(imgUrl).append(",");
            }
            PrefUtils.put("KEY_HISTORY_MAGIC_IMG", sBuilder.toString());
        }
    }

    /**
     * Inserts a path at the front without checking for duplicates. Below four entries it prepends
     * to the raw string. At four or more it prepends and drops the last entry, so [a,b,c,d] plus e
     * gives "e,a,b,c,".
     */
    private static void addNewHistory(String filePath) {
        Logger.logDebug("RecentMagicView", "addNew " + filePath);
        String base64historyStr = PrefUtils.get("KEY_HISTORY_MAGIC_IMG", "");
        if (TextUtils.isEmpty(base64historyStr)) {
            PrefUtils.put("KEY_HISTORY_MAGIC_IMG", filePath);
            return;
        }
        String[] imgUrl = base64historyStr.split(",");
        ArrayList<String> imgPathList = new ArrayList<String>(Arrays.asList(imgUrl));
        if (imgUrl.length < 4) {
            PrefUtils.put("KEY_HISTORY_MAGIC_IMG", filePath + "," + base64historyStr);
        } else {
            imgPathList.add(0, filePath);
            imgPathList.remove(imgPathList.size() - 1);
            StringBuilder sBuilder = new StringBuilder();
            for (String imgPath : imgPathList) {
                sBuilder.append(imgPath).append(",");
            }
            PrefUtils.put("KEY_HISTORY_MAGIC_IMG", sBuilder.toString());
        }
    }

    /**
     * Removes every copy of the path, puts it first and, if that makes more than four entries,
     * drops the last one. For example, [a,b,c,d] with c gives "c,a,b,d,", and with a new path e
     * gives "e,a,b,c,".
     */
    private static void promoteHistoryItem(String addFilePath) {
        Logger.logDebug("RecentMagicView", "addOld " + addFilePath);
        String base64historyStr = PrefUtils.get("KEY_HISTORY_MAGIC_IMG", "");
        String[] imgUrl = base64historyStr.split(",");
        ArrayList<String> imgPathList = new ArrayList<String>(Arrays.asList(imgUrl));
        Iterator<String> imgIter = imgPathList.iterator();
        while (imgIter.hasNext()) {
            String imgPath = imgIter.next();
            if (addFilePath.equals(imgPath)) {
                imgIter.remove();
            }
        }
        imgPathList.add(0, addFilePath);
        if (imgPathList.size() > 4) {
            imgPathList.remove(imgPathList.size() - 1);
        }
        StringBuilder sBuilder = new StringBuilder();
        for (String imgPath : imgPathList) {
            sBuilder.append(imgPath).append(",");
        }
        PrefUtils.put("KEY_HISTORY_MAGIC_IMG", sBuilder.toString());
    }

    /**
     * 图片首先要落地到hers文件夹里，如果备份已经存在，调用promote，如果不存在就调用add；
     * 如果是备份文件夹（历史记录）中的图片，直接调用promote
     */
    public static void addHistoryImage(String filePath, String from) {
        Logger.logDebug("RecentMagicView", "add " + filePath);
        if (isInBackupDir(filePath)) { // 如果是备份文件夹中的图片
            promoteHistoryItem(filePath);
        } else {
            final String bakFilePath = getBackupFilePath(filePath);
            String existedFilePath = ensureBackupCopy(filePath, bakFilePath, from);
            // ensureBackupCopy returns null only after making a new copy. Otherwise it returns the
            // path of the copy already present, which is promoted rather than added a second time.
            if (existedFilePath != null) { // 已经存在
                promoteHistoryItem(existedFilePath);
            } else {
                // Records the name ensureBackupCopy copied to, so refreshHistory's suffix check
                // sees "photo" or "file". The entry is added even when the copy threw an
                // IOException, since that exception is only printed.
                addNewHistory(bakFilePath + "_" + from);
            }
        }
    }

    private static boolean isInBackupDir(String filePath) {
        String magicHistoryPath = StorageUtils.getStorageDir(JcnApplication.getAppContext(), "hers/magic_history").getAbsolutePath();
        // A plain string prefix test against the folder's absolute path.
        if (filePath.startsWith(magicHistoryPath)) {
            Logger.logDebug("RecentMagicView", "isBakFile true");
            return true;
        }
        Logger.logDebug("RecentMagicView", "isBakFile false");
        return false;
    }

    private static String getBackupFilePath(String filePath) {
        // The backup name is derived from the source path string alone; the file's content is not
        // read here.
        String fileNameHash = new FileNameHasher().hashOf(filePath);
        File mMagicHistoryDir = StorageUtils.getStorageDir(JcnApplication.getAppContext(), "hers/magic_history");
        // Creates the folder if needed, so the later copy has somewhere to go.
        ImageUtils.makeDirs(mMagicHistoryDir.getAbsolutePath()); // that make sure hers dir exists
        String bakFilepath = mMagicHistoryDir + "/" + fileNameHash;
        Logger.logDebug("RecentMagicView", "getBakFilepath " + bakFilepath);
        return bakFilepath;
    }

    /**
     * Checks two names, the bare hashed name and the name with "_" + from, and returns the first
     * that exists. If neither exists, it copies the source to the suffixed name and returns null.
     * A copy under the other suffix (for example "_file" when from is "photo") is not found, so
     * the same source can be backed up twice.
     */
    private static String ensureBackupCopy(String filePath, String bakFilePath, String from) {
        File mBakFile = new File(bakFilePath);
        if (mBakFile.exists()) {
            Logger.logDebug("RecentMagicView", "isExistInBakDir true");
            return mBakFile.getAbsolutePath();
        }
        File mBakFile_ = new File(bakFilePath + "_" + from);
        if (mBakFile_.exists()) {
            Logger.logDebug("RecentMagicView", "isExistInBakDir true");
            return mBakFile_.getAbsolutePath();
        }
        try {
            FileUtils.copyFile(new File(filePath), new File(bakFilePath + "_" + from));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logDebug("RecentMagicView", "isExistInBakDir false");
        return null;
    }
}
