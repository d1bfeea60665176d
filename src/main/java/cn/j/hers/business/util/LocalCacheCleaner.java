/*
 * Keeps a SHA-1 string of a pattern-lock gesture in preferences under one key, using
 * PatternView.patternToSha1String. checkPattern hashes the candidate the same way and compares the
 * strings. hasPattern and clearPattern work through that same key, so all five methods depend on
 * it.
 */
package cn.j.hers.business.util;

import android.content.Context;
import android.text.TextUtils;

import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.widget.patternlock.PatternView;

import java.util.List;

public class LocalCacheCleaner {

    public static final Boolean ENABLED = true;

    /**
     * 存储手势的sha1值
     */
    public static void savePattern(List<PatternView.Cell> pattern, Context context) {
        // checkPattern uses the same patternToSha1String call, so both must produce the same string for a match.
        String strPattern = PatternView.patternToSha1String(pattern);
        PrefUtils.putPref("pref_key_pattern_sha1", strPattern);
    }

    public static String loadPattern(Context context) {
        // Returns an empty string when nothing is stored, which is how hasPattern detects that no
        // pattern has been set.
        return PrefUtils.getPref("pref_key_pattern_sha1", "");
    }

    /**
     * 是否已设置手势
     */
    public static boolean hasPattern(Context context) {
        String pattern = loadPattern(context);
        return !TextUtils.isEmpty(pattern);
    }

    /**
     * @param patternToCheck 待验证的手势
     * @return 是否验证通过
     */
    public static boolean checkPattern(List<PatternView.Cell> patternToCheck, Context context) {
        String strToCheck = PatternView.patternToSha1String(patternToCheck);
        String strPattern = loadPattern(context);
        // TextUtils.equals also treats two nulls as equal, so it does not throw on null.
        return TextUtils.equals(strToCheck, strPattern);
    }

    public static void clearPattern(Context context) {
        // After removal, loadPattern falls back to "", so hasPattern returns false.
        PrefUtils.removePref("pref_key_pattern_sha1");
    }
}
