/*
 * Extends the post editor to compare the cursor's line before and after each edit and tell a
 * listener whether it moved to a later or an earlier line.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import cn.jalrevik.guang.utils.DialogUtils;

/**
 * 光标所在行变化时通知监听器的{@link BasePostEditText}
 */
public class MultiPostEditText extends BasePostEditText implements PostEditText2 {
    private OnCursorLineChangedListener cursorLineListener;
    /**
     * Cursor line captured in beforeTextChanged and compared in afterTextChanged.
     */
    private int lineCount;

    public MultiPostEditText(Context context) {
        this(context, null);
    }

    public MultiPostEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clipboard monitoring is turned on for every instance.
        setEnableClipbordMonitor(true);
    }

    public void setOnCursorLineChangedListener(OnCursorLineChangedListener listener) {
        this.cursorLineListener = listener;
        // The watcher is added here, not in the constructor, so no line tracking happens until a
        // listener is set.
        addTextChangedListener(lineCountWatcher);
    }

    private TextWatcher lineCountWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            int newLine = DialogUtils.getSelectionLine(MultiPostEditText.this);
            if (newLine > lineCount) {
                if (cursorLineListener != null) {
                    cursorLineListener.onLineAdded();
                }
            } else if (newLine < lineCount) {
                if (cursorLineListener != null) {
                    cursorLineListener.onLineRemoved();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lineCount = DialogUtils.getSelectionLine(MultiPostEditText.this);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    public static interface OnCursorLineChangedListener {
        void onLineAdded();

        void onLineRemoved();
    }

}
