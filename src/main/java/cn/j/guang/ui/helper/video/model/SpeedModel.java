/*
 * Holds one speed segment: a multiple of the base speed that applies between startTime and
 * endTime, and checkRang counts both ends as inside.
 */
package cn.j.guang.ui.helper.video.model;

public class SpeedModel {
    /**
     * 在指定duration下，该速度的开始时间
     */
    public long startTime;

    /**
     * 在指定duration下，该速度的结束时间
     */
    public long endTime;

    /**
     * 对基础速度的倍数
     */
    public float multiple;

    /**
     * 检查给定时间是否处于当前时间范围内
     */
    public boolean checkRang(long currentTime) {
        return currentTime >= startTime && currentTime <= endTime;
    }
}
