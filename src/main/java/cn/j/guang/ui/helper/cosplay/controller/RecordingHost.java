package cn.j.guang.ui.helper.cosplay.controller;

/**
 * 录制控制器接口
 */
public interface RecordingHost extends PreviewHost {
	/**
	 * 设置输出视频路径.
	 */
	void setOutputPath(String path);

	/**
	 * 设置输入音频路径.
	 */
	void setAudioPath(String path);
}
