/*
 * View callbacks for an upload-backed result: the final entity, progress as a float, and a failure
 * message.
 */
package cn.j.hers.business.presenter.cosplay.view;

import cn.j.hers.business.model.cos.HuodongResultEntity;

public interface HuodongView {

    void showHuodongResult(HuodongResultEntity entity);

    void showProgress(float per);

    void showUploadFailed(String message);
}
