/*
 * Holds one page of a dressing list: a fresh-record cursor, the item list and an unlock prompt. It
 * also builds the URL that fetches a list page and the URL that unlocks one item. Both builders
 * read the uid through PrefUtils with an empty default and append fixed method strings to
 * AppConfig.mobileApiUrl.
 */
package cn.j.hers.business.model.cosplay;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

import java.util.List;

public class ShiyiListEntity extends BaseEntity {
    /** 新鲜度记录 **/
    public String freshRecord;
    /** 楼层内容列表 **/
    public List<ShiyiListItemEntity> itemList;
    public String unlockPrompt;

    public static String buildDressingThemeUrl(String menuId, String freshRecord) {
        // For menuId "5" and freshRecord "r1" this yields mobileApiUrl +
        // "/?method=dressingListv3&count=10&uid=<uid>&freshRecord=r1&menuId=5&verify=<envType>";
        // the page size of 10 is fixed here.
        String url = String.format("%s%s&count=10&uid=%s&freshRecord=%s&menuId=%s&verify=%s",
                AppConfig.mobileApiUrl,
                "/?method=dressingListv3",
                PrefUtils.getString("Member-miei", ""),
                freshRecord,
                menuId,
                AppConfig.envType);
        return url;
    }

    public static String buildDressingThemeUnlockUrl(String menuId, long dreId) {
        String url = String.format("%s%s&uid=%s&menuId=%s&dreId=%s",
                AppConfig.mobileApiUrl,
                "/?method=unlockDressingItem",
                PrefUtils.getString("Member-miei", ""),
                menuId,
                dreId);
        return url;
    }
}
