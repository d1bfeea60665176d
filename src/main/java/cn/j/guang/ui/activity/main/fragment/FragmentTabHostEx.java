/*
 * Keeps failures during attaching, switching tabs or setting the current tab from crashing the
 * screen. Each override calls the superclass inside a try block. On any Exception it logs one
 * fixed message, whatever the actual exception was. The host is left in whatever state the
 * superclass reached before it threw.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

import cn.j.guang.library.util.Logger;

/**
 * 捕获父类抛出的异常，只记录日志
 */
public class FragmentTabHostEx extends FragmentTabHost {
    public FragmentTabHostEx(Context context) {
        super(context);
    }

    public FragmentTabHostEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
        } catch (Exception e) {
            Logger.logError("FragmentTabHostEx", "java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState");
        }
    }

    @Override
    public void onTabChanged(String tag) {
        try {
            super.onTabChanged(tag);
        } catch (Exception e) {
            Logger.logError("FragmentTabHostEx", "java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState");
        }
    }

    @Override
    public void setCurrentTab(int index) {
        try {
            super.setCurrentTab(index);
        } catch (Exception e) {
            Logger.logError("FragmentTabHostEx", "java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState");
        }
    }
}
