/*
 * Response page of favorited posts with a share picture, status code and next-page cursor, plus a
 * builder for the attentionPosts URL.
 */
package cn.j.hers.business.model.fav;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.group.CommListEntity;

import java.util.List;

public class PostFavEntity {
    public String pic_url;// 分享图片地址
    public int status_code;
    public List<CommListEntity> list;
    public String nextPageRecord;// 下一次的进入时的标示符

    public PostFavEntity() {
    }

    /**
     * 拼装收藏帖子列表接口url，第一页时不带pageRecord
     */
    public static String buildUrl(int pageVersion, int pageSize, String pageRecord, String groupId) {
        // When pageVersion is 1, any pageRecord passed in is replaced by an empty value. With
        // pageSize 20, pageVersion 2 and pageRecord "x", the query is ?pageSize=20&pageRecord=x
        // before UrlSigner adds groupId.
        StringBuilder builder = new StringBuilder(AppConfig.forumUrl);
        builder.append("/api/attentionPosts")
                .append("?pageSize=")
                .append(pageSize)
                .append("&pageRecord=")
                .append(pageVersion == 1 ? "" : pageRecord);
        return UrlSigner.appendFromParam(builder, groupId);
    }

}
