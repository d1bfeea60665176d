/*
 * Holds an item detail record and builds the request URLs for it. Each builder formats
 * AppConfig.mobileApiUrl plus a method path and a query string, and reads the uid from the
 * "Member-miei" preference with an empty-string fallback. Only the detail URL goes through
 * UrlSigner, which first appends common parameters and then signs.
 */
package cn.j.hers.business.model.shop;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;

import java.util.ArrayList;
import java.util.List;

public class DetailEntity extends BaseEntity {
    public static final String ADDBUTTON = "AddButton";
    public static final String CHECKPAGE = "CheckPage";
    public static final String NORMAL = "Normal";
    public static final String OPENBROWSER = "OpenBrowser";
    public String bidUrl;
    public String buyUrl;
    /**
     * The list fields start as empty lists, so a freshly constructed entity can be iterated
     * without a null check.
     */
    public List<DetailCommentsEntity> comments = new ArrayList();
    public String imgUrl;
    public List<String> imgUrls = new ArrayList();
    public String infoClass;
    public String issue;
    public String itemId;
    public String numId;
    public String openType;
    public String otherCopywriter;
    public String price;
    public List<DetailRecommendItemsEntity> recommendItems = new ArrayList();
    public String sessionData;
    public String shareDescription;
    public String shareTitle;
    public String shareUrl;
    public String shopId;
    public String shopLevel;
    public String shopLevelDetail;
    public String shopName;
    public List<DetailTagsEntity> tags = new ArrayList();
    public String title;
    public List<DetailThumbnailsEntity> thumbnails = new ArrayList();
    public String typeId;
    public String typeName;
    public String volume;
    public String weiboCopywriter;
    public String xksId;
    public String xksName;

    /**
     * Arguments go in through %s as given, so a null argument becomes the text "null".
     * appendCommonParams runs before sign, so the signed string already includes the common
     * parameters.
     */
    public static String buildGetDetailUrl(String actionFrom, String itemId, String sessionData) {
        return UrlSigner.sign(UrlSigner.appendCommonParams(String.format("%s%s&uid=%s&imgSize=mid2&actionFrom=%s&itemId=%s&sessionData=%s", new Object[]{AppConfig.mobileApiUrl, "/?method=detailv2", PrefUtils.get("Member-miei", ""), actionFrom, itemId, sessionData})));
    }

    /**
     * Maps isAdd to action=add or action=del. Unlike buildGetDetailUrl, the result is returned
     * without passing through UrlSigner.
     */
    public static String buildGetFavUrl(String typeId, String itemId, boolean isAdd, String price, String actionFrom) {
        return String.format("%s%s&typeId=%s&itemId=%s&action=%s&price=%s&uid=%s&actionFrom=%s", new Object[]{AppConfig.mobileApiUrl, "/?method=fav_modify", typeId, itemId, (isAdd ? "add" : "del"), price, PrefUtils.get("Member-miei", ""), actionFrom});
    }

    /**
     * Builds the same prefix as buildGetDetailUrl, without itemId and sessionData and without
     * appending common parameters or signing.
     */
    public static String buildDetail(String actionFrom) {
        return String.format("%s%s&uid=%s&imgSize=mid2&actionFrom=%s", new Object[]{AppConfig.mobileApiUrl, "/?method=detailv2", PrefUtils.get("Member-miei", ""), actionFrom});
    }
}
