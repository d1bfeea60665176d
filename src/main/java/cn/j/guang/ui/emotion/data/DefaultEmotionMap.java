/*
 * Two public static maps in this package follow the same pattern: each is filled once by a static
 * initializer when the class loads. Each entry wraps a drawable resource in an EmotionItem, with a
 * string key and label and code strings. This class fills its map with the default emoji
 * drawables.
 */
package cn.j.guang.ui.emotion.data;

import cn.j.guang.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultEmotionMap {

	/**
	 * Every caller shares this one mutable map. LinkedHashMap makes iteration follow the order in
	 * which each key was first put.
	 */
	public static Map<String, EmotionItem> emojis = new LinkedHashMap<String, EmotionItem>();
	static {
		// EmotionItem.create takes its arguments in the order resId, label, code, so the second
		// string here is the label and the third is the code.
		emojis.put("", EmotionItem.create(R.drawable.emoji_weixiao, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_se, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_piezui, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_deyi, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_liulei, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_haixiu, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_kun, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_fanu, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_tiaopi, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_ziya, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_jingya, "", ""));

		emojis.put("", EmotionItem.create(R.drawable.emoji_lenghan, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_hanxiao, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_huaixiao, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_keai, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_nanguo, "", ""));
	}

}
