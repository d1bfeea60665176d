/*
 * Groups GL filter layers into one sticker package, with a tips string.
 */
package cn.j.guang.ui.helper.cosplay.model;

import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

import java.util.ArrayList;

/**
 * 动态贴纸包
 */
public class StickPackage {

    /**
     * 每个包显示的时间
     */
    public int duration;

    public ArrayList<GlFilter> glLayers;

    public String tips;

}
