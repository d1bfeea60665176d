/*
 * Fills a second shared emoji map with the mogu drawable set, following the same pattern as the
 * default map. A static initializer runs once when the class loads. It puts string keys mapped to
 * EmotionItems, and each item carries a drawable plus a label and code.
 */
package cn.j.guang.ui.emotion.data;

import cn.j.guang.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class MoguEmotionMap {

	/**
	 * Public, static and mutable, so every reader and writer sees the same instance. LinkedHashMap
	 * iterates keys in the order they were first inserted.
	 */
	public static Map<String, EmotionItem> emojis = new LinkedHashMap<String, EmotionItem>();
	static {
		// Each value is built with create(resId, label, code). The first string argument becomes
		// the label and the second becomes the code.
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_weixiao, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_se, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_piezui, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_deyi, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_liulei, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_haixiu, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_shui, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_nv, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_tiaopi, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_ciya, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_jingxia, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_lenghan, "", ""));
		
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_hanxiao, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_huaixiao, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_keai, "", ""));
		emojis.put("", EmotionItem.create(R.drawable.emoji_mogu_nanguo, "", ""));
	}

}
