package cn.j.guang.ui.helper.cosplay.model;

/**
 * The "mattingHead" effect: a numbered frame sequence (folder_000.png, ...) with the place and
 * width of the head in it (0..1 of the image), into which the live face is cut.
 */
public class TTMattingHeadModel extends TTBaseModel {

    private int frames;
    private int frameDuration;
    private int cycle;
    private int looping;
    private float locX;
    private float locY;
    private float headWidth;

    public int getFrames() {
        return frames;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public int getCycle() {
        return cycle;
    }

    public boolean isLooping() {
        return looping == 1;
    }

    public float getLocX() {
        return locX;
    }

    public float getLocY() {
        return locY;
    }

    public float getHeadWidth() {
        return headWidth;
    }
}
