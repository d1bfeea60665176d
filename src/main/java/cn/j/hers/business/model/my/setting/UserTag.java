/*
 * Models a selectable user tag and the structures around it: UserTag holds a name, a 0/1 selected
 * flag, a measured press duration and optional view attributes; UserStateTags groups tags and can
 * nest further groups; HttpNewUserTags wraps a list of groups with a selection limit and title.
 * Static helpers count or collect selected tags, either from plain nested lists or from groups,
 * and build request URLs under AppConfig.forumUrl for fetching, recording and closing tags.
 */
package cn.j.hers.business.model.my.setting;

import android.content.res.Resources;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserTag extends BaseEntity {
    private static final long serialVersionUID = 1310637376541389760L;
    /**
     * Bundles the text color and the two background resources so getTextColorId and
     * getBackgroudDrawableId can pick one by selection state.
     */
    public static class TagViewAttr implements Serializable {
        private static final long serialVersionUID = 2889706569242317132L;
        /** 文字颜色Id */
        private int txtColorId;
        /** 非选中状态背景Id */
        private int drawableNormalId;
        /** 选中状态背景Id */
        private int drawableSelectedId;

        public TagViewAttr(int txtColorId, int drawableNormalId, int drawableSelectedId) {
            this.txtColorId = txtColorId;
            this.drawableNormalId = drawableNormalId;
            this.drawableSelectedId = drawableSelectedId;
        }
    }

    public String name;
    public int selected;
    /** 默认值: -1 */
    private static final int DEFAULT_TAG_PRESS_TIME = -1;
    /**
     * Starting value for UserStateTags.pressTime, kept distinct from the -1 used for single tags.
     */
    private static final int DEFAULT_TAGS_STATE_PRESS_TIME = -2;
    /**
     * Stays at -1 until calculatePressTime records a duration; that method only writes multiples
     * of 100 that are zero or more, so a negative value means nothing was recorded.
     */
    public long pressTime = DEFAULT_TAG_PRESS_TIME;
    public TagViewAttr tagViewAttr;

    /** 记录按住时长，按100毫秒四舍五入 */
    public void calculatePressTime(long pressTime) {
        // pressTime is a start timestamp from this same elapsedRealtime clock, and the gap is
        // rounded to the nearest 100 ms: start 1000 and now 1249 give 2.49, rounded to 2, stored
        // as 200; now 1250 gives 2.5, rounded to 3, stored as 300. A start at or after now leaves
        // the field unchanged.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime > pressTime) {
            this.pressTime = Math.round((currentTime - pressTime) / 100.0F) * 100;
        }
    }

    public void setTagViewAttr(@NonNull TagViewAttr tagViewAttr) {
        this.tagViewAttr = tagViewAttr;
    }

    public TagViewAttr getTagViewAttr() {
        return tagViewAttr;
    }

    public boolean isSelected() {
        return selected == 1;
    }

    public void toggle() {
        selected = isSelected() ? 0 : 1;
    }

    /**
     * Returns 0 when no view attributes are set; otherwise a selected tag gets the platform white
     * resolved through resources and an unselected one gets txtColorId.
     */
    public int getTextColorId(Resources resources) {
        if (tagViewAttr == null) {
            return 0;
        }

        return isSelected() ? resources.getColor(android.R.color.white) : tagViewAttr.txtColorId;
    }

    /**
     * Picks drawableSelectedId or drawableNormalId by selection state, or 0 when tagViewAttr is
     * null.
     */
    public int getBackgroudDrawableId() {
        if (tagViewAttr == null) {
            return 0;
        }

        return isSelected() ? tagViewAttr.drawableSelectedId : tagViewAttr.drawableNormalId;
    }

    /**
     * Counts tags whose selected is 1 across every inner list; the outer list and each inner list
     * must be non-null, and an empty outer list gives 0.
     */
    public static int getSelectedCount(@NonNull List<List<UserTag>> tags) {
        int repeat1 = tags.size();
        int selectedCount = 0;
        for (int i = 0; i < repeat1; ++i) {
            List<UserTag> tempTags = tags.get(i);
            int repeat2 = tempTags.size();
            for (int j = 0; j < repeat2; ++j) {
                if (tempTags.get(j).isSelected()) {
                    ++selectedCount;
                }
            }
        }

        return selectedCount;
    }

    public static int getNewSelectedCount(List<UserStateTags> stateTags) {
        // A null group list gives 0, but each group's getUserTagList must be non-null or the loop
        // throws NullPointerException.
        if (stateTags == null) {
            return 0;
        }

        int selectedCount = 0;
        int repeat1 = stateTags.size();
        for (int i = 0; i < repeat1; ++i) {
            ArrayList<UserTag> tempTags = stateTags.get(i).getUserTagList();
            int repeat2 = tempTags.size();
            for (int j = 0; j < repeat2; ++j) {
                if (tempTags.get(j).isSelected()) {
                    ++selectedCount;
                }
            }
        }

        return selectedCount;
    }

    /**
     * Returns a new list of the selected tags in list-then-position order; the entries are the
     * same UserTag objects.
     */
    public static List<UserTag> getSelectedTag(@NonNull List<List<UserTag>> tags) {
        List<UserTag> selectedTags = new ArrayList<>();
        int repeat1 = tags.size();
        for (int i = 0; i < repeat1; ++i) {
            List<UserTag> tempTags = tags.get(i);
            int repeat2 = tempTags.size();
            for (int j = 0; j < repeat2; ++j) {
                UserTag userTag = tempTags.get(j);
                if (userTag.isSelected()) {
                    selectedTags.add(userTag);
                }
            }
        }

        return selectedTags;
    }

    /**
     * Same walk as getNewSelectedCount, collecting instead of counting; a null argument yields an
     * empty, mutable list rather than null.
     */
    public static List<UserTag> getNewSelectedTag(List<UserStateTags> stateTags) {
        List<UserTag> selectedTags = new ArrayList<>();
        if (stateTags == null) {
            return selectedTags;
        }

        int repeat1 = stateTags.size();
        for (int i = 0; i < repeat1; ++i) {
            List<UserTag> tempTags = stateTags.get(i).getUserTagList();
            int repeat2 = tempTags.size();
            for (int j = 0; j < repeat2; ++j) {
                UserTag userTag = tempTags.get(j);
                if (userTag.isSelected()) {
                    selectedTags.add(userTag);
                }
            }
        }

        return selectedTags;
    }

    /**
     * 获取用户标签的请求地址
     * <p>
     *
     * @param channelId 渠道ID
     * @return 请求地址
     */
    public static String buildGetUserTagsUrl(String channelId) {
        StringBuilder urlBulider = new StringBuilder(AppConfig.forumUrl)
                .append("/api/allUserTags").append("?channelid=").append(channelId);
        return urlBulider.toString();
    }

    /**
     * 获取用户标签的请求地址（V2）
     * <p>
     *
     * @param channelId 渠道ID
     * @return 请求地址
     */
    public static String buildNewGetUserTagsUrl(String channelId) {
        StringBuilder urlBulider = new StringBuilder(AppConfig.forumUrl)
                .append("/api/allUserTagsV2").append("?channelid=").append(channelId);
        return urlBulider.toString();
    }

    /**
     * A tag group with its own name and selected flag, its tags, and optional child groups of the
     * same type; the selection helpers above read only the getUserTagList of each listed group,
     * not its children.
     */
    public static class UserStateTags extends BaseEntity {
        private static final long serialVersionUID = 1430625384593595822L;

        public String name;
        public int selected;

        private ArrayList<UserStateTags> userTagClassifys;

        private ArrayList<UserTag> userTagList;

        /**
         * Starts at, and resetPressTime restores, the -2 default; buildNewRecordSelectedTagsUrl
         * sends it as the group's duration.
         */
        private long pressTime = DEFAULT_TAGS_STATE_PRESS_TIME;

        public void resetPressTime() {
            pressTime = DEFAULT_TAGS_STATE_PRESS_TIME;
        }

        public long getPressTime() {
            return pressTime;
        }

        public ArrayList<UserStateTags> getUserTagClassifys() {
            return userTagClassifys;
        }

        public void setUserTagClassifys(ArrayList<UserStateTags> userTagClassifys) {
            this.userTagClassifys = userTagClassifys;
        }

        public ArrayList<UserTag> getUserTagList() {
            return userTagList;
        }

        public void setUserTagList(ArrayList<UserTag> userTagList) {
            this.userTagList = userTagList;
        }
    }

    /**
     * Wraps a selectLimit and title around a List<UserStateTags>, the shape that
     * getNewSelectedCount and getNewSelectedTag take.
     */
    public static class HttpNewUserTags extends BaseEntity {
        private static final long serialVersionUID = 1430625384593595822L;

        public int selectLimit;
        public String title;

        private List<UserStateTags> tags;

        public List<UserStateTags> getTags() {
            return tags;
        }

        public void setTags(List<UserStateTags> tags) {
            this.tags = tags;
        }
    }

    /**
     * 取出选中标签的ID
     * <p>
     *
     * @param selectedTags 选中的标签
     * @return 标签ID列表
     */
    private static ArrayList<Long> getStrIdsWithTags(List<UserTag> selectedTags) {
        // Copies each tag's inherited id in order; a null argument yields an empty list, which
        // leaves buildRecordSelectedTagsUrl with an empty tagIds value.
        ArrayList<Long> strIds = new ArrayList<>();
        if (selectedTags == null) {
            return strIds;
        }

        int repeat = selectedTags.size();
        for (int i = 0; i < repeat; ++i) {
            strIds.add(selectedTags.get(i).id);
        }

        return strIds;
    }

    public static String buildNewRecordSelectedTagsUrl(UserStateTags userStateTags,
                                                       List<UserTag> selectedTags) {
        // Each selected tag becomes id_pressTime plus a comma, and the group, if given, comes last
        // as id_pressTime with none. Tags 5 (300) and 8 (-1) with group 2 give
        // ?tagIds=5_300,8_-1,2_-2; with no group the string ends in a comma that the check below
        // trims, giving ?tagIds=5_300,8_-1. Both null leave ?tagIds= with nothing after it.
        StringBuilder urlBulider = new StringBuilder(AppConfig.forumUrl)
                .append("/api/recordSelectedTags");
        urlBulider.append("?tagIds=");
        if (selectedTags != null) {
            for (UserTag userTag : selectedTags) {
                urlBulider.append(userTag.id).append("_").append(userTag.pressTime).append(",");
            }
        }
        if (userStateTags != null) {
            urlBulider.append(userStateTags.id).append("_").append(userStateTags.getPressTime());
        }

        String url = urlBulider.toString();
        if (url.endsWith(",")) {
            url = urlBulider.substring(0, urlBulider.length() - 1);
        }

        return url;
    }

    /**
     * 记录选中标签的请求地址
     * <p>
     *
     * @param selectedTags 选中的标签
     * @return 请求地址
     */
    public static String buildRecordSelectedTagsUrl(List<UserTag> selectedTags) {
        ArrayList<Long> strIds = getStrIdsWithTags(selectedTags);
        StringBuilder urlBulider = new StringBuilder(AppConfig.forumUrl)
                .append("/api/recordSelectedTags");
        urlBulider.append("?tagIds=");
        // Commas go only between ids: ids 5 and 8 give ?tagIds=5,8, and an empty selection gives
        // ?tagIds= alone.
        int repeat = strIds.size();
        for (int i = 0; i < repeat; ++i) {
            urlBulider.append(strIds.get(i));
            if (repeat != (i + 1)) {
                urlBulider.append(",");
            }
        }
        return urlBulider.toString();
    }


    /** 关闭用户标签的请求地址 */
    public static String buildCloseUserTagsUrl() {
        StringBuilder urlBulider = new StringBuilder(AppConfig.forumUrl)
                .append("/api/closeUserTags");
        return urlBulider.toString();
    }
}
