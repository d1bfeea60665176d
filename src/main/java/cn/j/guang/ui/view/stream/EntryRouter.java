/*
 * Opens the target of a tapped hot item and always records a click stat. A schema URI that is not
 * a web address becomes an ACTION_VIEW intent. A URI starting with "http" goes to a login-checked
 * redirect for tool items, or to an in-app web view for other items.
 */
package cn.j.guang.ui.view.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.hers.business.model.stream.HotItemEntity;
import cn.obrovel.business.service.StatsRecorder;

import java.net.URLEncoder;

public class EntryRouter {
    public static void open(HotItemEntity entity, Context context, String requestFrom) {
        String sessionData = entity.schemaUri;
        // Any non-empty value that does not begin with "http" is treated as an app link; "https"
        // values also match "http" and take the web branch below.
        if (!TextUtils.isEmpty(sessionData) && !sessionData.startsWith("http")) {
            Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sessionData));
            // Failures such as no matching activity, or a context that is not an Activity, are
            // printed and swallowed, so the stat below is still recorded.
            try {
                startIntent.putExtra("request_from", requestFrom);
                startIntent.putExtra("sessionData", URLEncoder.encode(sessionData, "UTF-8"));
                ((Activity) context).startActivity(startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(sessionData) && sessionData.startsWith("http")) {
            if (entity.typeId == HotItemEntity.TYPE_TOOL) {
                ((BaseActivity) context).redirectToWebWithLoginCheck(entity.convertToPluginEntity(), requestFrom);
            } else {
                MineNavigator.getInstance().openWebViewWithType(context, 6, entity.name, sessionData);
            }
        }
        // Runs on every call, including an empty schemaUri where nothing is opened.
        StatsRecorder.recordStats(context, "click", "entry", entity.typeId + "", entity.id, requestFrom);
    }
}
