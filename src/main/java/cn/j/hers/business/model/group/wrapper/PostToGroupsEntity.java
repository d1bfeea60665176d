/*
 * Holds several lists of groups returned by one request, plus a single justTalkGroup, and builds
 * that request's URL.
 */
package cn.j.hers.business.model.group.wrapper;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.group.GroupEntity;

import java.util.List;

public class PostToGroupsEntity extends BaseEntity {

    public List<GroupEntity> matched;

    public List<GroupEntity> plazaGroups;

    public List<GroupEntity> recentGroups;

    public GroupEntity justTalkGroup;

    //用户关注的圈子
    public List<GroupEntity> myFocusGroups;

    /**
     * Takes no parameters; appendFromParam is always called with the fixed tag "stream_post".
     */
    public static String buildUrl() {
        StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append(
                "/api/postToGroups");
        return UrlSigner.appendFromParam(baseUrl, "stream_post");
    }
}
