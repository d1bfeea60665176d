/*
 * Narrows the inherited send flow's content check to media. validateContent calls the view with
 * action 9 and returns true when the post has neither image paths nor a video; otherwise it
 * returns false.
 */
package cn.j.hers.business.presenter.post;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.view.PostActionView;

import java.util.List;

public class PostPresenter extends PostSendPresenter {

    public PostPresenter(PostActionView imp) {
        super(imp);
    }

    @Override
    public boolean validateContent() {
        List<String> imgs = post.imagePaths;
        VideoEntity videoEntity = post.videoEntity;
        if (ListUtils.isEmpty(imgs) && videoEntity == null) {
            view.onActionWithText(9, "");
            return true;
        }
        return false;
    }
}
