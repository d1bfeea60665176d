/*
 * Contract between a post action presenter and its hosting screen: callbacks report a click, a
 * changed value or count, text results, a post result with its JSON, cancellation and a golden
 * egg, while getters expose the post type, editor, post and context.
 */
package cn.j.hers.business.presenter.post.view;

import android.content.Context;

import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;

import org.json.JSONObject;

public interface PostActionView {

    void onActionClicked(int actionFlag);

    void onActionValueChanged(int actionFlag, float value, String message);

    void onActionCountChanged(int actionFlag, int value, String message);

    void onActionWithText(int actionFlag, String text);

    void onActionWithPost(int actonFlag, String text, SnsPostEntity post, JSONObject json);

    void showGoldenEgg(GoldenEgg goldenEgg);

    void onActionCancelled(int actionFlag);

    int getPostType();

    TextEditor getTextEditor();

    SnsPostEntity getPost();

    void refreshPost();

    Context getContext();
}
