/*
 * Holds the public display fields shared by every menu and plugin entry (code, icon, tips text and
 * colours, login need, rank and flags); the converters in this package copy these fields one by
 * one.
 */
package cn.j.hers.business.model.my;

import cn.j.hers.business.model.AbsOpenable;

public class MenuBaseEntity extends AbsOpenable {

    public boolean addedToMine;
    /**
     * 菜单编码
     */
    public String code;

    public String iconUrl;
    /**
     * 图标存储方式
     */

    public String schemeData;

    /**
     * 图标显示的温馨提示
     */

    public String tips;

    /**
     * 温馨提示背景颜色
     */
    public String tips_color;

    /**
     * 字体颜色
     */

    public String color;

    /**
     * 打开网页是否需要登录
     */
    public boolean needLogin = false;

    public int rank;

    public boolean recommend;

    public boolean hasSignedIn;
}
