/*
 * Sends the device id and two push registration ids to the mobile API as one GET request whose
 * response and errors are ignored. uploadIfBound sends only once both push bindings have
 * succeeded, and uploadDeviceInfo writes the device id into the entity it is given.
 */
package cn.obrovel.business.service;

import android.content.Context;
import android.util.Log;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.common.PushMsgEntity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

/**
 * 上传推送相关数据(个推cid、设备id、小米regid)
 */
public class PushUploader {

    /**
     * 上传机器、推送相关Id
     */
    public static void uploadDeviceInfo(final PushMsgEntity original) {
        // The entity passed in is changed, so callers see the new device_id afterwards.
        original.device_id = NetworkUtils.getDeviceId(JcnBizApplication.getAppContext());
        // Values are inserted without URL encoding, and a null id appears as the text "null".
        String request = String.format("%s%s&device_id=%s&xiaomi_reg_id=%s&clientType=Android&getui_cid=%s",
                AppConfig.mobileApiUrl, "/?method=imeiRecord", original.device_id, original.xiaomi_reg_id, original.getui_cid);
        Log.e("Push ", "Upload data to server " + request);

        final Context context = JcnBizApplication.getAppContext();
        HttpClient.getJsonObject(request, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, context);
    }

    public static void uploadIfBound() {
        PushMsgEntity entity = PushMsgEntity.getInstance();
        Logger.logDebug("Push", "xiaomi:" + entity.isXiaomiBindReturnSucc + " Getui:" + entity.isGetui);

        // Both bindings must have succeeded; until then nothing is sent.
        if (entity.isGetui && entity.isXiaomiBindReturnSucc) {
            uploadDeviceInfo(entity);
        }
    }
}
