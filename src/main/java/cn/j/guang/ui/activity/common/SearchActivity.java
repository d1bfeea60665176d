/*
 * Search screen that reads a search type and an optional keyword from its launch intent, sets the
 * hint and no-result text for that type, and passes each query to a SearchPresenter. The presenter
 * answers through the SearchView methods at the end, which fill the sectioned result list and swap
 * the loading and empty views. A tapped result is routed by its runtime class to a group's post
 * list, a user center, a post detail or a URI view intent. Subclasses write a fixed search type
 * into the intent in onPrepareGetIntent and override the open methods to hand a choice back to
 * their caller.
 */
package cn.j.guang.ui.activity.common;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.widget.ClickableEditText;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.SearchResultAdapter;
import cn.j.guang.ui.dialog.DeveloperCenterDialog;
import cn.j.guang.ui.view.pinnedlistview.PinnedHeaderListView;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.search.SearchBarInfo;
import cn.j.hers.business.model.search.SearchPostEntity;
import cn.j.hers.business.model.search.SearchResultEntity;
import cn.j.hers.business.model.search.SearchShortcutEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.presenter.search.SearchPresenter;
import cn.j.hers.business.presenter.search.view.SearchView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements TextWatcher, View.OnTouchListener, TextView.OnEditorActionListener, ClickableEditText.OnDrawableRightClickListener, SearchView {


    /**
     * Intent extra keys: the keyword is read at start and written back by showResults, and the
     * search type picks the hints and is passed with every query.
     */
    public static String keyWordExtra = "KEY_WORD";
    public static String searchTypeExtra = "SEACH_TYPE";

    private ClickableEditText searchEditText;
    private PinnedHeaderListView resultListView;
    private SearchResultAdapter resultAdapter;
    private LinearLayout emptyView, loadingView;
    private TextView emptyTipsText;

    /**
     * Holds the launch keyword at first, then the last trimmed text submitted from the search box.
     */
    private volatile String keyWord;

    private SearchBarInfo searchBarInfo;//搜索框默认提示语言

    private SearchPresenter searchPresenter = new SearchPresenter(this);

    /**
     * Values 1 to 4 pick a type-specific hint and empty tip; any value above 0 also makes
     * getRequestFrom report a subtype search.
     */
    private int searchType = 0;//搜索类型

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Optional default hint; when valid it replaces the type hint and is searched on an empty
        // submit.
        searchBarInfo = (SearchBarInfo) intent.getSerializableExtra("exo_search_hint");
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void onPrepareProperties() {

        searchType = getIntent().getIntExtra(searchTypeExtra, 0);
        keyWord = getIntent().getStringExtra(keyWordExtra);

        searchEditText = (ClickableEditText) findViewById(R.id.search_groups_search_eidt);
        resultListView = (PinnedHeaderListView) findViewById(R.id.search_groups_listview);

        emptyView = (LinearLayout) findViewById(R.id.search_groups_empty_view);
        loadingView = (LinearLayout) findViewById(R.id.search_groups_loading_view);

        resultAdapter = new SearchResultAdapter(SearchActivity.this);


        resultListView.setAdapter(resultAdapter);

        searchEditText.setDrawableRightListener(SearchActivity.this);

        emptyTipsText = (TextView) emptyView.findViewById(R.id.tv_no_data_tips);

        searchEditText.addTextChangedListener(SearchActivity.this);
        searchEditText.setOnEditorActionListener(SearchActivity.this);
        resultListView.setOnTouchListener(SearchActivity.this);

        // Any value other than 1 to 4, including the default 0, uses the general hint and tip.
        if (searchType == 1) {

            searchEditText.setHint(R.string.search_group_hint);
            emptyTipsText.setText(R.string.search_no_group);

        } else if (searchType == 2) {

            searchEditText.setHint(R.string.search_user_hint_);
            emptyTipsText.setText(R.string.search_no_user);

        } else if (searchType == 3) {

            searchEditText.setHint(R.string.search_post_hint);
            emptyTipsText.setText(R.string.search_no_post);

        } else if (searchType == 4) {

            searchEditText.setHint(R.string.search);
            emptyTipsText.setText(R.string.search_no_tool);

        } else {

            searchEditText.setHint(R.string.search_hint);
            emptyTipsText.setText(R.string.search_no_match);
        }

        // A launch keyword is shown with the cursor at its end and searched at once. Without one,
        // a valid searchBarInfo hint replaces the type hint; otherwise the keyboard is opened for
        // typing.
        if (!TextUtils.isEmpty(keyWord)) {
            searchEditText.setText(keyWord);
            searchEditText.setSelection(keyWord.length());
            searchPresenter.search(keyWord.trim(), searchType, request_from);

            // Changed only after the first search has gone out with the original value, so
            // "get_more" is sent once and later searches on a typed screen report
            // "subtype_search".
            if (searchType > 0 && "get_more".equals(request_from)) {
                request_from = "subtype_search";
            }
        } else {
            if (searchBarInfo != null && searchBarInfo.isValid()) {
                searchEditText.setHint(searchBarInfo.getSearchText());
            } else {
                KeyboardUtils.showKeyboard(searchEditText, SearchActivity.this);
            }
        }


        resultListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

            @Override
            public void onChildClick(AdapterView<?> parent, View view, int groupPosition, int childPosition, long id) {
                // Results are grouped in sections. The item's class decides the target screen, and
                // items of any other class are ignored.
                Object obj = resultAdapter.getItemInSection(groupPosition, childPosition);
                if (obj instanceof GroupEntity) {

                    openGroup((GroupEntity) obj);

                } else if (obj instanceof User) {

                    openUser((User) obj);

                } else if (obj instanceof SearchPostEntity) {

                    openPost((SearchPostEntity) obj);
                } else if (obj instanceof SearchShortcutEntity) {
                    openShortcut((SearchShortcutEntity) obj);
                }
            }

            // Row clicks are handled in onChildClick; this callback does nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }


    /**
     * Source tag passed to each screen opened from a result: "subtype_search" for any searchType
     * above 0, else "general_search".
     */
    private String getRequestFrom() {
        return searchType > 0 ? "subtype_search" : "general_search";
    }

    public void openGroup(GroupEntity groupEntity) {
        Intent intent = new Intent(SearchActivity.this, PostListActivity.class);
        intent.putExtra(PostListActivity.GROUP_ID_KEY, String.valueOf(groupEntity.id));
        intent.putExtra("tbsignin", groupEntity.isSignin);
        intent.putExtra("request_from", getRequestFrom());
        intent.putExtra("tigfg", groupEntity.kind);

        try {
            // sessionData is URL-encoded before it is passed on. UTF-8 is a charset every Java
            // runtime must support, so the catch is not reached in practice.
            intent.putExtra("sessionData", URLEncoder.encode(groupEntity.sessionData, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        startActivity(intent);
    }

    public void openUser(User user) {
        MyInfoCenterActivity.openUserCenter("" + user.id, getRequestFrom(), this);
    }

    public void openPost(SearchPostEntity post) {
        Intent intent = new Intent(SearchActivity.this, PostDetailActivity.class);
        intent.putExtra("tbsignin", post.isSignin);
        intent.putExtra("request_from", getRequestFrom());
        try {
            intent.putExtra("sessionData", URLEncoder.encode(post.sessionData, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        intent.putExtra("", post.id);
        startActivity(intent);
    }

    public void openShortcut(SearchShortcutEntity shortcut) {
        // The shortcut's schemaUrl is opened by whichever activity handles that URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.schemaUrl)));
    }

    /**
     * Only the IME search action starts a query; returning false leaves the editor's default
     * handling in place.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onClickSearchButton(searchEditText);
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        // The clear icon is shown only while there is text. Tapping it reaches
        // onDrawableRightClick, whose setText("") comes back here and removes the icon. One fixed
        // input value also opens the developer dialog.
        if (TextUtils.isEmpty(s.toString())) {

            searchEditText.setCompoundDrawables(null, null, null, null);

        } else {

            //输入特定号码时打开隐藏对话框
            if (s.toString().equals("92926688911"))
                showSecretDialog();

            searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ltj_quanzi_sousuokuang_quxiao, 0);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard on any touch of the result list, and returns false so scrolling and
        // item clicks still work.
        hiddenSoft();
        return false;
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    private void showSecretDialog() {
        Dialog dialog = new DeveloperCenterDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    public void onBackClick(View view) {
        finish();
    }


    /**
     * The trimmed text is stored in keyWord first. When it is empty, a valid searchBarInfo text is
     * searched in its place and keyWord stays empty; with no valid hint, a toast is shown instead.
     */
    public void onClickSearchButton(View view) {

        ActivityUtils.hideSoftInput(SearchActivity.this, searchEditText);

        keyWord = searchEditText.getText().toString().trim();

        if (TextUtils.isEmpty(keyWord)) {
            if (searchBarInfo != null && searchBarInfo.isValid()) {
                searchPresenter.search(searchBarInfo.getSearchText(), searchType, request_from);
            } else {
                ToastUtils.showToast(this, "请输入搜索内容");
            }
        } else {
            searchPresenter.search(keyWord, searchType, request_from);
        }
    }


    @Override
    public void onDrawableRightClick(View view) {
        searchEditText.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled so no presenter callback reaches this destroyed screen.
        if (searchPresenter != null) {
            searchPresenter.cancelRequests();
            searchPresenter = null;
        }
    }

    @Override
    public void showResults(ArrayList<SearchResultEntity> result) {
        resultAdapter.setResults(result);
        resultAdapter.notifyDataSetChanged();
        // Stores the word that produced these results in the launch intent under keyWordExtra.
        getIntent().putExtra(keyWordExtra, keyWord);
    }

    @Override
    public void showError(String error) {
        ToastUtils.showToast(this, error);
    }

    @Override
    public void clearResults() {
        resultAdapter.clearResults();
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoading() {
        // The loading view becomes the list's empty view, so it shows only while the adapter has
        // no rows.
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        resultListView.setEmptyView(loadingView);
    }

    @Override
    public void hideLoading() {


        // runOnUiThread runs the block at once on the main thread and queues it from any other
        // thread. Here the no-result tips become the empty view again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                emptyView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                resultListView.setEmptyView(emptyView);
            }
        });

    }
}
