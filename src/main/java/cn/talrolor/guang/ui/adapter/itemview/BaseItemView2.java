/*
 * Base for list row views that each own one inflated layout: the constructor inflates the layout
 * id a subclass returns, tags the root view with this object and hands the root to the subclass's
 * initViews to look up child views, after which the subclass's own bind method fills them from an
 * entity. It also offers shared helpers for image loading, typed view lookup and coloring matched
 * search ranges.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.search.SearchPostEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public abstract class BaseItemView2<T> {

    protected Activity activity;
    private View rootView;

    public BaseItemView2(Activity activity) {
        this.activity = activity;
        // getLayoutId and initViews run inside the superclass constructor, before any subclass
        // field initializer or constructor body, so a subclass field given an initializer would
        // overwrite what initViews stored.
        rootView = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        rootView.setTag(this);
        initViews(rootView);
    }

    public View getView() {
        return rootView;
    }

    public abstract int getLayoutId();

    public abstract void initViews(View view);

    public void loadImage(SimpleDraweeView simpleDraweeView, String url) {
        ImageLoader.loadImage(simpleDraweeView, url);
    }

    public <M> M findView(View view, int resId) {
        return (M) view.findViewById(resId);
    }

    public static SpannableStringBuilder highlight(SpannableStringBuilder sp, ArrayList<SearchPostEntity.HighLightMatchers> highLightMatchers) {
        try {
            if (highLightMatchers != null) {
                int length = highLightMatchers.size();
                for (int i = 0; i < length; i++) {
                    SearchPostEntity.HighLightMatchers matcher = highLightMatchers.get(i);
                    // Colors each matcher's range from matchStart up to but not including
                    // matchEnd, e.g. 2..5 on "abcdefg" colors "cde"; a range outside the text
                    // throws from setSpan, the catch keeps spans already set and the remaining
                    // matchers are skipped.
                    sp.setSpan(new ForegroundColorSpan(ActivityUtils.getColor(JcnBizApplication.getAppContext(), R.color.search_groups_item_pattern)),
                            matcher.matchStart,
                            matcher.matchEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sp;
    }

    public static SpannableStringBuilder highlight(String text, ArrayList<SearchPostEntity.HighLightMatchers> highLightMatchers) {
        SpannableStringBuilder sp = new SpannableStringBuilder(text);
        return highlight(sp, highLightMatchers);
    }
}
