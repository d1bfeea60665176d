/*
 * Lets the user pick one group to post into and hands the pick back to the calling screen as an
 * activity result. The caller may pass a group that is already chosen, plus the post text. A
 * presenter uses that text to fetch candidate groups, which are listed in up to four sections. The
 * field selectedGroup is the one shared piece of state: it starts from the caller's value or from
 * the first candidate, and it changes when a row is tapped or a search result comes back. The OK
 * button returns it. The adapter built in initViews must exist before any result or search pick
 * arrives.
 */
package cn.j.guang.ui.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.common.SearchGroupsActivity;
import cn.talrolor.guang.ui.adapter.GroupChooserAdapter;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.group.wrapper.GroupChooserItemEntity;
import cn.j.hers.business.model.group.wrapper.PostToGroupsEntity;
import cn.j.hers.business.presenter.group.GroupsPresenter;
import cn.j.hers.business.presenter.group.view.PostToGroupsView;

import java.util.ArrayList;

public class GroupChooserActivity extends BaseActivity implements View.OnClickListener, PostToGroupsView {

    private GroupsPresenter presenter;
    private ListView listView = null;
    private GroupEntity selectedGroup;
    private String postContent;
    private GroupChooserAdapter adapter;
    private ArrayList<GroupChooserItemEntity> groupItems = new ArrayList<GroupChooserItemEntity>();
    private Button selectButton;
    private ProgressBar loadingView;
    private View bottomLayout;

    /**
     * The extra keys written here must match the ones read in onPrepareGetIntent. The caller's
     * onActivityResult gets requestCode back, together with the group under "exo_group_entity".
     */
    public static void start(Activity activity, GroupEntity exoGroup, String exsPostContent, String fromPage, int requestCode) {
        Intent intent = new Intent(activity, GroupChooserActivity.class);
        intent.putExtra("exo_group_entity", exoGroup);
        intent.putExtra("exs_post_content", exsPostContent);
        intent.putExtra("request_from", fromPage);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // This is null when the caller passed no group; fillGroups then picks the first group it
        // loads.
        selectedGroup = (GroupEntity) intent.getSerializableExtra("exo_group_entity");
        postContent = intent.getStringExtra("exs_post_content");
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_group_chooser);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        showTitle(getString(R.string.title_chose_quanzi_text));
        showLeftBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        presenter = new GroupsPresenter();
        presenter.setPostView(this);
        // The answer comes back asynchronously through showPostResult or showPostError.
        presenter.postToGroups(postContent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_search:
            // Opens group search with request code 100, which onActivityResult matches. The
            // request_from value is passed along unchanged.
            Intent intent = new Intent(this, SearchGroupsActivity.class);
            intent.putExtra("exb_started_for_result", true);
            intent.putExtra("request_from", request_from);
            startActivityForResult(intent, 100);
            break;
        case R.id.select_group_ok:
            // Normally fillGroups has already preselected a group, so this is null only when no
            // groups loaded and none came from the caller or from search.
            if (selectedGroup != null) {
                finishWithResult();

            } else {
                showToast(R.string.post_tip_choose_group);
            }
            break;
        }

    }

    protected void initViews() {

        bottomLayout = findViewById(R.id.layout_bottom);
        loadingView = (ProgressBar) findViewById(R.id.loading_view);

        selectButton = (Button) findViewById(R.id.select_group_ok); 
        selectButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.circle_list_view_my);

        // The search header takes list position 0, so item click positions are offset by the
        // header count, which ItemClickListener corrects for.
        View headerView2 = LayoutInflater.from(this).inflate(R.layout.common_header_search, null);
        headerView2.findViewById(R.id.common_search).setBackgroundResource(R.drawable.ltj_quanzi_sousuo_bj_bai);
        headerView2.findViewById(R.id.common_search).setOnClickListener(this);
        listView.addHeaderView(headerView2);
        listView.setOnItemClickListener(new ItemClickListener());
        // An empty spacer row 10dp tall, so the last group row is not flush with the bottom.
        View footerView = new View(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ActivityUtils.dpToPx(this, 10.0F)));
        listView.addFooterView(footerView);
        adapter = new GroupChooserAdapter(getBaseContext(), groupItems, listView);
        listView.setAdapter(adapter);
        // The spinner stays up until showPostResult or showPostError hides it.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("exo_group_entity", selectedGroup);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Turns a list click into an adapter position and, when that position holds a group, makes it
     * the selection and redraws the list.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
            int position = clickedPosition - listView.getHeaderViewsCount(); // 处理listview的headerviews数量
            // Adapter position 0 is never used. With one header, a click at list position 1 gives
            // 0 and is ignored, while list position 3 gives 2. Items that are not GroupEntity, or
            // are null, leave the selection unchanged.
            if (position > 0) {
                Object o = adapter.getItem(position);
                if (o != null && o instanceof GroupEntity) {
                    GroupEntity entity = (GroupEntity) o;
                    selectedGroup = entity;
                    adapter.setSelectedGroup(selectedGroup, false);
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only search results with code 100 and RESULT_OK are handled. The returned group replaces
        // the selection even if it is not in the loaded sections.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                selectedGroup = (GroupEntity) data.getSerializableExtra("exo_group_entity");
                adapter.setSelectedGroup(selectedGroup, true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showPostResult(PostToGroupsEntity styles) {
        loadingView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        fillGroups(styles);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    public void showPostError(int code, String msg) {
        // The list stays empty and selectedGroup keeps whatever the caller passed.
        loadingView.setVisibility(View.GONE);
        showToast(R.string.common_alert_unknownerror);
    }

    /**
     * Rebuilds the sections in a fixed order: matched, recent, recommended, then casual. A section
     * is added only when its source is non-null and non-empty. A null styles leaves the list
     * untouched. Each section offers its first group as the default, but only while nothing is
     * selected. For example, if matched is empty and recent is [A, B], A becomes the selection and
     * the later sections cannot override it.
     */
    private void fillGroups(PostToGroupsEntity styles) {
        if (styles != null) {
            GroupChooserItemEntity groupCatItem;
            groupItems.clear();
            if (styles.matched != null && styles.matched.size() > 0) {
                groupCatItem = new GroupChooserItemEntity(getString(R.string.post_select_group_cat_matched));
                for (int i = 0; i < styles.matched.size(); i++) {
                    groupCatItem.addItem(styles.matched.get(i));
                }
                if (selectedGroup == null) {
                    selectedGroup = styles.matched.get(0);
                }
                groupItems.add(groupCatItem);
            }
            if (styles.recentGroups != null && styles.recentGroups.size() > 0) {
                groupCatItem = new GroupChooserItemEntity(getString(R.string.post_select_group_cat_recent));
                for (int i = 0; i < styles.recentGroups.size(); i++) {
                    groupCatItem.addItem(styles.recentGroups.get(i));
                }
                if (selectedGroup == null) {
                    selectedGroup = styles.recentGroups.get(0);
                }
                groupItems.add(groupCatItem);
            }
            if (styles.plazaGroups != null && styles.plazaGroups.size() > 0) {
                groupCatItem = new GroupChooserItemEntity(getString(R.string.post_select_group_cat_recommended));
                for (int i = 0; i < styles.plazaGroups.size(); i++) {
                    groupCatItem.addItem(styles.plazaGroups.get(i));
                }
                if (selectedGroup == null) {
                    selectedGroup = styles.plazaGroups.get(0);
                }
                groupItems.add(groupCatItem);
            }
            // The casual group is a single entity, not a list, so it forms a section of exactly
            // one item.
            if (styles.justTalkGroup != null) {
                groupCatItem = new GroupChooserItemEntity(getString(R.string.post_select_group_cat_casual));
                groupCatItem.addItem(styles.justTalkGroup);
                if (selectedGroup == null) {
                    selectedGroup = styles.justTalkGroup;
                }
                groupItems.add(groupCatItem);
            }

            // Called even when no section was added, so the adapter always gets the current
            // selection, which may be null.
            adapter.setSelectedGroup(selectedGroup, true);
            adapter.notifyDataSetChanged();

        }

    }
}
