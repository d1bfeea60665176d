/*
 * Base model for one reply on a post detail page, holding the author, level, text, pictures, reply
 * time, identity icons and links. Through NativeAdRef it can also carry a native ad. The reply
 * time may arrive as a Date or as a preformatted string, and getDealTimeInfo prefers the Date.
 */
package cn.j.hers.business.model.post;

import android.text.TextUtils;

import cn.j.guang.library.util.DateFormatUtil;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 回复父类
 */
public class PostDetailBaseItemEntity extends BaseMediaEntity implements NativeAdRef<NativeAdModel> {

    /**
     * 用户自身相关信息
     */
    public User user;
    public int level;
    public String showContent;

    /**
     * 删除状态
     */
    public int status;

    /**
     * 回复相应的图片
     */
    public ArrayList<NewPicUrlsEntity> picInfos;

    /**
     * 文字信息对应的相关titles
     */
    public String title;

    /**
     * 回复时间
     */
    private Date dealTime;

    /**
     * 回复时间 createTime
     */
    public String dealTimeInfo;
    public String sessionData;
    /**
     * 用户身份
     */
    public ArrayList<String> postIconUrls;

    private NativeAdModel nativeAd;

    private boolean isExposured;

    private boolean replied;

    private List<Link> links;

    /**
     * 判断是否是楼主
     *
     * @return 是否是楼主的标志
     */
    public boolean isRoot() {
        // Decided purely by type: true for PostDetailRootEntity and any subclass of it, with no
        // field consulted.
        return this instanceof PostDetailRootEntity;
    }

    /**
     * Formats dealTime with DateFormatUtil when it is set. Otherwise it falls back to the
     * dealTimeInfo string, or to an empty string when that is null or empty, so the fallbacks
     * never yield null.
     */
    public String getDealTimeInfo() {
        if (dealTime != null) {
            return DateFormatUtil.formatDate(dealTime);
        } else if (!TextUtils.isEmpty(dealTimeInfo)) {
            return dealTimeInfo;
        } else {
            return "";
        }
    }

    public void setDealTimeInfo(String dealTimeInfo) {
        this.dealTimeInfo = dealTimeInfo;
    }

    public Date getDealTime() {
        return dealTime;
    }

    public void setDealTime(Date dealTime) {
        this.dealTime = dealTime;
    }

    public boolean isReplied() {
        return replied;
    }

    public void setReplied(boolean replied) {
        this.replied = replied;
    }

    @Override
    public void setExposed() {
        this.isExposured = true;
    }

    @Override
    public boolean isExposed() {
        return this.isExposured;
    }

    @Override
    public NativeAdModel getNativeAd() {
        return nativeAd;
    }

    @Override
    public void setNativeAd(NativeAdModel nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * True exactly when a NativeAdModel has been attached through setNativeAd.
     */
    @Override
    public boolean isAdExists() {
        return nativeAd != null;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    /**
     * Picture of a reply; width and height are kept as strings, and linkUrl and linkText let a
     * picture carry a link.
     */
    public static class NewPicUrlsEntity extends BaseEntity {
        private static final long serialVersionUID = 6664289232669276208L;

        /**
         * 回复图片 第一张图对应的地址
         */
        public String first_pic_url;

        /**
         * 回复图片地址
         */
        public String pic_url;

        public String width;
        public String height;
        public String linkUrl;
        public String linkText;
    }

    /**
     * Title and target of one link, stored in the list behind getLinks and setLinks.
     */
    public static class Link extends BaseEntity {
        private static final long serialVersionUID = 1700072015919057854L;

        private String link;
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /**
     * No method here reads curPageNo.
     */
    public int curPageNo;
}
