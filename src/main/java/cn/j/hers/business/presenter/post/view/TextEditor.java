/*
 * Abstracts a text input so presenters can read, set and clear its content and register listeners
 * that receive each text change.
 */
package cn.j.hers.business.presenter.post.view;

public interface TextEditor {

    interface TextEditListener {
        void onTextChanged(String content);
    }

    void setOnEditListener(TextEditListener listener);

    void removeOnEditListener(TextEditListener listener);

    void setContent(String content);

    String getContent();

    void clearText();

    void clearContent();
}
