/*
 * Abstract base for emotion preview panels: it holds the panel's width, height and background
 * resource, which subclasses use when building the view in createItemView. The no-argument
 * constructor keeps the defaults of 96 by 100 and the default background, while the three-argument
 * one replaces all three values.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.view.ViewGroup;

import cn.j.guang.R;
import cn.j.hers.business.sticker2.BaseTile;

/**
 * 表情预览面板item的创建接口。
 */
public abstract class EmotionPopItem {
    float itemWidth = 96, itemHeight = 100;// 预览面板大小
    int backgroundRes = R.drawable.ic_emotion_bq_yulanbgda; // 预览面板背景

    EmotionPopItem() {
    }

    EmotionPopItem(float itemWidth, float itemHeight, int backgroundRes) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.backgroundRes = backgroundRes;
    }

    /**
     * 获取预览面板宽度
     */
    public float getItemWidth() {
        return itemWidth;
    }

    /**
     * 获取预览面板高度
     */
    public float getItemHeight() {
        return itemHeight;
    }

    /**
     * 获取预览面板view
     *
     * @param context 上下文
     * @param item    表情数据
     */
    abstract ViewGroup createItemView(Context context, BaseTile item);
}
