/*
 * Holds the data of one post-detail response and builds the request URLs for actions on that page.
 * The outer object groups these parts of the page: the root post, a page of replies,
 * recommendations, the current user's interaction state, moderator operations and global settings.
 * Each part is a nested type that callers fill and read through public fields or accessors.
 * rootNonExists reads the error code inherited from BaseEntity, so it only means something once
 * that code has been set from a response. Each static builder starts from AppConfig.forumUrl,
 * appends an API path and query parameters in a fixed order, and passes the builder to a UrlSigner
 * method to finish the URL.
 */
package cn.j.hers.business.model.post;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.ad.model.AdReportInfo;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostDetailEntity extends BaseEntity{

    public static final int POST_TYPE_NORMAL = 0;// 普通贴
    public static final int POST_TYPE_VOTE = 1;// 投票贴
    public static final int POST_TYPE_SIGNIN = 2;// 签到贴
    /**
     * The type codes are not contiguous (0, 1, 2, then 6), so code must not treat them as array
     * indexes or as a closed range.
     */
    public static final int POST_TYPE_COMPETITION = 6;

    public static final int ERROR_CODE_ROOT_NONEXISTS = 30010;//主楼不存在时返回的错误码

    public String pic_url;

    private GlobalInfo globalInfo;
    private GroupEntity fromGroup;
    private int classType;
    private PostDetailRootEntity root; // 主楼信息
    private ReplyPage replyPage; // 回复列表
    private Recommend recommend;
    private Interaction interaction;// 用户交互信息
    private Operation operation;
    /**
     * Both accessors use the concrete ArrayList type, so callers must supply an ArrayList rather
     * than any List.
     */
    private ArrayList<AdReportInfo> adReportList;

    public ArrayList<AdReportInfo> getAdReportList() {
        return adReportList;
    }

    public void setAdReportList(ArrayList<AdReportInfo> adReportList) {
        this.adReportList = adReportList;
    }

    /**
     * True only when the inherited error code equals ERROR_CODE_ROOT_NONEXISTS; every other code
     * gives false.
     */
    public boolean rootNonExists() {
        return getErrCode() == ERROR_CODE_ROOT_NONEXISTS;
    }

    public GlobalInfo getGlobalInfo() {
        return globalInfo;
    }

    public void setGlobalInfo(GlobalInfo globalInfo) {
        this.globalInfo = globalInfo;
    }

    public int getClassType() {
        return classType;
    }

    public void setClassType(int classType) {
        this.classType = classType;
    }

    public GroupEntity getFromGroup() {
        return fromGroup;
    }

    public void setFromGroup(GroupEntity fromGroup) {
        this.fromGroup = fromGroup;
    }

    public PostDetailRootEntity getRoot() {
        return root;
    }

    public void setRoot(PostDetailRootEntity root) {
        this.root = root;
    }

    public ReplyPage getReplyPage() {
        return replyPage;
    }

    public void setReplyPage(ReplyPage replyPage) {
        this.replyPage = replyPage;
    }

    public Recommend getRecommend() {
        return recommend;
    }

    public void setRecommend(Recommend recommend) {
        this.recommend = recommend;
    }

    public Interaction getInteraction() {
        return interaction;
    }

    public void setInteraction(Interaction interaction) {
        this.interaction = interaction;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Page-wide settings; filterVoteReply is an int, the same type as the filterVoteReply
     * parameter of buildPostDetailUrl, and reasonList holds ReportReason entries.
     */
    public static class GlobalInfo {
        private int filterVoteReply;
        public List<ReportReason> reasonList;

        public int getFilterVoteReply() {
            return filterVoteReply;
        }

        public void setFilterVoteReply(int filterVoteReply) {
            this.filterVoteReply = filterVoteReply;
        }
    }

    /**
     * Moderator-related data; every field is public and read directly, with no accessors.
     */
    public static class Operation {
        public boolean groupOwner;// 当前用户是否为版主

        // 版主可操作菜单
        public List<PostDetialMenuEntity> groupOwnerMenu;

        public List<PostDetailEntity.GroupListEntity> myGroupList; //可添加到版块

    }

    /**
     * Per-user interaction state for the post; several public fields also have accessors, while
     * hatchGoldenEggInfo and shieldFlag are private and reachable only through theirs.
     */
    public static class Interaction {
        public SendFlowerInfo sendFlowerInfo;
        public ShareInfoEntity.ShareInfo shareInfo;
        public FavoriteInfo favoriteInfo;
        public ThumbsUpInfo thumbsUpInfo;

        public GoldenEgg goldenEgg;

        public AddToFirstInfo addToFirstInfo;
        private HatchGoldenEggInfo hatchGoldenEggInfo;

        private boolean shieldFlag; //屏蔽标志

        /**
         * Both timing values are long milliseconds; energyNum is stored as an int but getEnergyNum
         * widens it to long, so callers write an int and read a long.
         */
        public static class HatchGoldenEggInfo{
            private long  deepReadMilliSecond;//深度阅读

            private long delayMilliSecond;//领取金蛋
            private int energyNum;//能量数目

            public long getDelayMilliSecond() {
                return delayMilliSecond;
            }

            public void setDelayMilliSecond(long delayMilliSecond) {
                this.delayMilliSecond = delayMilliSecond;
            }

            public long getDeepReadMilliSecond() {
                return deepReadMilliSecond;
            }

            public void setDeepReadMilliSecond(long deepReadMilliSecond) {
                this.deepReadMilliSecond = deepReadMilliSecond;
            }

            public long getEnergyNum() {
                return energyNum;
            }

            public void setEnergyNum(int energyNum) {
                this.energyNum = energyNum;
            }
        }

        public HatchGoldenEggInfo getHatchGoldenEggInfo() {
            return hatchGoldenEggInfo;
        }

        public void setHatchGoldenEggInfo(HatchGoldenEggInfo hatchGoldenEggInfo) {
            this.hatchGoldenEggInfo = hatchGoldenEggInfo;
        }

        public AddToFirstInfo getAddToFirstInfo() {
            return addToFirstInfo;
        }

        public void setAddToFirstInfo(AddToFirstInfo addToFirstInfo) {
            this.addToFirstInfo = addToFirstInfo;
        }

        public ThumbsUpInfo getThumbsUpInfo() {
            return thumbsUpInfo;
        }

        public void setThumbsUpInfo(ThumbsUpInfo thumbsUpInfo) {
            this.thumbsUpInfo = thumbsUpInfo;
        }

        public SendFlowerInfo getSendFlowerInfo() {
            return sendFlowerInfo;
        }

        public void setSendFlowerInfo(SendFlowerInfo sendFlowerInfo) {
            this.sendFlowerInfo = sendFlowerInfo;
        }

        public FavoriteInfo getFavoriteInfo() {
            return favoriteInfo;
        }

        public void setFavoriteInfo(FavoriteInfo favoriteInfo) {
            this.favoriteInfo = favoriteInfo;
        }

        public boolean isShieldFlag() {
            return shieldFlag;
        }

        public void setShieldFlag(boolean shieldFlag) {
            this.shieldFlag = shieldFlag;
        }

        public static class ThumbsUpInfo {
            // 当前用户对主楼的点赞信息
            public boolean givenThumbsUp;// 点赞状态
            public int thumbsUpCountForRoot;// 当前楼主主楼总点赞数
        }
        /**
         * Holds whether replies may be pinned and which replies are already pinned; the count
         * method below depends on the emptiness check.
         */
        public static class AddToFirstInfo {
            private boolean allowAddToFirst;//能否被添加
            private List<PostDetailReplyEntity> addToFirstList;//添加到置顶的回复
            public boolean isAllowAddToFirst() {
                return allowAddToFirst;
            }

            public void setAllowAddToFirst(boolean allowAddToFirst) {
                this.allowAddToFirst = allowAddToFirst;
            }

            public void setAddToFirstList(List<PostDetailReplyEntity> addToFirstList) {
                this.addToFirstList = addToFirstList;
            }

            public List<PostDetailReplyEntity> getAddToFirstList() {
                return addToFirstList;
            }

            /**
             * Delegates the emptiness test to UrlSigner.isEmpty, and getAddToFirstListCount relies
             * on this before it touches the list.
             */
            public boolean isAddToFirstListEmpty(){
                return UrlSigner.isEmpty(addToFirstList);
            }

            /**
             * Returns 0 when isAddToFirstListEmpty reports empty, and only otherwise calls size(),
             * e.g. a list of three pinned replies gives 3.
             */
            public int getAddToFirstListCount(){
                if(isAddToFirstListEmpty())
                    return 0;
                return addToFirstList.size();
            }
        }
        public static class SendFlowerInfo {
            // 送花
            public int rewardFlowerCount;// 被送花数量
            public boolean hasSendFlower;// 是否送过花

            /**
             * Adds one to the local count after a send, e.g. 12 becomes 13; it leaves
             * hasSendFlower as it was, so callers set that separately.
             */
            public void refreshFlowerCount() {
                rewardFlowerCount += 1;
            }
        }

        public static class FavoriteInfo {
            private boolean hasAttention; // 是否收藏
            private int favoriteCount; //主贴收藏数
            private long myFavoriteFolderId; // 上次收藏的目录id

            public boolean isAttention() {
                return hasAttention;
            }

            public void setAttention(boolean hasAttention) {
                this.hasAttention = hasAttention;
            }

            public int getFavoriteCount() {
                return favoriteCount;
            }

            /**
             * Clamps negative input to zero, e.g. -1 is stored as 0 while 5 is stored as 5, so the
             * count never goes below zero through this setter.
             */
            public void setFavoriteCount(int favoriteCount) {
                this.favoriteCount = favoriteCount < 0 ? 0 : favoriteCount;
            }

            public long getMyFavoriteFolderId() {
                return myFavoriteFolderId;
            }

            public void setMyFavoriteFolderId(long myFavoriteFolderId) {
                this.myFavoriteFolderId = myFavoriteFolderId;
            }
        }
    }

    /**
     * Recommendation content plus ad switches; the content lists are public fields, while the ad
     * settings are private with accessors.
     */
    public static class Recommend {
        public GroupDetailEntity.HotPosts hotPosts;
        public FolderFavEntity favoriteFolderRecommend;
        public List<RecommendEntity> recommendItems;
        public List<PostDetailReplyEntity> hotReplies;

        //广告
        private boolean recommAdOn; //主贴推荐是否打广告
        private boolean replyAdOn;//回贴是否打广告
        private String recommAdChannel; //主贴推荐广告id
        private int recommAdAccessType;
        private boolean contentAdOn;

        public boolean isRecommAdOn() {
            return recommAdOn;
        }

        public void setRecommAdOn(boolean recommAdOn) {
            this.recommAdOn = recommAdOn;
        }

        public boolean isReplyAdOn() {
            return replyAdOn;
        }

        public void setReplyAdOn(boolean replyAdOn) {
            this.replyAdOn = replyAdOn;
        }

        public String getRecommAdChannel() {
            return recommAdChannel;
        }

        public void setRecommAdChannel(String recommAdChannel) {
            this.recommAdChannel = recommAdChannel;
        }

        public int getRecommAdAccessType() {
            return recommAdAccessType;
        }

        public void setRecommAdAccessType(int recommAdAccessType) {
            this.recommAdAccessType = recommAdAccessType;
        }

        public boolean isContentAdOn() {
            return contentAdOn;
        }

        public void setContentAdOn(boolean contentAdOn) {
            this.contentAdOn = contentAdOn;
        }
    }

    /**
     * One recommendation item that can also stand for an ad slot: an itemId equal to ITEM_AD marks
     * the slot, and the NativeAdRef methods hold the loaded ad model and its exposure state.
     */
    public static class RecommendEntity implements NativeAdRef<NativeAdModel>, Serializable {

        public static final String ITEM_AD = "-1";

        public String itemId;
        public RecommendImageEntity img;
        public int subTypeId;
        public String typeId;
        public String schemaUri;
        public String content;
        private boolean isExposured;//是否曝光
        private NativeAdModel nativeAd;

        /**
         * Calls equals on itemId, so itemId must be non-null. This check is independent of
         * isAdExists, so an item can be an ad slot before any NativeAdModel is set.
         */
        public boolean isAd(){
            return itemId.equals(ITEM_AD);
        }

        @Override
        public void setExposed() {
            // Exposure only moves from false to true; no method here resets it.
            this.isExposured = true;
        }

        @Override
        public boolean isExposed() {
            return isExposured;
        }

        @Override
        public NativeAdModel getNativeAd() {
            return nativeAd;
        }

        @Override
        public void setNativeAd(NativeAdModel nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public boolean isAdExists() {
            // True once setNativeAd has stored a non-null model; setting null makes it false
            // again.
            return nativeAd!=null;
        }

        private static final long serialVersionUID = 450827803189514857L;

        /**
         * Width, height and quality are kept as strings, so callers must parse them before doing
         * arithmetic.
         */
        public static class RecommendImageEntity implements Serializable {

            public String url;
            public String quality;
            public String width;
            public String height;
            public String type;

            private static final long serialVersionUID = 450827803189514857L;
        }
    }
    /**
     * favoriteFolderCount is a separate field from favoriteFolders, and nothing here ties it to
     * the list size.
     */
    public static class FolderFavEntity implements Serializable {
        private static final long serialVersionUID = 450827803189514857L;

        public int favoriteFolderCount;
        public List<FavoriteFolder> favoriteFolders;

        public static class FavoriteFolder implements Serializable {
            public int favoriteFolderId;
            public List<FavoriteImg> posts;

            public static class FavoriteImg implements Serializable {
                public String text;
                public String pictureUrl;
            }
        }
    }


    /**
     * One page of replies, plus pageInfos, a list of PageInfo entries that each pair a page number
     * with a count.
     */
    public static class ReplyPage {
        private List<PostDetailReplyEntity> replies;// 回复列表
        private List<PageInfo> pageInfos;

        public List<PostDetailReplyEntity> getReplies() {
            return replies;
        }

        public void setReplies(List<PostDetailReplyEntity> replies) {
            this.replies = replies;
        }

        public List<PageInfo> getPageInfos() {
            return pageInfos;
        }

        public void setPageInfos(List<PageInfo> pageInfos) {
            this.pageInfos = pageInfos;
        }
    }

    /**
     * The fields are public and also have accessors; both paths read and write the same value.
     */
    public static class PageInfo {
        public int pageNo; // 当前页数
        public int count; // 当前页数上总数

        public int getPageNo() {
            return pageNo;
        }

        public void setPageNo(int pageNo) {
            this.pageNo = pageNo;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Group entry type shared by Operation.myGroupList and PostDetailRootEntity.groupList.
     */
    public static class GroupListEntity extends BaseEntity {
        private static final long serialVersionUID = 1315211049263858443L;
        public String title;
        public String picUrl;
        public String sessionData;
        public boolean isSignin;
    }


    /**
     * Parameters are appended in a fixed order: needInitData, then pageNo, pageSize, repliesType,
     * filterVoteReply, sorts and hasPosts. threadId is placed verbatim right after the
     * needInitData value, with no key of its own. For example, pageNo 1 and pageSize 20 yield
     * "&pageNo=1&pageSize=20" in the query. UrlSigner.appendFromAndSessionParam then receives the
     * token and the uid.
     */
    public static String buildPostDetailUrl(String threadId, boolean needInitData, int pageNo,
                                            int pageSize, int repliesType, int filterVoteReply, int sorts,
                                            int hasPosts, String accessToken,String uid) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl).append("/api/postDetail")
                .append("?needInitData=").append(needInitData).append(threadId).append("&pageNo=")
                .append(pageNo).append("&pageSize=").append(pageSize).append("&repliesType=")
                .append(repliesType).append("&filterVoteReply=").append(filterVoteReply)
                .append("&sorts=").append(sorts).append("&hasPosts=").append(hasPosts);

        return UrlSigner.appendFromAndSessionParam(sb,accessToken,uid);
    }

    /**
     * Values for the repliesType parameter of buildPostDetailUrl.
     */
    public static final int REPLIES_TYPE_ALL = 0;
    public static final int REPLIES_TYPE_AUTHOR_ONLY = 1; //只看楼主
    public static final int REPLIES_TYPE_NO_VOTES = 2; //不含投票回复

    /**
     * The query names both the main post and the reply to pin; only the access token is passed on
     * to UrlSigner.appendFromParam, with no uid.
     */
    public static String buildAddToFirstUrl(long mainPostId, long replyPostId,String accessToken) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl).append("/api/addToFirst")
                .append("?mainPostId=").append(mainPostId)
                .append("&replyPostId=").append(replyPostId);

        return UrlSigner.appendFromParam(sb,accessToken);
    }

    /**
     * Builds the same two-parameter query as buildAddToFirstUrl, but under the deleteFromFirst
     * path.
     */
    public static String buildDeleteFromFirstUrl(long mainPostId, long replyPostId,String accessToken) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl).append("/api/deleteFromFirst")
                .append("?mainPostId=").append(mainPostId)
                .append("&replyPostId=").append(replyPostId);

        return UrlSigner.appendFromParam(sb,accessToken);
    }

    /**
     * Queries the flower state of objId within postId; the result is signed with the token only.
     */
    public static String buildGetSendFlowerStatusUrl(long postId, long objId,String accessToken) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl).append("/api/getSendFlowerStatus")
                .append("?postId=").append(postId)
                .append("&objId=").append(objId);

        return UrlSigner.appendFromParam(sb,accessToken);
    }

    /**
     * Adds groupId after postId and objId, e.g. 3, 8 and 5 give "?postId=3&objId=8&groupId=5"
     * before signing.
     */
    public static String buildSendFlowerUrl(long postId, long objId, long groupId,String accessToken) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl).append("/api/sendFlower")
                .append("?postId=").append(postId).append("&objId=")
                .append(objId).append("&groupId=").append(groupId);

        return UrlSigner.appendFromParam(sb,accessToken);
    }

    public static String buildLikeReqUrl(PostDetailBaseItemEntity post, long mainPostId,String accessToken) {
        //点赞
        long ownerId = post.user.id;
        long postId = post.id;
        String reqUrl = AppConfig.forumUrl + "/api/giveThumbsUp?ownerId=" + ownerId
                + "&mainPostId=" + mainPostId + "&postId=" + postId;

        String type;
        // Only a reply flagged isHotReply gets "post_hotreply"; a non-hot reply and a root item
        // both get "post".
        if (post instanceof PostDetailReplyEntity) {
            //点赞(热门支持是另外一个objecType)
            type = ((PostDetailReplyEntity) post).isHotReply==true?"post_hotreply":"post";
        } else {
            type = "post";
        }

        // This overload of appendFromAndSessionParam takes the type string before the token,
        // unlike buildPostDetailUrl, which passes the token and the uid.
        return UrlSigner.appendFromAndSessionParam(new StringBuilder(reqUrl),type,accessToken);
    }

    public static String buildRootLikeReqUrl(long postId,String accessToken,boolean isThumbsUp) {
        //主楼点赞
        String reqUrl = AppConfig.forumUrl + "/api/thumbsUpForRootPost?postId="+postId+"&isThumbsUp="+(isThumbsUp?1:0);
        // isThumbsUp is sent as 1 or 0, e.g. postId 42 with true gives
        // "/api/thumbsUpForRootPost?postId=42&isThumbsUp=1", and the type passed on is "post".
        return UrlSigner.appendFromAndSessionParam(new StringBuilder(reqUrl),"post",accessToken);
    }

    public static String buildApplyForEssenceOrStickUrl(int type,long postId,String accessToken) {
        //申请加精或置顶
        String reqUrl = AppConfig.forumUrl + "/api/applyForEssenceOrStick?postId="+postId+"&type="+type;
        // type is an int placed after postId in the query; the signing type is "post".
        return UrlSigner.appendFromAndSessionParam(new StringBuilder(reqUrl),"post",accessToken);
    }

    public static String buildDeleteFromMyGroupUrl(String urlType, String groupId,long postId,String accessToken) {
        //urlType: 接口路径
        String reqUrl = AppConfig.forumUrl + urlType+"?postId="+postId+"&groupId="+groupId;
        // urlType is inserted as the whole path with nothing added, so it needs its own leading
        // slash, as the fixed paths in the other builders have. groupId is a String here.
        return UrlSigner.appendFromAndSessionParam(new StringBuilder(reqUrl),"post",accessToken);
    }
}
