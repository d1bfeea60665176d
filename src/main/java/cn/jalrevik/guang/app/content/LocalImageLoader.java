/*
 * Queries the device MediaStore for images and fills lists and maps that the caller supplies with
 * display paths and original paths. loadAlbums first builds an image-id-to-thumbnail table with
 * loadThumbnailMap. It then walks image rows from the external files table, newest modified first,
 * and skips rows whose file is empty or missing a path. When no usable thumbnail exists it uses
 * the original path instead. Results are only ever appended to the outputs: the parallel
 * images/origin lists, a flat list of thumb/photo maps, and a map of those entries grouped by
 * parent folder.
 */
package cn.jalrevik.guang.app.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.model.ImageAlubmEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalImageLoader {
    /**
     * Content URI of the external volume's combined files table; loadAlbums narrows it to images
     * through the selection.
     */
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");
    private static LocalImageLoader instance;

    /**
     * Double-checked lazy creation of the shared instance; the class keeps no other state.
     */
    public static LocalImageLoader getInstance() {
        if (instance == null) {
            synchronized (LocalImageLoader.class) {
                if (instance == null) {
                    instance = new LocalImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Maps image id to thumbnail file path. An empty array is returned when context is null, when
     * the query throws SecurityException (for example without storage permission), or when the
     * provider returns no cursor. If one image has several matching rows, the later row overwrites
     * the earlier one under the same key.
     */
    public SparseArray<String> loadThumbnailMap(Context context) {
        SparseArray<String> mThumbnailMap = new SparseArray<>();
        if(context==null) return mThumbnailMap;
        ContentResolver mContentResolver = context.getContentResolver();
        Cursor mCursor = null;
        final String[] thumbColumns = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        try {
            // Excluding MICRO_KIND keeps only the larger thumbnail kinds.
            mCursor = mContentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Images.Thumbnails.KIND + " != " + MediaStore.Images.Thumbnails.MICRO_KIND, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (mCursor == null) return mThumbnailMap;
        // No rows means moveToFirst is false; the cursor is still closed below and the empty map
        // is returned.
        if (mCursor.moveToFirst()) {
            int colIdx_Tmb_ImageId = mCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int colIdx_Tmb_Data = mCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                mThumbnailMap.put(mCursor.getInt(colIdx_Tmb_ImageId), mCursor.getString(colIdx_Tmb_Data));
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return mThumbnailMap;
    }

    /**
     * @param includeGifs 是否包含gif，默认不包含
     */
    public void loadAlbums(@NonNull Context context, @NonNull List<String> images, @NonNull List<String> origin, LinkedHashMap<String, List<Map<String, String>>> photoMap, ArrayList<Map<String, String>> photoList, boolean includeGifs) {
        // The outputs are appended to and never cleared, so calling twice with the same
        // collections duplicates every entry. A null context or null path list ends the call
        // before any query.
        if (context == null || images == null || origin == null)
            return;

        // The thumbnail table is loaded once up front, so each image row needs only a SparseArray
        // lookup.
        SparseArray<String> mThumbnailMap = loadThumbnailMap(context);

        String[] mProjection = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.TITLE
                , MediaStore.MediaColumns.DISPLAY_NAME
                , MediaStore.MediaColumns.SIZE};
        // Rows arrive newest modified first. Because photoMap is a LinkedHashMap, folders end up
        // ordered by their most recently modified image.
        final String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
        String where;
        // The single ? in either selection is bound to MEDIA_TYPE_IMAGE. SIZE>0 drops empty rows
        // in the query itself, and isValidImage checks the file on disk again.
        String[] selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
        if (includeGifs) {
            where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " + MediaStore.MediaColumns.SIZE + ">0";
        } else {
            //添加过滤gif图
            where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " + MediaStore.MediaColumns.SIZE + ">0" + " AND " + MediaStore.MediaColumns.MIME_TYPE + "!='image/gif'";
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(filesUri, mProjection, where, selectionArgs, sortOrder);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            int index_id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int index_image_path = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            do {
                int imageId = -1;
                try {
                    // A row whose id can't be read is skipped. continue in a do-while still
                    // evaluates moveToNext, so iteration goes on.
                    imageId = cursor.getInt(index_id);
                } catch (IllegalStateException e) {
                    continue;
                }
                String imagePath = cursor.getString(index_image_path);
                //判断图片是否存在，然后再加入到List中
                if (!isValidImage(imagePath)) continue;

                ImageAlubmEntity entity = new ImageAlubmEntity();
                entity.image_id = imageId;
                entity.photopath = imagePath;

                // The thumbnail is used only if the table has a non-null path for this id and that
                // file still exists. Otherwise the original path stands in, so thumbpath always
                // ends up non-empty for a valid image.
                if ((mThumbnailMap.indexOfKey(imageId) >= 0) && (mThumbnailMap.get(imageId) != null)) {
                    if (new File(mThumbnailMap.get(imageId)).exists()) {
                        entity.thumbpath = mThumbnailMap.get(imageId);
                    } else {
                        entity.thumbpath = imagePath;
                    }
                } else {
                    entity.thumbpath = imagePath; // 针对没有生成缩略图的就使用原图替代
                }
                // images and origin are appended in step, so index i in both lists refers to the
                // same image. These two lists also receive images whose folder is null, which are
                // left out of photoMap and photoList.
                images.add(entity.thumbpath);
                origin.add(entity.photopath);

                File folder = new File(entity.photopath).getParentFile();
                if (folder == null) continue;
                String folderPath = folder.getAbsolutePath();
                // The first image seen for a folder creates that folder's list. Each entry is a
                // map with keys "thumb" and "photo", and the same map instance goes into both
                // photoList and the folder list.
                if (!photoMap.containsKey(folderPath)) {
                    List<Map<String, String>> listThum_Photo = new ArrayList<>();
                    Map<String, String> thum_Photo = new HashMap<>();
                    thum_Photo.put("thumb", entity.thumbpath);
                    thum_Photo.put("photo", entity.photopath);
                    listThum_Photo.add(thum_Photo);
                    photoList.add(thum_Photo); //分类之前的全部图片
                    photoMap.put(folderPath, listThum_Photo);
                } else {
                    Map<String, String> thum_Photo = new HashMap<>();
                    thum_Photo.put("thumb", entity.thumbpath);
                    thum_Photo.put("photo", entity.photopath);
                    photoList.add(thum_Photo); //分类之前的全部图片
                    photoMap.get(folderPath).add(thum_Photo);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void loadAlbumsExcludingGifs(@NonNull Context context, @NonNull List<String> images, @NonNull List<String> origin, LinkedHashMap<String, List<Map<String, String>>> photoMap,
                                        ArrayList<Map<String, String>> photoList) {
        // Same query with GIFs filtered out by MIME type.
        loadAlbums(context, images, origin, photoMap, photoList, false);
    }

    /**
     * Rejects empty paths and files whose size FileUtils reports as 0.
     */
    private boolean isValidImage(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) return false;
        File sourceFile = new File(imagePath);
        long size = FileUtils.getFileSize(sourceFile);
        if(size==0) return false;
        return true;
    }
}
