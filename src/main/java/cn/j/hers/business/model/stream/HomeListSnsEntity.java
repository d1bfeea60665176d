/*
 * Holds a stream page response and builds the forum API URLs for fetching the stream and reporting
 * a disliked item. The response includes items, favorite and recommended item lists, ad settings,
 * dislike reasons and a search bar. The nested DislikeReason carries an id, a title and a UI
 * checked flag, and buildDisLikeStreamItemUrl joins the ids of a list of them into the reasonid
 * parameter. Fields with getters and setters are private; the rest are public and read directly.
 */
package cn.j.hers.business.model.stream;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.ad.model.AdReportInfo;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.search.SearchBarInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeListSnsEntity extends BaseEntity {
    private static final long serialVersionUID = -8900546512792266458L;
    private ArrayList<AdReportInfo> adReportList;
    public int alliancePosition;
    public boolean changeUserTags;
    public String changeUserTagsShowText;
    private List<DislikeReason> dislikeReasons;
    public List<StreamFavoriteItem> favitemList;
    public String freshRecord;
    public int freshResult;
    public List<HomeListSnsItemEntity> itemList;
    public String nearestItemTips;
    public boolean needAllianceAd;
    public String pic_url;
    public int recommendPosition;
    public List<StreamFavoriteItem> recommenditemList;
    private SearchBarInfo searchBarInfo;
    public int status_code;

    public ArrayList<AdReportInfo> getAdReportList() {
        return this.adReportList;
    }

    public void setAdReportList(ArrayList<AdReportInfo> adReportList) {
        this.adReportList = adReportList;
    }

    public SearchBarInfo getSearchBarInfo() {
        return this.searchBarInfo;
    }

    public void setSearchBarInfo(SearchBarInfo searchBarInfo) {
        this.searchBarInfo = searchBarInfo;
    }

    public List<DislikeReason> getDislikeReasons() {
        return this.dislikeReasons;
    }

    public void setDislikeReasons(List<DislikeReason> dislikeReasons) {
        this.dislikeReasons = dislikeReasons;
    }

    /**
     * eventId is appended with no separator, directly after the refreshType value, so any
     * separator must be part of eventId, and a null eventId appends the text "null". freshRecord
     * comes from the "home-freshRecord" preference, the same key as
     * HomeListEntity.HOME_FRESHRECORD.
     */
    public static String buildGetStreamUrl(int showColumn, int currentPage, long requestTime, long lastTime, int newRequest, String eventId) {
        StringBuilder append = new StringBuilder().append(AppConfig.forumUrl).append("/api/getStream").append("?first=").append("" + showColumn).append("&start=").append("" + currentPage).append("&count=10&thisTime=").append("" + requestTime).append("&lastTime=").append("" + lastTime).append("&freshRecord=").append(PrefUtils.get("home-freshRecord", "")).append("&refreshType=").append(newRequest);
        return append.toString() + eventId;
    }

    /**
     * post is sent as itemid, dislikeType as typeid and dislikeUser as subtypeid, and the
     * DislikeReason list supplies reasonid.
     */
    public static String buildDisLikeStreamItemUrl(List<DislikeReason> adReportInfo, String post, int dislikeType, int dislikeUser) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/disLikeStreamItem");
        sb.append("?itemid=").append(post);
        sb.append("&typeid=").append(dislikeType);
        sb.append("&subtypeid=").append(dislikeUser);
        // reasonid is always written. A null or empty list leaves it empty; otherwise the ids are
        // comma-joined, so ids 3, 7 and 9 give reasonid=3,7,9.
        sb.append("&reasonid=");
        if (adReportInfo != null) {
            for (int i = 0; i < adReportInfo.size(); i++) {
                sb.append(adReportInfo.get(i).getId());
                // Adds a comma only when another element follows, which keeps a trailing separator
                // off the end.
                if (i + 1 < adReportInfo.size()) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    public static class DislikeReason implements Serializable, Cloneable {
        private static final long serialVersionUID = -8457093039545445186L;
        private int id;
        private String title;
        /**
         * UI selection state held as a regular field, so it is serialized along with id and title.
         */
        private boolean uichecked;

        public boolean isUichecked() {
            return this.uichecked;
        }

        public void setUichecked(boolean isChecked) {
            this.uichecked = isChecked;
        }

        public int getId() {
            return this.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * super.clone gives a shallow field copy, so changing uichecked on the clone leaves the
         * source unchanged, and title is a shared immutable String. On any exception the method
         * returns null instead of throwing.
         */
        @Override
        public DislikeReason clone() {
            DislikeReason o = null;
            try {
                return (DislikeReason) super.clone();
            } catch (Exception e) {
                return o;
            }
        }
    }
}
