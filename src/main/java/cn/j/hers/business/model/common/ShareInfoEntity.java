/*
 * Carries what a share action needs: title, description, link, image, source module and kind of
 * content clicked. It also holds a bit mask that blocks URL sharing per platform and an optional
 * WeChat mini-program target. Instances come from the converters for home list items and menu
 * details, or from ShareInfo, which parses a JSON share block and turns it into an entity with
 * convertToShareEntity. Two switch methods turn fromClickType into string labels.
 */
package cn.j.hers.business.model.common;

import android.text.TextUtils;

import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享信息
 */
public class ShareInfoEntity extends BaseEntity {
    /**
     * Values for fromClickType; in both switch methods below, an unlisted value yields an empty
     * string.
     */
    public static final int FROM_TYPE_USER = 1;
    public static final int FROM_TYPE_GROUP = 2;
    public static final int FROM_TYPE_POST_TOP = 3;
    public static final int FROM_TYPE_POST_PAGE = 4;
    public static final int FROM_TYPE_POST_GAME = 5;
    public static final int FROM_TYPE_LIVE = 6;

    private static final long serialVersionUID = 1909915487177523391L;
    public int type;
    public String infoClass;
    public String itemId;
    public String typeId;
    public String typeName;
    public String from;// 分享模块
    public int fromClickType;// 分享点内容类型
    public String shareTitle;
    public String shareDesc;
    public String shareUrl;
    public String shareImage;
    public String activityId;// 分享签到的场景
    public String otherCopywriter; // 朋友圈文案
    public String weiboCopywriter;
    public String menuId;
    public String userId;
    public String issue;
    /**
     * Set separately from the constructors, so it stays null until setShareImgUrl is called.
     */
    private String shareImgUrl; // 分享到朋友圈临时图片缓存
    /**
     * Read only through isShareImg; nothing in this class assigns it, so it keeps its default
     * false unless set from outside this class's methods.
     */
    private boolean isShareImg;
    @Deprecated
    public ActionFrom actionFrom;
    public String result;
    /**
     * A set bit blocks URL sharing to that platform. Besides the four listed bits,
     * canShareUrlWithWeibo tests 16. Example: 6 blocks WeChat timeline and QQ but allows the other
     * three platforms.
     */
    private int shareFlags;// 1:wechat 2:wechat_timeline 4:qq 8:qzone
    private WXMiniProgram wxMiniProgram;

    /**
     * Returns an empty string instead of null when no ActionFrom was set, otherwise the object's
     * toString text.
     */
    public String getActionFrom() {
        return null == actionFrom ? "" : actionFrom.toString();
    }

    public boolean isShareImg() {
        return isShareImg;
    }

    public WXMiniProgram getWxMiniProgram() {
        return wxMiniProgram;
    }

    public void setWxMiniProgram(WXMiniProgram wxMiniProgram) {
        this.wxMiniProgram = wxMiniProgram;
    }

    public int getShareFlags() {
        return shareFlags;
    }

    public void setShareFlags(int shareFlags) {
        this.shareFlags = shareFlags;
    }

    public ShareInfoEntity() {
    }

    /**
     * Sets only these seven fields. Type, typeId, flags and the mini-program keep their defaults,
     * which is why ShareInfo.convertToShareEntity attaches the mini-program afterwards.
     */
    public ShareInfoEntity(String shareUrl, String shareDesc,
                           String shareImage,
                           String shareTitle,
                           String from, int fromClickType, String itemId) {
        super();
        this.shareUrl = shareUrl;
        this.shareDesc = shareDesc;
        this.shareImage = shareImage;
        this.shareTitle = shareTitle;

        this.from = from;
        this.fromClickType = fromClickType;
        this.itemId = itemId;
    }


    public void setShareImgUrl(String shareImgUrl) {
        this.shareImgUrl = shareImgUrl;
    }

    public String getShareImgUrl() {
        return shareImgUrl;
    }

    /**
     * Each canShareUrlWith check masks one bit, and a zero result means the URL may be shared, so
     * the default flags of 0 allow every platform. Example: with flags 0x18, both this method and
     * canShareUrlWithQzone return false, while QQ and both WeChat targets stay allowed.
     */
    public boolean canShareUrlWithWeibo() {
        return (shareFlags & 0x10) <= 0;
    }

    public boolean canShareUrlWithQzone() {
        return (shareFlags & 8) <= 0;
    }

    public boolean canShareUrlWithQQ() {
        return (shareFlags & 4) <= 0;
    }

    public boolean canShareUrlWithWeChatTimeline() {
        return (shareFlags & 2) <= 0;
    }

    public boolean canShareUrlWithWeChatSession() {
        return (shareFlags & 1) <= 0;
    }

    /**
     * Maps fromClickType to a lower-case label. FROM_TYPE_POST_GAME has no case here, so a game
     * share, like any unknown type, gives an empty string.
     */
    public String getShareDescWithType() {
        switch (fromClickType) {
            case FROM_TYPE_USER:
                return "user";
            case FROM_TYPE_GROUP:
                return "group";
            case FROM_TYPE_POST_TOP:
                return "post_top";
            case FROM_TYPE_POST_PAGE:
                return "post_page";
            case FROM_TYPE_LIVE:
                return "live";
        }
        return "";
    }

    /**
     * Unlike getShareDescWithType, both post types map to "post", the game type maps to "game" and
     * the user type to "personalNews".
     */
    public String getRecordTypeIdWithType() {
        switch (fromClickType) {
            case FROM_TYPE_USER:
                return "personalNews";
            case FROM_TYPE_GROUP:
                return "group";
            case FROM_TYPE_POST_TOP:
                return "post";
            case FROM_TYPE_POST_PAGE:
                return "post";
            case FROM_TYPE_POST_GAME:
                return "game";
            case FROM_TYPE_LIVE:
                return "live";
        }
        return "";
    }

    /**
     * Builds a fresh entity from the list item's type, id, share text, image, link and issue,
     * taking infoClass from the argument. homeListItem must not be null.
     */
    public static ShareInfoEntity convertHomeListItemEntity(HomeListItemEntity homeListItem, String infoClass, ActionFrom actionFrom) {
        ShareInfoEntity shareInfoEntity = new ShareInfoEntity();
        shareInfoEntity.infoClass = infoClass;
        shareInfoEntity.typeId = homeListItem.typeId;
        shareInfoEntity.typeName = homeListItem.typeName;
        shareInfoEntity.itemId = homeListItem.itemId;
        shareInfoEntity.shareTitle = homeListItem.shareTitle;
        shareInfoEntity.shareDesc = homeListItem.shareDescription;
        // The list item's imgUrl becomes the share image.
        shareInfoEntity.shareImage = homeListItem.imgUrl;
        shareInfoEntity.shareUrl = homeListItem.shareUrl;
        shareInfoEntity.issue = homeListItem.issue;

        shareInfoEntity.actionFrom = actionFrom;
        return shareInfoEntity;
    }

    /**
     * Same shape as convertHomeListItemEntity, except that infoClass is copied from menuDetail,
     * the image comes from the detail's shareImgUrl and no issue is copied. menuDetail must not be
     * null.
     */
    public static ShareInfoEntity convertMenuDetailEntity(MenuDetailEntity menuDetail, String infoClass, ActionFrom actionFrom) {
        ShareInfoEntity shareInfoEntity = new ShareInfoEntity();
        shareInfoEntity.infoClass = menuDetail.infoClass;
        shareInfoEntity.typeId = menuDetail.typeId;
        shareInfoEntity.typeName = menuDetail.typeName;
        shareInfoEntity.itemId = menuDetail.itemId;
        shareInfoEntity.shareTitle = menuDetail.shareTitle;
        shareInfoEntity.shareDesc = menuDetail.shareDescription;
        shareInfoEntity.shareImage = menuDetail.shareImgUrl;
        shareInfoEntity.shareUrl = menuDetail.shareUrl;

        shareInfoEntity.actionFrom = actionFrom;
        return shareInfoEntity;
    }

    /**
     * Share block parsed from JSON or built by hand; any field not supplied stays null.
     */
    public static class ShareInfo {
        public String url;// 分享 url
        public String picUrl;// 分享图片地址url
        public String title;// 分享标题
        public String description;// 分享简介
        public WXMiniProgram wxMiniProgram;

        /**
         * Each string key is read only when present, so missing keys leave their fields null. The
         * mini-program is built only when its key is present and not JSON null. jsonObject must
         * not be null.
         */
        public ShareInfo(JSONObject jsonObject) throws JSONException {
            if (jsonObject.has("picUrl")) {
                this.picUrl = jsonObject.getString("picUrl");
            }
            if (jsonObject.has("url")) {
                this.url = jsonObject.getString("url");
            }
            if (jsonObject.has("title")) {
                this.title = jsonObject.getString("title");
            }
            if (jsonObject.has("description")) {
                this.description = jsonObject.getString("description");
            }
            if (jsonObject.has("wxMiniProgram") && !jsonObject.isNull("wxMiniProgram")) {
                this.wxMiniProgram = new WXMiniProgram(jsonObject.optJSONObject("wxMiniProgram"));
            }
        }

        public ShareInfo() {
        }

        public ShareInfo(String picUrl, String url, String title, String description) {
            this.picUrl = picUrl;
            this.url = url;
            this.title = title;
            this.description = description;
        }

        /**
         * The constructor's argument order is url, description, picUrl, title, so these map to
         * shareUrl, shareDesc and shareImage. The mini-program reference is passed on as is, not
         * copied.
         */
        public ShareInfoEntity convertToShareEntity(int fromType, String shareFrom, String id) {
            ShareInfoEntity shareEntity = new ShareInfoEntity(url, description, picUrl, title, shareFrom, fromType, id);
            shareEntity.setWxMiniProgram(wxMiniProgram);
            return shareEntity;
        }

        /**
         * The four strings are shared by reference, and a fresh WXMiniProgram is built when the
         * source has one, so changing the copy's mini-program leaves the original unchanged.
         * shareTitle and useCompatMode are not copied, so in the copy they are null and false.
         * info must not be null.
         */
        public static ShareInfo copyShareinfo(ShareInfo info) {
            ShareInfo newShare = new ShareInfo(info.picUrl, info.url, info.title, info.description);
            if (info.wxMiniProgram != null) {
                WXMiniProgram wx = new WXMiniProgram();
                wx.userName = info.wxMiniProgram.userName;
                wx.path = info.wxMiniProgram.path;
                wx.coverUrl = info.wxMiniProgram.coverUrl;
                wx.miniprogramType = info.wxMiniProgram.miniprogramType;
                wx.webpageUrl = info.wxMiniProgram.webpageUrl;
                wx.withShareTicket = info.wxMiniProgram.withShareTicket;
                newShare.wxMiniProgram = wx;
            }
            return newShare;
        }

    }


    /**
     * WeChat mini-program share target; isValid requires both a user name and a path.
     */
    public static class WXMiniProgram {
        private String userName;
        private String path;
        private String coverUrl;
        private String webpageUrl;
        private int miniprogramType;
        private boolean withShareTicket;// 是否使用带 shareTicket 的分享
        private String shareTitle;

        /**
         * Marked transient, so serializers that honour the modifier leave it out and it comes back
         * false.
         */
        private transient boolean useCompatMode;//是否使用了兼容分享模式

        public WXMiniProgram() {

        }

        /**
         * optString gives an empty string for missing keys, optBoolean false and optInt 0.
         * shareTitle is not read from JSON and stays null. jsonObject must not be null.
         */
        public WXMiniProgram(JSONObject jsonObject) {
            userName = jsonObject.optString("userName");
            path = jsonObject.optString("path");
            webpageUrl = jsonObject.optString("webpageUrl");
            withShareTicket = jsonObject.optBoolean("withShareTicket");
            miniprogramType = jsonObject.optInt("miniprogramType");
            coverUrl = jsonObject.optString("coverUrl");
        }

        /**
         * Only userName and path are checked, so an object parsed from JSON that lacks either key,
         * which leaves it an empty string, is invalid; webpageUrl and coverUrl may be empty.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(path);
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public boolean isWithShareTicket() {
            return withShareTicket;
        }

        public void setWithShareTicket(boolean withShareTicket) {
            this.withShareTicket = withShareTicket;
        }

        public int getMiniprogramType() {
            return miniprogramType;
        }

        public void setMiniprogramType(int miniprogramType) {
            this.miniprogramType = miniprogramType;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public boolean isUseCompatMode() {
            return useCompatMode;
        }

        public void setUseCompatMode(boolean useCompatMode) {
            this.useCompatMode = useCompatMode;
        }

        public String getShareTitle() {
            return shareTitle;
        }

        public void setShareTitle(String shareTitle) {
            this.shareTitle = shareTitle;
        }
    }
}
