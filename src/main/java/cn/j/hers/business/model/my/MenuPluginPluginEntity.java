/*
 * Models one personal-center plugin entry that may instead carry a native ad through NativeAdRef.
 * nativeType tells a normal plugin from an ad slot, and an exposure flag records that the entry
 * was shown. Static helpers build the add, remove, detail and followed-plugins request URLs around
 * a plugin code.
 */
package cn.j.hers.business.model.my;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.util.UrlSigner;

/**
 * 个人中心页面 - 自定义插件菜单实体
 *
 */
public class MenuPluginPluginEntity extends MenuBaseEntity implements
        NativeAdRef<NativeAdModel> {
    private static final long serialVersionUID = -6527521126603532123L;

    /**
     * Starts false and can only be set to true; nothing here resets it.
     */
    private boolean isExposured;
    /**
     * Set to NATIVE_TYPE_AD only by the ad constructor; otherwise it stays NATIVE_TYPE_NORMAL (0).
     */
    public int nativeType;
    public static final int NATIVE_TYPE_NORMAL = 0;
    public static final int NATIVE_TYPE_AD = 1;
    private NativeAdModel nativeAd;

    @Override
    public void setExposed() {
        this.isExposured = true;
    }

    @Override
    public boolean isExposed() {
        return isExposured;
    }

    @Override
    public NativeAdModel getNativeAd() {
        return nativeAd;
    }

    @Override
    public void setNativeAd(NativeAdModel ad) {
        nativeAd = ad;
    }

    @Override
    public boolean isAdExists() {
        // Looks at nativeAd alone, so an entry whose ad was set through setNativeAd reports an ad
        // even while nativeType is still NATIVE_TYPE_NORMAL.
        return nativeAd != null;
    }

    public MenuPluginPluginEntity() {
        super();
    }

    public MenuPluginPluginEntity(NativeAdModel adModel) {
        super();
        // adModel must be non-null, since its title is read right away to label the entry.
        nativeType = NATIVE_TYPE_AD;
        nativeAd = adModel;
        title = adModel.getTitle();
    }

    public static String buildRemoveFromMineUrl(String pluginCode) {
        StringBuilder result = new StringBuilder(AppConfig.forumUrl);
        // buildRemoveFromMineUrl("abc") gives forumUrl + "/api/removeFromMine?pluginCode=abc" and
        // is returned without going through UrlSigner, unlike buildAddToMineUrl.
        result.append("/api/removeFromMine").append("?")
                .append("pluginCode=").append(pluginCode);
        return result.toString();
    }

    public static String buildAddToMineUrl(String pluginCode, String timestamp) {
        StringBuilder result = new StringBuilder(AppConfig.forumUrl);
        result.append("/api/addToMine")
                .append("?")
                .append("pluginCode=")
                .append(pluginCode);
        return UrlSigner.appendFromParam(result, timestamp);
    }

    /**
     * @param code     插件编码
     * @param pluginId 插件id
     * @param sign     签名
     */
    public static String getPluginDetialData(String code, String pluginId, String sign) {
        // Two shapes are built: with a pluginId, the sign step runs first and then pluginId is
        // appended with every "id=" turned into "code=" ("&id=7" becomes "&code=7"); without it,
        // "?code=" plus code comes first and the sign step runs after.
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/pluginDetail");// 插件详情
        if (!TextUtils.isEmpty(pluginId)) {
            UrlSigner.appendFromParam(sb, sign);
            sb.append(pluginId.replace("id=", "code="));
        } else {
            sb.append("?code=").append(code);// 插件编码
            UrlSigner.appendFromParam(sb, sign);
        }
        // The result is read from sb, not from the return value of appendFromParam.
        return sb.toString();
    }

    /**
     * 返回查看他人已关注的的未屏蔽插件
     *
     * @param personId 被查看者的UserId
     * @param sign     时间戳
     * @return String
     */
    public static String buildPersonalAttentionPlugins(String personId, String sign) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/personalAttentionPluginList").append("?personId=")
                .append(personId);
        // personId is appended as given, and the string comes from UrlSigner.appendFromParam with
        // sign.
        return UrlSigner.appendFromParam(sb, sign);
    }

}
