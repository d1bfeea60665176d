/*
 * Holds one home list row, with product, sharing, download and picture-size fields, and carries an
 * optional native ad through the NativeAdRef interface. The ad and an exposure flag are private
 * state, reached only through the interface methods, while the remaining fields are public. The
 * three-argument constructor sets typeName, contentUrl and canShare and leaves everything else at
 * default values.
 */
package cn.j.hers.business.model.stream;

import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.model.BaseEntity;

public class HomeListItemEntity extends BaseEntity implements NativeAdRef<NativeAdModel> {
    public static final String INFO_ACTIVITY = "ListActivityItem";
    public static final String INFO_NEW = "ListMixItem";
    public static final String INFO_OLD = "ListProductItem";
    private static final long serialVersionUID = 6642921636531634408L;
    public int canShare;
    public String contentUrl;
    public String description;
    public String detailId;
    public String detailMainImg;
    public String discount;
    public long downloadSize;
    public String downloadUrl;
    public long dressingId;
    public String imgUrl;
    public String infoClass;
    /**
     * Starts false, and only setExposed changes it, with nothing that sets it back to false, so
     * exposure is recorded once per instance.
     */
    private boolean isExposured;
    public String issue;
    public String itemId;
    private NativeAdModel nativeAd;
    public int offline;
    public String openType;
    public float originalPrice;
    public String otherCopywriter;
    public int picHeight;
    public int picWidth;
    public String price;
    public String sessionData;
    public String shareDescription;
    public String shareTitle;
    public String shareUrl;
    public int showShareBtn;
    public int showTitle;
    public long timeStamp;
    public String title;
    public int type;
    public String typeId;
    public String typeName;
    public String url;
    public String weiboCopywriter;

    public HomeListItemEntity(String typeName, String contentUrl, int canShare) {
        this.typeName = typeName;
        this.contentUrl = contentUrl;
        this.canShare = canShare;
    }

    public HomeListItemEntity() {
    }

    @Override
    public void setExposed() {
        this.isExposured = true;
    }

    @Override
    public boolean isExposed() {
        return this.isExposured;
    }

    @Override
    public NativeAdModel getNativeAd() {
        return this.nativeAd;
    }

    @Override
    public void setNativeAd(NativeAdModel adModel) {
        this.nativeAd = adModel;
    }

    /**
     * Reports whether an ad is present by a null check, so it returns true after any non-null
     * setNativeAd and false again after setNativeAd(null).
     */
    @Override
    public boolean isAdExists() {
        return this.nativeAd != null;
    }
}
