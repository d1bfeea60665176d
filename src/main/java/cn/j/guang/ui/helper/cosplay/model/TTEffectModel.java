/*
 * Effect timing and scale settings on top of the trigger type, plus two texture file names used by
 * the effect.
 */
package cn.j.guang.ui.helper.cosplay.model;

public class TTEffectModel extends TTBaseModel {
    /** 周期 */
    private int cycle;

    /** 特效峰值时间点（次数） */
    private int peakTime;

    /** 放大倍数 */
    private float magnification;

    public static final String OLD_FILM_PNG_1 = "line.png";
    public static final String OLD_FILM_PNG_2 = "noise.png";

    public int getCycle() {
        // A cycle of 0, the default when the JSON omits it, reads as 1, so the result is not zero;
        // other values, negatives included, pass through.
        return cycle == 0 ? 1 : cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getPeakTime() {
        return peakTime;
    }

    public void setPeakTime(int peakTime) {
        this.peakTime = peakTime;
    }

    public float getMagnification() {
        return magnification;
    }

    public void setMagnification(float magnification) {
        this.magnification = magnification;
    }
}
