/*
 * Describes the photo-taking screen for one dressing item: its menu and activity, share texts, and
 * a list of model images, each paired with background layouts. buildDressingItemUrl forms the
 * request that fetches this data by dressing id.
 */
package cn.j.hers.business.model.cosplay;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.cos.HuodongEntity;

import java.util.List;

public class TakephotoEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    public ActionFrom actionFrom;

    public int typeId;
    public String itemId;
    public String title;
    public String menuId;
    public HuodongEntity dressingActivity;

    public String mPhotoType;

    public String price;

    /** 微博文案 **/
    public String weiboCopywriter;
    /** 图片描述文案 */
    public String imgShareTitle;
    public String mShareType;

    public List<ModelList> modelList;
    public String srcImgUrl;

    public String shareTitle;

    public String imgShareDefaultText;

    public TakephotoEntity() {
    }

    public static String buildDressingItemUrl(long dreId) {
        // For dreId 42 the result is mobileApiUrl + "/?method=dressingItemv2&uid=<uid>&dreId=42",
        // with the uid read through PrefUtils and an empty default.
        String url = String.format("%s%s&uid=%s&dreId=%s", AppConfig.mobileApiUrl,
                "/?method=dressingItemv2",
                PrefUtils.getString("Member-miei", ""),
                dreId);
        return url;
    }

    /**
     * Groups one model image with the list of backgrounds it can be placed on.
     */
    public static class ModelList {
        public List<TakephotoModelBgEntity> bgList;
        public String modelImgUrl;
    }
}
