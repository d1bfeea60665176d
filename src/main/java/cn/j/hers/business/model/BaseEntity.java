/*
 * Common base for parsed server responses: the constructors read the error code, error message and
 * next-page cursor from Gson or org.json objects, and the accessors turn those into checks for
 * errors, list end and banned state.
 */
package cn.j.hers.business.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEntity implements Serializable {
    /**
     * Cursor value meaning there are no more pages; an empty cursor is treated the same way.
     */
    public static final String END_SIGN = "-1";
    public long id;

    private String nextPageRecord;
    public String error;
    public String message;

    /**
     * The "errCode" key is checked after "errcode", so when both are present the camel-case value
     * wins.
     */
    public BaseEntity(JsonObject json) {
        errCode = -1;
        if (json == null) return;
        if (json.has("errcode")) {
            JsonElement element = json.get("errcode");
            if (element != null) setErrCode(element.getAsInt());
        }
        if (json.has("errCode")) {
            JsonElement element = json.get("errCode");
            if (element != null) setErrCode(element.getAsInt());
        }
        if (json.has("errMessage")) {
            JsonElement element = json.get("errMessage");
            if (element != null && !element.isJsonNull()) setErrMessage(element.getAsString());
        }
        if (json.has("nextPageRecord")) {
            JsonElement element = json.get("nextPageRecord");
            if (element != null && !element.isJsonNull()) setNextPageRecord(element.getAsString());
        }
    }

    /**
     * Field initializers run before any constructor body, so both parsing constructors overwrite
     * this with -1, while the no-argument constructor keeps -123, which makes isExistError true.
     */
    private int errCode = -123;
    private String errMessage;

    /**
     * Mirrors the Gson constructor; a type mismatch on any key is only printed, and values read
     * before it are kept.
     */
    public BaseEntity(JSONObject json) {
        errCode = -1;
        if (json == null) return;
        try {
            if (json.has("errcode")) {
                errCode = json.getInt("errcode");
            }
            if (json.has("errCode")) {
                errCode = json.getInt("errCode");
            }
            if (json.has("errMessage") && !json.isNull("errMessage"))
                errMessage = json.getString("errMessage");
            if (json.has("nextPageRecord") && !json.isNull("nextPageRecord"))
                nextPageRecord = json.getString("nextPageRecord");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public BaseEntity() {
    }

    // 解析的Json内容有error字段，一般表示错误信息
    public boolean isError() {
        return !TextUtils.isEmpty(error);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNextPageRecord() {
        // An empty or null cursor is reported as END_SIGN, so callers never receive null.
        return TextUtils.isEmpty(this.nextPageRecord) ? END_SIGN : nextPageRecord;
    }

    public void setNextPageRecord(String nextPageRecord) {
        this.nextPageRecord = nextPageRecord;
    }

    // 列表结束，不可加载更多
    public boolean isListEnd() {
        return TextUtils.isEmpty(this.nextPageRecord) || END_SIGN.equals(this.nextPageRecord);
    }

    public boolean isExistError() {
        // Any code other than 0 counts as an error, including the -1 a constructor sets when the
        // code is missing.
        return errCode != 0;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public boolean isBans() {
        // Only this one error code is treated as a ban.
        return this.errCode == 10100;
    }

}
