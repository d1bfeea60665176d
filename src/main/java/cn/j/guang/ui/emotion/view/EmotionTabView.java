/*
 * A tab view for the emotion panel that inflates its own layout and shows one icon. The icon comes
 * from a remote URL when one is given, or otherwise from a drawable resource id.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * @annotation 表情Tab
 **/
public class EmotionTabView extends RelativeLayout {

    /**
     * This default stays in place for tabs built from a URL. If that URL is empty, the tab falls
     * back to this icon.
     */
    private int iconRes = R.drawable.ic_emotion_tab_add;

    private String iconUrl;

    private SimpleDraweeView iconView;

    /**
     * Returns iconRes even for URL-based tabs, where it is still the default value.
     */
    public int getmIconSrc() {
        return iconRes;
    }

    public EmotionTabView(Context context, int iconSrc) {
        super(context);
        this.iconRes = iconSrc;
        initView(context);
    }

    public EmotionTabView(Context context, String iconUrl) {
        super(context);
        this.iconUrl = iconUrl;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, and it must contain a SimpleDraweeView with id
        // ivIcon.
        mInflater.inflate(R.layout.emotion_tab, this);
        iconView = (SimpleDraweeView) findViewById(R.id.ivIcon);
        ImageLoader.loadImage(iconView, TextUtils.isEmpty(iconUrl) ? "res://" + context.getPackageName()
                + "/" + iconRes : iconUrl);
    }
}
