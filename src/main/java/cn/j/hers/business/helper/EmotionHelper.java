/*
 * Stateless static helpers. EMOTION_PATTERN finds candidate tokens in text. Each token is then
 * looked up by name in StickerManager, and the resulting TileItem gives either its uri or an asset
 * path from which a Drawable is decoded.
 */
package cn.j.hers.business.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import cn.j.hers.business.sticker.StickerManager;
import cn.j.hers.business.sticker.StickerUtils;
import cn.j.hers.business.sticker2.TileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Finds emotion (sticker) tokens such as "[smile]" in text and resolves them to the sticker
 * pictures bundled in the assets.
 */
public class EmotionHelper {
    /**
     * Matches a "[" followed by 1 to 10 characters that are not brackets and then a "]". For
     * example "[smile]" matches, "[]" does not, and in "[[ok]" only "[ok]" matches.
     */
    private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,10}\\]");

    public static Pattern getEmotionPattern() {
        return EMOTION_PATTERN;
    }

    /**
     * The asset uri of the sticker, or null for an unknown name.
     */
    public static String getEmotionUrl(String name) {
        TileItem item = StickerManager.getInstance().getSticker(name);
        return item == null ? null : item.uri();
    }

    /**
     * The sticker picture, or null for an unknown name or an unreadable asset.
     */
    public static Drawable getEmotionDrawable(Context context, String name) {
        TileItem item = StickerManager.getInstance().getSticker(name);
        if (item == null || context == null) {
            return null;
        }
        // The asset path is built as sticker dir, then folder, then file name, joined with
        // File.separator.
        String path = StickerUtils.getStickerDir() + File.separator + item.getFolder() + File.separator + item.getName();
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // Decoding failures that are not IOExceptions make createFromStream return null rather
            // than throw. The stream is closed in finally on every path.
            return Drawable.createFromStream(in, name);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
