/*
 * A two-tab bar, hot (0) and follow (1), with an indicator view that slides under the checked tab.
 * Every tab change runs through selectTab, which animates the indicator, stores currentTab, checks
 * the matching RadioButton and notifies the listener only when scroll is true. Checking a button
 * fires the RadioGroup listener, which calls selectTab again, and the early return for an
 * unchanged tab ends that loop.
 */
package cn.j.guang.ui.view.stream;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.j.guang.R;

public class StreamTabView extends RelativeLayout {
    private View                                            indicatorView;
    private float[]                                         tabWidths;
    private RadioGroup                                      tabGroup;
    private RadioButton                                     hotTab;
    private RadioButton                                     followTab;
    private int                                             currentTab;
    private OnTabChangedListener                            tabListener;

    public StreamTabView(Context context) {
        super(context);
    }

    public StreamTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void bindViews() {
        indicatorView = findViewById(R.id.tab_indicator);
        tabGroup = (RadioGroup) findViewById(R.id.stream_tab_rg);
        hotTab = (RadioButton) findViewById(R.id.stream_tab_hot);
        followTab = (RadioButton) findViewById(R.id.stream_tab_follow);
        tabGroup.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * User taps reach the listener through here. Changes made by setCurrentTab also pass through,
     * but they return early because currentTab is already updated.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.stream_tab_hot:
                    selectTab(0, true);
                    break;
                case R.id.stream_tab_follow:
                    selectTab(1, true);
                    break;
            }
        }
    };

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Switches tabs without notifying the listener; since currentTab starts at 0, setting 0 before
     * any change does nothing.
     */
    public void setCurrentTab(int tab) {
        selectTab(tab, false);
    }

    public void selectTab(int tab, boolean scroll) {
        if (currentTab == tab) {
            return;
        }
        animateIndicator(currentTab, tab);
        // This must happen before setChecked, whose callback re-enters selectTab and has to hit
        // the early return.
        currentTab = tab;
        if (tab == 1) {
            followTab.setChecked(true);
        } else {
            hotTab.setChecked(true);
        }
        if (scroll && tabListener != null) {
            tabListener.onTabSelected(tab);
        }
    }

    /**
     * Sizes the indicator to the hot tab's width. While that tab has zero width, tabWidths stays
     * null and the next animation tries again.
     */
    private void updateIndicatorWidth() {
        int w1 = hotTab.getWidth();
        int w2 = followTab.getWidth();
        if (w1 == 0) {
            return;
        }
        tabWidths = new float[2];
        tabWidths[0] = w1;
        tabWidths[1] = w2;
        ViewGroup.LayoutParams lp = indicatorView.getLayoutParams();
        lp.width = (int) tabWidths[0];
        indicatorView.setLayoutParams(lp);
    }

    /**
     * translationX is an offset from the indicator's laid-out spot under the hot tab. Tab 0 brings
     * it back to 0, and tab 1 shifts it by the gap between the tabs' x, so tabs at 0 and 180 give
     * 180; any other index goes to 0.
     */
    private void animateIndicator(int from, int to) {
        if (null == tabWidths) {
            updateIndicatorWidth();
        }
        float moveTo = 0.0f;
        switch (to) {
            case 0:
                moveTo = 0.0f;
                break;
            case 1:
                moveTo = followTab.getX() - hotTab.getX();
                break;
        }
        PropertyValuesHolder animatorX = PropertyValuesHolder.ofFloat("translationX", moveTo);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(indicatorView, animatorX);
        objectAnimator.setDuration(200);
        objectAnimator.start();
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.tabListener = listener;
    }

    public static interface OnTabChangedListener {
        public void onTabSelected(int tab);
    }

}
