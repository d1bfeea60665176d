/*
 * Static helpers that pack an ad area and a position into a long ad id and unpack it, plus helpers
 * that report ad events through EventReporter. An id holds the index in its low 16 bits, a slot
 * position read from bits 16 to 21 added through the area offset, and an optional request count
 * from bit 32 up. Negative ids decode as index 0, slot 0, count 0 or the unknown area. The logging
 * methods build event names and parameters from the area, channel and counts.
 */
package cn.j.hers.business.ad;

import android.text.TextUtils;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.util.EventReporter;

import java.util.HashMap;

public class AdUtils {
    // Tag = offset {+ index {+ (request_size << 32)}};
    // request_size >= 1
    public static long makeAdId(AdConfig.Area area, int index) {
        // Bits 32 and up stay clear; for an area with offset 0x30000 and index 2 the id is
        // 0x30002, and an index above 0xffff would spill into the slot bits.
        return area.getOffset() + index;
    }

    public static long makeAdIdWithCount(AdConfig.Area area, int index, int requestedCount) {
        // A count of zero or less is left out, giving the same id as makeAdId; offset 0x30000,
        // index 2 and count 3 give 0x300030002.
        if (requestedCount > 0) {
            return area.getOffset() + index + (((long) requestedCount) << 32);
        } else {
            return area.getOffset() + index;
        }
    }

    /**
     * 获取广告位类型，area为空时返回1
     *
     * @param area 广告位
     * @return 广告位类型
     */
    public static int getSlotType(AdConfig.Area area) {
        if (area != null) {
            // The cast binds before the shift, so the offset is narrowed to int first; an offset
            // of 0x30000 gives slot type 3.
            return (int) area.getOffset() >> 16;
        } else {
            return 1;
        }
    }

    public static long extractRequestSize(long adId) {
        // Negative ids give 0; otherwise the bits Area.MASK keeps are shifted right by 32 to
        // recover the count stored by makeAdIdWithCount.
        return adId >= 0 ? (adId & AdConfig.Area.MASK) >> 32 : 0;
    }

    public static AdConfig.Area parseSlot(long adId) {
        // The slot position from bits 16 to 21 picks the area, and negative ids map to unknown.
        return adId >= 0 ? AdConfig.Area.fromIndex(getSlotPosition(adId)) : AdConfig.Area.unknown;
    }

    public static boolean matchesSlot(long adId, AdConfig.Area expected) {
        // Bits 16 to 21 of the id are compared with the whole offset, so an area matches only when
        // its offset lies entirely in those bits; unknown never matches.
        return adId >= 0 && expected != AdConfig.Area.unknown
                && expected.getOffset() == ((adId & 0x7fffffffL) & 0x3f0000);
    }

    /**
     * 提交开屏特殊事件统计数据
     *
     * @param eventId
     * @param adChannel
     */
    public static void logSplashEvent(String eventId, String adChannel) {
        // If either value is empty, nothing is reported.
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(adChannel)) {
            return;
        }

        // The event id is the channel followed directly by eventId, with no separator.
        EventReporter.reportEventType(JcnBizApplication.getContext(), "splash_ad", adChannel + eventId);
    }

    /**
     * 提交 {@code ad_count_<channel>_<type>} 事件数据
     *
     * @param area 广告位
     * @param channel 请求广告渠道
     * @param requestedSize 请求广告条数
     * @param receivedSize 总共收到的有效广告条数
     */
    public static void logAdCount(String channel, AdConfig.Area area, int requestedSize, int receivedSize) {
        // Channel c and an area whose type is named t give ad_count_c_t; the received count is the
        // event value and the requested count goes in req_size.
        String event = "ad_count_" + channel + "_" + area.getType().name();
        HashMap<String, String> params = new HashMap<>();
        params.put("req_size", String.valueOf(requestedSize));
        EventReporter.reportEventValue(JcnBizApplication.getContext(), event, params, receivedSize);
    }

    /**
     * 提交 {@code <channel><type>} 事件数据
     *
     * @param area 广告位
     * @param channel 请求广告渠道
     * @param requestedSize 请求广告条数
     * @param eventValue 事件数值
     */
    public static void logAdRequest(String channel, AdConfig.Area area, int requestedSize, int eventValue) {
        // Unlike logAdCount there is no prefix or separator: the channel and the type name are
        // joined directly.
        String event = channel + area.getType().name();
        HashMap<String, String> params = new HashMap<>();
        params.put("req_size", String.valueOf(requestedSize));
        EventReporter.reportEventValue(JcnBizApplication.getContext(), event, params, eventValue);
    }

    /**
     * TODO: 新增需统计的广告位需在该函数内添加相应的事件id(eventId)
     *
     * 提交 {@code ad_stats_*} 事件数据
     *
     * @param adArea 广告位
     * @param adAreaType 广告位的子名
     * @param adChannel 广告渠道
     */
    public static void logAdStats(AdConfig.Area adArea, String adAreaType, String adChannel) {
        // Any missing input suppresses the report.
        if (adArea == null || TextUtils.isEmpty(adAreaType) || TextUtils.isEmpty(adChannel)) {
            return;
        }

        String eventId;
        // The dressing-menu areas share event ids in two groups, and areas not listed, such as
        // unknown, fall to ad_stats_others.
        switch (adArea) {
        case stream:
            eventId = "ad_stats_stream";
            break;
        case list:
            eventId = "ad_stats_list";
            break;
        case detail:
            eventId = "ad_stats_detail";
            break;
        case my_text:
            eventId = "ad_stats_my_text";
            break;
        case my_d:
            eventId = "ad_stats_my_d";
            break;
        case dreMenuIndex:
        case dreMenuList:
            eventId = "ad_stats_virtual";
            break;
        case dreMenuIndex_d:
        case dreMenuList_d:
        case dreModelList_d:
            eventId = "ad_stats_virtual_d";
            break;
        case homescreen:
            eventId = "ad_stats_homescreen";
            break;
        case streamfixed:
            eventId = "ad_stats_streamfixed";
            break;
        case postrecomm:
            eventId = "ad_stats_postrecomm";
            break;
        case postcontent:
            eventId = "ad_stats_postcontent";
            break;
        case group_top:
            eventId = "ad_stats_group_top";
            break;
        case productDetail:
            eventId = "ad_stats_product_detail";
            break;
        default:
            eventId = "ad_stats_others";
            break;
        }
        HashMap<String, String> eventParams = new HashMap<>();
        // The channel is the parameter key and areaType_channel its value, so each channel reports
        // under its own key.
        eventParams.put(adChannel, adAreaType + "_" + adChannel);
        EventReporter.reportEventWithParams(JcnBizApplication.getContext(), eventId, eventParams);
    }

    /**
     * 广告展示事件，以广告标识作为事件id
     *
     * @param adArea 广告位
     * @param adTag 广告标识
     */
    public static void logAdShow(AdConfig.Area adArea, String adTag) {
        // Only the tag is checked; a null adArea makes the switch below throw
        // NullPointerException.
        if (TextUtils.isEmpty(adTag)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        // productDetail, which logAdStats counts separately, falls to other_show here.
        switch (adArea) {
        case stream:
            params.put("type", "stream_show");
            break;
        case list:
            params.put("type", "group_show");
            break;
        case detail:
            params.put("type", "post_show");
            break;
        case my_text:
            params.put("type", "my_plugin_show");
            break;
        case my_d:
            params.put("type", "my_show");
            break;
        case dreMenuIndex:
        case dreMenuList:
            params.put("type", "virtual_show");
            break;
        case dreMenuIndex_d:
        case dreMenuList_d:
        case dreModelList_d:
            params.put("type", "dressing_show");
            break;
        case homescreen:
            params.put("type", "home_screen_show");
            break;
        case streamfixed:
            params.put("type", "stream_fixed_show");
            break;
        case postrecomm:
            params.put("type", "post_recommend_show");
            break;
        case postcontent:
            params.put("type", "post_content_show");
            break;
        case group_top:
            params.put("type", "group_top_show");
            break;
        default:
            params.put("type", "other_show");
            break;
        }

        // The ad tag itself is the event id; the area only sets the type parameter.
        EventReporter.reportEventWithParams(JcnBizApplication.getContext(), adTag, params);
    }

    /**
     * 广告点击事件
     *
     * @param adArea 广告位
     * @param adTag 广告标识
     */
    public static void logAdClick(AdConfig.Area adArea, String adTag) {
        if (TextUtils.isEmpty(adTag)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        // Same grouping of areas as logAdShow with click values; productDetail again falls to the
        // default.
        switch (adArea) {
        case stream:
            params.put("type", "stream_click");
            break;
        case list:
            params.put("type", "group_click");
            break;
        case detail:
            params.put("type", "post_click");
            break;
        case my_text:
            params.put("type", "my_plugin_click");
            break;
        case my_d:
            params.put("type", "my_click");
            break;
        case dreMenuIndex:
        case dreMenuList:
            params.put("type", "virtual_click");
            break;
        case dreMenuIndex_d:
        case dreMenuList_d:
        case dreModelList_d:
            params.put("type", "dressing_click");
            break;
        case homescreen:
            params.put("type", "home_screen_click");
            break;
        case streamfixed:
            params.put("type", "stream_fixed_click");
            break;
        case postrecomm:
            params.put("type", "post_recommend_click");
            break;
        case postcontent:
            params.put("type", "post_content_click");
            break;
        case group_top:
            params.put("type", "group_top_click");
            break;
        default:
            params.put("type", "other_click");
            break;
        }

        EventReporter.reportEventWithParams(JcnBizApplication.getContext(), adTag, params);
    }

    public static int getSlotPosition(long adId) {
        // Keeps bits 16 to 21, so the position ranges from 0 to 63; 0x300030002 gives 3.
        return adId >= 0 ? (int) ((adId & 0x7fffffffL) & 0x3f0000) >> 16 : 0;
    }

    public static int getAdIndex(long adId) {
        // Keeps the low 16 bits and ignores the slot and count bits, so 0x300030002 gives index 2.
        return adId >= 0 ? (int) (adId & 0x7fffffffL & 0xffff) : 0;
    }

}
