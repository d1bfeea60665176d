/*
 * A reply item on a post-detail page, adding hot-reply, like and pinned state to the shared item
 * fields; parent points to another reply.
 */
package cn.j.hers.business.model.post;

public class PostDetailReplyEntity extends PostDetailBaseItemEntity{

    public boolean isHotReply; // 该回复是否为热门支持回复

    public PostDetailReplyEntity parent;

    public int thumbsUpCount;//被点赞数
    public boolean givenThumbsUp;//是否赞过

    public boolean hasAddToFirst;//是否被置顶
    public boolean isAddedToFirst(){
        return hasAddToFirst;
    }

    public void setAddedToFirst(boolean addedToFirst){
        hasAddToFirst = addedToFirst;
    }
}
