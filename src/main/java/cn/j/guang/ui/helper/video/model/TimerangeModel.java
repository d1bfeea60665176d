/*
 * Pairs an inserted audio track and its duration with the list of speed segments.
 */
package cn.j.guang.ui.helper.video.model;

import java.util.List;

public class TimerangeModel {

    /**
     * 插入音乐的时长
     */
    public long audioDuration;

    /**
     * 插入的音乐
     */
    public String audio;

    /**
     * 所有速度信息集合
     */
    public List<SpeedModel> speeds;
}
