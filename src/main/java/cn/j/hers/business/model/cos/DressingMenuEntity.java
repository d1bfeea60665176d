/*
 * Models a dressing menu response: the shared and personal menu lists, the paging token, and the
 * competition and sharing texts shown with them. The static builders assemble request URLs from
 * AppConfig's API base, the uid read through PrefUtils and the environment tag; the AR and
 * dressing builders then pass the result through UrlSigner with a caller-supplied id.
 * MagicGoupInfo bundles game details for an item, and getLocalUploadVideoEntity turns this
 * response's local texts into an entry that opens local video selection.
 */
package cn.j.hers.business.model.cos;

import cn.talrolor.hers.business.AppConfig;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.util.UrlSigner;

import java.util.List;

public class DressingMenuEntity extends BaseEntity {
    public static String HOT_LIST = "-2";
    public static String RECOMMEDN_LIST = "-1";

    private static final long serialVersionUID = 165899355357719220L;
    public List<MenuDetailEntity> menuList;
    public List<MenuDetailEntity> myMenuList;
    public String freshRecord;

    public String gameRule;
    public long groupId;
    public String compIcon;
    public String compTitle;
    public String compContent;
    public String shareUrl;
    public String localTitle;
    public String localContent;

    /**
     * Game details attached to an item. The five-argument constructor stores groupId in the
     * inherited id field, and getMagicGroupInfo also writes the group's id there, so id carries
     * the group identifier while this class's own groupId field stays 0 unless it is assigned
     * directly.
     */
    public static class MagicGoupInfo extends BaseEntity {

        private static final long serialVersionUID = 3107756009067101577L;
        public String gameRule;
        public String compContent;
        public String compIcon;
        public String compTitle;
        public String gamePromotionCount;
        public long groupId;
        public int kind;
        public long postId;

        public MagicGoupInfo(String compContent, String compIcon,
                String compTitle) {
            this.compContent = compContent;
            this.compIcon = compIcon;
            this.compTitle = compTitle;
        }

        public MagicGoupInfo(String compContent, String compIcon,
                String compTitle, String gameRule, long groupId) {
            this.compContent = compContent;
            this.compIcon = compIcon;
            this.compTitle = compTitle;
            this.gameRule = gameRule;
            this.id = groupId;
        }

        /**
         * Copies the rule, promotion count, id and kind from the group into the given info and
         * returns that same object, so the caller's instance is changed in place; a null for
         * either argument returns null and leaves info untouched.
         */
        public static MagicGoupInfo getMagicGroupInfo(MagicGoupInfo info,
                GroupEntity entity) {
            if (info == null || entity == null) {
                return null;
            }
            info.gameRule = entity.gameRule;
            info.gamePromotionCount = entity.gamePromotionCount;
            info.id = entity.id;
            info.kind = entity.kind;
            return info;
        }

        public void setPostId(long postId) {
            this.postId = postId;
        }

    }

    /**
     * 获取空的视频详情页
     * 
     * @return
     */
    public static MenuDetailEntity getLocalUploadVideoEntity(
            DressingMenuEntity rootEntity) {
        // openType is set before the null check, so even without a root entity the result opens
        // local video choice, only with no share title, description or URL.
        MenuDetailEntity entity = new MenuDetailEntity();
        entity.openType = "VideoLocalChoose";
        if (rootEntity == null) {
            return entity;
        }
        entity.shareTitle = rootEntity.localTitle;
        entity.shareDescription = rootEntity.localContent;
        entity.shareUrl = rootEntity.shareUrl;
        return entity;
    }

    public static String buildVisitUrl(String freshRecord, String parentId) {
        return String.format(
                "%s%s&uid=%s&count=10&freshRecord=%s&parentId=%s&verify=%s",
                AppConfig.mobileApiUrl, "/?method=dreMenuv3",
                PrefUtils.getString("Member-miei",""),
                freshRecord, parentId, AppConfig.envType);
    }

    /**
     * Puts the id parameter before uid; unlike the AR and dressing builders, this URL is returned
     * without going through UrlSigner.
     */
    public static String buildCategoryUrl(String freshRecord, String parentId,
            String id) {
        return String
                .format("%s%s&id=%s&uid=%s&count=10&freshRecord=%s&parentId=%s&verify=%s",
                        AppConfig.mobileApiUrl, "/?method=categoryMenu", id,
                        PrefUtils.getString("Member-miei",""), freshRecord, parentId,
                        AppConfig.envType);
    }

    public static String buildARListUrl(String parentId, String idName,
            String freshRecord, String sercertId) {
        // A null parentId becomes "0", the same value MenuDetailEntity.getParentId returns for
        // items that are not collections.
        if (parentId == null) {
            parentId = "0";
        }
        StringBuilder builder = new StringBuilder();

        String uri = String
                .format("%s%s&uid=%s&parentId=%s&count=10&freshRecord=%s&verify=%s",
                        AppConfig.mobileApiUrl, "/?method=arMenu",
                        PrefUtils.getString("Member-miei",""), parentId,
                        freshRecord, AppConfig.envType);
        // idName is appended directly after the verify value, so it must start with its own
        // ampersand and key to form a separate parameter; the whole string is then handed to
        // UrlSigner with sercertId.
        builder.append(uri).append(idName);
        return UrlSigner.appendFromParam(builder,sercertId);
    }

    /**
     * Uses the same dreMenuv3 method as buildVisitUrl but sends no parentId, and signs the result
     * through UrlSigner the way buildARListUrl does.
     */
    public static String buildDressingMenuUrl(String idName,
            String freshRecord, String sercertId) {
        StringBuilder builder = new StringBuilder();
        String uri = String.format(
                "%s%s&uid=%s&count=10&freshRecord=%s&verify=%s",
                AppConfig.mobileApiUrl, "/?method=dreMenuv3",
                PrefUtils.getString("Member-miei",""), freshRecord,
                AppConfig.envType);
        builder.append(uri).append(idName);
        return UrlSigner.appendFromParam(builder,sercertId);
    }
}
