/*
 * Represents one system message and builds the URL that deletes it. The constructor fills the six
 * display fields; user, group, the picture list and the id strings keep their defaults until they
 * are assigned separately. buildDeleteSysMsg then reads user_id, replay_post_id, main_post_id and
 * typeClass from those fields.
 */
package cn.j.hers.business.model.message;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;

public class SnsMsgSysEntity extends BaseEntity {
    private static final long serialVersionUID = -4988961441279544749L;

    public boolean hasRefMainPost;
    public String content;
    public String typeName;
    public String groupName;
    public String dealTimeInfo;
    public String titles;
    public int typeClass;

    public SnsMsgSysEntity(String content, String typeName, String groupName, String dealTimeInfo,
                           String titles, int typeClass) {
        super();
        this.content = content;
        this.typeName = typeName;
        this.groupName = groupName;
        this.dealTimeInfo = dealTimeInfo;
        this.titles = titles;
        this.typeClass = typeClass;
    }

    public User user;
    public String messageSignImgUrl;
    public ArrayList<PostDetailBaseItemEntity.NewPicUrlsEntity> newPicUrls;
    public GroupEntity group;
    public String user_id;
    public String replay_post_id;
    public String main_post_id;
    public String ref_main_post_id;
    public String contentWithoutPics;

    /**
     * msg must be non-null, and a null id field is formatted as the text "null". The result is the
     * formatted URL after it passes through UrlSigner.appendCommonParams.
     */
    public static String buildDeleteSysMsg(SnsMsgSysEntity msg) {
        return UrlSigner.appendCommonParams(String.format("%s%s?msgUserId=%s&postId=%s&mainPostId=%s&type=%s", AppConfig.forumUrl, "/api/deleteSysMsg", msg.user_id, msg.replay_post_id, msg.main_post_id, msg.typeClass));
    }
}
