/*
 * Models the plugin market data as two Serializable lists: plugin entries and picture categories,
 * each filled through setters. buildGetToolboxListUrl builds the request for one page of a
 * category. convertToMenuPlugin turns a market entry into a MenuPluginPluginEntity, the type that
 * MenuPluginListEntity keeps in its plugInLinks list.
 */
package cn.j.hers.business.model.my;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;

import java.io.Serializable;
import java.util.List;

public class FeaturesEntity extends BaseEntity {
    private static final long serialVersionUID = -5570352308995469544L;
    /**
     * Stays null until setPlugInLinks runs, and the getter hands back this same list, so changes
     * the caller makes to it show up here.
     */
    private List<PlugInItem> plugInLinks;// 有的插件
    private List<PluginClassifys> pluginClassifys;// 记录插件市场图片分类的节目

    public void setPlugInLinks(List<PlugInItem> plugInLinks) {
        this.plugInLinks = plugInLinks;
    }

    public List<PlugInItem> getPlugInLinks() {
        return plugInLinks;
    }

    public List<PluginClassifys> getPluginClassifys() {
        return pluginClassifys;
    }

    public void setPluginClassifys(List<PluginClassifys> pluginClassifys) {
        this.pluginClassifys = pluginClassifys;
    }

    /**
     * Market entry: it takes code, icon, login and added flags from MenuBaseEntity, and adds a
     * large picture, a description and the redTips counter.
     */
    public static class PlugInItem extends MenuBaseEntity {
        private static final long serialVersionUID = 6175473998332563961L;
        /**
         * 大图url
         */
        private String bigPicUrl;
        /**
         * 描述
         */
        private String description;
        /**
         * 更新提示
         * 大于0时显示以推荐
         */
        private int redTips;

        public PlugInItem() {
            super();
        }

        public int getRedTips() {
            return redTips;
        }

        public void setRedTips(int redTips) {
            this.redTips = redTips;
        }

        public String getBigPicUrl() {
            return bigPicUrl;
        }

        public void setBigPicUrl(String bigPicUrl) {
            this.bigPicUrl = bigPicUrl;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        /**
         * True when bigPicUrl is null or empty, as TextUtils.isEmpty decides, so callers can test
         * for a missing large picture without their own null check.
         */
        public boolean isBigPicUrlEmpty() {
            return TextUtils.isEmpty(bigPicUrl);
        }

    }

    /**
     * Category of the market picture list; id and classify_name are data fields, while uiSelected
     * only tracks selection on screen and starts as false.
     */
    public static class PluginClassifys implements Serializable {

        private static final long serialVersionUID = -4527209918253001184L;

        private int id;
        private String classify_name;
        private boolean uiSelected; // 界面上保留的是否选中的标记

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getClassify_name() {
            return classify_name;
        }

        public void setClassify_name(String classify_name) {
            this.classify_name = classify_name;
        }

        public boolean isUiSelected() {
            return uiSelected;
        }

        public void setUiSelected(boolean uiSelected) {
            this.uiSelected = uiSelected;
        }
    }

    /*******************************************************************************
     * api请求地址转化
     */
    public static String buildGetToolboxListUrl(int pageClassfys, String pageRecord, int pageSize, String extra) {
        // With pageClassfys 3, pageRecord "0" and pageSize 20 the builder holds forumUrl +
        // "/api/toolboxListV2?pluginClassify=3&pageRecord=0&pageSize=20"; a null pageRecord is
        // appended as the text "null".
        StringBuilder builder = new StringBuilder(AppConfig.forumUrl);
        builder.append("/api/toolboxListV2").append("?pluginClassify=").append(pageClassfys).append("&pageRecord=")
                .append(pageRecord).append("&pageSize=").append(pageSize);
        // The returned string is whatever UrlSigner.appendFromParam produces from the builder and
        // extra.
        return UrlSigner.appendFromParam(builder, extra);
    }

    public static MenuPluginPluginEntity convertToMenuPlugin(PlugInItem like) {
        // A null entry maps to null, so callers of the converter must handle a null result.
        if (like == null) {
            return null;
        }

        MenuPluginPluginEntity entity = new MenuPluginPluginEntity();
        entity.code = like.code;
        entity.id = like.id;
        entity.url = like.url;
        entity.iconUrl = like.iconUrl;
        entity.title = like.title;
        entity.openType = like.openType;
        entity.needLogin = like.needLogin;
        // Only these eight fields are copied; bigPicUrl, description, redTips, tips, colours and
        // rank keep their defaults, and nativeType stays 0, which is NATIVE_TYPE_NORMAL.
        entity.addedToMine = like.addedToMine;

        return entity;
    }

}
