/*
 * Sends a POST with no body, closes a progress dialog and turns the answer into user feedback. A
 * response goes to handleResponse, which dismisses the dialog and wraps the JSON in ApiResponse.
 * It passes success or failure to the listener when one is set, or else to this class's own
 * onSuccess and onError. A network error instead goes to handleMessage with the generic
 * network-error text. All feedback goes through one reused Toast.
 */
package cn.j.guang.ui.activity.main.handler;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.ApiResponse;
import cn.j.hers.business.network.HttpClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * 弹窗加载的请求及应答处理
 */
public class DialogRequestHandler implements ResultCallback {
    private Toast toast;
    private ResultCallback listener;
    /**
     * When true, onSuccess shows nothing. Errors are still shown through onError.
     */
    private boolean silent;

    public DialogRequestHandler(boolean silent) {
        this.silent = silent;
    }

    public DialogRequestHandler() {
    }

    public void showToast(@NonNull Context context, String message) {
        // The Toast is created with the first context passed in and then reused, so a new message
        // replaces the shown text instead of queuing another toast.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public <T> void handleMessage(@NonNull Context context, Dialog dialog, int requestId, String msg, T args) {
        ActivityUtils.dismissDialog(dialog);
        // An empty or null message only dismisses the dialog.
        if (!TextUtils.isEmpty(msg)) {
            showToast(context, msg);
        }
    }

    public <T> boolean handleResponse(@NonNull Context context, Dialog dialog, int requestId, JSONObject response, T args) {
        ActivityUtils.dismissDialog(dialog);
        ApiResponse res = new ApiResponse(response);
        if (res.isSuccess()) {
            if (listener == null) {
                onSuccess(context, requestId, res.getMessage());
            } else {
                listener.onSuccess(context, requestId, res.getMessage());
            }
            // True means the server reported success. The matching callback has already run by the
            // time this returns.
            return true;
        }
        if (listener == null) {
            onError(context, requestId, res.getCode(), res.getMessage());
        } else {
            listener.onError(context, requestId, res.getCode(), res.getMessage());
        }
        return false;
    }

    @Override
    public void onError(@NonNull Context context, int flag, int errcode, String error) {
        showToast(context, error);
    }

    @Override
    public void onSuccess(@NonNull Context context, int flag, String tips) {
        if (silent) {
            return;
        }
        if (TextUtils.isEmpty(tips)) {
            // When the server sends no tips, a default success string is shown instead.
            tips = ActivityUtils.getString(context, R.string.groupdetail_alert_success);
        }
        ToastUtils.showSuccessToast(context, tips);
    }

    public <T> ResultCallback request(@NonNull final Context context, final Dialog dialog, final String url) {
        // Uses request id -1 and no extra args. Returns this handler so it can be passed on as the
        // callback.
        fetchJson(context, dialog, -1, url, null);
        return this;
    }

    public <T> ResultCallback fetchJson(@NonNull final Context context, final Dialog dialog, final int requestId, String url, final T args) {
        HttpClient.postJson(url, (JSONObject) null, (Response.Listener) new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                handleResponse(context, dialog, requestId, response, args);
            }
        }, (Response.ErrorListener) new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure before any JSON arrives uses the generic network-error text and skips
                // both callbacks.
                handleMessage(context, dialog, requestId, ActivityUtils.getString(context, R.string.toast_net_error), args);
            }
        }, context);
        return this;
    }
}
