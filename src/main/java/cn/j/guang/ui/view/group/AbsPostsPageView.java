/*
 * Defines the shared contract for one page of a group's post list: a LinearLayout base that holds
 * no state of its own and leaves every behaviour to subclasses, from scrolling and refreshing to
 * list updates, the its parameter, group detail delivery, ad loading and detach.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.j.hers.business.model.group.GroupDetailEntity;

/**
 * Abstract LinearLayout that implements GroupDetailView: one page of a group's post list, with the
 * calls that PostListActivity makes on its pages.
 */
public abstract class AbsPostsPageView extends LinearLayout implements GroupDetailView {

    /**
     * The three constructors mirror LinearLayout's, so a page can be built in code or inflated
     * from XML with or without a default style attribute.
     */
    public AbsPostsPageView(Context context) {
        super(context);
    }

    public AbsPostsPageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsPostsPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract boolean isLive();

    public abstract void scrollToTop();

    public abstract void refreshToTop();

    public abstract void notifyListChanged();

    public abstract void setItsParam(String its);

    public abstract void clearItsParam();

    public abstract void refresh();

    public abstract void onGroupDetail(GroupDetailEntity groupDetail);

    public abstract void loadAd(long slot);

    public abstract void onDetach();
}
