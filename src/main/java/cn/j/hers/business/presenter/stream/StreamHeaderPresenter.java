/*
 * Supplies the stream header's hot items and notice to a HotItemsView from three sources: a
 * preference cache, a bundled asset fallback and the network. loadStreamHeaderCache shows cached
 * or default items at once, while loadStreamHeader refreshes from the server, throttled by
 * lastLoadTime, and writes the server list back to the cache for later cache loads. Items pass
 * through the plugin manager's hot-item filter before display whenever a manager instance exists.
 * loadNotice reads the stored notice list and may chain to loadNoticeDetail.
 */
package cn.j.hers.business.presenter.stream;

import android.text.TextUtils;

import cn.obrovel.business.service.StatsRecorder;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.R;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.common.NotifyInfo;
import cn.j.hers.business.model.stream.HotItemEntity;
import cn.j.hers.business.model.stream.StreamHeaderEntity;
import cn.j.hers.business.plugin.JcnPluginManager;
import cn.j.hers.business.presenter.hotitems.HotItemsView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class StreamHeaderPresenter {

    private HotItemsView view;
    /**
     * Time of the last fetch attempt. Because it starts at construction, the first
     * loadStreamHeader call fetches only after five minutes or when the interest flag is set:
     * created at 0 ms, a call at 240000 ms skips, one at 360000 ms fetches.
     */
    private long lastLoadTime;

    public StreamHeaderPresenter(HotItemsView view) {
        this.view = view;
        lastLoadTime = System.currentTimeMillis();
    }

    public void loadStreamHeaderCache() {
        String itemsStr = PrefUtils.getString("key_stream_header_items", "");

        List<HotItemEntity> list = null;
        if (!TextUtils.isEmpty(itemsStr)) {
            try {
                list = new Gson().fromJson(itemsStr, new TypeToken<List<HotItemEntity>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // An empty cache or a parse failure falls back to the bundled default entries; if that
        // also fails, null is handed to the view.
        if (ListUtils.isEmpty(list)) {
            String defaultItem = FileUtils.readAsset(JcnBizApplication.getAppContext(), "default_entries.json");
            try {
                list = new Gson().fromJson(defaultItem, new TypeToken<List<HotItemEntity>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        if (!ListUtils.isEmpty(list) && JcnPluginManager.getInstance() != null) {
            list = JcnPluginManager.getInstance().filterHotItem(list);
        }
        // The cast relies on an ArrayList, which Gson builds for a List target type; false marks
        // these items as not caused by an interest change.
        view.showHotItems((ArrayList<HotItemEntity>) list, false);
    }

    public void loadStreamHeader() {
        boolean isChanged;
        long timeNow = System.currentTimeMillis();
        isChanged = PrefUtils.getBoolean("flag_interest_change", false).booleanValue();
        // Reload at most every five minutes unless the interests changed
        if (timeNow - lastLoadTime > (5 * 60 * 1000) || isChanged) {
            // Copied into a final local because the listener reads it later, after the preference
            // has been reset below.
            final boolean interestChanged = isChanged;
            HttpClient.getObject(StreamHeaderEntity.buildStreamHeaderUrl(), StreamHeaderEntity.class, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleHeader((StreamHeaderEntity) o);
                }

                public void handleHeader(StreamHeaderEntity result) {
                    // A null or error result shows a generic error and leaves the cache untouched.
                    if (result == null || result.isError()) {
                        view.showError(ActivityUtils
                                .getString(JcnBizApplication.getAppContext(), R.string.common_alert_unknownerror));
                        return;
                    }
                    if (ListUtils.isEmpty(result.topItems)) {
                        return;
                    }
                    // Serialized before plugin filtering, so the cache keeps the full server list
                    // and loadStreamHeaderCache filters it again on read.
                    String jsonString = new Gson().toJson(result.topItems);

                    if (JcnPluginManager.getInstance() != null) {
                        result.topItems = JcnPluginManager.getInstance().filterHotItem(result.topItems);
                    }
                    view.showHotItems(result.topItems, interestChanged);
                    PrefUtils.put("key_stream_header_items", jsonString);
                    PrefUtils.put("key_stream_header_log_string"
                            , result.entryShowLogString);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    view.showError(ActivityUtils
                            .getString(JcnBizApplication.getAppContext(), R.string.netlinkerror));
                }
            }, this);
            // The timestamp and interest flag reset as soon as the request is queued, not on
            // success, so a failed fetch still waits five minutes.
            lastLoadTime = timeNow;
            PrefUtils.put("flag_interest_change", Boolean.valueOf(false));
        }
    }

    public void loadNotice() {
        // The stored value is a JSON array of notices, and only its first element is shown.
        String notice = PrefUtils.getString("notice_info_msg", "");

        if (TextUtils.isEmpty(notice)) {
            view.showNotify((NotifyInfo) null);
        } else {
            try {
                List<NotifyInfo> list = new Gson().fromJson(notice
                        , new TypeToken<List<NotifyInfo>>() {
                        }.getType());
                if (list != null && list.size() > 0) {
                    NotifyInfo info = list.get(0);
                    view.showNotify(info);
                    // Only a disappear type of "1" sends the detail request, while stats are
                    // recorded for every notice shown, whatever its type.
                    if ("1".equals(info.getDisappearType())) {
                        loadNoticeDetail(info);
                    }
                    StatsRecorder
                            .recordStats(JcnBizApplication.getAppContext(), "notice_view",
                                    info.getPushType(), info.getNoticeType(), info.getId(), "stream");
                } else {
                    view.showNotify((NotifyInfo) null);
                }
            } catch (JsonSyntaxException e) {
                view.showNotify((NotifyInfo) null);
                e.printStackTrace();
            }
        }
    }

    public void loadNoticeDetail(final NotifyInfo notifyInfo) {
        // The request goes to a URL built from the notice, and neither callback acts on the
        // outcome, so success and failure look the same to the view.
        String api = StreamHeaderEntity.buildNoticeUrl(notifyInfo);

        HttpClient.getObject(api, StreamHeaderEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleNoticeDetail((BaseEntity) o);
            }

            public void handleNoticeDetail(BaseEntity result) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, this);
    }
}
