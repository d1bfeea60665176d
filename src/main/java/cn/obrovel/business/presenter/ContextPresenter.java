/*
 * Presenter whose subclass supplies the view through getView(); the view's context serves both as
 * the string source and as the context handed to HttpClient. With no view, a request is refused
 * and the unknown-error string is reported instead. Each reply or transport error first hides the
 * loading dialog, then goes to onRespSuccess or the coded onRespFaild. Transport errors use the
 * message-only onRespFaild.
 */
package cn.obrovel.business.presenter;

import android.content.Context;

import androidx.annotation.StringRes;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.hers.business.network.ApiResponse;
import cn.j.hers.business.network.HttpClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

/**
 * 基础presenter
 */
public abstract class ContextPresenter {

    /**
     * Called again on every use, so it may return null at any time; each caller checks it.
     */
    public abstract BaseView getView();

    protected String getString(@StringRes int resId) {
        if (getView() != null) {
            return ActivityUtils.getString(getView().getContext(), resId);
        }
        // Without a view, every string resolves to empty.
        return "";
    }

    protected void showError(String message) {

        if (getView() != null) {
            getView().onRespFaild(message);
        }
    }

    protected void showErrorResId(@StringRes int resId) {

        showError(getString(resId));
    }

    /**
     * Only the message reaches the view; reqId and t are not passed on.
     */
    protected <T> void handleErrorRes(int reqId, @StringRes int resId, T t) {
        showErrorResId(resId);
    }

    /**
     * 处理网络请求的返回数据
     */
    protected <T> boolean handleResponse(int reqId, JSONObject response, T t) {

        // Hidden before the reply is parsed, so the dialog closes whatever the outcome.
        if (getView() != null) {
            getView().dismissLoadingDialog();
        }

        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) {
            notifySuccess(reqId, apiResponse.getMessage());
            return true;
        } else {
            notifyFailure(reqId, apiResponse.getCode(), apiResponse.getMessage());
        }
        return false;
    }

    /**
     * 发起一个网络请求
     */
    protected <T> void postRequest(int id, String url, T t) {

        // Final copies so the anonymous listeners can capture them.
        final int reqId = id;
        final T b = t;
        // The context is read once, when the request is made; later callbacks check getView()
        // again each time.
        final Context context = getViewContext();
        if (context == null) {
            handleErrorRes(reqId, cn.talrolor.hers.business.ResourceIds.StringIds.common_alert_unknownerror, t);
            return;
        }

        HttpClient.postJson(url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleJsonResponse(response);
            }

            public void handleJsonResponse(JSONObject jsonResult) {
                handleResponse(reqId, jsonResult, b);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getView() != null) {
                    getView().dismissLoadingDialog();
                }
                handleErrorRes(reqId, cn.talrolor.hers.business.ResourceIds.StringIds.toast_net_error, b);
            }
        }, context);
    }

    private Context getViewContext() {
        if (getView() == null) {
            return null;
        }
        return getView().getContext();
    }

    /**
     * No payload is passed on, so the reply carries only the id.
     */
    protected <T> void postRequestWithParams(int id, String url, Map<String, String> params) {
        postRequestWithParamsCallback(id, url, params, null);
    }

    /**
     * 发起一个带参数的网络请求
     */
    protected <T> void postRequestWithParamsCallback(int id, String url, Map<String, String> paramsMap, T t) {

        final int reqId = id;
        final T b = t;
        final Context context = getViewContext();
        if (context == null) {
            handleErrorRes(reqId, cn.talrolor.hers.business.ResourceIds.StringIds.common_alert_unknownerror, t);
            return;
        }

        HttpClient.postForm(url, paramsMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleJsonResponse(response);
            }

            public void handleJsonResponse(JSONObject jsonResult) {
                handleResponse(reqId, jsonResult, b);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getView() != null) {
                    getView().dismissLoadingDialog();
                }
                handleErrorRes(reqId, cn.talrolor.hers.business.ResourceIds.StringIds.toast_net_error, b);
            }
        }, context);
    }

    private void notifyFailure(int reqId, int returnCode, String message) {
        if (getView() != null) {
            getView().onRespFaild(reqId, returnCode, message);
        }
    }

    private void notifySuccess(int reqId, String message) {
        if (getView() != null) {
            getView().onRespSuccess(reqId, message);
        }
    }
}
