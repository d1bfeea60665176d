package cn.j.guang.ui.activity.main.handler;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 请求应答接口
 */
public interface ResultCallback {
    /**
     * 处理成功结果
     * @param context 当前页面上下文
     * @param flag 标识
     * @param tips 成功后的提示
     */
    void onSuccess(@NonNull Context context, int flag, String tips);

    /**
     * 处理错误结果
     * @param context 当前页面上下文
     * @param flag 标识
     * @param errcode 错误码
     * @param error 错误提示语
     */
    void onError(@NonNull Context context, int flag, int errcode, String error);
}
