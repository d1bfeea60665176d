package cn.jalrevik.guang.app.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.j.hers.business.model.common.CustomerServiceNotifyEntity;

import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushMessage;

public class CustomerServicePushReceiver extends EMMipushReceiver {

    public boolean dealNotifyClick(Context context, MiPushMessage message) {
        String content = message.getContent();
        CustomerServiceNotifyEntity customerServiceNotifyEntity = new Gson().fromJson(content, CustomerServiceNotifyEntity.class);
        if (customerServiceNotifyEntity == null) {
            return false;
        }
        if (TextUtils.isEmpty(customerServiceNotifyEntity.f)) {
            return false;
        }


        String targetUrl = "jcnhers://customer/imService={" + customerServiceNotifyEntity.f + "}";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        // Needed because the application context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);

        return true;
    }
}
