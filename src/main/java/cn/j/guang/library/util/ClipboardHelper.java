/*
 * Wraps the system clipboard service: copyToClipboard replaces the primary clip with a plain-text
 * clip, getClipboardText reads back the first item as text, and clearSecretClipboard uses that
 * reader to blank the clipboard when its text carries a marker prefix. Each call looks up the
 * service itself and does nothing, or returns null, when the service is unavailable.
 */
package cn.j.guang.library.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * 剪贴板相关方法
 */
public class ClipboardHelper {
    /**
     * 拷贝文本到剪贴板
     */
    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("text", text);
            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * 取剪贴板的第一个text值
     */
    @SuppressLint("NewApi")
    public static CharSequence getClipboardText(Context context) {
        // Stays null when the service is missing, there is no primary clip, or the clip has no
        // items.
        CharSequence result = null;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {

            // Gets the primary clip
            ClipData clip = clipboard.getPrimaryClip();
            // 如果剪贴板为空，则返回null
            if (clip != null && clip.getItemCount() > 0) {
                // coerceToText also turns non-text items such as URIs or intents into text, so the
                // result need not come from a plain-text clip.
                result = clip.getItemAt(0).coerceToText(context);
            }
        }
        return result;
    }

    /**
     * 清空剪贴板带秘密指令的内容
     */
    public static void clearSecretClipboard(Context context) {
        // Nothing is cleared unless the boolean preference "key_agree_privacy_policy" is true; it
        // reads as false when unset.
        boolean needShowKeyboard = PrefUtils.getPref("key_agree_privacy_policy", false);

        if (needShowKeyboard) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence clip = getClipboardText(context);
            if (clipboard != null) {
                // Only text beginning with "@*@" is touched, and it is overwritten with an empty
                // plain-text clip rather than removed; any other clipboard content is left as it
                // is.
                if (!TextUtils.isEmpty(clip) && clip.toString().startsWith("@*@")) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", ""));
                }
            }
        }
    }

}
