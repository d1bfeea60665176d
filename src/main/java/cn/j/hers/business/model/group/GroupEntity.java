/*
 * Describes one group as the server sends it, with its title, follow state, read-only mode, kind,
 * icon and default vote options. The kind constants classify the posts a group takes. Helpers test
 * kind and readOnly against these constants and turn the default options into plain strings.
 */
package cn.j.hers.business.model.group;

import cn.j.hers.business.model.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupEntity extends BaseEntity {

  public static class Newest extends BaseEntity {
    public String content_without_pics;
  }

  public static class DefaultVoteOption extends BaseEntity {
    public String option_text;
  }

  private static final long serialVersionUID = -182012689776655951L;

  public static final int GROUP_TYPE_READ_WRITE = 0;
  public static final int GROUP_TYPE_READ_ONLY = 1;

  /**
   * 普通帖子
   */
  public static final int TYPE_GROUPS_NORMAL = 0;

  /**
   * 签到帖子
   */
  public static final int TYPE_GROUPS_SIGNIN = 1;

  /**
   * 投票帖子
   */
  public static final int TYPE_GROUPS_VOTE = 2;

  /**
   * 回忆帖子
   */
  public static final int TYPE_GROUPS_RECORD = 3;

  /**
   * 直播帖子
   */
  public static final int TYPE_GROUPS_LIVE = 4;

  /**
   * 比赛帖子
   */
  public static final int TYPE_GROUPS_COMPETITION = 5;
  /**
   * 视频帖子
   */
  public static final int TYPE_GROUPS_VIDEO = 6;

  public static class GroupIcon implements Serializable {
    public String url;
  }

  public String title; // 标题
  public int attention; // 是否关注 1：关注 0：未关注
  public String gameRule;
  public String gamePromotionCount;// 游戏推广文案,可跳转
  public int isOwner; // 只针对外链小组，0：否；1：是

  public String ownerGroupDetailUrl; // 外链小组详情页的url

  /**
   * 0:下面说的都可以回复;1:下面说的用户可回复（即圈主）
   */
  public int readOnly;
  public String description;
  public int nReplies;// 总跟帖数
  public GroupIcon groupIcon;
  public int status;
  public boolean isSignin;
  public boolean isSelected;
  public String picUrl;
  /**
   * Holds one of the TYPE_GROUPS_* values. This numbering differs from CommListEntity.classType,
   * where competition is 6 and vote is 1.
   */
  public int kind;

  public boolean isCompetitionGroup() {
    return kind == TYPE_GROUPS_COMPETITION;
  }

  // 小组默认选项
  private ArrayList<DefaultVoteOption> defaultOptions;

  /**
   * Returns null, not an empty list, when no defaults were set. Otherwise it copies the option
   * texts into a new list in their original order. defaultOptions has no setter in this class.
   */
  public ArrayList<String> getDefaultStringOptions() {
    if (defaultOptions == null) {
      return null;
    }
    ArrayList<String> options = new ArrayList<>();
    for (DefaultVoteOption option : defaultOptions) {
      options.add(option.option_text);
    }
    return options;
  }

  public boolean isVoteGroups() {
    return kind == TYPE_GROUPS_VOTE;
  }

  /**
   * 最后跟帖
   */
  public Newest newest;
  public String sessionData;
  /**
   * 匿名<br/>
   * true是 匿名<br/>
   * false是 非匿名<br/>
   */
  public boolean anonymous;
  public long gameRulePostId;

  /**
   * 只读 0:有读写权限
   */
  public void setReadOnly() {
    // Only switches to read-only; nothing in this class sets readOnly back to
    // GROUP_TYPE_READ_WRITE.
    readOnly = GROUP_TYPE_READ_ONLY;
  }

  /**
   * Only the value 1 counts as read-only; any other value reads as writable.
   */
  public boolean isReadOnly() {
    return readOnly == GROUP_TYPE_READ_ONLY;
  }
}
