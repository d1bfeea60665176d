/*
 * Detail payload for one competition entry, holding the entry, its group, an end flag, the session
 * string, share payloads, report reasons and the like type the user has chosen. Static builders
 * make the detail and like request URLs against AppConfig.forumUrl. buildLikeUrl takes the voted
 * value from getVoteStatue, which depends on selectLikeType, and reads the group id from
 * gameGroup. getDefaultShareImageUrl picks a sharing picture from the entry.
 */
package cn.j.hers.business.model.post;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.GroupEntity;

import java.util.ArrayList;

public class CompetitionDetialEntity extends BaseEntity {
    private static final long serialVersionUID = 8684068660400773073L;
    //重点内容
    public CompetEntity gameEntry;
    public boolean end; //比赛 是否结束  flase:未结束  true 结束

    public GroupEntity gameGroup;
    public String sessionString; //会话 session
    public GameShareListinfo shareInfos;//分享
    //举报原因
    public ArrayList<ReportReason> reasonList;
    public String selectLikeType;


    private boolean shieldFlag;


    public boolean isShieldFlag() {
        return shieldFlag;
    }

    public void setShieldFlag(boolean shieldFlag) {
        this.shieldFlag = shieldFlag;
    }

    public void setSelectLikeType(String selectLikeType) {
        this.selectLikeType = selectLikeType;
    }

    /**
     * Returns 1 when any non-empty selectLikeType is set, otherwise 0. buildLikeUrl sends this
     * value as voted.
     */
    public int getVoteStatue() {
        if (!TextUtils.isEmpty(selectLikeType)) {
            return 1;
        }
        return 0;
    }

    /**
     * For gameEntryId 42 the builder holds forumUrl +
     * "/api/gameEntryDetail?gameEntryId=42&sessionString=" + extraParam. UrlSigner.appendFromParam
     * then finishes the URL using session.
     */
    public static String buildUrl(long gameEntryId, String session, String extraParam) {
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.forumUrl).append("/api/gameEntryDetail");
        builder.append("?gameEntryId=").append(gameEntryId);
        builder.append("&sessionString=").append(extraParam);
        return UrlSigner.appendFromParam(builder, session);
    }


    /**
     * Returns an empty string when entity is null. Otherwise entity.gameGroup must be non-null
     * because its id is read directly. extraParam becomes likeType and session becomes
     * sessionString, and this URL is not passed through UrlSigner.
     */
    public static String buildLikeUrl(long gameEntryId, CompetitionDetialEntity entity, String extraParam, String session) {
        if (entity == null) {
            return "";
        }
        String url = AppConfig.forumUrl + "/api/gameLike?gameEntryId=" + gameEntryId + "&sessionString=" +
                session + "&likeType=" + extraParam + "&channelType=app&voted=" + entity.getVoteStatue() + "&groupId="
                + entity.gameGroup.id;
        return url;
    }


    /**
     * Fallback order: empty with no entry, then picUrlCrop if non-empty, then the video's thumbPic
     * for video entries or the picture's pic_url for others. The result is empty when the needed
     * object is missing.
     */
    public String getDefaultShareImageUrl() {
        if (gameEntry == null) {
            return "";
        }
        if (!TextUtils.isEmpty(gameEntry.picUrlCrop)) {
            return gameEntry.picUrlCrop;
        }
        String default_image_url = "";
        if (gameEntry.isCompetitionVideo()) {
            if (gameEntry.video != null) {
                default_image_url = gameEntry.video.thumbPic;
            }
        } else {
            if (gameEntry.picUrl != null) {
                default_image_url = gameEntry.picUrl.pic_url;
            }
        }
        return default_image_url;
    }

    /**
     * One ShareInfo for each share channel: friend circle/QQ space, Weibo, and WeChat/QQ.
     */
    public static class GameShareListinfo extends BaseEntity {
        private static final long serialVersionUID = -3834899386690892604L;
        public ShareInfoEntity.ShareInfo firendCircleQQspace;
        public ShareInfoEntity.ShareInfo weibo;
        public ShareInfoEntity.ShareInfo weixinQQ;

    }
}
