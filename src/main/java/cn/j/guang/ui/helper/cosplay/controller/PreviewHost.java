package cn.j.guang.ui.helper.cosplay.controller;

import android.graphics.SurfaceTexture;

/**
 * 预览控制器接口.
 */
public interface PreviewHost {
	/**
	 * 设置预览窗口及其大小.
	 */
	void setSurfaceSize(SurfaceTexture surface, int width, int height);

	/**
	 * 设置预览方向
	 */
	void setOrientation(int rotation);

	/**
	 * 设置参数
	 */
	void setParameter(String key, int value);

	/**
	 * 停止预览
	 */
	void stopPreview();

	/**
	 * 获取预览窗口SurfaceTexture
	 */
	SurfaceTexture getSurfaceTexture();

	/** 获取当前宽度 */
	int getPreviewWidth();

	/** 获取当前高度 */
	int getPreviewHeight();

	/**
	 * 释放资源
	 */
	void release();
}
