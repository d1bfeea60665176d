package cn.j.hers.business.ad.model;

import android.graphics.Bitmap;
import android.view.View;

public interface SplashAdModel extends AdModel {

    Bitmap getDrawable();

    /**
     * 获取图片链接
     *
     * @return 图片链接
     */
    String getMainImgUrl();

    /**
     * 获取视频链接
     *
     * @return 视频链接
     */
    String getVideoUrl();

    /**
     * 获取图片的显示时间 单位 毫秒
     *
     * @return 图片显示时间
     */
    long getShowMillis();

    /**
     * 获取实际的广告类型
     */
    int getBizType();

    void destroy();

    void onSkip(View adContainer);

    /**
     * The callback is stored on the model and used when a click is handled.
     */
    void setAdClickCallback(AdClickCallback callback);
}
