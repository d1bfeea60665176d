package cn.j.guang.ui.helper.cosplay.controller;

import android.graphics.Bitmap;

/**
 * 滤镜控制器接口
 */
public interface EffectHost extends PreviewHost {
	/**
	 * 绘制Bitmap.
	 *
	 * @param bitmap   将要绘制的Bitmap
	 * @param x        绘制位置横坐标
	 * @param y        绘制位置纵坐标
	 */
	void drawBitmap(Bitmap bitmap, int x, int y);

	/**
	 * 设置渲染的alpha值
	 */
	void setAlpha(int value);

}
