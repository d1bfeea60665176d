/*
 * Callbacks for a click and a long click on a sticker view.
 */
package cn.j.hers.business.sticker;

import android.view.View;

public interface StickerViewListener {

    void onStickerClick(View view);

    void onStickerLongClick(View view);
}
