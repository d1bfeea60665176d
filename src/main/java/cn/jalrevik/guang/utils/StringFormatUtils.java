/*
 * String and date formatting helpers used around the app. appendCommonParams attaches app, user,
 * version and network query parameters to URLs. isSecondHandUrl and extractItemId look inside
 * lowercased HTTP URLs for listing paths and item IDs. Other helpers format counts, durations,
 * file sizes and short dates. The three date methods share the static calendar and dateFormat
 * fields, and each call replaces the calendar.
 */
package cn.jalrevik.guang.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.util.UrlSigner;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Extends UrlSigner so its static helpers, such as isBlank and isHttpUrl, can be called without
 * qualification.
 */
public class StringFormatUtils extends UrlSigner {

    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
    static Calendar calendar;

    public static String nullToEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    public static String removeLineBreaks(String str) {
        if (TextUtils.isEmpty(str)) return "";
        // Removes CRLF, lone CR and lone LF. An empty or null input gives "".
        return str.replaceAll("(\r\n|\r|\n|\n\r)", "");
    }

    public static String appendCommonParams(String url) {
        String common_param = "jcnsource=android" +
                "&jcnappid=" + PrefUtils.get("Member-miei", "")
                + "&jcnapp=hers" +
                "&jcnuserid=" + PrefUtils.get("Member-jcnuserid", "")
                + "&v=" + ScreenUtils.getAppVersionName() + "&";

        if (NetworkUtils.isWifi(JcnApplication.getAppContext())) {
            common_param = common_param + "net=wifi&";
        }

        // A null URL is returned unchanged, after the parameter string has been built.
        if (null == url) return url;
        int fIdx = url.indexOf("?"); //?
        int sIdx = url.indexOf("#"); //#

        if (fIdx != -1) {
            if (fIdx >= sIdx && sIdx != -1) {// fIdx>sIdx 避免出现?在#后面的情况，参数需要放到#前面
                url = url.replaceFirst("#", "?" + common_param + "#");
            } else {
                url = url.replaceFirst("\\?", "?" + common_param);
            }
        } else {
            if (sIdx != -1) {
                url = url.replaceFirst("#", "?" + common_param + "#");
            } else {
                // With neither '?' nor '#', the parameters are simply appended, and the URL ends
                // with a trailing "&".
                url += ("?" + common_param);
            }
        }
        System.out.println(url);

        return url;
    }

    public static String removeImageTags(String content) {
        if (TextUtils.isEmpty(content)) return content;

        return content.replace("[图片]", "");
    }


    /**
     * Requires an HTTP URL. Matching ignores case, and either of the two path fragments must
     * appear after index 0.
     */
    public static boolean isSecondHandUrl(@Nullable String conent) {
        if (isBlank(conent)) return false;

        String url = conent.toLowerCase();

        if (isHttpUrl(url)) {
            if (url.indexOf("m.taobao.com/2shou") > 0
                    || url.indexOf("/idlefish") > 0) {
                return true;
            }
        }

        return false;
    }
    /**
     * The returned ID is lowercase because the whole URL is lowercased first. It returns "" when
     * nothing matches.
     */
    public static String extractItemId(@Nullable String conent) {
        if (isBlank(conent)) return "";

        String url = conent.toLowerCase();

        if (isHttpUrl(url)) {
            int flag = 0;
            String idflag = null;
            if ((flag = url.indexOf(idflag = "?id=")) >= 0
                    || (flag = url.indexOf(idflag = "?itemid=")) >= 0
                    || (flag = url.indexOf(idflag = "&id=")) >= 0
                    || (flag = url.indexOf(idflag = "&itemid=")) >= 0) {
                String tmp = url.substring(flag + idflag.length(), url.length());
                int firstAnd = tmp.indexOf("&");
                // A '&' directly after the marker gives an empty ID. No '&' at all takes the rest
                // of the URL.
                if (firstAnd <= 0) {
                    if (firstAnd < 0) firstAnd = tmp.length();
                    else firstAnd = 0;
                }
                return tmp.substring(0, firstAnd);
            } else if (url.contains("a.m.taobao.com") && url.contains(".htm?")) {
                String tmp = url.substring(0, url.indexOf(".htm?"));
                int lastSlashIdx = tmp.lastIndexOf("/");
                if (lastSlashIdx > 8) {
                    lastSlashIdx += 2;
                    return tmp.substring(lastSlashIdx, tmp.length());
                }
            }
        }

        return "";
    }
    public static String appendQueryParam(String url, String key, String value) {
        // Uri.Builder encodes the key and value, and the new parameter is added after any existing
        // query parameters.
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    /**
     * Uses the platform default charset and needs at least 32 bytes, or it throws. The four 8-byte
     * blocks are returned in reverse order: bytes 24 to 31 come first, and bytes 0 to 7 come last.
     */
    public static String[] splitTo8ByteChunks(String str) {
        String[] result = new String[4];
        byte bytesStr[] = str.getBytes();
        result[0] = new String(bytesStr, 24, 8);
        result[1] = new String(bytesStr, 16, 8);
        result[2] = new String(bytesStr, 8, 8);
        result[3] = new String(bytesStr, 0, 8);

        return result;
    }

    public static <T> boolean isListEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static String getDateBeforeThreeDays() {
        calendar = Calendar.getInstance();
        // roll changes only the day-of-year field and does not carry into the year. The result is
        // printed to standard output and formatted as dd/MM.
        calendar.roll(Calendar.DAY_OF_YEAR, -3);
        String dateString = dateFormat.format(calendar.getTime());
        System.out.print("" + dateString);
        return dateString;
    }

    public static String getYesterdayDate() {
        calendar = Calendar.getInstance();
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        String dateString = dateFormat.format(calendar.getTime());
        System.out.print("" + dateString);
        return dateString;
    }

    public static String getDateBeforeTwoDays() {
        calendar = Calendar.getInstance();
        calendar.roll(Calendar.DAY_OF_YEAR, -2);
        String dateString = dateFormat.format(calendar.getTime());
        System.out.print("" + dateString);
        return dateString;
    }

    public static String formatCount(int count) {
        // Counts of 100000 and above are shown in units of ten thousand with one decimal place,
        // truncated rather than rounded. Example: 123456 becomes 123 after integer division by
        // 1000, then 12.3, giving "12.3万". 100000 gives "10.0万".
        if (count < 100000) {
            return String.valueOf(count);
        }
        float remainder = Math.round((double) count) / 1000 / 10f;
        return String.valueOf(remainder).concat("万");
    }

    public static String formatDecimal(double decimal) {
        // Keeps up to six fraction digits and drops trailing zeros. Example: 2.0 gives "2", and
        // 1.50 gives "1.5".
        DecimalFormat df = new DecimalFormat("#.######");
        return df.format(decimal);
    }

    public static String formatDurationMinSec(long msecTS) {// 02:59格式
        return formatMinutesSeconds(msecTS);
    }

    public static String formatDurationQuoted(long msecTS) {// 02'59''格式
        return formatMinutesSeconds(msecTS).replace(":", "'") + "''";
    }

    /***
     * 计数超过9999时截断显示
     */
    public static String formatCountCapped(int count) {
        String countStr;

        if (count <= 9999) {
            countStr = count + "";
        } else {
            // Example: 10000 gives "9999+".
            countStr = "9999+";
        }
        return countStr;
    }

    public static String formatMinutesSeconds(long duration) {
        long second = duration / 1000;
        long m = second % 60;
        // h holds the total minutes and is never wrapped into hours. Example: 179000 ms gives
        // "02:59", and 3725000 ms gives "62:05".
        long h = second / 60;

        // 结果：00:00
        StringBuilder dur = new StringBuilder()
                .append(h < 10 ? "0" + h : h + "")
                .append(":")
                .append(m < 10 ? "0" + m : m + "");
        return dur.toString();
    }

    /**
     * size is in bytes. Values under 100 KiB are shown in K and larger ones in M, each with at
     * most one decimal place. Example: 51200 gives "50K", and 153600, which is 150 KiB, gives
     * "0.1M".
     */
    public static String formatFileSize(long size) {
        DecimalFormat formater= new DecimalFormat("#.#");
        double fileSize=size/1024.0;
        if(fileSize<100){
            return formater.format(fileSize)+"K";
        }
        fileSize=fileSize/1024;
        return formater.format(fileSize) +"M";
    }

    /**
     * Returns the anonymous label from resources when isAnonymous is true. Otherwise it returns
     * the current session's user name.
     */
    public static String getAnonymousName(Context context, boolean isAnonymous) {
        String name = "";
        if (isAnonymous) {
            name = name + context.getResources().getString(R.string.profile_anonymous);
        } else {
            name = name + UserSession.getName();
        }

        return name;
    }

    /**
     * Returns the same list reference it was given.
     */
    public static List<String> passThroughList(List<String> list) {
        return list;
    }

}
