/*
 * Holds a live stream's detail response and builds the URLs for liking, leaving, fetching details
 * and checking a live. liveStatus decides between live and non-live handling. The reported mark
 * lives on the anchor while live but in status otherwise, so setReported and isReported must keep
 * the same split.
 */
package cn.j.hers.business.model.live;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.im.ChatRoom;
import cn.j.hers.business.model.im.IMUser;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;
import java.util.List;

public class LiveDetailEntity extends BaseEntity {

    /**
     * Values compared with liveStatus; this class tests only STATE_LIVE.
     */
    public static final int STATE_LIVE  = 1;
    public static final int STATE_LIVE_FINISH   = 2;
    public static final int STATE_PLAYBACK  = 3;
    private static final long serialVersionUID = 6799464937255804388L;

    /**
     * The URL is signed twice in a row: first with sign using the "live" key, then the result goes
     * through appendCommonParams, and that order must stay.
     */
    public static String buildUrl(String liveId, long praiseCount) {
        // liveId is appended without encoding, so an id containing & or # would change the query.
        StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append(
                "/api/liveThumbUp").
                append("?liveId=").append(liveId).
                append("&count=").append(praiseCount);
        // 对请求进行签名

        String url = UrlSigner.appendFromParam(baseUrl, "live");
        return UrlSigner.appendCommonParams(url);
    }

    /**
     * This URL and the two below get no UrlSigner parameters, unlike buildUrl.
     */
    public static String buildExitLiveUrl(String liveId) {
        StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append
                ("/api/closeWatchLive").append("?liveId=").append(liveId);
        return baseUrl.toString();
    }

    public static String buildLiveDetailUrl(String liveId) {
        StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append
                ("/api/liveDetail").append("?id=").append(liveId);
        return baseUrl.toString();
    }


    public static String buildCheckLiveUrl(String liveId) {
        StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append
                ("/api/fetchInLive").append("?liveId=").append(liveId);
        return baseUrl.toString();
    }

    public User anchor;
    public long liveId;
    public int onlineUserCount;
    public IMUser imUser;
    public int status;
    public User user;
    public IMUser anchorImUser;
    public long thumbupCount;
    public ChatRoom imChatRoom;
    public boolean alreadyAttention;
    private boolean shieldFlag;
    public boolean isHorizontalScreen;
    public List<String> liveAdminPrivileges;
    public ArrayList<ReportReason> accuseReasons;   // 举报原因
    public List<User> onlineUserList;
    public int imUserShutUpStatus;
    public int adminShutUpStatus;
    //分享信息
    public ShareInfoEntity.ShareInfo shareInfo;
    //回播地址
    public String playback_addr;
    public String rtmp_pull_addr;
    public boolean isRelive;
    public int streamStatus;
    public int timeoutSecond;

    public int liveStatus;    //直播状态

    /**
     * Compares against the error code constant shared with PostDetailEntity.
     */
    public boolean rootNonExists() {
        return getErrCode() == PostDetailEntity.ERROR_CODE_ROOT_NONEXISTS;
    }

    public boolean isShieldFlag() {
        return shieldFlag;
    }

    public void setShieldFlag(boolean shieldFlag) {
        this.shieldFlag = shieldFlag;
    }

    // 是否是直播中
    public boolean isLiveState() {
        // Reads liveStatus, not status or streamStatus.
        return (liveStatus == STATE_LIVE);
    }

    /**
     * Here a visitor is a null user, while IMMessage.IMExtUser uses a forumUserId of 0.
     */
    public boolean isVisitor() {
        return (user == null);
    }

    /**
     * The match ignores case, so "shut_up" counts; a null list or a null entry throws
     * NullPointerException.
     */
    public boolean checkSilencePermission(){
        for (int i = 0; i < liveAdminPrivileges.size(); i++) {
            if ("SHUT_UP".equals(liveAdminPrivileges.get(i).toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * While live, the mark goes to the anchor, and with no anchor nothing is recorded, so
     * isReported stays false.
     */
    public void setReported() {
        if (liveStatus == STATE_LIVE) {
            if (null != anchor) {
                anchor.setReported(true);
            }
        } else {
            status = -4; // 标记已经举报过了
        }
    }

    /**
     * Reads the mark from the same place setReported writes it; outside live, a status of 2 also
     * counts as reported.
     */
    public boolean isReported() {
        if (liveStatus == STATE_LIVE) {
            return null != anchor && anchor.isReported();
        } else {
            return status == -4 || status == 2;
        }
    }
}
