package cn.j.hers.business.presenter.post.view;

/**
 * Minimal editor abstraction so actions can read and write text without knowing the widget.
 */
public interface TextEditor {

    interface TextEditListener {
        void onTextChanged(String content);
    }

    void setOnEditListener(TextEditListener listener);

    /**
     * A second listener slot, so two parties can observe edits independently.
     */
    void setOnEditListener2(TextEditListener listener);

    void setContent(String content);

    String getContent();

    void requestFocus();

    void clearContent();
}
