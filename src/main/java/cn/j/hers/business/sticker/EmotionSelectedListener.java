package cn.j.hers.business.sticker;

/**
 * Reports per pack whether it finished or failed, with a code and message.
 */
public interface EmotionSelectedListener {

    void onPackFinished(String packName);

    void onPackError(String packName, String code, String msg);

}
