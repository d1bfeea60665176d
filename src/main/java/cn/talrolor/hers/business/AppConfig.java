/*
 * Holds static, process-wide settings for the business layer. Its static block sets the host
 * resolver modes, the environment type and three base URLs, then replaces the URLs with the values
 * HttpClient.applyScheme returns.
 */
package cn.talrolor.hers.business;

import cn.j.guang.library.net.HostResolver;
import cn.j.hers.business.network.HttpClient;

public class AppConfig {

    public static boolean isDebug = true;

    // 环境类型
    public static int envType;

    public static String mobileApiUrl;

    public static String mobileApiUrlAlt;

    public static String forumUrl;

    public static int virtualMode;

    public static boolean needPatternCheck;

    public static boolean homeNeedReload;

    static {
        HostResolver.setDebugMode(true);
        HostResolver.setSecureMode(false);
        envType = 0;
        mobileApiUrl = "https://mobileapi.app.example";
        mobileApiUrlAlt = "https://mobileapi.app.example";
        forumUrl = "https://bbs.app.example";
        // isDebug is declared above the static block, so its initialiser has already run when it
        // is passed here. The returned array is read by position in argument order: index 0 is the
        // API URL, 1 the alternate and 2 the forum.
        String[] urlArray = HttpClient.applyScheme(isDebug, mobileApiUrl, mobileApiUrlAlt, forumUrl);
        mobileApiUrl = urlArray[0];
        mobileApiUrlAlt = urlArray[1];
        forumUrl = urlArray[2];
    }


}
