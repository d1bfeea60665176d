/*
 * Ad placement settings from the start configuration: each of stream, list and detail gives the
 * first position and step for ads, and proportion gives the share for each ad source.
 */
package cn.j.hers.business.model;

import java.util.List;

/**
 * 广告配置策略
 */

public class StartConfigAdEntity extends BaseEntity {

    /**
     * 流广告
     */
    public final static int TYPE_STREAM = 0;
    /**
     * 列表广告
     */
    public final static int TYPE_POST_LIST = 1;
    /**
     * 帖子详情广告
     */
    public final static int TYPE_POST_DETIAL = 2;
    private static final long serialVersionUID = -1100684822976526993L;
    public AdConfigDetial stream;// 活动流
    public AdConfigDetial list;// 列表配置
    public AdConfigDetial detail; //详情页配置
    public List<String> area;

    public AdConfigProportion proportion;


    /**
     * Each placement field of the outer class holds one of these.
     */
    public static class AdConfigDetial {
        public int first;//第一个开始展示广告
        public int step; // 展示分割
    }

    /**
     * Each field holds one ad source's share of ads.
     */
    public static class AdConfigProportion {
        public int com;//自家广告 占比例
        public int gdt;// 广点通 占比例
        public int yd;//移动广告 占比例
    }

}
