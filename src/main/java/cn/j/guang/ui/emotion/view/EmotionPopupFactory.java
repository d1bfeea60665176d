/*
 * Builds the content view for the preview popup that StickerGridView shows over a long-pressed
 * sticker. createItemView stacks the tile's image above its label in a centred vertical
 * LinearLayout. That layout gets the background resource stored in the EmotionPopItem base class.
 * The item width and height passed to the constructor are read back by the grid, which uses them
 * to size the popup in dp.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.j.hers.business.sticker.StickerUtils;
import cn.j.hers.business.sticker2.BaseTile;
import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * @annotation 表情弹窗内容的布局工厂
 **/
public class EmotionPopupFactory extends EmotionPopItem {

    public EmotionPopupFactory() {
    }

    /**
     * backgroundRes is applied to the popup root in createItemView. itemWidth and itemHeight are
     * only used by the grid through getItemWidth and getItemHeight.
     */
    public EmotionPopupFactory(float itemWidth, float itemHeight, int backgroundRes) {
        super(itemWidth, itemHeight, backgroundRes);
    }

    /**
     * 自定义PopupWindow中显示的View内容
     */
    @Override
    public ViewGroup createItemView(Context context, BaseTile info) {
        // Callers get null rather than an empty layout when the tile, the context or the tile's
        // bracketed name is missing.
        if (info == null || context == null || (android.text.TextUtils.isEmpty(info.getBracketedName()))) {
            return null;
        }
        Resources resources = context.getResources();
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        LayoutParams rootParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootParams);

        SimpleDraweeView imageView = new SimpleDraweeView(context);
        // The plain hierarchy is set before loadImage, so the request is shown through that
        // hierarchy.
        imageView.setHierarchy(ImageLoader.buildPlainHierarchy(context));
        ImageLoader.loadImage(imageView, info.uri(), true);
        // getDimension returns pixels as a float, and the cast truncates them. For example, 47.5
        // becomes 47.
        int size = (int) resources.getDimension(R.dimen.expression_pop_emoji_size);
        LayoutParams params = new LayoutParams(size, size);
        imageView.setLayoutParams(params);
        // The background goes on the root, so it frames both the image and the text below it.
        rootLayout.setBackgroundResource(backgroundRes);
        rootLayout.addView(imageView);

        TextView textView = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        // The label sits under the image because children of a vertical LinearLayout stack in the
        // order they are added.
        textView.setText(info.label());
        textView.setTextSize(14);
        textView.setTextColor(StickerUtils.getColor(context, R.color.emotion_pop_font_color));
        rootLayout.addView(textView);
        return rootLayout;
    }

}
