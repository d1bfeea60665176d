/*
 * Callback contract for handing a view either an image path alone, or a path together with its
 * bitmap and the face-change parameters that go with it.
 */
package cn.j.hers.business.presenter.cosplay.view;

import android.graphics.Bitmap;

import cn.j.hers.business.presenter.dressing.FaceChangePresenter;

public interface CosplayPhotoView {

    /**
     *  显示图片
     */
    void showImage(String path);

    /**
     *  显示图片和相关信息
     */
    void showImageWithBitmap(String path, Bitmap bitmap, FaceChangePresenter.FaceChangeParams params);
}
