/*
 * Wraps one Acelink bid as a native ad. The constructor copies the bid's native assets, impression
 * trackers and link into fields once, and the getters serve those fields to the renderer. After
 * the base-class handling, onExpose and onClick pass every tracker URL to the provider, and
 * onClick then opens the landing page through handleClickThrough. Bids that isApp treats as app
 * downloads get a download scheme on the click URL and a download icon.
 */
package cn.j.hers.business.ad.model.ads;

import android.text.TextUtils;
import android.view.View;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.adapters.AcelinkAdProvider;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.acelink.Response;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.util.UrlSigner;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生广告
 */
public class AcelinkNativeAd extends BaseAdModel implements NativeAdModel {
    private Response.SeatBid.Bid bid;
    /**
     * Provider that sends the tracker requests; onExpose and onClick use it without a null check.
     */
    private AcelinkAdProvider service;
    private int template;
    private String title;
    private String iconUrl;
    private String desc;
    private String ad_words;
    private List<String> imgUrls = new ArrayList<>();
    private String clickUrl;
    private List<String> impTrackers;
    private List<String> clickTrackers;

    /**
     * Reads assets by position. Index 0 gives the title text and index 1 gives the big image. In
     * the three-image template, indexes 2 and 3 add images, 4 gives the icon and 5 gives the ad
     * words.
     */
    public AcelinkNativeAd(AcelinkAdProvider service, Response.SeatBid.Bid bid, int template) {
        this.bid = bid;
        this.service = service;
        this.template = template;
        Response.SeatBid.Bid.Native mNative = bid.getNative();
        if (mNative != null) {
            //标题与图片
            ArrayList<Response.SeatBid.Bid.Native.Asset> assets = mNative.getAssets();
            if (assets != null && assets.size() > 0) {
                // A short asset list stops filling at the first missing index and keeps what was
                // already read. For example, three assets in the three-image template give a title
                // and two images, but iconUrl and ad_words stay null.
                try {
                    title = assets.get(0).getTitle().getText();
                    //大图
                    imgUrls.add(assets.get(1).getImg().getUrl());
                    //多图模板
                    if (template == TEMPLATE_THREE_IMG) {
                        imgUrls.add(assets.get(2).getImg().getUrl());
                        imgUrls.add(assets.get(3).getImg().getUrl());
                        iconUrl = assets.get(4).getImg().getUrl();
                        ad_words = assets.get(5).getData().getValue();
                    }
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
            //曝光与点击跟踪链接
            impTrackers = mNative.getImptrackers();
            Response.SeatBid.Bid.Native.Link link = mNative.getLink();
            if (link != null) {
                // An empty click URL leaves clickUrl null instead of storing an empty string.
                if (!TextUtils.isEmpty(link.getClkurl())) {
                    clickUrl = link.getClkurl();
                }
                clickTrackers = link.getClktrackers();
            }
        }
    }

    @Override
    public String getType() {
        return "acelink";
    }

    @Override
    public String getDesc() {
        return title;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public List<String> getImgUrls() {
        return imgUrls;
    }

    @Override
    public List<String> getTextIcons() {
        if (!TextUtils.isEmpty(getDesc())) {
            if (isApp()) {
                return ListUtils.asList(new String[]{FileUtils.getDrawableUri(ResourceIds.DrawableIds.ad_down_icon)});
            } else {
                return new ArrayList<>();
            }
        }
        return null;
    }

    @Override
    public int getTemplate() {
        return template;
    }

    @Override
    public String getTitle() {
        return ad_words;
    }

    @Override
    public String getClickUrl() {
        if (isApp()) {
            return UrlSigner.buildDownloadScheme(clickUrl);
        }
        return clickUrl;
    }

    @Override
    public boolean isApp() {
        return bid.getAction_type() == 6;
    }

    @Override
    public void onExpose(View view) {
        super.onExpose(view);
        if (!ListUtils.isEmpty(impTrackers)) {
            for (String url : impTrackers) {
                service.recordImpression(url);
            }
        }
    }

    @Override
    public void onClick(View view, AdModel.AdClickCallback callback) {
        super.onClick(view, callback);
        if (!ListUtils.isEmpty(clickTrackers)) {
            for (String url : clickTrackers) {
                service.recordClick(url);
            }
        }
        handleClickThrough(view, null);
    }
}
