/*
 * View callbacks that deliver a photo-task entity on success, or the Volley error on failure.
 */
package cn.j.hers.business.presenter.cosplay.view;

import cn.j.hers.business.model.cosplay.TakephotoEntity;

import com.android.volley.VolleyError;

public interface TakephotoView {

    /**
     *  拍照任务
     */
    void showTakephoto(TakephotoEntity entity);

    void showTakephotoError(VolleyError error);
}
