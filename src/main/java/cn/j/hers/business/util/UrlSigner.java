/*
 * Groups string helpers for links and user text. Display length and emoticon counting find
 * bracketed tags with one pattern and ask StickerManager and EmoticonUtils which tags are real.
 * The URL helpers add query parameters, test prefixes and hosts, and pull out hosts, file names
 * and parameter values. parseScheme and parseSchemeInfo split custom scheme strings into a
 * SchemeInfoEntity, and buildDownloadScheme writes strings in the form they read. No state is kept
 * between calls.
 */
package cn.j.hers.business.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.j.guang.library.Library;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.sticker.EmoticonUtils;
import cn.j.hers.business.sticker.StickerManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlSigner {

    /**
     * 获取在Android正确显示emoticon所计算的字符串长度
     *
     * @param text
     * @return
     */
    public static int getDisplayLength(String text) {

        //去掉[]表情符号
        text = removeEmoticonTags(text);
        //去掉@信息 即 @XXX
        String regx = "\\[at_user id=(\\d*)\\]([^\\]]*)\\[/at_user\\]( )?";
        // The at_user pattern removes the whole mention, with its id and name, plus one following
        // space if present. text must be non-null here.
        text = text.replaceAll(regx, "");
        int count = 0;
        // Counts per char: a code point above 255 adds 2 and anything else adds 1, so ab plus one
        // Chinese character gives 4. A character outside the BMP adds 4, since both of its
        // surrogate positions read above 255.
        for (int i = 0; i < text.length(); i++) {
            int value = Character.codePointAt(text, i);
            if (value < 0 || value > 255) {
                count += 2;
            } else {
                count += 1;
            }
        }
        return count;
    }

    public static String removeEmoticonTags(String text) {

        if (!TextUtils.isEmpty(text)) {

            // Bracketed runs of 0 to 10 characters with no inner brackets are candidates. Only
            // those that StickerManager or EmoticonUtils recognise are cut; the rest stay as
            // typed.
            Pattern p = Pattern.compile("\\[([^\\[\\]]{0,10})\\]");
            Matcher m = p.matcher(text);
            String emotionTag;
            int preEnd = 0;
            StringBuilder ret = new StringBuilder();

            while (m.find()) {
                emotionTag = text.substring(m.start(), m.end());
                if (StickerManager.getInstance().hasSticker(emotionTag) ||
                        EmoticonUtils.isEmoticon(emotionTag)) {
                    // preEnd is the end of the last removed tag, so the text between removed tags
                    // is copied exactly once. Example: hi[a]x becomes hix when [a] is known, while
                    // an unknown [b] is kept.
                    if (m.start() > preEnd) {
                        ret.append(text.substring(preEnd, m.start()));
                    }
                    preEnd = m.end();
                }
            }
            if (preEnd != text.length()) {
                ret.append(text.substring(preEnd, text.length()));
            }
            return ret.toString();
        }
        // Null or empty input comes back unchanged.
        return text;
    }

    public static int countEmoticons(String text) {

        int count = 0;
        if (!TextUtils.isEmpty(text)) {
            Pattern p = Pattern.compile("\\[([^\\[\\]]{0,10})\\]");
            Matcher m = p.matcher(text);
            String emotionTag;
            while (m.find()) {
                emotionTag = text.substring(m.start(), m.end());
                // Only StickerManager tags count here; tags known only to EmoticonUtils are
                // ignored.
                if (StickerManager.getInstance().hasSticker(emotionTag)) count++;
            }
        }
        return count;
    }

    public static String appendCommonParams(String url) {

        if (TextUtils.isEmpty(url)) return "";

        // A URL that holds both net= and &app=hers is taken as already done and returned as is.
        if (url.contains("net=") && url.contains("&app=hers")) {
            return url;
        }

        StringBuffer result = new StringBuffer(url);
        //url 地址包含?时，说明参数字符串是用&接起来的
        if (result.indexOf("?") > 0) {
            result.append("&");
        } else {
            result.append("?");
        }
        //版本
        result.append("v=");
        result.append(ScreenUtils.getAppVersionName());
        //应用
        result.append("&app=hers");
        result.append("&jcnuserid=");
        // Stored preference values are appended without URL encoding, and missing ones give empty
        // values.
        result.append(PrefUtils.getPref("Member-jcnuserid", ""));
        result.append("&jcnappid=");
        result.append(PrefUtils.getPref("Member-miei", ""));

        //天气
        if (url.contains("api/pluginDetail?code=tools_weather")) {
            result.append("&longitude=");
            result.append(PrefUtils.getPref("Location_Longitude", ""));
            result.append("&latitude=");
            result.append(PrefUtils.getPref("Location_Latitude", ""));
        }


        // net=wifi is added only on Wi-Fi; on other networks the net parameter is left out.
        if (NetworkUtils.isWifi(Library.getInstance())) {
            result.append("&net=wifi");
        }

        return result.toString();
    }

    public static String appendFromParam(StringBuilder from, String param) {

        // Same as appendFromAndSessionParam with no session data; the builder passed in is
        // modified.
        return appendFromAndSessionParam(from, param, "");
    }

    public static String appendFromAndSessionParam(StringBuilder result, String from, String sessionData) {

        // An empty builder returns "" and stays empty. Otherwise a separator is always added, even
        // when from and sessionData are both empty, so p becomes p?. With p?x=1, from home and
        // session s, the result is p?x=1&from=home&sessionData=s.
        if (TextUtils.isEmpty(result)) return "";
        if (result.indexOf("?") > 0) {
            result.append("&");
        } else {
            result.append("?");
        }
        if (!TextUtils.isEmpty(from)) {
            result.append("from=");
            result.append(from);
            if (!TextUtils.isEmpty(sessionData)) {
                result.append("&sessionData=");
                result.append(sessionData);
            }
        } else if (!TextUtils.isEmpty(sessionData)) {
            result.append("sessionData=");
            result.append(sessionData);
        }
        return result.toString();
    }

    public static <T> boolean isListEmpty(List<T> list) {

        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Null, empty, or white space only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    //去掉 - 号
    public static String generateUuid() {

        // A random UUID's 36 characters, minus its four hyphens, leave 32 hex digits.
        return java.util.UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static String addQueryParam(String url, String param) {

        if (url == null) return url;
        String newUrl;
        // The new parameter goes first in an existing query, so p?a=1 with b=2 gives p?b=2&a=1.
        // Without a ? but with a #, the query goes before the fragment, so p#f gives p?b=2#f;
        // otherwise ?param is appended. param is inserted as given, and a null URL is returned as
        // null.
        if (url.contains("?")) {
            int index = url.indexOf("?");
            String subUrl = url.substring(0, index + 1);
            subUrl += param + "&" + url.substring(index + 1);
            newUrl = subUrl;
        } else if (url.contains("#")) {
            int index = url.indexOf("#");
            String subUrl = url.substring(0, index);
            subUrl += "?" + param + url.substring(index);
            newUrl = subUrl;
        } else {
            newUrl = url + "?" + param;
        }
        return newUrl;
    }

    /**
     * 是否http或者https链接
     *
     * @param url
     * @return
     */
    public static boolean isHttpUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.toLowerCase().startsWith("http://")
                || url.toLowerCase().startsWith("https://")
                ) {
            return true;
        }
        return false;
    }

    /**
     * 判断host是否为本站域名
     *
     * @param webUrl
     * @return
     */
    public static boolean isJcnHost(String webUrl) {

        if (TextUtils.isEmpty(webUrl)) {

            return false;
        }

        // getUrlHost gives null for text that java.net.URL cannot parse, including custom schemes
        // it has no handler for, so those never count as site hosts.
        String url = getUrlHost(webUrl);
        if (TextUtils.isEmpty(url)) {

            return false;
        }

        if (!isJcnDomainHost(url)) {

            return false;
        }

        return true;
    }

    private static boolean isJcnDomainHost(String host) {

        String lowerHost = host.toLowerCase();
        // Matches the domain itself or any subdomain of it. A host that only ends in the same
        // letters, without the leading dot, does not match.
        return lowerHost.equals("app.example") || lowerHost.endsWith(".app.example");
    }

    /**
     * 是否包含本站域名
     *
     * @param webUrl
     * @return
     */
    public static boolean containsJcnDomain(@Nullable String webUrl) {
        // Same steps and result as isJcnHost.
        if (TextUtils.isEmpty(webUrl)) return false;
        String host = getUrlHost(webUrl);
        if (TextUtils.isEmpty(host)) return false;
        return isJcnDomainHost(host);
    }

    /**
     * 判断是否为自定义的scheme（jcnhers://、jcnguang://）
     *
     * @param url
     * @return 是进行Native处理的特殊协议地址
     */
    public static boolean isJcnScheme(@Nullable String url) {
        if (TextUtils.isEmpty(url)) return false;
        // Case-insensitive prefix test for the two custom schemes.
        return url.toLowerCase().startsWith("jcnhers://")
                || url.toLowerCase().startsWith("jcnguang://");
    }

    /**
     * 判断是否阿里巴巴相关域名
     *
     * @param url
     * @return
     */
    public static boolean isAlibabaHost(@Nullable String url) {
        // extractHost keeps everything up to the last slash, so path segments are searched too.
        // Each fragment carries a dot on both sides, so a host that begins with the name, with no
        // dot before it, is not matched.
        String host = extractHost(url);

        if (TextUtils.isEmpty(host)) return false;
        return host.contains(".taobao.")
                || host.contains(".tmall.")
                || host.contains(".tb.")
                || host.contains(".mashort.")
                || host.contains(".laiwang.")
                || host.contains(".alicdn.")
                || host.contains(".tanx.")
                || host.contains("a.p6ff.com");
    }

    /**
     * 判断是否淘宝、天猫或阿里巴巴CDN域名
     *
     * @param url
     * @return
     */
    public static boolean isTaobaoCdnHost(@Nullable String url) {
        String host = extractHost(url);

        // A narrower set of the same fragments as isAlibabaHost.
        if (TextUtils.isEmpty(host)) return false;
        return host.contains(".taobao.")
                || host.contains(".tmall.")
                || host.contains(".alicdn.");
    }

    /**
     * 截取 "//" 之后、最后一个 "/" 之前的部分
     *
     * @param url
     * @return
     */
    public static String extractHost(String url) {

        String urlHost = "";
        if (TextUtils.isEmpty(url)) return urlHost;
        int index = url.indexOf("//");
        if (index < 0) return urlHost;
        url = url.substring(index + 2, url.length());
        urlHost = url;
        index = url.lastIndexOf("/");
        if (index >= 0) {
            urlHost = url.substring(0, index);
        }
        return urlHost;
    }

    /**
     * 判断是否静态资源
     *
     * @param url
     * @return
     */
    public static boolean isStaticResource(@Nullable String url) {
        // Empty or null counts as static. The suffix tests are case-sensitive and look at the
        // whole URL, so x.PNG or x.png?v=1 is not static.
        if (TextUtils.isEmpty(url)) return true;
        return url.endsWith(".css")
                || url.endsWith(".js")
                || url.endsWith(".icon")
                || url.endsWith(".png")
                || url.endsWith(".jpg")
                || url.endsWith(".ico")
                || url.endsWith(".jpeg");
    }

    /**
     * The clicked link as a query value: URL-encoded as UTF-8, "" when empty.
     */
    public static String formatTarget(String target) {
        if (TextUtils.isEmpty(target)) return "";
        try {
            // Every Java platform must support UTF-8, so the raw fallback is not expected to run.
            return java.net.URLEncoder.encode(target, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return target;
        }
    }

    /**
     * 获取Url的HOST
     *
     * @param webUrl
     * @return
     */
    public static String getUrlHost(String webUrl) {
        String host = null;
        try {
            // Malformed input or an unknown protocol is printed and gives null.
            URL url1 = new URL(webUrl);
            host = url1.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * A user's text as a request takes it: on one line, as ModifyNickActivity sends a nickname.
     */
    public static String sign(String text) {
        return removeLineBreaks(text);
    }

    public static String removeLineBreaks(String text) {

        if (TextUtils.isEmpty(text)) {

            return "";
        }
        // Every CR and LF is removed, so a CRLF pair and a lone LF both vanish; null or empty
        // input gives "".
        String regEx = "(\r\n|\r|\n|\n\r)";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        return m.replaceAll("");
    }

    public static String getParamValue(String query, String key) {

        String value = "";
        // query must be non-null and hold pairs joined by &. A pair is chosen when the key appears
        // anywhere in it, so key id also matches uid=5, and the last chosen pair wins.
        String[] params = query.split("&");
        for (int i = 0; i < params.length; i++) {
            if (params[i].contains(key)) {
                String[] keyvalue = params[i].split("=");
                try {
                    if (keyvalue.length >= 2) {
                        // Extra = signs belong to the value, so t=a=b gives a=b. A pair without =
                        // leaves the value unchanged.
                        if (keyvalue.length > 2) {
                            for (int j = 2; j < keyvalue.length; j++) {
                                keyvalue[1] = keyvalue[1] + "=" + keyvalue[j];
                            }
                        }
                        // The value is URL-decoded as UTF-8 and trimmed; if decoding throws, the
                        // error is printed and the earlier value is kept.
                        value = java.net.URLDecoder.decode(keyvalue[1], "UTF-8");
                        value = value.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    public static int getClassHash(Object object) {
        // Hash of the fully qualified class name, so every instance of a class gives the same
        // number; object must be non-null.
        return object.getClass().getName().hashCode();
    }

    public static SchemeInfoEntity parseScheme(String schemePrefix, String scheme) {
        // One trailing slash is dropped before parsing, so scheme strings with and without it give
        // the same segments.
        if (scheme.lastIndexOf("/") == scheme.length() - 1) {
            scheme = scheme.substring(0, scheme.lastIndexOf("/"));
        }
        return parseSchemeInfo(schemePrefix, scheme);
    }

    /**
     * This parser and the next two print any parse failure, null input included, and return 0.
     */
    public static long toLongSafe(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception exception) {

            exception.printStackTrace();
        }
        return 0l;
    }

    public static int toIntSafe(String value) {

        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {

            exception.printStackTrace();
        }
        return 0;
    }

    public static float toFloatSafe(String value) {

        try {
            return Float.parseFloat(value);
        } catch (Exception exception) {

            exception.printStackTrace();
        }
        return 0;
    }

    public static SchemeInfoEntity parseSchemeInfo(String schemePre, String scheme) {
        SchemeInfoEntity info = new SchemeInfoEntity();
        List<String> list = new ArrayList<>();
        String temp = "";
        // Splits the string into segments. Text before a : is kept as the first segment only when
        // it equals schemePre, // is skipped, and each single / ends a segment. A {...} block is
        // copied verbatim, slashes and colons included, onto whatever text comes before it in that
        // segment.
        for (int i = 0; i < scheme.length(); i++) {
            char curChar = scheme.charAt(i);
            if (curChar == ':') {        //scheme 前缀结束
                if (temp.equals(schemePre)) {
                    list.add(temp);
                    temp = "";
                }
            } else if (curChar == '/') {
                if (i + 1 < scheme.length() && scheme.charAt(i + 1) == '/') {        //跳过 "//"
                    i = i + 1;
                    temp = "";
                } else {        //一段结束
                    if (temp.length() > 0) {
                        list.add(temp);
                        temp = "";
                    }
                }
            } else if (curChar == '{') {        //{} 中的内容整体作为一段
                i++;
                curChar = scheme.charAt(i);
                while (curChar != '}') {
                    temp += curChar;
                    i++;
                    curChar = scheme.charAt(i);
                }
                list.add(temp);
                temp = "";
            } else {
                temp += curChar;
            }
        }
        if (temp.length() > 0) {
            list.add(temp);
        }
        // Fewer than two segments means there is no host, so the result is null.
        if (list.size() < 2) {
            return null;
        }
        info.requestHost = list.get(1);
        info.requestUri = "";
        // Segments after the host are joined, each after an &, so the example above gives
        // requestHost download and requestUri &andriod=u/v.
        for (int i = 0; i < list.size(); i++) {
            if (i == 0 || i == 1) {
                continue;
            }
            temp = list.get(i);
            info.requestUri += "&" + temp;
        }
        info.list = list;
        return info;
    }

    /**
     * 根据安卓下载地址构建下载页的scheme
     *
     * @param androidDownLink
     * @return
     */
    public static String buildDownloadScheme(String androidDownLink) {

        if (TextUtils.isEmpty(androidDownLink)) {
            return "";
        }
        // The link sits in braces so that parseSchemeInfo keeps it, slashes and all, as one
        // segment.
        return "jcnhers://download/andriod={" + androidDownLink + "}";
    }

    public static String getFileNameFromUrl(String downUrl) {
        String fileName = "";
        if (TextUtils.isEmpty(downUrl)) {
            return fileName;
        }
        int index = downUrl.lastIndexOf("/");
        // The name is the text after the last slash. With no slash, or a trailing slash, the
        // current time in milliseconds is used instead, so a/b.apk gives b.apk and a/ gives a
        // number.
        if (index >= 0 && index + 1 < downUrl.length()) {
            fileName = downUrl.substring(index + 1);
        } else {
            fileName = System.currentTimeMillis() + "";
        }
        return fileName;
    }

};
