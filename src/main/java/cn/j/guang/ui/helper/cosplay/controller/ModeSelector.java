/*
 * Declares an index selector with a settable index, a min/max range, a count, and prepare and
 * finish hooks.
 */
package cn.j.guang.ui.helper.cosplay.controller;

/**
 * Mode类型选择器.
 */
public interface ModeSelector {

    void prepare();

    void setIndex(int index);

    int getIndex();

    void setRange(int min, int max);

    int getCount();

    void finish();
}
