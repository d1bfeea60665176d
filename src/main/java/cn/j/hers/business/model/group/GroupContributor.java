/*
 * Plain data holder for one ranked contributor row, used in GroupCtribtrRankEntity's list and self
 * entry.
 */
package cn.j.hers.business.model.group;

public class GroupContributor {
  public int score;
  public int essenceCount;
  public int position;
  public String headUrl;
  public long userId;
  public String nick;
  public String tips;
  public boolean attention;
  public int receiveFlowerCount;
  public int mainPostCount;
}
