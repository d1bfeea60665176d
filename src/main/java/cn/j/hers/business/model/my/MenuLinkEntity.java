/*
 * Describes one row of the settings menu list. show_style picks one of the STYLE_ constants for
 * the row's right side, isGroupLast marks the last row of a group, and the mobile, toggle and
 * cache fields hold state for each row. getMenuById finds a row by title, and buidUrl builds the
 * request that changes one user setting.
 */
package cn.j.hers.business.model.my;

import androidx.annotation.NonNull;

import cn.talrolor.hers.business.AppConfig;

import java.util.List;

public class MenuLinkEntity extends MenuBaseEntity {
    private static final long serialVersionUID = 4678939828558327920L;
    /******************************* 用户信息保留数据 ***************************************/
    public String mobile;
    public boolean hasBind = false;
    /******************************* 用户信息保留数据 ***************************************/
    /******************************* 界面显示保持保留数据 ***************************************/
    /**
     * 右边显示页面
     */
    public static final int STYLE_RIGHT_GO = 0;
    /**
     * 显示开关
     */
    public static final int STYLE_TOGGLE_BTN = 1;
    /**
     * 右边显示描述，灰色
     */
    public static final int STYLE_GREY_DESCPTI0ON = 2;
    /**
     * 右边显示描述，黑色
     */
    public static final int STYLE_BLACK_DESCPTION = 3;
    /**
     * 显示绑定手机号
     */
    public static final int STYLE_BIND_MOBILE = 4;

    /**
     * Continues the show_style numbering right after STYLE_BIND_MOBILE.
     */
    public static final int OPEN_RECOMMEND_AD = 5;
    /**
     * 表明为右边的样式
     */
    public int show_style;
    /**
     * 表明是否在分组的底部
     */
    public boolean isGroupLast = false;

    /**
     * 开关型菜单是否开启 1-开，0-不开，2-可自定义
     */
    public int isToggonOn;

    /**
     * 缓存菜单使用
     */
    public boolean cacheCaled;
    public String cacheSize;

    public MenuLinkEntity() {

    }

    /**
     * @param aTitle    标题
     * @param aShowType 显示类型
     */
    public MenuLinkEntity(final String aTitle, final int aShowType) {
        // Only title and show_style are set; isGroupLast stays false, isToggonOn stays 0, and
        // hasBind stays false.
        title = aTitle;
        show_style = aShowType;
    }

    public void setIsGroupLast(final boolean aIsGroupLast) {
        isGroupLast = aIsGroupLast;
    }

    /**
     * Despite the parameter name, entries are matched by title. The first entry whose title equals
     * aMenuId is returned, otherwise null; for titles A, B, B and aMenuId "B" the entry at index 1
     * comes back.
     */
    public static MenuLinkEntity getMenuById(@NonNull List<MenuLinkEntity> aMenuLinkEntities, @NonNull String aMenuId) {
        int size = aMenuLinkEntities.size();
        for (int i = 0; i < size; i++) {
            MenuLinkEntity entity = aMenuLinkEntities.get(i);
            // equals is called on the argument, so an entry with a null title just fails to match
            // instead of throwing.
            if (aMenuId.equals(entity.title)) {
                return entity;
            }
        }
        return null;
    }

    /* 获取修改信息地址 */
    public static String buidUrl(final String configName, final int configValue) {
        // buidUrl("push", 1) yields forumUrl +
        // "/api/changeUserConfig?configName=push&configValue=1"; the int is turned into text by
        // the + "" concatenation.
        return String.format("%s%s?configName=%s&configValue=%s", AppConfig.forumUrl, "/api/changeUserConfig",
                configName, configValue + "");
    }
}
