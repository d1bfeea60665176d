/*
 * Holds a forum post or reply being composed: its text, images, vote options, voice record,
 * purchase links, video and upload progress. It turns these into the bracket tags and request URLs
 * the forum API takes. Static helpers wrap images, vote options and voice records in tags. The URL
 * builders read ids from the params map, add from and session data through UrlSigner, and attach a
 * vkey: an MD5 of the member ids from PrefUtils plus the post's ids and text. Because the same
 * params map and text fields feed both the URL and its vkey, they must be filled before any URL is
 * built.
 */
package cn.j.hers.business.model.post;

import android.text.TextUtils;

import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.util.UrlSigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnsPostEntity extends BaseEntity {

    public final static String GAME_FROM_VOTE = "game_vote";
    public final static String GAME_FROM_DRESSING = "dressing";
    public final static String GAME_FROM_GROUP = "game_group";
    public final static int GAME_MEDIATYPE_IMG = 1;
    public final static int GAME_MEDIATYPE_VIDEO = 2;

    /**
     * Tag templates filled by the build helpers below; for example, a record of length 15 at url u
     * gives [voice length=15]u[/voice].
     */
    public static final String IMG_TAG_FORMAT = "[img]%s[/img]";
    public static final String VOTE_OPT_TAG_FORMAT = "[option]%s[/option]";
    public static final String RECORD_TAG_FORMAT = "[voice length=%s]%s[/voice]";
    public static final int ERRCODE_VIDEO_TRANSCODING = 40004;
    private static final long serialVersionUID = -4418811563681643789L;

    public int errcode;

    public String content;
    /**
     * Text without image tags. addReplyVKeyParam hashes it together with imgTags, while
     * buildPostUrl hashes content instead.
     */
    public String contentWithoutPics;
    public String postUrl;
    public List<String> imagePaths = new ArrayList<String>();
    public String recordUrl = "";
    public RecordInfo recordInfo;
    public List<String> voteOptions = new ArrayList<String>();
    /**
     * Concatenated image tags that form part of the reply vkey input; it starts empty, so it adds
     * nothing to the hash until set.
     */
    public String imgTags = "";
    /**
     * Request parameters keyed by groupId, rootId, parentId, isSignin, request_from,
     * request_sessionData, preId and noReadOnly. A missing key reads as null and appears as the
     * text null in the URLs and vkey input built here.
     */
    public HashMap<String, String> params = new HashMap<String, String>();
    public List<PostLinkItemEntity> purchaseLinks = new ArrayList<PostLinkItemEntity>();
    public String from;
    public List<String> imgListApiReturn = new ArrayList<String>();
    public List<String> imgListLocal;
    public int media;
    public String picUrl = "";
    public int totalSize;
    public int bytesWritten;
    public int allUploadSize;
    public int curUploadIndex;
    public VideoEntity videoEntity;

    public SnsPostEntity() {
        super();
    }

    /**
     * Copies the given paths into this entity's own list, so later changes to the caller's list
     * don't show here; a null list throws NullPointerException.
     */
    public SnsPostEntity(String content, String contentWithoutPics, List<String> imagePaths) {
        super();
        this.content = content;
        this.contentWithoutPics = contentWithoutPics;
        this.imagePaths.addAll(imagePaths);
    }

    /**
     * Keeps the caller's lists by reference rather than copying them, and may replace
     * imgListApiReturn with null.
     */
    public SnsPostEntity(String content, List<String> imgListLocal, List<String> imgListApiReturn, String picUrl) {
        this.content = content;
        this.imgListLocal = imgListLocal;
        this.imgListApiReturn = imgListApiReturn;
        this.picUrl = picUrl;
    }

    public SnsPostEntity(String content, List<String> imgListLocal, List<String> imgListApiReturn, String picUrl, String postUrl) {
        this.content = content;
        this.imgListLocal = imgListLocal;
        this.imgListApiReturn = imgListApiReturn;
        this.picUrl = picUrl;
        this.postUrl = postUrl;
    }

    /**
     * Treats a missing, empty or "0" parentId as a reply to the main post.
     */
    public boolean isReplyMainPost() {
        String parentId = params.get("parentId");
        return TextUtils.isEmpty(parentId) || "0".equals(parentId);
    }

    public boolean hasVoteOptions() {
        return !ListUtils.isEmpty(voteOptions);
    }

    public static String buildImgTag(String imgUrl) {
        return String.format(IMG_TAG_FORMAT, imgUrl);
    }

    /**
     * Joins one img tag per path with no separator; for example, [a, b] gives
     * [img]a[/img][img]b[/img], and an empty list gives an empty string.
     */
    public static String buildImgTags(List<String> imgPaths) {
        StringBuilder sb = new StringBuilder();
        for (String imgPath : imgPaths) {
            sb.append(buildImgTag(imgPath));
        }
        return sb.toString();
    }

    /**
     * Concatenates each link's convert() output in list order and logs the result before returning
     * it.
     */
    public static String concatLinkTags(List<PostLinkItemEntity> purchaseLinks) {
        StringBuilder sb = new StringBuilder();
        for (PostLinkItemEntity item : purchaseLinks) {
            sb.append(item.convert());
        }
        Logger.log("link", "" + sb.toString());
        return sb.toString();
    }

    public static String buildVoteOptTag(String voteOpt) {
        return String.format(VOTE_OPT_TAG_FORMAT, voteOpt);
    }

    /**
     * A null record yields an empty string, so callers can append the result without checking.
     */
    public static String buildRecordTag(RecordInfo recordInfo) {
        if (recordInfo == null)
            return "";
        return String.format(RECORD_TAG_FORMAT, recordInfo.length, recordInfo.recordNetUrl);
    }

    /**
     * Builds a topicReply URL from the params map, appending the vkey last, after the from and
     * session parameters that UrlSigner adds.
     */
    public static String buildReplyTopicUrl(SnsPostEntity postEntity) {
        String url = buildReplyTopicUrl(postEntity.params.get("groupId"), postEntity.params.get("rootId"), postEntity.params.get("parentId"), postEntity.params.get("isSignin"),
                postEntity.params.get("request_from"), postEntity.params.get("request_sessionData"));

        return addReplyVKeyParam(url, postEntity);
    }

    /**
     * Converts the long and boolean arguments to strings (isSignin true gives 1). It then places
     * isVote=1 and the chosen option after the signer's parameters; no vkey is added here.
     */
    public static String buildRelyVoteTopicUrl(long groupId, long rootId, String parentId, boolean isSignin, String request_from, String request_sessionData, int selectedOption) {
        StringBuilder url = new StringBuilder();
        url.append(buildReplyTopicUrl("" + groupId, "" + rootId, parentId, "" + (isSignin ? 1 : 0), request_from, request_sessionData));
        url.append("&isVote=1&selectedOption=" + selectedOption);

        return url.toString();
    }

    /**
     * For example, rootId 42 gives forumUrl followed by /api/signinComment?rootId=42.
     */
    public static String buildSigninCommentUrl(long rootId){
        return String.format("%s%s?rootId=%s", AppConfig.forumUrl, "/api/signinComment", ""+rootId);
    }

    /**
     * Null arguments show up as the text null in the query, because String.format prints null that
     * way.
     */
    public static String buildReplyTopicUrl(String groupId, String rootId, String parentid, String isSignin, String request_from, String request_sessionData) {
        StringBuilder url = new StringBuilder(String.format("%s%s?groupId=%s&rootId=%s&parentId=%s&isSignin=%s", AppConfig.forumUrl, "/api/topicReply", groupId, rootId, parentid, isSignin));

        return UrlSigner.appendFromAndSessionParam(url, request_from, request_sessionData);
    }

    /**
     * Unlike buildReplyTopicUrl, this appends the vkey before the from and session parameters, so
     * the two reply URLs differ in parameter order.
     */
    public static String buildReplyPostUrl(SnsPostEntity postEntity) {
        String groupId = postEntity.params.get("groupId");
        String rootId = postEntity.params.get("rootId");
        String parentid = postEntity.params.get("parentId");
        String isSignin = postEntity.params.get("isSignin");
        String request_from = postEntity.params.get("request_from");
        String request_sessionData = postEntity.params.get("request_sessionData");

        String reply_post_url = AppConfig.forumUrl + "/api/postReply?groupId=" + groupId + "&rootId=" + rootId + "&parentId=" + parentid + "&isSignin=" + isSignin;

        reply_post_url = addReplyVKeyParam(reply_post_url, postEntity);

        reply_post_url = UrlSigner.appendFromAndSessionParam(new StringBuilder(reply_post_url), request_from, request_sessionData);

        return reply_post_url;
    }

    /**
     * Appends vkey, the MD5 of these values joined with no separators: member-miei; then
     * member-jcnuserid, or member-miei again when that id is empty; then groupId, rootId,
     * parentId, isSignin, contentWithoutPics and imgTags. Any change to this order or to these
     * inputs changes the digest.
     */
    public static String addReplyVKeyParam(String replyUrl, SnsPostEntity postEntity) {
        String groupId = postEntity.params.get("groupId");
        String rootId = postEntity.params.get("rootId");
        String parentid = postEntity.params.get("parentId");
        String isSignin = postEntity.params.get("isSignin");
        String content = postEntity.contentWithoutPics;
        String imgTags = postEntity.imgTags;

        StringBuffer sb = new StringBuffer();
        sb.append(PrefUtils.get("Member-miei", ""));
        // For a member with no stored user id, the miei value is appended twice.
        sb.append(TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ? PrefUtils.get("Member-miei", "") : PrefUtils.get("Member-jcnuserid", ""));
        sb.append(groupId);
        sb.append(rootId);
        sb.append(parentid);
        sb.append(isSignin);
        sb.append(content);
        sb.append(imgTags);

        replyUrl = replyUrl + "&vkey=" + Md5Utils.md5(sb.toString());

        return replyUrl;
    }

    public static String buildPostUrl(SnsPostEntity postEntity) {
        String groupId = postEntity.params.get("groupId");
        String request_from = postEntity.params.get("request_from");
        String request_sessionData = postEntity.params.get("request_sessionData");
        String preId = postEntity.params.get("preId");
        String noReadOnly = postEntity.params.get("noReadOnly");
        // A missing or empty preId is sent as 0.
        preId = TextUtils.isEmpty(preId) ? "0" : preId;
        List<String> vote_option = postEntity.voteOptions;
        boolean isVote = !ListUtils.isEmpty(vote_option);

        // The post vkey input is the same member prefix as for replies, then groupId, 1 or 0 for
        // whether vote options exist, the full content, and each option wrapped in option tags.
        // For example, options A and B add [option]A[/option][option]B[/option].
        StringBuffer sb = new StringBuffer();
        sb.append(PrefUtils.get("Member-miei", ""));
        sb.append(TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ? PrefUtils.get("Member-miei", "") : PrefUtils.get("Member-jcnuserid", ""));
        sb.append(groupId);
        sb.append(isVote ? 1 : 0);
        sb.append(postEntity.content);
        if (!ListUtils.isEmpty(vote_option)) {
            for (int i = 0; i < vote_option.size(); i++) {
                sb.append(buildVoteOptTag(vote_option.get(i)));
            }
        }

        String vKey = Md5Utils.md5(sb.toString());

        // GroupDetailEntity.buildPostUrl assembles the final URL from these values and the digest.
        return GroupDetailEntity.buildPostUrl(groupId, request_from, request_sessionData, isVote, preId, noReadOnly, vKey);
    }
}
