/*
 * A footer view for pull-to-refresh lists that inflates common_pullrefresh_footerview into itself
 * and switches between four child areas: a date row, a click-to-add-more text, a no-more-data text
 * and an empty-data layout with an icon and a text. applyState picks which area is visible from a
 * state number, and setFooterState does the same with the default no-more-data text. Taps on the
 * add-more text go to the FooterEventListener set through setOnFooterEventListener.
 */
package cn.jalrevik.guang.ui.activity.main;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.j.guang.R;

/**
 * 列表底部视图
 */
public class CommonPullRefreshFooterView extends LinearLayout {
    private LinearLayout dateLayout;

    private TextView noMoreText, addMoreText;

    private LinearLayout emptyLayout;

    private FooterEventListener eventListener;

    public CommonPullRefreshFooterView(Context context, AttributeSet attrs) {
        // attrs is passed to the superclass, so XML attributes on this view are applied.
        super(context, attrs);
        initView(context);
    }

    public CommonPullRefreshFooterView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // With this view as the root, the layout's children are attached directly to this
        // LinearLayout, so the returned view is this.
        View view = LayoutInflater.from(context).inflate(R.layout.common_pullrefresh_footerview, this);
        dateLayout = view.findViewById(R.id.layout_refresh_date);
        noMoreText = view.findViewById(R.id.layout_refresh_no_more);
        noMoreText.setText("已无更多数据");
        emptyLayout = view.findViewById(R.id.common_footer_empty_view);
        addMoreText = view.findViewById(R.id.layout_refresh_click_to_add_more);
        // The clickListener field initializer has already run by now, because field initializers
        // run before the rest of the constructor body.
        addMoreText.setOnClickListener(clickListener);
    }

    public void setDefaultEmptyImageRes(int emptyImage) {
        // Resource ids of 0 or less are ignored, so the current icon stays.
        if (null != emptyLayout && emptyImage > 0) {
            ImageView emptyImageView = emptyLayout.findViewById(R.id.common_footer_empty_icon);
            emptyImageView.setImageResource(emptyImage);
        }
    }

    public void setDefaultEmptyTxtRes(@Nullable String emptyText) {
        // Passing a color of 0 leaves the text color unchanged.
        setEmptyViewText(emptyText, 0);
    }

    /**
     * 设置空数据提示样式
     */
    public void setEmptyViewText(@Nullable String emptyText, int emptyColor) {
        TextView emptyTextView = emptyLayout.findViewById(R.id.common_footer_empty_txt);
        // A null or empty string keeps the text that is already shown.
        if (!TextUtils.isEmpty(emptyText)) {
            emptyTextView.setText(emptyText);
        }
        // Any non-zero color value is applied; 0 keeps the current color.
        if (emptyColor != 0)
            emptyTextView.setTextColor(emptyColor);
    }

    /**
     * 设置列表底部样式
     */
    public void setFooterState(int state) {
        String emptyStr = "已无更多数据";
        applyState(state, emptyStr);
    }

    /**
     * 设置列表底部样式
     */
    public void applyState(int state, String emptyStr) {
        // Each case sets all four areas, so the result does not depend on the previous state; a
        // number outside 0 to 4 changes nothing.
        switch (state) {
            case 0:
                // 显示日期
                dateLayout.setVisibility(VISIBLE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                emptyLayout.setVisibility(GONE);
                break;
            case 1:
                // 显示点击继续添加
                dateLayout.setVisibility(GONE);
                addMoreText.setVisibility(VISIBLE);
                noMoreText.setVisibility(GONE);
                emptyLayout.setVisibility(GONE);
                break;
            case 2:
                // 显示无更多数据
                dateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                emptyLayout.setVisibility(GONE);
                noMoreText.setVisibility(VISIBLE);
                // An empty string keeps the previous no-more text, which starts as the one set in
                // initView.
                if (!TextUtils.isEmpty(emptyStr)) {
                    noMoreText.setText(emptyStr);
                }
                break;
            case 3:
                // 显示空数据
                dateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                emptyLayout.setVisibility(VISIBLE);
                // State 3 also passes emptyStr on as the empty-layout text; an empty string keeps
                // the current text.
                setDefaultEmptyTxtRes(emptyStr);
                break;
            case 4:
                // 全部隐藏
                dateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                emptyLayout.setVisibility(GONE);
                break;
        }
    }

    /**
     * 底部交互事件回调监听
     */
    public interface FooterEventListener {
        /**
         * 点击继续添加回调
         */
        void onAddMoreClick();
    }

    /**
     * 设置点击事件监听
     */
    public void setOnFooterEventListener(FooterEventListener listener) {
        // Replaces any earlier listener; passing null stops taps from being forwarded.
        this.eventListener = listener;
    }

    /**
     * A tap before any listener is registered is ignored by the null check.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (null != eventListener) {
                eventListener.onAddMoreClick();
            }
        }
    };

}
