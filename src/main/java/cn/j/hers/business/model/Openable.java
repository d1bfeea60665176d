/*
 * Contract for things the app can open: implementers give an open type, URL and title, and the
 * OTYPE constants are the open-type values that callers compare against getOpenType.
 */
package cn.j.hers.business.model;

/**
 * 可以被打开的应用
 *
 */

public interface Openable {
    String OTYPE_APP = "App";
    String OTYPE_MENG_CAMERA = "MengCamera";
    String OTYPE_MENG_DRESSING = "MengDressing";
    String OTYPE_FACE = "Change";// 妆扮换脸
    String OTYPE_WEB = "";
    String OTYPE_ARCAMERA = "ArCamera";// 用于跳转到首页AR拍摄
    String OTYPE_VIDEO_FACE = "VideoFace";// 视频换脸（首页视频拍摄）
    String OTYPE_VIDEO_LOCAL = "VideoLocalChoose";// 从本地选择视频并裁剪
    String OTYPE_SCHEME = "Schema";// 用于跳转到SchemeActivity
    String OTYPE_ALBUM = "Album";// 首页打开相册选择图片
    String OTYPE_TAOBAO = "";

    String OTYPE_DYNAMIC_PASTER = "DynamicPaster";// 打开首页AR拍摄，使用SessionData中图片
    String OTYPE_VIDEO_CHANGE = "VideoChange";// 视频点亮

    /**
     * Callers compare this against the OTYPE constants to pick the action.
     */
    String getOpenType();

    String getUrl();

    String getTitle();
}
