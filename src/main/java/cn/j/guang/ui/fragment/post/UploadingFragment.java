/*
 * Overlay for a post being uploaded, built from two child fragments: one shows the image and its
 * progress, the other shows tips. It starts hidden, and refreshVisibility shows it only while a
 * post is set, with the tips shown only for posts that carry a video.
 */
package cn.j.guang.ui.fragment.post;

import android.view.View;

import cn.j.guang.R;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.hers.business.model.post.SnsPostEntity;

public class UploadingFragment extends BaseFragment {
    private SnsPostEntity postEntity;

    private UploadingImgFragment imgFragment;
    private UploadingTipFragment tipFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.uploadingfragment;
    }

    @Override
    protected void initView(View view) {
        // Both children are looked up here, so the setters below work only after initView.
        imgFragment = (UploadingImgFragment) getChildFragmentManager().findFragmentById(R.id.uploading_img_fragment);
        tipFragment = (UploadingTipFragment) getChildFragmentManager().findFragmentById(R.id.uploading_tip_fragment);

        // 屏蔽下层的点击事件
        view.findViewById(R.id.uploadlayout).setOnClickListener(null);
        setRootVisibility(View.GONE);
        super.initView(view);
    }

    public void setImgListener(UploadingImgFragment.CancelCallback callback) {
        imgFragment.setCallback(callback);
    }

    public void setImage(String imagePath) {
        imgFragment.setTip(imagePath);
    }

    public void setProgress(float progress) {
        imgFragment.setProgress(progress);
    }

    public SnsPostEntity getPostEntity() {
        return postEntity;
    }

    public void setPostEntity(SnsPostEntity postEntity) {
        this.postEntity = postEntity;
    }

    public void refreshVisibility() {
        // Call after setPostEntity. A null post hides the whole overlay, while the child views
        // keep their last state.
        if (postEntity == null) {
            setRootVisibility(View.GONE);
            return;
        }

        setRootVisibility(View.VISIBLE);
        imgFragment.setRootVisibility(View.VISIBLE);
        if (postEntity.videoEntity != null) {
            tipFragment.setRootVisibility(View.VISIBLE);
            // Tips are shown or loaded again on every refresh of a video post.
            tipFragment.showOrLoadTips();
        } else {
            tipFragment.setRootVisibility(View.GONE);
        }
    }

}
