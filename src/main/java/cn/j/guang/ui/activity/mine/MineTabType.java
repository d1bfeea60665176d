/*
 * Lists the tab sets of the mine area; each constant overrides one method to supply the string
 * resource ids for its tab titles.
 */
package cn.j.guang.ui.activity.mine;

import cn.j.guang.R;

/**
 * 我的频道中各个tab标记类型
 */
public enum MineTabType {

    MY_FAVORITE {
        @Override
        public int[] getTitleResIds() {
            return new int[] { R.string.my_fav_nav_tabar_groups, R.string.my_fav_nav_tabar_user, R.string.my_fav_nav_tabar_fav, R.string.my_fav_nav_tabar_feature };
        }
    },
    COS_MAIN {
        @Override
        public int[] getTitleResIds() {
            return new int[] { R.string.cos_main_fragment_recommend, R.string.cos_main_fragment_newest, R.string.cos_main_fragment_category };
        }
    },
    MY_LIIKING {
        @Override
        public int[] getTitleResIds() {
            return new int[] { R.string.my_liking_nav_tabar_all, R.string.my_liking_nav_tabar_fav };
        }
    };

    /**
     * Each call builds a new array: four ids for MY_FAVORITE, three for COS_MAIN and two for
     * MY_LIIKING.
     */
    public abstract int[] getTitleResIds();
};
