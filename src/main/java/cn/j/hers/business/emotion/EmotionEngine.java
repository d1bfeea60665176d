/*
 * Single-instance enum whose refresh hands the work to StickerManager's reload.
 */
package cn.j.hers.business.emotion;

import cn.j.hers.business.sticker.StickerManager;

/**
 * Keeps the emotion (sticker) index that the panels and the text spans read up to date.
 */
public enum EmotionEngine {
    INSTANCE;

    /**
     * Re-indexes the sticker packs; reason tells who asked (1 after a post was sent).
     */
    public void refresh(int reason) {
        StickerManager.getInstance().reload();
    }
}
