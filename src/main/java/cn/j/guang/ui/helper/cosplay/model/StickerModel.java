/*
 * Frame-sequence sticker data filled by Gson, with per-frame file paths built from resDir and
 * folderName.
 */
package cn.j.guang.ui.helper.cosplay.model;

/**
 * desc:各个贴纸序列帧对应属性
 */
public class StickerModel extends BaseModel {

    public static final String FILTER_PNG = "map.png";
    public int width;
    public int height;
    public int frames;
    public int frameDuration;
    public int looping;

    /** 距离屏幕顶部距离 */
    public int showTop = -1;
    public int leftIndex;
    public int rightIndex;
    public int[] alignIndexLst;
    public int scaleWidth;
    public int alignX;
    public int alignY;
    public int triggerType;

    private String nameExtension = "png";

    public String getNameExtension() {
        return nameExtension;
    }

    public void setNameExtension(String nameExtension) {
        this.nameExtension = nameExtension;
    }

    public String getStickerFilePath(int index) {
        // Uses the folderName field, not getFolderName(): resDir "/d", folderName "cat", index 7
        // and the default extension give "/d/cat/cat_007.png".
        return resDir + "/" + folderName + "/" + folderName + "_" + num2String(index) + "." + nameExtension;
    }

    public String getStickerFilePath(String suffix) {
        return resDir + "/" + folderName + "/" + folderName + "_" + suffix + "." + nameExtension;
    }

    public static String num2String(int index) {
        // Zero-pads to three digits: 7 gives "007", 42 gives "042", and 100 or more is left as is.
        return index < 10 ? ("00" + index) : (index < 100 ? ("0" + index) : (index + ""));
    }
}
