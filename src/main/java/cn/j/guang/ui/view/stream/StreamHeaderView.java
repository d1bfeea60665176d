/*
 * Header above a stream feed, made of a search bar, a notice strip and a five-column grid of hot
 * entries with a trailing "more" tile. A StreamHeaderPresenter fills it through the HotItemsView
 * callbacks showHotItems and showNotify. The host drives reloads through onResume, reset,
 * setHidden and setRealLeave. Taps lead to SearchActivity, the notice target, HotCatActivity or
 * EntryRouter, and record stats along the way. An EventBus subscription, held only while the view
 * is attached to a window, updates the search hint.
 */
package cn.j.guang.ui.view.stream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.activity.HotCatActivity;
import cn.j.guang.ui.activity.common.SearchActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.HotItemAdapter2;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.event.SearchBarEvent;
import cn.j.hers.business.model.common.NotifyInfo;
import cn.j.hers.business.model.search.SearchBarInfo;
import cn.j.hers.business.model.stream.HotItemEntity;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.presenter.stream.StreamHeaderPresenter;
import cn.j.hers.business.presenter.hotitems.HotItemsView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamHeaderView extends RelativeLayout implements View.OnClickListener, HotItemsView {

    private RecyclerView                 recyclerView;
    private GridLayoutManager            gridLayoutManager;
    private StreamHeaderPresenter        presenter;
    private HotItemAdapter2              adapter;
    /**
     * While true, showHotItems accepts any new list and onResume skips the notice reload.
     */
    private boolean                      hidden;
    private TextView                     searchHintView;
    private LinearLayout                 notifyLayout;
    private TextView                     notifyMsgView;
    private boolean                      realLeave;
    /**
     * Time of the last setRealLeave call; it stays zero until then, and onResume treats zero as a
     * reason to load the notice.
     */
    private long                         realLeaveTime;
    private NotifyInfo                   notifyInfo;

    private boolean                      isFullUnfold;

    private SearchBarInfo                searchBarInfo;

    /**
     * The list handed to the adapter; setData refills it in place and it is never reassigned.
     */
    private List<HotItemEntity>          hotItems              = new ArrayList<HotItemEntity>();

    public StreamHeaderView(Context context) {
        super(context);
    }

    public StreamHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final View searchLayout = findViewById(R.id.common_search);
        searchLayout.setBackgroundResource(R.drawable.ltj_nxrk_ssk);
        searchLayout.setOnClickListener(this);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(ScreenUtils.dp2px(15), ScreenUtils.dp2px(10), ScreenUtils.dp2px(15), ScreenUtils.dp2px(10));
        searchLayout.setLayoutParams(layoutParams);

        searchHintView = (TextView) findViewById(R.id.search_hint_txt);
        searchHintView.setText(getResources().getString(R.string.search_hint));

        notifyLayout = (LinearLayout) findViewById(R.id.notify_ll);
        notifyMsgView = (TextView) findViewById(R.id.notify_msg_tv);
        notifyLayout.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Five columns, so the at most ten entries built by setData fill two rows.
        gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new HotItemAdapter2(getContext(), hotItems, new HotItemAdapter2.OnHotItemClickListener() {

            @Override
            public void onItemClick(HotItemEntity entity) {
                // The "more" tile built in setData opens the category screen; every other entry is
                // routed by its schema URI.
                if (entity != null && !TextUtils.isEmpty(entity.id)) {
                    if (entity.id.equals(HotItemEntity.ID_MORE)) {
                        HotCatActivity.start(getContext(), "stream_entry");
                    } else {
                        EntryRouter.open(entity, getContext(), "stream_entry");
                    }

                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The presenter is created after the adapter and list exist, because a showHotItems
        // callback ends in adapter.notifyDataSetChanged.
        presenter = new StreamHeaderPresenter(this);
        presenter.loadStreamHeaderCache();
    }

    /**
     * Sends one "show" stat for the first nine entries, each written as typeId:id:reason and
     * joined by commas; for example, two entries give "1:a:x,2:b:y". When there are fewer than
     * nine real entries, the "more" tile falls within the first nine and is reported too.
     */
    public void reportExposure() {
        List<HotItemEntity> list = this.hotItems;
        if (list == null || list.size() == 0) {
            return;
        }
        if (list.size() > 9) {
            list = list.subList(0, 9);
        }
        StringBuilder position = new StringBuilder();
        for (HotItemEntity entity : list) {
            if (position.length() > 0) {
                position.append(",");
            }
            position.append(entity.typeId + ":");
            position.append(entity.id + ":");
            position.append(entity.reason);
        }
        String positionStr = position.toString();
        StatsRecorder.recordStats(getContext(), "show", "entry", "", positionStr, "stream_entry");
    }

    public void setIsfullUnfold(boolean isFullUnfold) {
        this.isFullUnfold = isFullUnfold;
    }

    /**
     * Making the header visible reloads the notice only when the header is fully unfolded.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (!hidden && isFullUnfold) {
            presenter.loadNotice();
        }
    }

    public void setRealLeave(boolean realLeave) {
        this.realLeave = realLeave;
        this.realLeaveTime = System.currentTimeMillis();
    }

    public void onResume() {
        presenter.loadStreamHeader();
        // The && binds tighter than ||. The notice loads on the first resume (realLeaveTime still
        // 0), or when more than 60 s have passed since setRealLeave while visible and realLeave is
        // true. For example, resuming 61 s after leaving reloads it, while resuming after 30 s
        // does not.
        if (realLeaveTime == 0 || System.currentTimeMillis() - realLeaveTime > 60000L && !hidden && realLeave) {
            presenter.loadNotice();
        }
    }

    /**
     * Shows cached entries first, then asks for fresh ones.
     */
    public void reset() {
        this.presenter.loadStreamHeaderCache();
        presenter.loadStreamHeader();
    }

    /**
     * Empty or null input keeps the current entries. Longer lists are cut to nine and the "more"
     * tile is appended as the tenth. The tile is added to the caller's list, either directly or
     * through the subList view.
     */
    public void setData(List<HotItemEntity> list) {
        if (ListUtils.isEmpty(list)) {
            return;
        }
        if (list.size() > 9) {
            list = list.subList(0, 9);
        }
        HotItemEntity entity = new HotItemEntity();
        entity.id = HotItemEntity.ID_MORE;
        entity.name = "更多热门";
        entity.pic = FileUtils.getDrawableUri(R.drawable.ltj_nxrk_more);
        list.add(entity);
        // The contents are replaced in place because the adapter was given this same list object.
        hotItems.clear();
        hotItems.addAll(list);
        reportExposure();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showHotItems(ArrayList<HotItemEntity> list, boolean clear) {
        if (hotItems.size() == 0 || clear || hidden) {
            setData(list);
        }
    }

    @Override
    public void showNotify(NotifyInfo notifyInfo) {
        // A null notice hides the strip but keeps the stored notifyInfo, and empty content leaves
        // the previous text in place.
        if (notifyInfo == null) {
            notifyLayout.setVisibility(GONE);
        } else {
            this.notifyInfo = notifyInfo;
            notifyLayout.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(notifyInfo.getContent())) {
                notifyMsgView.setText(notifyInfo.getContent().trim());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_search:
                Intent it = new Intent();
                // searchBarInfo is still null if no SearchBarEvent has arrived yet.
                it.putExtra("exo_search_hint", searchBarInfo);
                it.putExtra("request_from", "stream_entry");
                ActivityUtils.startActivity(getContext(), it, SearchActivity.class);
                EventReporter.reportEventLabel(getContext(), "search_click", "stream");
                break;
            case R.id.notify_ll:
                if (notifyInfo == null) {
                    break;
                }
                // The stat is recorded before the URL type is checked, so it counts even for type
                // "0".
                StatsRecorder.recordStats(JcnApplication.getAppContext(), "notice_click", notifyInfo.getPushType(), notifyInfo.getNoticeType(), notifyInfo.getId(),
                        "stream");
                // Type "0" returns instead of breaking, which skips the disappear check below;
                // unknown types open nothing but still reach that check.
                if ("0".equals(notifyInfo.getUrlType())) {
                    return;
                } else if ("1".equals(notifyInfo.getUrlType())) {
                    MineNavigator.getInstance().openWebView(getContext(), notifyInfo.getContent(), notifyInfo.getUrl());
                } else if ("2".equals(notifyInfo.getUrlType())) {
                    if (!TextUtils.isEmpty(notifyInfo.getUrl())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifyInfo.getUrl()));
                        getContext().startActivity(intent);
                    }
                }
                // Disappear type "2" has the presenter fetch the notice detail after the click.
                if ("2".equals(notifyInfo.getDisappearType())) {
                    presenter.loadNoticeDetail(notifyInfo);
                }
                break;
        }
    }

    @Override
    public void showError(String error) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SearchBarEvent event) {
        // The info is stored even when it is invalid, and the search click passes it on; only a
        // valid one changes the hint.
        searchBarInfo = event.getInfo();
        if (searchBarInfo != null && searchBarInfo.isValid()) {
            searchHintView.setText(searchBarInfo.getSearchTip());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerEventBus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterEventBus();
    }

    private void registerEventBus() {
        // The guard matters because EventBus throws when the same subscriber registers twice; a
        // NoClassDefFoundError is printed and leaves the view unsubscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
