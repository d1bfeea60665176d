package cn.j.hers.business.sticker;

/**
 * Told of a sticker chosen in the emotion panel (name, image uri, code to insert) and of a click
 * on a code.
 */
public interface EmotionSelectedListener {

    void onEmotionClick(String code);

    void onEmotionSelected(String name, String imageUrl, String code);

}
