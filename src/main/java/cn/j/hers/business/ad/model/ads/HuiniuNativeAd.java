/*
 * Holds one Huiniu ad whose public fields are filled from outside. The model maps them to the
 * native-ad getters and fires Huiniu's monitoring URLs through the provider. setTemplate and
 * setService must be called before rendering, because the template defaults to 0 and the service
 * is used without a null check on expose and click. Clicks fire every click monitor and then open
 * the landing page.
 */
package cn.j.hers.business.ad.model.ads;

import android.text.TextUtils;
import android.view.View;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.adapters.HuiniuAdProvider;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.util.UrlSigner;

import java.util.List;

/**
 * 汇牛原生广告
 *
 *
 */
public class HuiniuNativeAd extends BaseAdModel implements NativeAdModel {
    public String icon_title;//后面text前面小图文字
    public String title;                            //广告标题
    public String from;                             //来源
    public String icon;                             //图标
    public List<String> srcUrls;                    //图片地址
    public String down_url;                         //下载地址
    public int target_type;                         //目标类型 1下载
    public List<String> monitorUrl;                 //监测曝光
    public List<String> clickUrl;                   //监测点击
    public List<String> dUrl;                       //点击落地地址
    private int template;
    private transient
    HuiniuAdProvider huiniuAdService;

    public void setTemplate(int template) {
        this.template = template;
    }

    public void setService(HuiniuAdProvider huiniuAdService) {
        this.huiniuAdService = huiniuAdService;
    }

    @Override
    public String getTypeName() {
        if (!TextUtils.isEmpty(from)) {
            return from;
        }
        return super.getTypeName();
    }

    @Override
    public String getTitle() {
        return icon_title;
    }

    @Override
    public String getDesc() {
        return title;
    }

    @Override
    public String getIconUrl() {
        return icon;
    }

    @Override
    public List<String> getImgUrls() {
        return srcUrls;
    }

    @Override
    public List<String> getTextIcons() {
        return null;
    }

    @Override
    public int getTemplate() {
        return template;
    }


    @Override
    public String getType() {
        return "huiniu";
    }

    @Override
    public String getClickUrl() {
        if (isApp()) {
            return UrlSigner.buildDownloadScheme(down_url);
        } else if (dUrl != null && dUrl.size() > 0) {
            return dUrl.get(0);
        }
        return "";
    }

    @Override
    public boolean isApp() {
        return target_type == 1 && !TextUtils.isEmpty(down_url);
    }

    @Override
    public void onExpose(View view) {
        super.onExpose(view);
        if (!ListUtils.isEmpty(monitorUrl)) {
            for (String url : monitorUrl) {
                huiniuAdService.recordImpression(url);
            }
        }
    }

    @Override
    public void onClick(View view, AdModel.AdClickCallback callback) {
        super.onClick(view, callback);
        if (!ListUtils.isEmpty(clickUrl)) {
            for (String url : clickUrl) {
                huiniuAdService.recordClick(url);
            }
        }
        handleClickThrough(view, null);
    }
}
