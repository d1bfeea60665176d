/*
 * The root post of a detail page, which adds reply and read counts, group entries, anonymity,
 * sign-in data and an optional vote to the shared item fields. Vote keeps a running total and a
 * list of options. A local vote is recorded through setVoted and refreshVotePercent; the latter
 * raises the total before it has the options recomputed.
 */
package cn.j.hers.business.model.post;

import cn.j.hers.business.model.group.CommListEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostDetailRootEntity extends PostDetailBaseItemEntity{
    public String parent;

    public int reply;
    public int readCount;

    public List<PostDetailEntity.GroupListEntity> groupList;
    public int app;

    private boolean anonymous;//匿名

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public CommListEntity.Signin signin;

    public Vote vote;

    public static class Vote implements Serializable {
        private static final long serialVersionUID = 8417972712207210273L;
        public int totalVote; //总投票数
        public int selectedOption; //已投票选项
        public int alreadyVoted; //是否已经投票
        private List<VoteOption> voteOptionList = new ArrayList<VoteOption>();

        /**
         * alreadyVoted is an int flag: any nonzero value counts as voted, and setVoted writes 1.
         */
        public boolean alreadyVoted(){
            return alreadyVoted != 0;
        }

        public void setVoted(){
            alreadyVoted = 1;
        }

        public List<VoteOption> getVoteOptionList() {
            return voteOptionList;
        }

        /**
         * Increments totalVote first so the recompute sees the new total, e.g. 9 becomes 10 before
         * VoteOption.refreshVotePercent runs. position must be a valid index into voteOptionList,
         * or get throws.
         */
        public void refreshVotePercent(int position){
            ++ totalVote;
            VoteOption.refreshVotePercent(voteOptionList,voteOptionList.get(position),totalVote);
        }

        /**
         * Checks for null because setVoteOptionList can replace the default empty list with null.
         */
        public int getVoteOptionsSize(){
            return voteOptionList == null? 0 : voteOptionList.size();
        }


        public void setVoteOptionList(List<VoteOption> voteOptionList) {
            this.voteOptionList = voteOptionList;
        }

    }
    
}
