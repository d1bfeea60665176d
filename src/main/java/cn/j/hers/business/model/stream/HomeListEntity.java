/*
 * Holds a home list page (a freshRecord string, a list of HomeListItemEntity rows and a column
 * count) and builds the mobile API URLs that request such pages. Every builder starts from
 * AppConfig.mobileApiUrl, fixes count=10 where paging applies, and reads the uid from the
 * "Member-miei" preference with an empty-string fallback.
 */
package cn.j.hers.business.model.stream;

import android.text.TextUtils;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

import java.util.List;

public class HomeListEntity extends BaseEntity {
    /**
     * Preference key whose stored value getListV4 sends as freshRecord.
     * HomeListSnsEntity.buildGetStreamUrl reads the same key by its literal text.
     */
    public static final String HOME_FRESHRECORD = "home-freshRecord";
    private static final long serialVersionUID = -5439246397542731747L;
    public String freshRecord;
    public List<HomeListItemEntity> itemList;
    public int showColumn;

    /**
     * showColumn goes out as first and currentPage as start, and lastTime comes from the
     * "Member-lasttime" preference with 0 as the default. For example, showColumn 2 and page 3
     * give &first=2&start=3&count=10.
     */
    public static String getListV4(int showColumn, int currentPage, long requestTime) {
        return new StringBuilder(AppConfig.mobileApiUrl).append("/?method=listv4").append("&first=").append(showColumn).append("&start=").append(currentPage).append("&count=10&uid=").append(PrefUtils.get("Member-miei", "")).append("&imgSize=mid2&thisTime=").append(requestTime).append("&lastTime=").append(PrefUtils.get("Member-lasttime", 0L)).append("&freshRecord=").append(PrefUtils.get(HOME_FRESHRECORD, "")).toString();
    }

    /**
     * A null or empty sessionData becomes an empty value rather than the text "null" that %s would
     * otherwise produce.
     */
    public static String getShopListV4(String typeId, String shopId, int currentPage, String sessionData) {
        return String.format("%s%s&tid=%s&shopId=%s&start=%s&count=10&uid=%s&imgSize=mid2&sessionData=%s", new Object[]{AppConfig.mobileApiUrl, "/?method=listv4", typeId, shopId, "" + currentPage, PrefUtils.get("Member-miei", ""), TextUtils.isEmpty(sessionData) ? "" : sessionData});
    }

    public static String getItemListV4(String itemIds, String typeIds) {
        return String.format("%s%s&itemIds=%s&typeIds=%s&uid=%s&imgSize=mid2", new Object[]{AppConfig.mobileApiUrl, "/?method=itemlistv4", itemIds, typeIds, PrefUtils.get("Member-miei", "")});
    }

    public static String getSearchv2(int currentPage) {
        return String.format("%s%s&start=%s&count=10&uid=%s&imgSize=mid2", new Object[]{AppConfig.mobileApiUrl, "/?method=searchv2", "" + currentPage, PrefUtils.get("Member-miei", "")});
    }
}
