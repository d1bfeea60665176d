/*
 * Declares canHandle, which maps an AuthCallback to an int, and onResult, which takes two strings.
 */
package cn.j.hers.business.share.result;

import cn.obrovel.business.service.AuthCallback;

public interface ShareSender {

    int canHandle(AuthCallback result);

    void onResult(String from,String msg);
}
