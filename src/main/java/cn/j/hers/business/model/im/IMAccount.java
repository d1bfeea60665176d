/*
 * Response holder for the IM user fetch; buildIMAccountUrl returns the endpoint with no query
 * parameters.
 */
package cn.j.hers.business.model.im;

import cn.talrolor.hers.business.AppConfig;

public class IMAccount {

    public static String buildIMAccountUrl() {

        StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append(
                "/api/fetchIMUser");
        return baseUrl.toString();
    }

    public int errCode;
    public String errMessage;
    public IMUser imUser;
}
