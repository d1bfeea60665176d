/*
 * Shows a reply tab bar with an "all" tab and an "owner" tab inside a RadioGroup, an animated
 * indicator under the selected tab, sort-order and votes-filter toggles, and an audio bar that
 * starts hidden. Tab changes flow from the group's checked listener into selectTab, which moves
 * the indicator, updates currentTab and, when asked, tells the TabChangeListener. The two toggles
 * never change their own state. A click restores the stored desc or filterVotes value and reports
 * the opposite value, so the owner must call setDesc or setFilterVotes to make a change stick.
 * Indicator widths are measured lazily from the laid-out tabs.
 */
package cn.j.guang.ui.view.post;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.hers.business.util.EventReporter;

public class PostReplyTabView extends LinearLayout implements View.OnClickListener {
    private View rootView;
    private View tabIndicator;
    private RadioGroup tabGroup;
    private CheckableText allTab;
    private CheckableText ownerTab;
    private RadioButton descButton;
    private RadioButton votesButton;

    // 底部语音部分
    private LinearLayout audioActionBar;
    private AudioPlayButton playButton;
    private ProgressBar progressBar;
    private TextView timeText;
    private String audioTime;

    /**
     * Measured widths of the all and owner tabs, indexed by tab index; null until the all tab has
     * a non-zero width.
     */
    private float[] tabWidths;
    /**
     * Starts at 0, the all tab, so selecting tab 0 before any other change does nothing.
     */
    private int currentTab;
    /**
     * Together with filterVotes, the last values pushed in through the setters; the toggle click
     * handlers reset the buttons to these.
     */
    private boolean desc;
    private boolean filterVotes;
    private TabChangeListener tabListener;

    public PostReplyTabView(Context context) {
        super(context);
        initViews();
    }

    public PostReplyTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.post_detail_reply_tab, this);
        tabIndicator = rootView.findViewById(R.id.tab_indicator);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.post_detail_reply_tab_rg);
        allTab = (CheckableText) rootView.findViewById(R.id.post_detail_reply_tab_all);
        ownerTab = (CheckableText) rootView.findViewById(R.id.post_detail_reply_tab_owner);
        descButton = (RadioButton) rootView.findViewById(R.id.post_detail_reply_tab_desc);
        votesButton = (RadioButton) rootView.findViewById(R.id.post_detail_reply_tab_votes);

        audioActionBar = (LinearLayout) rootView.findViewById(R.id.audio_action_bar);
        playButton = (AudioPlayButton) rootView.findViewById(R.id.audio_action_bar_play_btn);
        progressBar = (ProgressBar) rootView.findViewById(R.id.audio_action_bar_pb);
        timeText = (TextView) rootView.findViewById(R.id.audio_action_bar_time);

        tabGroup.setOnCheckedChangeListener(checkedListener);
        descButton.setOnClickListener(descClickListener);
        votesButton.setOnClickListener(votesClickListener);
        // Giving the root a click listener makes it clickable, so taps on empty parts of the bar
        // are consumed by it.
        rootView.setOnClickListener(this);

        // 默认隐藏语音条
        setAudioActionBarVisibility(View.GONE);
    }

    // 隐藏作者Tab
    public void hideOwnerTab() {
        ownerTab.setVisibility(View.GONE);
    }

    public void setDescSort(boolean desc) {
        setDesc(desc);
    }

    @Override
    public void onClick(View view) {
        // 仅拦截点击，不做处理
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        selectTab(currentTab, false);
    }

    /**
     * Returns early when tabIndex is already current. currentTab is updated before the tab is
     * checked, so if checking re-enters through the group's listener, that nested call stops at
     * this test. Any index other than 1 checks the all tab, and only a notifying call reaches
     * tabListener, so setCurrentTab changes the view without a callback.
     */
    public void selectTab(int tabIndex, boolean notifyListener) {
        if (currentTab == tabIndex) {
            return;
        }
        animateIndicator(currentTab, tabIndex);
        currentTab = tabIndex;
        if (tabIndex == 1) {
            ownerTab.setChecked(true);
        } else {
            allTab.setChecked(true);
        }
        if (notifyListener && tabListener != null) {
            tabListener.onTabSelected(tabIndex);
        }
    }

    /**
     * A zero all-tab width means layout has not run yet, so nothing is stored and the next
     * animation tries again. The indicator is sized to the all tab so that scaleX 1 matches tab 0.
     */
    private void initTabWidths() {
        int allW = allTab.getWidth();
        int ownerW = ownerTab.getWidth();
        if (allW == 0) {
            return;
        }
        tabWidths = new float[2];
        tabWidths[0] = allW;
        tabWidths[1] = ownerW;
        ViewGroup.LayoutParams lay = tabIndicator.getLayoutParams();
        lay.width = allW;
        tabIndicator.setLayoutParams(lay);
    }

    private void animateIndicator(int from, int to) {
        // If the tabs are still unmeasured, tabWidths stays null and the indicator is not moved.
        if (tabWidths == null) {
            initTabWidths();
            if (tabWidths == null) {
                return;
            }
        }

        // These defaults give tab 0 no translation and full width; any index other than 1 animates
        // back to them.
        float scaleX = 1;
        float trans = 0;
        switch (to) {
            // 0 is default: trans = 0, scaleX = 1
            case 1:
                int margins = ActivityUtils.dpToPx(getContext(), 10f);
                // Scaling pivots on the view's center by default, and the (w1 - w0)/2 term makes
                // up for it so the scaled left edge lands w0 + 10 dp from its laid-out spot.
                // Example: w0 200, w1 100 and 10 dp = 20 px give trans 170 and scaleX 0.5, with
                // the left edge at 170 + 50 = 220.
                trans = tabWidths[0] + margins + (tabWidths[1] - tabWidths[0]) / 2;
                scaleX = tabWidths[to] / tabWidths[0];
                break;
        }

        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationX", trans);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", scaleX);
        ObjectAnimator.ofPropertyValuesHolder(tabIndicator, pvh, pvhScaleX).setDuration(200).start();
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
        descButton.setChecked(desc);
    }

    public void setFilterVotes(boolean filter) {
        filterVotes = filter;
        votesButton.setChecked(filter);
        // Setting a filter value also reveals the votes button.
        votesButton.setVisibility(View.VISIBLE);
    }

    public void bindAudio(String audioTime, final AudioPlayButton.AudioActionListener actionListener) {
        this.audioTime = audioTime;
        timeText.setText(this.audioTime);
        playButton.setOnAudioActionListener(actionListener);
    }

    public void setAudioActionBarVisibility(int visible) {
        audioActionBar.setVisibility(visible);
    }

    public void setAudioPlayButton(boolean isPlaying) {
        if (playButton != null) {
            if (isPlaying) {
                // State 1 is sent when playing and 0 otherwise; no other values are used.
                playButton.setState(1);
            } else {
                playButton.setState(0);
            }
        }
    }

    public void setAudioProgress(float progress) {
        if (progressBar != null) {
            // The fraction is scaled by 100 and truncated, e.g. 0.456 becomes 45.
            int certainProgress = (int) (progress * 100);
            progressBar.setProgress(certainProgress);
        }
    }

    public void setOnTabChangedListener(TabChangeListener listener) {
        this.tabListener = listener;
    }

    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.post_detail_reply_tab_all: {
                    selectTab(0, true);
                }
                break;
                case R.id.post_detail_reply_tab_owner: {
                    selectTab(1, true);
                    // Checking the owner tab also records an analytics event each time the group
                    // reports it, even when selectTab returns early.
                    EventReporter.reportEventType(JcnApplication.getAppContext(), "post_author_only", "page");
                }
                break;
            }
        }
    };

    private OnClickListener votesClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click may already have checked the button, so it is reset to the stored
            // filterVotes and the listener is only asked for the opposite value.
            votesButton.setChecked(filterVotes);
            if (tabListener != null) {
                tabListener.onVotesFilterChanged(!filterVotes);
            }
        }
    };

    private OnClickListener descClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            descButton.setChecked(desc);
            if (tabListener != null) {
                tabListener.onSortChanged(!desc);
            }
            // The event is reported only for a request to switch to descending order, that is,
            // when desc is still false.
            if (!desc) {
                EventReporter.reportEventType(JcnApplication.getAppContext(), "post_sort_descend", "page");
            }
        }
    };

    /**
     * Gets tab index 0 or 1 from selectTab, and requested but not yet applied sort and filter
     * values from the toggle clicks.
     */
    public interface TabChangeListener {

        void onTabSelected(int tabIndex);

        void onSortChanged(boolean isDesc);

        void onVotesFilterChanged(boolean isOn);
    }
}
