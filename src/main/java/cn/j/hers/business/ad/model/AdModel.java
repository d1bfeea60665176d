package cn.j.hers.business.ad.model;

import android.view.View;

import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.ads.DeepLink;

import java.io.Serializable;

/**
 * The model is Serializable, so implementations need to keep their fields serializable or
 * transient.
 */
public interface AdModel extends Serializable {

    long getKey();

    void setKey(long key);

    void setExposed(boolean isExposed);

    boolean isExposed();

    /**
     * 获取Item类型
     *
     * @return item类型
     */
    String getType();

    /**
     * 获取类型名称
     *
     * @return item类型名称
     */
    String getTypeName();

    /**
     * 是否可以被下载
     *
     * @return 可否下载
     */
    boolean isApp();

    /**
     * 广告是否延时曝光回报
     */
    boolean isExposeDelay();

    String getTitle();

    String getClickUrl();

    View getAdView();

    /**
     * 广告曝光回报方法
     *
     * @param adContainer 广告容器,Item的根view
     */
    void onExpose(View adContainer);

    /**
     * 广告点击处理
     *
     * @param callback 点击事件处理回调接口
     */
    void onClick(View adContainer, AdClickCallback callback);

    /**
     * The handler picks one of these three actions depending on what the click url points to.
     */
    interface AdClickCallback {

        /**
         * 打开外部应用
         *
         * @param adContainer 广告容器
         * @param clickUrl    scheme
         */
        void openScheme(View adContainer, String clickUrl, AdConfig.Area adSeat);

        /**
         * 打开网页
         *
         * @param adContainer 广告容器
         * @param title       点击title
         * @param clickUrl    网页地址
         * @param deepLink    深度链接
         */
        void openWebView(View adContainer, String title, String clickUrl, DeepLink deepLink, AdConfig.Area adSeat);

        /**
         * 下载app
         *
         * @param adContainer 广告容器
         * @param downloadUrl app下载地址
         */
        void download(View adContainer, String downloadUrl);
    }

    /**
     * These are the type strings returned by getType. BaseAdModel lowercases the type before
     * matching against them, so they have to stay lowercase.
     */
    String TYPE_TOU_TIAO = "toutiao";//头条
    String TYPE_GDT = "gdt";//腾讯广点通
    String TYPE_GDT_R = "gdtr";//腾讯广点通
    String TYPE_BAIDU = "baidu";//百度
    String TYPE_WYYD = "youdao";//网易有道
    String TYPE_INMOBI = "inmobi";//Inmobi
    String TYPE_SHUNFEI = "shunfei";
    String TYPE_TAOBAO = "taobao";//淘宝
    String TYPE_DONGFENG = "dongfeng";
    String TYPE_DONGFENG_F = "dongfeng_f";
    String TYPE_JD = "jingdong";//京东
    String TYPE_HUINIU = "huiniu";//汇牛
    String TYPE_LIEBAO = "liebao";//猎豹
    String TYPE_ACELINK = "acelink";
    String TYPE_HERS = "own";//自营广告
    String TYPE_COMMON = "common";// 通用
}
