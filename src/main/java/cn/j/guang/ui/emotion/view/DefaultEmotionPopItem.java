/*
 * Builds the default emotion preview panel: a centered, wrap-content LinearLayout holding one
 * square SimpleDraweeView that loads the tile's image through ImageLoader. It uses the background
 * resource inherited from EmotionPopItem, which keeps its default value because this class only
 * uses the no-argument constructor.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.sticker2.BaseTile;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 默认的表情预览面板的实现类。
 */
public class DefaultEmotionPopItem extends EmotionPopItem {


    @Override
    ViewGroup createItemView(Context context, BaseTile item) {
        // Returns null instead of a panel when the tile, the context or the tile's name is
        // missing, so callers must cope with a null view.
        if (item == null || context == null || TextUtils.isEmpty(item.getName())) {
            return null;
        }
        Resources resources = context.getResources();
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER);

        SimpleDraweeView view = new SimpleDraweeView(context);
        view.setHierarchy(ImageLoader.buildDefaultHierarchy(context));
        ImageLoader.loadImage(view, item.uri(), true);
        // getDimension returns pixels as a float, which is cut to an int and used for both sides
        // so the image stays square.
        int pSize = (int) resources.getDimension(R.dimen.expression_pop_img_size);
        view.setLayoutParams(new LinearLayout.LayoutParams(pSize, pSize));
        linearLayout.setBackgroundResource(backgroundRes);
        linearLayout.addView(view);
        return linearLayout;
    }

}
