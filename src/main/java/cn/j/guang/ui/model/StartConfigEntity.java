/*
 * Holds the start-up configuration, including notices, version update info, user tags, filter
 * entries, post types and red-dot entries. The static helpers clean and compare user tag lists,
 * and both change the lists passed to them.
 */
package cn.j.guang.ui.model;

import android.text.TextUtils;

import cn.j.hers.business.database.LocationClickTable;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.common.NotifyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 启动的配置信息
 */
public class StartConfigEntity extends BaseEntity {

    private static final long serialVersionUID = 2395250500549117097L;
    public static final int HTTP_DNS_ON= 1;

    private List<NotifyInfo> noticeInfos;
    public VersionUpadte verUpdate;
    public int selectUserTags;
    public List<String> userTags;
    public int useUserTagFlag=1;//0、不使用；1、使用；2、强制使用。
    /**
     * LvjingPerformance reads this list from the stored JSON and uses its own default list when it
     * is null or empty.
     */
    public ArrayList<LvjingPerformance> picFilters;
    public List<String> submitPostType; // 支持的发帖种类。max代表UIType.Type.*
    public String jcnuserid;//用户的id
    public int isClickUnlock;//红点锁定码
    public ArrayList<LocationClickTable> redTipsList;//红点入口
    public int httpDNS;


    public List<NotifyInfo> getNoticeInfos() {
        return noticeInfos;
    }

    public void setNoticeInfos(List<NotifyInfo> noticeInfos) {
        this.noticeInfos = noticeInfos;
    }

    public static class VersionUpadte {
        /**
         * 不更新
         */
        public static final int UPDATE_TYPE_NOT_UPDATE = 0;

        /**
         * 一般性升级
         */
        public static final int UPDATE_TYPE_COMMON_UPDATE = 1;

        /**
         * 强制升级
         */
        public static final int UPDATE_TYPE_FORCEUPDATE = 2;

        public int updateType;
        public String downUrl;
        public String describe;
    }

    /**
     * 简单过滤
     */
    public static List<String> pushTagFilter(List<String> usertags) {
        // Works in place on the caller's list; a list that UrlSigner.isEmpty reports as empty is
        // returned unchanged.
        if (UrlSigner.isEmpty(usertags)) {
            return usertags;
        }

        /**
         * 去掉空的和重复的tag
         */
        for (int i = 0; i < usertags.size(); i++) {
            // For each kept tag, the inner loop walks backward from the end and removes later
            // empty tags and copies, so the first occurrence survives and indexes up to i stay
            // valid. For example, ["a","","b","a"] becomes ["a","b"].
            String outterTag = usertags.get(i);
            if (TextUtils.isEmpty(outterTag)) {
                // Stepping i back makes the next pass check the element that moved into this slot.
                usertags.remove(i--);
            } else {
                for (int j = usertags.size() -1; j > i; j--) {
                    String innnerTag = usertags.get(j);
                    if (TextUtils.isEmpty(innnerTag)) {
                        usertags.remove(j);
                    } else if (innnerTag.equals(outterTag)) {
                        usertags.remove(j);
                    }
                }
            }
        }
        // Caps the result at 99 tags through a subList view; the caller's list still holds every
        // remaining tag, and the view reflects later changes to it.
        return usertags.size() > 99 ? usertags.subList(0, 99) :usertags;
    }

    /**
     * 集合比较，简单的比较
     */
    public static boolean compare(List<String> old, List<String> neew) {
        // Returns true when either list is null; otherwise both lists are filtered and sorted in
        // place, so callers see them changed.
        if (old == null || neew == null) {
            return true;
        }
        // The returned views are ignored, so the 99-tag cap does not apply to the comparison.
        pushTagFilter(old);
        pushTagFilter(neew);
        if (old.size() != neew.size()) {
            return false;
        }
        // Sorting makes the check ignore order: ["b","a","a"] and ["a","b"] both end up as
        // ["a","b"] and compare equal.
        Collections.sort(old);
        Collections.sort(neew);
        for (int i = 0; i < old.size(); i++) {
            if (!old.get(i).equals(neew.get(i))) {
                return false;
            }
        }
        return true;
    }
}
