/*
 * Declares a share channel that takes a ShareCallback and shares a web page, a local image path or
 * a mini program from an Activity; each share call returns an int.
 */
package cn.j.hers.business.share2;

import android.app.Activity;

import cn.j.hers.business.model.common.ShareInfoEntity;

public interface ShareHandler {

    void setCallback(ShareCallback callback);

    //网址分享
    int shareWebpage(Activity activity, String title, String desc, String targetUrl, String cover);

    //图片分享
    int shareImage(Activity activity, String path) throws Exception;

    //小程序分享
    int shareMiniProgram(Activity activity, String path, String title, String desc, String cover, ShareInfoEntity.WXMiniProgram wxMiniProgram);
}
