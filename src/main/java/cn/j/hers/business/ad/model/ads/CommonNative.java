/*
 * Presents the app's own content items as native ads. There is one constructor each for a
 * comment-list item, a group top item and a home-stream item. Each constructor copies the display
 * text and images into shared fields and builds the key from the area and index. It registers
 * report trackers only when the item is marked as an ad. Exactly one source entity is set per
 * instance, and getClickUrl and onClick branch on which one it is.
 */
package cn.j.hers.business.ad.model.ads;

import android.view.View;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.BaseAdModel;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.RecordClickEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.stream.HomeListSnsItemEntity;
import cn.obrovel.business.service.StatsRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共模型的广告
 *
 */
public class CommonNative extends BaseAdModel implements NativeAdModel {
    private String title;
    private String desc;
    private String iconUrl;
    /**
     * Only one of these three source entities is non-null, depending on which constructor ran.
     */
    private HomeListSnsItemEntity streamEntity;
    private CommListEntity commListEntity;
    private GroupDetailEntity.TopItem groupTopEntity;
    /**
     * Both lists start empty and only receive items from non-empty source lists. This way
     * getImgUrls and getTextIcons never return null.
     */
    private ArrayList<String> imgUrls = new ArrayList<>();
    private ArrayList<String> textIconUrls = new ArrayList<>();
    private String typeName;

    public CommonNative(CommListEntity commListEntity, AdConfig.Area area, int index) {
        this.commListEntity = commListEntity;
        this.desc = commListEntity.contentWithoutPics;
        this.title = commListEntity.nickName;
        this.iconUrl = this.commListEntity.userHeadUrl;
        if (!ListUtils.isEmpty(commListEntity.postIconUrls)) {
            this.textIconUrls.addAll(commListEntity.postIconUrls);
        }
        if (!ListUtils.isEmpty(commListEntity.picUrls)) {
            this.imgUrls.addAll(commListEntity.picUrls);
        }

        setKey(AdUtils.makeAdId(area, index));
        // Only items with a post type of 1 get report trackers, using the item's report flag and
        // URLs.
        if (commListEntity.postType == 1) {
            registerTracker(commListEntity.reportFlag, commListEntity.reportPvUrl, commListEntity.reportClkUrl);
        }

    }

    /**
     * Group top items carry only text, so the image list stays empty and getTemplate returns the
     * three-image template.
     */
    public CommonNative(GroupDetailEntity.TopItem groupTopEntity, AdConfig.Area area, int index) {
        this.groupTopEntity = groupTopEntity;
        this.title = groupTopEntity.txt;
        setKey(AdUtils.makeAdId(area, index));
        if (groupTopEntity.isAd()) {
            registerTracker(groupTopEntity.reportFlag, groupTopEntity.reportPvUrl, groupTopEntity.reportClkUrl);
        }
    }


    public CommonNative(HomeListSnsItemEntity streamEntity, AdConfig.Area area, int index) {
        this.streamEntity = streamEntity;
        this.title = this.streamEntity.owner;
        this.desc = this.streamEntity.content;
        this.iconUrl = this.streamEntity.ownerHeadUrl;
        this.typeName = this.streamEntity.groupName;
        if (!ListUtils.isEmpty(this.streamEntity.getPostIconUrls())) {
            this.textIconUrls.addAll(this.streamEntity.getPostIconUrls());
        }
        if (!ListUtils.isEmpty(streamEntity.imgs)) {
            for (ImgEntity entity : streamEntity.imgs) {
                this.imgUrls.add(entity.url);
            }
        }
        setKey(AdUtils.makeAdId(area, index));

        // Only brand-ad stream items register report trackers. Ordinary stream posts are wrapped
        // without them.
        if (streamEntity.typeId == HomeListSnsItemEntity.TYPE_ID_BRAND_AD) {
            registerTracker(streamEntity.reportFlag, streamEntity.reportPvUrl, streamEntity.reportClkUrl);
        }

    }


    @Override
    public String getTitle() {
        return title;
    }


    @Override
    public String getDesc() {
        return desc;
    }


    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getType() {
        // A track flag of 3, presumably set through registerTracker, switches the reported type
        // from "common" to "dongfeng_f".
        if (getTrackFlag() == 3) {
            return "dongfeng_f";
        }
        return "common";
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public int getTemplate() {
        if (imgUrls.size() == 1) {
            return TEMPLATE_ONE_IMG;
        }
        return TEMPLATE_THREE_IMG;
    }

    @Override
    public List<String> getImgUrls() {
        return imgUrls;
    }

    @Override
    public List<String> getTextIcons() {
        return textIconUrls;
    }

    @Override
    public String getClickUrl() {
        if (streamEntity != null) {
            return streamEntity.schemaUri;
        } else if (groupTopEntity != null) {
            return groupTopEntity.href;
        } else if (commListEntity != null) {
            return commListEntity.schemaUri;
        }
        return null;
    }


    @Override
    public void onClick(View view, AdModel.AdClickCallback callback) {
        super.onClick(view, callback);
        // A stream click logs the session data when needLogClick is set and always records a click
        // stats entry from the stream. Then, if onClickTracking returns false, it falls back to
        // handleClickThrough. Comment-list clicks always log their ad session data, while group
        // top clicks only run the tracking and fallback.
        if (streamEntity != null) {
            if (streamEntity.needLogClick) {
                StatsRecorder.recordLogClick(view.getContext(), streamEntity.sessionData);
            }
            StatsRecorder.recordClick(new RecordClickEntity("click", "" +
                    streamEntity.typeId, "" + streamEntity.subTypeId, streamEntity.itemId, streamEntity.showTemplate, ActionFrom.Stream.toString()));
            if (!onClickTracking(view)) {
                handleClickThrough(view, null);
            }
        } else if (commListEntity != null) {
            StatsRecorder.recordLogClick(view.getContext(), commListEntity.adSessionData);
            if (!onClickTracking(view)) {
                handleClickThrough(view, null);
            }
        } else if (groupTopEntity != null) {
            if (!onClickTracking(view)) {
                handleClickThrough(view, null);
            }
        }

    }

    @Override
    public void onExpose(View view) {
        super.onExpose(view);
    }


}
