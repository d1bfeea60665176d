/*
 * Looks a tag up in both emoji maps; a null tag, or one found in neither map, gives false.
 */
package cn.j.hers.business.sticker;

import cn.j.guang.ui.emotion.data.DefaultEmotionMap;
import cn.j.guang.ui.emotion.data.MoguEmotionMap;

/**
 * Tells the classic emoticons (the built-in emoji sets) apart from other bracketed text.
 */
public class EmoticonUtils {

    public static boolean isEmoticon(String tag) {
        return tag != null && (DefaultEmotionMap.emojis.containsKey(tag) || MoguEmotionMap.emojis.containsKey(tag));
    }
}
