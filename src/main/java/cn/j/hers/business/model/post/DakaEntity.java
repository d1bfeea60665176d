/*
 * Response model for a group sign-in request, holding an error code plus data with an alert text
 * and a post id; buildUrl makes the request URL.
 */
package cn.j.hers.business.model.post;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;

public class DakaEntity extends BaseEntity {
    private static final long serialVersionUID = -2191570148385502805L;
    public int errcode;
    public Data data;

    /**
     * groupId is formatted into the query unencoded, then UrlSigner.appendFromAndSessionParam
     * finishes the URL with extraParam and secretParam.
     */
    public static String buildUrl(String groupId, String extraParam, String secretParam) {
        String url = String.format("%s%s?group_id=%s", AppConfig.forumUrl, "/api/do_signin", groupId);
        return UrlSigner.appendFromAndSessionParam(new StringBuilder(url), extraParam, secretParam);
    }

    public static class Data {
        public String alert;
        public long post_id;
    }
}
