/*
 * Carries one page of AR category results with the freshRecord paging token, and builds the
 * request URL used to fetch a page.
 */
package cn.j.hers.business.model.cos;

import cn.talrolor.hers.business.AppConfig;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.model.BaseEntity;

import java.util.List;

/**
 * 服饰详情子类目列表 CosCategoryListEntity
 * 
 */
public class CosCategoryListEntity extends BaseEntity {
    private List<CosCategoryEntity> categoryList;
    // 刷新记录
    private String freshRecord;

    public List<CosCategoryEntity> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<CosCategoryEntity> categoryList) {
        this.categoryList = categoryList;
    }

    public String getFreshRecord() {
        return freshRecord;
    }

    public void setFreshRecord(String freshRecord) {
        this.freshRecord = freshRecord;
    }

    /**
     * 构建AR分类列表的请求地址
     * 
     * @param freshRecord
     * @param parentId
     * @return
     */
    public static String buildCategoryUrl(String freshRecord, String parentId) {
        // The page size is fixed at 10 and uid comes from PrefUtils; arguments are inserted as
        // given, so a null freshRecord or parentId appears in the query as the text null.
        return String.format(
                "%s%s&uid=%s&count=10&freshRecord=%s&parentId=%s&verify=%s",
                AppConfig.mobileApiUrl, "/?method=arCategory",
                PrefUtils.getString("Member-miei",""),
                freshRecord,parentId, AppConfig.envType);
    }
}
