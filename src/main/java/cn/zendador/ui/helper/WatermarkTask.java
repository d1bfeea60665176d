/*
 * Applies or removes a text watermark across a list of images off the UI thread, then reports back
 * through a Handler. The constructor captures the list, the index of the image being viewed and
 * whether watermarking is on. It also picks the watermark style whose id matches the saved
 * last_shuiyin_id preference. When setForceAll(true) was called beforehand, run watermarks every
 * globally flagged image still lacking one; otherwise it copies the current image's watermark
 * state to all other images. It ends by sending message 1 carrying watermarkEnabled.
 */
package cn.zendador.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.post.LvjingImageEntity;

import java.util.ArrayList;

public class WatermarkTask implements Runnable {

    private Context context;
    private ArrayList<LvjingImageEntity> entries;
    private int currentIndex = -1;
    private boolean watermarkEnabled;
    private boolean inExternalStorage;
    private Handler handler;
    private boolean forceAll;
    private boolean currentHasWatermark;
    private LvjingPerformance performance;

    public WatermarkTask(Context context, ArrayList<LvjingImageEntity> entries, int currentIndex, boolean watermarkEnabled, boolean inExternalStorage, Handler handler) {
        this.context = context;
        this.entries = entries;
        this.currentIndex = currentIndex;
        this.watermarkEnabled = watermarkEnabled;
        this.inExternalStorage = inExternalStorage;
        this.handler = handler;
        // With watermarking on, currentIndex must be a valid position in entries, or get throws.
        if (watermarkEnabled) {
            currentHasWatermark = entries.get(currentIndex).hasShuiyin;
        }
        ArrayList<LvjingPerformance> list = LvjingPerformance.getShuiyinLvjingData();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            LvjingPerformance entity = list.get(i);
            // The first style whose id equals the preference wins; with no match, performance
            // stays null.
            if (!TextUtils.isEmpty(entity.id) && entity.id.equals(PrefUtils.getPref("last_shuiyin_id", "SHUIYIN"))) {
                performance = entity;
                break;
            }
        }
    }

    public void setForceAll(boolean forceAll) {
        this.forceAll = forceAll;
    }

    @Override
    public void run() {
        for (int i = 0; i < entries.size(); i++) {
            LvjingImageEntity entity = entries.get(i);
            // Entries whose original path is not an image file are never changed.
            if (!ImageUtils.isImageFile(entity.origin_img_path)) {
                continue;
            }
            // With watermarking off, the loop changes nothing, but the message is still sent at
            // the end.
            if (!watermarkEnabled) {
                continue;
            }
            if (forceAll) {
                // Force mode only adds watermarks, and only to globally flagged images that have
                // none yet.
                if (entity.globalWatermarkFlag && !entity.hasShuiyin) {
                    applyWatermark(entity, performance);
                }
            } else {
                if (i != currentIndex) {
                    // The current image is left as is and the others follow it. If it has a
                    // watermark, an already watermarked image first keeps its old path in
                    // current_shuiyin_img_path and is watermarked again; otherwise each image's
                    // watermark is cancelled.
                    if (currentHasWatermark) {
                        if (entity.hasShuiyin) {
                            entity.current_shuiyin_img_path = entity.shuiyin_img_path;
                            entity.shuiyin_img_path = null;
                        }
                        applyWatermark(entity, performance);
                    } else {
                        entity.current_shuiyin_img_path = null;
                        entity.onShuiyinCanceled();
                    }
                }
            }
        }
        // what is 1 and obj is the Boolean watermarkEnabled; the message is sent even when no
        // image changed.
        Message msg = handler.obtainMessage(1);
        msg.obj = watermarkEnabled;
        msg.sendToTarget();
    }

    /**
     * Draws the anonymous name onto the entity's prepared bitmap, or onto the image at its
     * preferred path when prepare returns null. It saves the result under hers/shuiyin and records
     * the new path and style id on the entity. Both bitmaps are recycled after use, so neither can
     * be reused. If drawing fails, the preferred path is returned and the entity is left
     * unchanged.
     */
    private String applyWatermark(LvjingImageEntity entity, LvjingPerformance preference) {
        String text = StringFormatUtils.getAnonymousName(context, inExternalStorage);
        Bitmap sourceBitmap = entity.prepare();
        Bitmap shouyingBitmap;
        if (sourceBitmap != null) {
            shouyingBitmap = cn.jalrevik.guang.utils.ImageUtils.addWatermark(context, sourceBitmap, text, preference, entity);
            ImageUtils.recycleBitmapLegacy(sourceBitmap);
        } else {
            shouyingBitmap = cn.jalrevik.guang.utils.ImageUtils.addWatermarkFromFile(context, entity.getPreferedPath(), text, preference, entity);
        }
        if (shouyingBitmap != null) {
            String shuiyinPath = ImageUtils.saveBitmap(shouyingBitmap, "", "hers/shuiyin", false, 0);
            entity.onShuiyinAdded(shuiyinPath);
            entity.id = preference.id;
            ImageUtils.recycleBitmapLegacy(shouyingBitmap);
            return shuiyinPath;
        } else {
            return entity.getPreferedPath();
        }
    }

}
