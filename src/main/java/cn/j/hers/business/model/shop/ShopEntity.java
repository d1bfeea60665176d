/*
 * Holds a shop's item id, logo, main image and title, and builds the shop request URL from
 * AppConfig.mobileApiUrl.
 */
package cn.j.hers.business.model.shop;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

public class ShopEntity extends BaseEntity {
    private static final long serialVersionUID = -8585348338880714604L;
    public String itemId;
    public String logoUrl;
    public String mainImgUrl;
    public String title;

    /**
     * The uid comes from the "Member-miei" preference and defaults to an empty string. The URL is
     * returned without signing.
     */
    public static String buildShopUrl(String itemId) {
        return String.format("%s%s&uid=%s&itemId=%s", new Object[]{AppConfig.mobileApiUrl, "/?method=shop", PrefUtils.get("Member-miei", ""), itemId});
    }
}
