/*
 * Turns a ListView into a multi-block post editor whose rows come from a MultiPostAdapter, and
 * exposes it through the TextEditor interface for reading, loading and clearing text. Keyboard
 * changes arrive through adjustHeight. It fixes the list height once, pads the bottom with a
 * footer whose height is kept in footerHeight, and then schedules a delayed scroll that compares
 * the focused cursor row with getListViewBottom. Touches also pass through a GestureDetector,
 * which reports throttled up and down scroll directions to an optional listener. setAdapter must
 * be called with a MultiPostAdapter before any content or scroll method, because those methods
 * read the stored adapter.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.talrolor.guang.ui.adapter.MultiPostAdapter;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.presenter.post.view.TextEditor;

public class PostEditView extends ListView implements TextEditor {

    /**
     * Kept apart from ListView's own adapter so editor calls can use MultiPostAdapter methods; it
     * is assigned only by the setAdapter overload below.
     */
    private MultiPostAdapter adapter;
    private TextEditor.TextEditListener editListener;
    /**
     * List height captured on the first closing adjustHeight call; it stays 0 until then, and an
     * opening call leaves the footer alone while it is 0.
     */
    private int originalHeight;
    /**
     * Current footer height in pixels; getListViewBottom subtracts it so the strip taken by the
     * footer counts as hidden.
     */
    private int footerHeight;
    private View footerView;
    private GestureDetector gestureDetector = null;
    private PostEditView.ScrollDirectionListener scrollDirectionListener;
    private Context context;

    public PostEditView(Context context) {
        super(context);
        init(context);
    }

    public PostEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.footerView = createFooterView(context);
        this.gestureDetector = new GestureDetector(context, new PostEditView.ScrollGestureListener());
    }

    /**
     * The footer starts at zero height, so it takes no space until setFooterHeight grows it; it is
     * added during construction, before any adapter is attached.
     */
    private View createFooterView(Context context) {
        TextView footerView = new TextView(context);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        footerView.setLayoutParams(layoutParams);
        addFooterView(footerView);
        return footerView;
    }

    public void setFooterHeight(int newHeight) {
        this.footerHeight = newHeight;
        this.footerView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = footerView.getLayoutParams();
        layoutParams.height = newHeight;
        footerView.setLayoutParams(layoutParams);
    }

    /**
     * Non-positive heights are ignored. A closing call pins the list's layout height to newHeight
     * the first time only and collapses the footer. An opening call sets the footer to
     * originalHeight - newHeight, e.g. 1600 - 1000 = 600 px, so getListViewBottom treats the
     * bottom 600 px as hidden.
     */
    public void adjustHeight(int newHeight, boolean isOpening) {
        if (newHeight <= 0) {
            return;
        }
        if (!isOpening) {
            if (originalHeight == 0) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.height = newHeight;
                setLayoutParams(lp);
                originalHeight = newHeight;
            }
            setFooterHeight(0);
        } else {
            if (originalHeight > 0) {
                setFooterHeight(originalHeight - newHeight);
            }
        }
        this.adapter.setExtraBottomHeight(newHeight);
        if (isOpening) {
            // Runs the opened-keyboard scroll (dir 1) on the opening path, so the list only moves
            // down here to reveal the cursor.
            onKeyboardOpened();
        }
    }

    public void scrollToSelection() {
        if (this.adapter == null) {
            return;
        }
        setSelection(this.adapter.getFocusIndex());
    }

    public void scrollToSelectionAndCursor() {
        scrollToSelection();
        // 300 is the smooth-scroll duration; dir 0 lets the cursor check scroll in either
        // direction.
        scrollToCursor(300, 0);
    }

    public void onKeyboardOpened() {
        scrollToCursor(100, 1);
    }

    public void onKeyboardClosed() {
        scrollToCursor(100, 0);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the UI thread; the check runs 100 ms later. In window coordinates, the
     * cursor row bottom is the edit text's top plus its selection line top plus 10 dp padding and
     * a 24 dp margin. Example: a top of 800, a line top of 300 and 68 px of extras give 1168; with
     * a list bottom of 1000 the list scrolls by 168 over duration ms.
     */
    public void scrollToCursor(final int duration, final int dir) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText editText = adapter.getFocusedEditText();
                if (editText == null) {
                    return;
                }
                int edittextPaddingTop = ActivityUtils.dpToPx(context, 10f);
                int lastPostMargin = ActivityUtils.dpToPx(context, 24f);
                // 计算编辑框位置
                int rowTopPosition = DialogUtils.getSelectionLineTop(editText) + edittextPaddingTop;
                int[] location = new int[2];
                editText.getLocationInWindow(location);
                Logger.log("CurrentEditText", "top:" + location[1]);
                // 计算光标位置
                int rowBottomPosition = location[1] + rowTopPosition + lastPostMargin;
                int bottomDistance = rowBottomPosition - getListViewBottom();
                Logger.log("cursorDistance", bottomDistance + "");
                // A row ending 0 to 200 px above the visible bottom is left where it is.
                if (bottomDistance >= -200 && bottomDistance <= 0) {
                    return;
                }
                // A row more than 200 px above the bottom is only pulled back when dir is 0; the
                // negative distance then scrolls the list so the row ends at the bottom edge.
                if (bottomDistance < -200 && dir > 0) {
                    return;
                }
                smoothScrollBy(bottomDistance, duration);
            }
        }, 100);
    }

    public int getListViewBottom() {
        int[] location = new int[2];
        getLocationInWindow(location);
        Logger.log("PostEditView", "top:" + location[1]);
        int viewHeight = getHeight();
        // Window y of the list's bottom edge minus the footer, e.g. top 200, height 1400 and
        // footer 600 give 1000.
        return location[1] + viewHeight - this.footerHeight;
    }

    @Override
    public void setOnEditListener(TextEditor.TextEditListener editListener) {
        this.editListener = editListener;
    }

    @Override
    public void removeOnEditListener(TextEditor.TextEditListener editListener) {
        // Clears the listener whatever argument is passed.
        this.editListener = null;
    }

    public void submitContent() {
        if (this.editListener != null) {
            // The listener gets the draft trimmed, while getContent returns it untrimmed.
            this.editListener.onTextChanged(getContent().trim());
        }
    }

    @Override
    public String getContent() {
        return adapter.getDraftText();
    }

    @Override
    public void setContent(String text) {
        // Jumps to the adapter's focus index only when loadFromText returns true.
        if (adapter.loadFromText(text)) {
            scrollToSelection();
        }
    }

    @Override
    public void clearContent() {
        adapter.saveDrafts();
    }

    @Override
    public void clearText() {
        adapter.resetContent("", false);
    }

    /**
     * This overloads ListView.setAdapter(ListAdapter) rather than overriding it, so a call through
     * a ListAdapter-typed reference reaches the base method and leaves the adapter field null.
     */
    public void setAdapter(MultiPostAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored, so direction reporting never consumes the touch and
        // the list still scrolls normally.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    // 手势监听类
    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Time and sign of the last reported scroll, used to throttle notifications.
         */
        private long lastScrollTime = 0;
        private int lastDirection = 0;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            long timestamp = System.currentTimeMillis();
            float absY = Math.abs(distanceY);
            // 滚动距离在3到80之间才认为有效
            if (absY >= 3 && absY <= 80) {
                // distanceY is the previous y minus the current y, so a positive value means the
                // finger moved up and is reported as onScrollUp. Example: same-direction events at
                // 0, 200 and 350 ms report at 0 and 350, while a reversal at 210 ms would report
                // at once.
                int direction = distanceY > 0 ? 1 : -1;
                // 距上次通知超过300毫秒或方向改变时才通知
                if (timestamp - lastScrollTime > 300 || direction != lastDirection) {
                    lastScrollTime = timestamp;
                    lastDirection = direction;
                    if (scrollDirectionListener != null) {
                        if (direction > 0) {
                            scrollDirectionListener.onScrollUp();
                        } else {
                            scrollDirectionListener.onScrollDown();
                        }
                    }
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public interface ScrollDirectionListener {

        void onScrollUp();

        void onScrollDown();
    }

    public void setScrollDirectionListener(PostEditView.ScrollDirectionListener listener) {
        this.scrollDirectionListener = listener;
    }
}
