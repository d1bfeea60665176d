/*
 * Models one post or reply row in a group list, holding the fields the server sends plus local
 * vote, flower and ad-exposure state. The static helpers walk a loaded list, find the row whose
 * positive id matches, and change its counters in place so the list can redraw without a refetch.
 * Vote percentages are recomputed by VoteOption from totalVote, so totalVote is raised before each
 * refresh call. The NativeAdRef methods keep an attached NativeAdModel and an exposed flag that
 * nothing here clears once it is set.
 */
package cn.j.hers.business.model.group;

import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.post.VoteOption;
import cn.j.hers.business.model.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommListEntity extends BaseMediaEntity
    implements NativeAdRef<NativeAdModel> {

  public static final int TYPE_BRAND_AD = 1;
  public static final int TYPE_NORMAL = 0;

  public static class RecommendGroup extends BaseEntity {
    private static final long serialVersionUID = 1372325564644160447L;

    public String title;
  }

  /**
   * Declared non-static, so creating one directly in code needs an enclosing CommListEntity
   * instance.
   */
  public class HuocheText extends BaseEntity {
    private static final long serialVersionUID = -22841034991400406L;

    public String pureText;
  }

  public static class Signin implements Serializable {
    private static final long serialVersionUID = 8417972711207210271L;

    public int times;
    public int total;
    public int recent1;
    public int recent2;
    public int recent3;
    public int recent4;
    public HuocheText content;
  }

  public static final int CLASS_TYPE_POST_NORMAL = 0;
  public static final int CLASS_TYPE_POST_VOTE = 1;
  public static final int CLASS_TYPE_POST_SINGIN = 2;
  public static final int CLASS_TYPE_POST_ESSENCE = 3;

  private static final long serialVersionUID = -5349605235121682416L;
  public User user;
  public String dealTimeInfo;
  public ArrayList<String> postIconUrls;
  public int likeNum;
  public long forUserId;
  public String forUserName;
  public int thumbsUpCountForRoot;
  public long userId;
  public int selectedOption;
  public String sessionData;
  public boolean isRelive;
  public RecommendGroup recommendGroup;
  public boolean isStick;
  public ArrayList<String> picUrls;
  public String content;
  public int type;
  public String title;
  public Signin signin;
  public int isVote;
  public boolean isSignin;
  public boolean anonymous;
  public int messageType;
  public int totalVote;
  public String root;
  public String openType;
  public boolean inLive;
  /**
   * Starts as an empty list, but setVoteOptionList can replace it with null; getVoteOptionsSize
   * guards against that, while refreshVotePercent and getVoteOptionList do not.
   */
  private List<VoteOption> voteOptionList = new ArrayList<>();
  public int collectCount;
  public String contentWithoutPics;
  public int level;
  public int alreadyVoted;
  public int essenceStatus;
  public int newPostStatus;
  public int status;
  private boolean shieldFlag;
  public int rewardFlowerCount;
  public int thumbupCount;
  public int recommendStatus;
  public int classType; // 0: 正常帖 ; 1: 投票帖 ; 2: 签到帖
  public int postType;
  public String schemaUri;
  public String reportClkUrl;
  public String reportPvUrl;
  public String adSessionData;
  public int reportFlag;
  /**
   * 折叠 --- 0 : 否 1 ： 是
   */
  public int isHidden;

  public boolean isShieldFlag() {
    return shieldFlag;
  }

  public void setShieldFlag(boolean shieldFlag) {
    this.shieldFlag = shieldFlag;
  }

  public boolean isVote() {
    return isVote == 1;
  }

  /**
   * Checks run in a fixed order, so a row flagged both vote and signin reports 2. Audio rows
   * report 3 and all others report 0. These codes differ from the CLASS_TYPE_POST_* numbering,
   * where vote is 1 and signin is 2.
   */
  public int getPostType() {
    int type;
    if (this.isVote()) {
      type = 2;
    } else if (this.isSignin) {
      type = 1;
    } else if (this.isAudio()) {
      type = 3;
    } else {
      type = 0;
    }
    return type;
  }

  public boolean alreadyVoted() {
    return alreadyVoted != 0;
  }

  public void setVoted() {
    alreadyVoted = 1;
  }

  /**
   * itemIndex must be a valid index into voteOptionList, or get throws. totalVote goes up by one
   * first, so the recomputed percentages include the new vote.
   */
  public void refreshVotePercent(int itemIndex) {
    totalVote++;
    VoteOption.refreshVotePercent(voteOptionList,
      voteOptionList.get(itemIndex), totalVote);
  }

  public List<VoteOption> getVoteOptionList() {
    return voteOptionList;
  }

  public int getVoteOptionsSize() {
    return voteOptionList == null ? 0 : voteOptionList.size();
  }

  public void setVoteOptionList(List<VoteOption> voteOptionList) {
    this.voteOptionList = voteOptionList;
  }

  /**
   * Adds one to totalVote, as refreshVotePercent also does, so calling both for a single vote
   * counts it twice.
   */
  public void setAlreadyVotedStatus(int selectedOption) {
    alreadyVoted = 1;
    this.selectedOption = selectedOption;
    totalVote++;
  }

  public void setRewardFlowerCount(int rewardFlowerCount) {
    this.rewardFlowerCount = rewardFlowerCount;
  }

  /**
   * For example, 12000 gives "9999+", 37 gives "37", and 0 or any negative count gives an empty
   * string.
   */
  public String getThumbsUpCountForRootText() {
    return thumbsUpCountForRoot > 9999 ? "9999+" :
        thumbsUpCountForRoot > 0 ? "" + thumbsUpCountForRoot : "";
  }

  /**
   * Rows with id 0 or below never match, so a postId of 0 changes nothing. Only the first matching
   * row is updated. totalVote is raised before VoteOption recomputes the percentages, using the
   * option that updateClickState returns for the chosen index.
   */
  public static void updateAlreadyVotedStatus(List<CommListEntity> datas,
      long postId, int selectedOptionIndex) {
    if (UrlSigner.isEmpty(datas))
      return;
    for (CommListEntity entity : datas) {
      if (entity.id > 0 && entity.id == postId) {
        entity.setAlreadyVotedStatus(selectedOptionIndex);
        VoteOption.refreshVotePercent(entity.getVoteOptionList(),
          VoteOption.updateClickState(entity
            .getVoteOptionList(), selectedOptionIndex)
            , entity.totalVote);
        break;
      }
    }
  }

  /**
   * Stops at the first row whose id matches replyId.
   */
  public static void updateAlreadySendFlowerCount(List<CommListEntity> datas,
      long replyId) {
    if (UrlSigner.isEmpty(datas))
      return;
    for (CommListEntity entity : datas) {
      if (entity.id > 0 && entity.id == replyId) {
        // The pre-increment already stores the new value, and the setter writes that same value
        // again, so a count of 4 becomes 5, not 6.
        entity.setRewardFlowerCount(++entity.rewardFlowerCount);
        break;
      }
    }
  }

  /**
   * Unlike updateAlreadySendFlowerCount, this has no break, so every row with a matching id gets
   * one more flower.
   */
  public static void updateAlreadySendFlowersCount(
          List<CommListEntity> datas, long id) {
    if (UrlSigner.isEmpty(datas))
      return;
    for (CommListEntity entity : datas) {
      if (entity.id > 0 && entity.id == id) {
        entity.setRewardFlowerCount(++entity.rewardFlowerCount);
      }
    }
  }

  /**
   * Only vote and signin rows get their own kind. Normal, essence and any other classType,
   * including 6, fall back to TYPE_GROUPS_NORMAL.
   */
  public int classType2GroupKind() {
    int kind = GroupEntity.TYPE_GROUPS_NORMAL;
    switch (classType) {
      case CLASS_TYPE_POST_NORMAL:
        break;
      case CLASS_TYPE_POST_VOTE:
        kind = GroupEntity.TYPE_GROUPS_VOTE;
        break;
      case CLASS_TYPE_POST_SINGIN:
        kind = GroupEntity.TYPE_GROUPS_SIGNIN;
        break;
      case CLASS_TYPE_POST_ESSENCE:
        break;
      default:
        break;
    }
    return kind;
  }

  @Override
  public void setExposed() {
    isExposured = true;
  }

  @Override
  public boolean isExposed() {
    return isExposured;
  }

  /**
   * Set by setExposed and never reset in this class, so exposure is reported once per instance.
   */
  private boolean isExposured;

  private NativeAdModel nativeAd;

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
    return nativeAd != null;
  }

  /**
   * 判断是否是比赛帖。
   */
  public boolean isCompetitionPost() {
    // 6 is outside the CLASS_TYPE_POST_* constants; classType2GroupKind treats such rows as
    // normal.
    return this.classType == 6;
  }

  public String groupName;
  public long groupId;
  public String fromGrouName;
  public long fromGroupId;
  public String groupHeadUrl;
  public String userHeadUrl;
  public String nickName;
  public int reply;
  public long myFavoriteFolderId;
  public ArrayList<ImgEntity> imgInfoList;

  public LiveCover liveBackgroundPic;

  public static class LiveCover {
    public String url;
  }

}
