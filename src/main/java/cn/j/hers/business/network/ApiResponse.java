/*
 * Parses a server JSON envelope into a numeric result code and a user-facing message. The
 * constructor does all the work, and any JSON problem collapses into code -111 with the
 * exception's text as the message. Code 0 means success.
 */
package cn.j.hers.business.network;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "errCode"
 * "errMessage"
 * "data"
 */

public class ApiResponse {

    private int code;
    private String message;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Uses the same -111 sentinel that the constructor treats as "no code found", so a parse
     * failure and a missing code look alike to callers.
     */
    private void setError(String msg) {
        code = -111;
        message = msg;
    }

    public ApiResponse(JSONObject jsonObject) {
        try {
            // A non-null "error" member stops parsing. Its sibling "message", or a generic
            // fallback, becomes the exception text and so the final message through setError.
            if (jsonObject.has("error") && !jsonObject.isNull("error")) { //检查代码异常
                String msg = jsonObject.has("message") ?
                        jsonObject.getString("message") : "系统错误";
                throw new JSONException(msg);
            }

            code = -111;
            if (jsonObject.has("errCode")) {
                code = jsonObject.getInt("errCode");    //标准
            }
            // Checked after errCode, so when both spellings are present the lowercase value wins.
            if (jsonObject.has("errcode")) {
                code = jsonObject.getInt("errcode");    //有一些不是标准
            }

            // When neither key is present the sentinel remains, and it is reported as a parse
            // failure.
            if (code == -111) {
                throw new JSONException("系统错误");
            }

            boolean alerted = false;
            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                // getJSONObject throws if "data" is not an object, which sends the whole response
                // to setError.
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("alert") && !data.isNull("alert")) {
                    alerted = true;
                    message = data.getString("alert");
                }
            }

            //errMessage > data.alert > code ? 成功 : 失败
            if (jsonObject.has("errMessage") && !jsonObject.isNull("errMessage")) {
                String errMessage = jsonObject.getString("errMessage");

                if (!TextUtils.isEmpty(errMessage)) {
                    message = errMessage;
                    alerted = true;
                }
            }

            // Example: {"errCode":3} with no alert and no errMessage yields code 3 and the failure
            // default. An empty errMessage also falls through to here.
            if (!alerted) {
                message = isSuccess() ? "操作成功" : "操作失败";    //没有错误信息的默认提示信息
            }

        } catch (JSONException e) {
            setError(e.getMessage());
        }
    }
}
