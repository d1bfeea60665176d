/*
 * Defines the menu codes that the app handles natively and helpers for common menu entries.
 * createSettingMenu builds a local entry with a drawable URI. removeNativeDisplayMenus pulls the
 * help, about-us and more entries out of a server list so they can be placed separately, and
 * convertToMenudetial maps an entry to a MenuLinkEntity row.
 */
package cn.j.hers.business.model.my;

import cn.j.hers.business.util.UrlSigner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *  共同菜单插件类
 *  我的
 *  设置
 */
public class MenuPluginCommonEntity extends MenuBaseEntity {
    private static final long serialVersionUID = 2474928790501916171L;

    public static final String NATIVE_MENU_TTG = "ttg";

    /** 签到 */
    public static final String NATIVE_MENU_CHECKIN = "3";
    /** 我收到的喜欢 */
    public static final String NATIVE_MENU_POST = "21";
    /** 我收到的赞 */
    public static final String NATIVE_MENU_LIKE = "22";
    /** 我的关注 */
    public static final String NATIVE_MENU_ATTENTION = "23";
    /** iKcoins */
    public static final String NATIVE_MENU_COINS = "24";

    /**
     * 常用工具
     */
    public static final String NATIVE_MENU_IDHELP = "6";

    /**
     * 关于我们
     */
    public static final String NATIVE_MENU_IDABOUTUS = "7";

    /**
     * 下载二维码
     */
    public static final String NATIVE_MENU_QRDOWNLOAD = "9";

    /**
     * 更多
     */
    public static final String NATIVE_MENU_IDMORE = "17";

    /**
     * 分享美信
     */
    public static final String NATIVE_MENU_IDMEIXIN = "18";

    /**
     * Native Setting
     */
    public static final String NATIVE_MENU_IDSETTING = "NATIVE_SETTING";

    /**
     * 创建自定义设置菜单
     *
     * @param aTitle    标题
     * @param aDrawable 图标
     */
    public static MenuPluginCommonEntity createSettingMenu(final String aTitle, final int aDrawable) {
        MenuPluginCommonEntity entity = new MenuPluginCommonEntity();

        entity.title = aTitle;
        entity.code = NATIVE_MENU_IDSETTING;
        entity.iconUrl = String.format("res://drawable-xxhdpi/%s", aDrawable);
        return entity;
    }

    /**
     * 删除我的常用工具 更多 关于我们
     *
     * @param displayMenus 接口获取的menu
     * @return map
     */
    public static HashMap<String, MenuPluginCommonEntity> removeNativeDisplayMenus(
            List<MenuPluginCommonEntity> displayMenus) {

        // A fresh map is returned even when nothing matches, so callers never receive null from
        // this method.
        HashMap<String, MenuPluginCommonEntity> removeMap = new HashMap<>();

        if (UrlSigner.isEmpty(displayMenus)) {
            return removeMap;
        }

        // An explicit Iterator lets matching entries be removed during the walk; displayMenus
        // itself is changed in place.
        Iterator<MenuPluginCommonEntity> iterator = displayMenus.iterator();

        while (iterator.hasNext()) {
            MenuPluginCommonEntity entity = iterator.next();
            // A switch on a String needs a non-null code. For codes "3", "6", "17", the list keeps
            // only "3" and the map gets keys "6" and "17".
            switch (entity.code) {
                case NATIVE_MENU_IDHELP:
                    // Keys are the constants, so if two entries share code "6", both leave the
                    // list but only the later one stays in the map.
                    removeMap.put(NATIVE_MENU_IDHELP, entity);
                    iterator.remove();
                    break;
                case NATIVE_MENU_IDABOUTUS:
                    removeMap.put(NATIVE_MENU_IDABOUTUS, entity);
                    iterator.remove();
                    break;
                case NATIVE_MENU_IDMORE:
                    removeMap.put(NATIVE_MENU_IDMORE, entity);
                    iterator.remove();
                    break;
                default:
                    break;
            }
        }

        return removeMap;
    }

    /**
     * @param aEntity 菜单通用扩展实体
     * @return 菜单详情实体
     */
    public static MenuLinkEntity convertToMenudetial(MenuPluginCommonEntity aEntity) {
        // A null entry converts to null.
        if (aEntity == null) {
            return null;
        }

        MenuLinkEntity entity = new MenuLinkEntity();
        entity.title = aEntity.title;
        entity.id = aEntity.id;
        entity.iconUrl = aEntity.iconUrl;
        entity.url = aEntity.url;
        // Only title, id, iconUrl, url and openType carry over; show_style stays 0
        // (STYLE_RIGHT_GO), and code, tips and needLogin keep their defaults.
        entity.openType = aEntity.openType;

        return entity;
    }
}
