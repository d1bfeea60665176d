/*
 * Model of one competition entry: its picture or video, author, like and dislike counts and entry
 * status.
 */
package cn.j.hers.business.model.post;

import android.text.TextUtils;

import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.user.User;

public class CompetEntity extends BaseMediaEntity {

    public PostDetailBaseItemEntity.NewPicUrlsEntity picUrl;

    public String entryType;

    public String picUrlCrop;//发表状态图片地址
    public VideoEntity video;
    public User user;
    public int likeNum;//喜欢个数
    public int dislikeNum; //不喜欢个数
    public int postStatus; //参赛状态

    public boolean isCompetitionVideo() {
        if (TextUtils.isEmpty(entryType) || !"video".equals(entryType)) {
            return false;
        }
        // Returns true only when entryType is exactly "video" and video is set, and then passes
        // that video through convertUrlDecode first.
        if (video != null) {
            convertUrlDecode(video);
            return true;
        }
        return false;
    }

}
