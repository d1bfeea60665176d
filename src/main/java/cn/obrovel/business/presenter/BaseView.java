/*
 * Callbacks a presenter drives: show or hide the loading dialog, report failure with or without
 * code and request id, report success, and supply a context.
 */
package cn.obrovel.business.presenter;

import android.content.Context;

/**
 * 基础视图接口
 */
public interface BaseView {

    /**
     * 显示加载框
     */
    void onShowLoadingDialog();

    /**
     * 隐藏加载框
     */
    void dismissLoadingDialog();

    /**
     * 网络请求失败
     */
    void onRespFaild(int reqId, int returnCode, String message);

    /**
     * 网络请求失败
     */
    void onRespFaild(String message);

    /**
     * 网络请求成功的处理
     */
    void onRespSuccess(int reqId, String message);

    Context getContext();
}
