/*
 * One post as listed inside a favorite folder: its id, favorite time, reply and vote counts,
 * sign-in data, pictures, icon URLs, author, and flower and favorite counts. It also carries two
 * UI flags for drawing a split line. It extends BaseMediaEntity, whose voices list isAudio
 * inspects, and equality depends on postId alone.
 */
package cn.j.hers.business.model.fav;

import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.user.SimpleUser;

import java.util.List;

public class FavotitePostItemEntity extends BaseMediaEntity {
    private static final long serialVersionUID = -5783632458969139349L;
    private long postId;

    private long favoriteTime;
    private String favoriteTimeInfo;
    private int reply;
    /**
     * A non-null value marks the post as a sign-in, and isSignin tests exactly that.
     */
    private CommListEntity.Signin signin;/** 存在 则为签到 **/
    private int isVote;
    private int totalVote;
    private List<ImgEntity> pictureList;
    private List<String> postIconUrls;

    private String text;
    private SimpleUser user;
    private int rewardFlowerCount;
    private int favoriteCount;//总被收藏次数
    /**
     * Read through uiIsDisplaySplit and written through setUiIsDisplaySplit; the field's own name
     * differs from those accessor names.
     */
    private boolean uiIsSDisplayplit;
    private boolean uiSplitTopLocation;

    @SuppressWarnings("unused")
    public FavotitePostItemEntity() {
        super();
    }

    public boolean isUiSplitTopLocation() {
        return uiSplitTopLocation;
    }

    public void setUiSplitTopLocation(boolean uiSplitTopLocation) {
        this.uiSplitTopLocation = uiSplitTopLocation;
    }

    public boolean uiIsDisplaySplit() {
        return uiIsSDisplayplit;
    }

    public void setUiIsDisplaySplit(boolean uiIsSDisplayplit) {
        this.uiIsSDisplayplit = uiIsSDisplayplit;
    }


    public long getPostId() {
        return postId;
    }


    /**
     * Takes an int and widens it into the long field, so ids above Integer.MAX_VALUE cannot be set
     * through this setter.
     */
    public void setPostId(int postId) {
        this.postId = postId;
    }


    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }


    public SimpleUser getUser() {
        return user;
    }


    public void setUser(SimpleUser user) {
        this.user = user;
    }

    public long getFavoriteTime() {
        return favoriteTime;
    }

    public void setFavoriteTime(long favoriteTime) {
        this.favoriteTime = favoriteTime;
    }

    public String getFavoriteTimeInfo() {
        return favoriteTimeInfo;
    }

    public void setFavoriteTimeInfo(String favoriteTimeInfo) {
        this.favoriteTimeInfo = favoriteTimeInfo;
    }

    public int getRewardFlowerCount() {
        return rewardFlowerCount;
    }

    public void setRewardFlowerCount(int rewardFlowerCount) {
        this.rewardFlowerCount = rewardFlowerCount;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public CommListEntity.Signin getSignin() {
        return signin;
    }

    public void setSignin(CommListEntity.Signin signin) {
        this.signin = signin;
    }

    public List<ImgEntity> getPictureList() {
        return pictureList;
    }

    public void setPictureList(List<ImgEntity> pictureList) {
        this.pictureList = pictureList;
    }

    public List<String> getPostIconUrls() {
        return postIconUrls;
    }

    public void setPostIconUrls(List<String> postIconUrls) {
        this.postIconUrls = postIconUrls;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    /**
     * Returns true when UrlSigner.isEmpty says the inherited voices list is not empty. On that
     * path it first runs convertUrlDecode on every VoiceEntity, so each call repeats that pass
     * over the list.
     */
    @Override
    public boolean isAudio() {
        if (!UrlSigner.isEmpty(voices)) {
            for (VoiceEntity voiceEntity : voices) {
                convertUrlDecode(voiceEntity);
            }
            return true;
        }
        return false;
    }

    public boolean isSignin() {
        return signin != null;
    }

    /**
     * Only 1 counts as voted; setVote stores the int unchanged, so setVote(2) makes isVote()
     * return false.
     */
    public boolean isVote() {
        return isVote == 1;
    }

    public void setVote(int isVote) {
        this.isVote = isVote;
    }

    public int getTotalVote() {
        return totalVote;
    }

    public void setTotalVote(int totalVote) {
        this.totalVote = totalVote;
    }

    /**
     * Equality rests on postId alone, so two entries for the same post compare equal even when
     * their text, favoriteTime or counts differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return ((FavotitePostItemEntity) o).postId == postId ;
    }
}
