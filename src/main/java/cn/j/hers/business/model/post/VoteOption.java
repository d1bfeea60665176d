/*
 * Holds one vote option's text, count and percent, plus view state for animation, click and
 * progress color. updateClickState marks the option the user picked in a list. refreshVotePercent
 * then adds that vote and recomputes every option's percent against a given total.
 */
package cn.j.hers.business.model.post;

import androidx.annotation.NonNull;

import cn.j.hers.business.util.UrlSigner;

import java.io.Serializable;
import java.util.List;

public class VoteOption implements Serializable {


    private static final long serialVersionUID = -2701470667775979897L;
    public int id;
    public String optionText;
    public int optionVoteTimes;     //投票数
    public String optionVotePercent;    //投票百分比
    public int mainVotePostId;
    private int color;
    private boolean isPlayAnim = true;
    private boolean isClick;


    public boolean isPlayAnim() {
        return isPlayAnim;
    }

    public void setIsPlayAnim(boolean isPlayAnim) {
        this.isPlayAnim = isPlayAnim;
    }

    public void setIsClick(boolean isClick) {
        this.isClick = isClick;
    }

    public boolean isClick() {
        return isClick;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * A color of 0 counts as unset.
     */
    public boolean isExistProgressColor() {
        return color != 0;
    }

    /**
     * Skips options with ids of 0 or below and marks only the first match as clicked, leaving
     * other options' flags as they were. Returns null on an empty list or when nothing matches.
     */
    public static VoteOption updateClickState(List<VoteOption> votes, int voteId) {
        if (UrlSigner.isEmpty(votes))
            return null;

        for (VoteOption voteOption : votes) {
            if (voteOption.id <= 0)
                continue;
            if (voteId == voteOption.id) {
                voteOption.isClick = true;
                return voteOption;
            }
        }
        return null;
    }

    public static void refreshVotePercent(@NonNull List<VoteOption> votes, @NonNull VoteOption voteOption, int atomAllVoteArg) {
        if (voteOption == null)
            return;

        voteOption.optionVoteTimes++;
        for (int i = 0; i < votes.size(); i++) {
            VoteOption option = votes.get(i);
            // The percent is truncated toward zero: 3 of 8 votes gives 37.5, stored as "37". A
            // total of 0 yields Infinity or NaN, which intValue turns into Integer.MAX_VALUE or 0
            // before the clamp to 0–100.
            float votePercent = (float)option.optionVoteTimes / (float)atomAllVoteArg * 100;
            Integer votePercentInt = Float.valueOf(votePercent).intValue();
            votePercentInt = votePercentInt < 0 ? 0 : votePercentInt > 100 ? 100 : votePercentInt;
            option.optionVotePercent = String.valueOf(votePercentInt);
        }
    }
}
