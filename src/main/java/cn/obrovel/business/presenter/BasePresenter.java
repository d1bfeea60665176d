/*
 * Base for presenters that hold an optional view, post JSON or form requests through HttpClient
 * with the presenter as the last argument, and turn replies into view callbacks. Each reply is
 * wrapped in ApiResponse. Success passes its message, or a default success string when that is
 * empty, to onRespSuccess. A server failure passes its code and message on, and a transport error
 * sends code 408 with a network-error string. Callbacks are dropped when no view is set, so
 * destroy() stops late replies from reaching a view.
 */
package cn.obrovel.business.presenter;

import android.text.TextUtils;

import androidx.annotation.StringRes;

import cn.j.guang.library.Library;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.hers.business.network.ApiResponse;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.BaseEntity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * 基础presenter
 */
public abstract class BasePresenter<V extends BaseView> {
    /**
     * Null until setView and again after destroy(); each callback checks it first.
     */
    private V view;

    public void setView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    /**
     * 判断view是否为空
     */
    protected boolean isViewNull() {
        return getView() == null;
    }

    /**
     * 判断view是否为attach的状态
     */
    protected boolean isViewAttached() {
        // The exact opposite of isViewNull: being attached here only means a view is set.
        return getView() != null;
    }

    protected <T> void showErrorRes(int reqId, @StringRes int resId, T t) {
        // Network failures always report code 408, whatever the real cause.
        dispatchFailure(reqId, 408, getString(resId), t);
    }

    /**
     * 处理网络请求的返回数据
     */
    private <T> boolean handleResponse(int reqId, JSONObject response, T t) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) {
            showSuccess(reqId, apiResponse.getMessage(), t);
            return true;
        } else {
            dispatchFailure(reqId, apiResponse.getCode(), apiResponse.getMessage(), t);
        }
        return false;
    }

    private <T> void dispatchFailure(int reqId, int retCode, String message, T t) {
        notifyFailure(reqId, retCode, message);
    }

    protected <T> void showSuccess(int reqId, String message, T t) {
        // A null or empty server message falls back to the common success string.
        notifySuccess(reqId, TextUtils.isEmpty(message) ? getString(cn.talrolor.hers.business.ResourceIds.StringIds.common_alert_oper_success) : message);
    }

    /**
     * 没有参数的请求处理.
     */
    public void postRequest(String url) {
        // The overloads without an id use -1 as the request id, so the view cannot tell such
        // requests apart.
        postRequestWithCallback(-1, url, null);
    }

    /**
     * 没有参数的请求处理.
     */
    public void postRequestWithId(int id, String url) {
        postRequestWithCallback(id, url, null);
    }

    /**
     * 无参数的请求
     */
    public <T> void postRequestWithCallback(int id, String url, T t) {
        // No JSON body is passed; the listeners capture id and t and hand them to handleResponse
        // when the reply arrives.
        HttpClient.postJson(url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleJsonResponse(response);
            }

            public void handleJsonResponse(JSONObject jsonResult) {
                handleResponse(id, jsonResult, t);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorRes(id, cn.talrolor.hers.business.ResourceIds.StringIds.toast_net_error, t);
            }
        }, BasePresenter.this);
    }

    /**
     * 带参数的请求处理.
     */
    public void postRequestWithParams(String url, Map<String, String> param) {
        postRequestWithParams(-1, url, param);
    }

    /**
     * 带参数的请求处理.
     */
    public void postRequestWithParams(int id, String url, Map<String, String> param) {
        postRequestWithParamsCallback(id, url, param, null);
    }

    /**
     * 请求带参数
     */
    public <T> void postRequestWithParamsCallback(int id, String url, Map<String, String> paramsMap, T t) {
        HttpClient.postForm(url, paramsMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleJsonResponse(response);
            }

            public void handleJsonResponse(JSONObject jsonResult) {
                handleResponse(id, jsonResult, t);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorRes(id, cn.talrolor.hers.business.ResourceIds.StringIds.toast_net_error, t);
            }
        }, BasePresenter.this);
    }

    protected String getString(int resId) {
        // Strings come from the library's global context, not the view, so they still resolve
        // after the view is detached.
        return ActivityUtils.getString(Library.getInstance(), resId);
    }

    /**
     * 处理网络请求失败过后的数据
     */
    private void notifyFailure(int reqId, int returnCode, String message) {
        if (!isViewNull()) {
            getView().onRespFaild(reqId, returnCode, message);
        }
    }

    private void notifySuccess(int reqId, String message) {
        if (!isViewNull()) {
            getView().onRespSuccess(reqId, message);
        }
    }


    public BaseEntity toEntity(JsonObject jsonObject) {
        return new BaseEntity(jsonObject);
    }


    /**
     * Replies that arrive later still reach notifySuccess or notifyFailure, but they find no view
     * and are dropped.
     */
    public void destroy() {
        setView(null);
        ImageDownloader.cancelAll(this);
    }

    /**
     * 判断是否为有效View
     */
    protected boolean isValidView(BaseView baseView) {
        // Any non-null view counts as valid.
        if (baseView == null) {
            return false;
        } else {
            return true;
        }
    }
}
