/*
 * Holds one item of the home stream list: post fields, an optional attached native ad and an
 * optional list of recommended favorite items. When an ad is attached through setNativeAd, some
 * taobao ads in the homescreen or streamfixed slots report their exposure right away and mark the
 * item exposed, so isExposed is already true for them. setFavitemList switches the item to the
 * recommendation display style. changeAttentionStatus uses that style to decide which items in a
 * list to update. buildLogClickUrl forms the click-log request from session data.
 */
package cn.j.hers.business.model.stream;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.ad.model.ads.TaobaoNativeAd;
import cn.j.hers.business.ad.model.ads.UniNativeAd;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.util.UrlSigner;

import java.util.ArrayList;
import java.util.List;

public class HomeListSnsItemEntity extends BaseMediaEntity implements NativeAdRef<NativeAdModel> {

    public static final int BOTTOM_STYLE_CPC = 1;
    public static final int TYPE_ID_BRAND_AD = -20002;
    public static final int DISPLAY_TYPE_RECMMEND = 1;
    private static final long serialVersionUID = 1317898998110959679L;
    public static final int ATTENTIONED_TYPE_NORMAL = 0;
    public static final int ATTENTIONED_TYPE_GROUP = 1;
    public static final int ATTENTIONED_TYPE_USER = 2;
    /**
     * This value is negative, so changeAttentionStatus skips items with this display style; it
     * visits only items whose displayItemStyle is above zero.
     */
    public static final int DISPLAY_TYPE_HISTORY = -9999;
    public String itemId;
    public String groupPic;
    public String owner;
    public String ownerId;
    public String ownerHeadUrl;
    public String title;
    public int typeId;
    public String typeName;
    public boolean canbeClosed;
    public boolean hasBottom;
    public int bottomStyle;
    public String content;
    public List<ImgEntity> imgs;
    public String showTemplate;
    public String groupName;
    public long groupId;
    public long showAt;
    public String refPostId;
    public String schemaUri;
    public int reportFlag;
    public boolean signinGroup;
    public String uriTitle;
    public int subTypeId;
    public String infoClass;
    public String reportPvUrl;
    public String reportClkUrl;
    public int isVote;

    /**
     * Starts at normal (0); the group and user kinds are 1 and 2.
     */
    public int attentionedType = ATTENTIONED_TYPE_NORMAL;
    public String sessionData;

    public boolean isCPC() {
        // True only when bottomStyle is exactly 1; every other value, including the default 0,
        // counts as not CPC.
        return bottomStyle == BOTTOM_STYLE_CPC;
    }

    public int displayItemStyle;
    public boolean needLogClick;
    private List<String> postIconUrls;

    public List<String> getPostIconUrls() {
        return postIconUrls;
    }

    public void setPostIconUrls(List<String> postIconUrls) {
        this.postIconUrls = postIconUrls;
    }

    public boolean isVote() {
        // The vote flag is an int: only 1 gives true, and 0 or any other value gives false.
        return isVote == 1;
    }

    public static enum ShowTemplate {
        NoImgPost, NoImgTopic, OnlyOneImg, OneImg, ThreeImgs, NineImgs, TitleDescOneImg, TextLargeImg, audio, video, recommend, history;
        /**
         * Maps a number back to a constant by its position in values(), so the order of the
         * constants defines the mapping; 0 gives NoImgPost and 11 gives history. Anything outside
         * 0..11 throws ArrayIndexOutOfBoundsException.
         */
        public static ShowTemplate get(int ordinal) {
            return ShowTemplate.values()[ordinal];
        }
    }

    /**
     * Set either by a caller through setExposed or by setNativeAd for ads that report exposure as
     * soon as they are attached.
     */
    private boolean isExposured;

    @Override
    public void setExposed() {
        isExposured = true;
    }

    @Override
    public boolean isExposed() {
        return isExposured;
    }

    private NativeAdModel nativeAd;

    @Override
    public NativeAdModel getNativeAd() {
        return nativeAd;
    }

    @Override
    public void setNativeAd(NativeAdModel nativeAd) {
        // The ad is stored before any checks, so isAdExists is true even when no exposure fires;
        // passing null clears it and matches neither branch.
        this.nativeAd = nativeAd;
        // The two ad classes are told apart differently: TaobaoNativeAd by its channel enum,
        // UniNativeAd by its type string.
        if (nativeAd instanceof TaobaoNativeAd) {
            TaobaoNativeAd taobaoNativeAd = (TaobaoNativeAd) nativeAd;
            if (taobaoNativeAd.getAdChannel() == AdConfig.Channel.taobao) {
                // The slot is parsed from the ad key; exposure fires here only for homescreen or
                // streamfixed, and ads in other slots stay unexposed until something else calls
                // setExposed.
                AdConfig.Area slot = AdUtils.parseSlot(nativeAd.getKey());
                if (slot == AdConfig.Area.homescreen || slot == AdConfig.Area.streamfixed) {
                    nativeAd.onExpose(null);
                    // Set after onExpose so isExposed returns true for this item from now on.
                    setExposed();
                }
            }
        } else if (nativeAd instanceof UniNativeAd) {
            if (nativeAd.getType().equals("taobao")) {
                AdConfig.Area slot = AdUtils.parseSlot(nativeAd.getKey());
                if (slot == AdConfig.Area.homescreen || slot == AdConfig.Area.streamfixed) {
                    nativeAd.onExpose(null);
                    setExposed();
                }
            }
        }
    }

    @Override
    public boolean isAdExists() {
        return nativeAd != null;
    }

    private List<StreamFavoriteItem> favitemList;

    public void setFavitemList(List<StreamFavoriteItem> list) {
        // Any call, even with null, also sets the display style to recommendation (1), which makes
        // changeAttentionStatus visit this item.
        favitemList = list;
        displayItemStyle = DISPLAY_TYPE_RECMMEND;
    }

    public List<StreamFavoriteItem> getFavitemList() {
        return favitemList;
    }

    /**
     * Does nothing when the list is empty, targetId is empty or changedType is negative. Otherwise
     * it passes each item's favorite list to StreamFavoriteItem.changeAttentionStatus. Items with
     * style 0 or -9999 (history) are skipped, and only items with style 1 are handled.
     */
    public static void changeAttentionStatus(ArrayList<HomeListSnsItemEntity> list, int changedType, String targetId) {
        if (UrlSigner.isEmpty(list) || TextUtils.isEmpty(targetId)) {
            return;
        }
        if (changedType < 0) {
            return;
        }
        for (HomeListSnsItemEntity itemEntity : list) {
            if (itemEntity.displayItemStyle <= 0) {
                continue;
            }
            StreamFavoriteItem.changeAttentionStatus(itemEntity.getFavitemList(), changedType, targetId);
        }
    }

    public static String buildLogClickUrl(String sessionData) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/logClick");
        // sessionData goes in without URL encoding, so it must already be safe in a query string;
        // "abc" gives forumUrl + "/api/logClick?sessionData=abc".
        sb.append("?sessionData=").append(sessionData);
        return sb.toString();
    }
}
