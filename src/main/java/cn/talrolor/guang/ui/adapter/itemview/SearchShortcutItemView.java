/*
 * Row for a search shortcut: bind shows the shortcut text with matched ranges colored and loads
 * its icon.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.graphics.PointF;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.search.SearchPostEntity;
import cn.j.hers.business.model.search.SearchShortcutEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SearchShortcutItemView extends BaseItemView2<SearchShortcutEntity> {

    private SimpleDraweeView iconView;
    private TextView userNameText;

    public SearchShortcutItemView(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_shortcut;
    }

    @Override
    public void initViews(View view) {
        iconView = findView(view, R.id.iv_image);
        // Focus point (0.5, 0) is the horizontal center of the top edge, which the Fresco
        // hierarchy keeps in view when it crops the image around its focus point.
        PointF pointf = new PointF(0.5f, 0);
        iconView.getHierarchy().setActualImageFocusPoint(pointf);
        userNameText = findView(view, R.id.tv_user_name);
    }

    public void bind(SearchShortcutEntity entity) {
        userNameText.setText(getHighlightText(entity));
        loadImage(iconView, entity.iconUrl);
    }

    public SpannableStringBuilder getHighlightText(SearchShortcutEntity entity) {
        try {
            // Only the first highlighter's matchers apply; a null or empty list throws here and
            // the catch shows the text uncolored.
            ArrayList<SearchPostEntity.HighLightMatchers> highLightMatchers = entity.searchHighlighters.get(0).highlightMatchers;
            return highlight(entity.text, highLightMatchers);
        } catch (Exception e) {
            return new SpannableStringBuilder(entity.text);
        }
    }
}
