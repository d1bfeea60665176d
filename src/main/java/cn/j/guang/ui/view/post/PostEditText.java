/*
 * An editable post text field behind the TextEditor interface: once a listener is set, each text
 * change reports the trimmed text to it, and setContent replaces the text with emotion spans
 * applied, unless the text is unchanged or a paste is in progress.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;

import cn.j.guang.ui.emotion.view.EmotionSpans;
import cn.j.hers.business.presenter.post.view.TextEditor;

public class PostEditText extends BasePostEditText implements TextEditor {

    private TextEditListener listener;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Also fires for setText calls made by setContent and clearText.
            notifyContentChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public PostEditText(Context context) {
        this(context, null);
    }

    public PostEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor delegates here, so every instance turns on the base class's
        // clipboard monitor.
        setEnableClipbordMonitor(true);
    }

    @Override
    public void setOnEditListener(TextEditListener listener) {
        this.listener = listener;
        // Reporting starts only once a listener is set; removeOnEditListener detaches the watcher
        // whatever listener it is given.
        this.addTextChangedListener(textWatcher);
    }

    @Override
    public void removeOnEditListener(TextEditListener listener) {
        removeTextChangedListener(textWatcher);
        this.listener = null;
    }

    @Override
    public void clearContent() {
    }

    public void notifyContentChanged() {
        if (listener != null)
            listener.onTextChanged(getContent().trim());
    }

    @Override
    public String getContent() {
        Editable editable = getText();
        return editable != null ? editable.toString() : "";
    }

    @Override
    public void setContent(String content) {
        //内容是否变化
        final String currentText = getContent();
        // Equal text returns early: no setText, no change callback, and the cursor stays where it
        // is.
        if (currentText.equals(content)) {
            return;
        }
        // While isPasting is true, the incoming content is ignored.
        if (!isPasting()) {
            SpannableStringBuilder emotionBuilder = new SpannableStringBuilder(content);
            setText(EmotionSpans.applyEmotionSpansInRange(emotionBuilder, 0, emotionBuilder.length()));
            setSelection(content.length());
        }
    }

    @Override
    public void clearText() {
        setText("");
    }
}
