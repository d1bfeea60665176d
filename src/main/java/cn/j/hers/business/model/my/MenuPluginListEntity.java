/*
 * Carries the personal-center menu response: fixed entries such as check-in, posts and coins, the
 * bound mobile, the user's added plugins and the settings list. convertAsList flattens part of it
 * into one list for display. The two URL builders put the current session user id into the menu
 * requests.
 */
package cn.j.hers.business.model.my;

import cn.talrolor.hers.business.login.UserSession;
import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.my.setting.BindMobileEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心个性化插件菜单
 *
 */
public class MenuPluginListEntity extends BaseEntity {
    private static final long serialVersionUID = 4104552380201544833L;
    public BindMobileEntity bindMobile;
    public MenuPluginCommonEntity checkin; // 签到，文案+地址
    public MenuPluginCommonEntity myPosts;
    public MenuPluginCommonEntity myLike;
    public MenuPluginCommonEntity myAttention;
    public MenuPluginCommonEntity myCoins;// 我的coins
    public List<MenuPluginPluginEntity> plugInLinks; // 已添加的自定义菜单
    public List<MenuPluginCommonEntity> menuLinks; // 应用设置列表
    public String userLableLink;

    /**
     * Order is fixed: checkin, myPosts, myCoins, then every menuLinks entry. myLike, myAttention,
     * bindMobile and plugInLinks are left out, and a null field is added as a null element.
     */
    public List<Object> convertAsList() {
        List<Object> list = new ArrayList<>();
        list.add(checkin);
        list.add(myPosts);
        list.add(myCoins);

        // addAll needs menuLinks to be non-null here.
        list.addAll(menuLinks);
        return list;
    }

    /**
     * The user id is read from UserSession each time the method is called, not stored in the
     * entity.
     */
    public static String buildMyMenuUrl() {
        return String.format("%s%s?userid=%s", AppConfig.forumUrl,
                "/api/myMenuV2", UserSession.getUserId());
    }

    public static String buildMyPluginMenuUrl(String timestamp) {
        final StringBuilder builder = new StringBuilder();
        builder.append(String.format("%s%s?userid=%s", AppConfig.forumUrl,
                "/api/myPluginMenu", UserSession.getUserId()));
        // The plugin menu URL is finished by UrlSigner.appendFromParam with the timestamp
        // argument.
        return UrlSigner.appendFromParam(builder, timestamp);
    }
}
