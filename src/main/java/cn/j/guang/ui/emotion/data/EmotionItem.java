/*
 * Serializable value holder that pairs a drawable resource id with a code string and a label
 * string, filled through the static create factory.
 */
package cn.j.guang.ui.emotion.data;

import java.io.Serializable;

public class EmotionItem implements Serializable {

    public int getResId() {
        return resId;
    }

    // 图标
    private int resId;

    // 代码
    private String code;

    // 内容
    private String label;

    /**
     * The label comes before the code here, unlike the field order. Both are strings, so swapping
     * them still compiles.
     */
    public static EmotionItem create(int resId, String label, String code) {
        EmotionItem item = new EmotionItem();
        item.resId = resId;
        item.label = label;
        item.code = code;
        return item;
    }
}
