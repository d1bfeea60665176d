/*
 * Lets the user edit up to four post links and returns them to the caller. onPrepareGetIntent
 * loads the cached white-link entity, finishing at once when there is none, and copies any draft
 * list from the intent; onPrepareProperties then builds one LinkItemView per entry, or adds one
 * blank entry when there is no draft. links and linkViews are kept as parallel lists, index for
 * index, which validateLinks relies on to highlight the failing row. The back button, the back key
 * and a passing "完成" check all end in saveAndFinish, which returns the list under "data" with
 * RESULT_OK.
 */
package cn.j.guang.ui.activity.post;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.post.LinkItemView;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;
import cn.j.hers.business.model.post.PostLinkItemEntity;
import cn.j.hers.business.presenter.post.WhiteLinkPresenter;

import java.util.ArrayList;

/**
 * 添加链接
 */
public class AddPostLinkActivity extends BaseActivity {

    private final String logTag = this.toString();
    private ScrollView scrollView;
    private LinearLayout linkContainer;

    /**
     * Limit used by updateAddButton: once there are 4 entries the add-more button is hidden.
     */
    private int maxLinks = 4;
    private TextView addMoreButton;

    /**
     * Entries handed to the LinkItemViews through setPros; this same list is returned as the
     * result.
     */
    private ArrayList<PostLinkItemEntity> links = new ArrayList<PostLinkItemEntity>();

    private ArrayList<LinkItemView> linkViews = new ArrayList<LinkItemView>();

    private WhiteLinkEntity whiteLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        whiteLink = WhiteLinkPresenter.loadCachedWhiteLink();
        if (whiteLink == null) {
            finish();
            return false;
        }
        // Draft entries are appended to the empty list; without the extra it stays empty, and
        // onPrepareProperties then adds a blank entry.
        ArrayList<PostLinkItemEntity> draft = (ArrayList<PostLinkItemEntity>) intent
                .getSerializableExtra("exo_links_draft");

        if (draft != null) {
            links.addAll(draft);
        }

        return true;
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_addpostlink);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        setupTitleBar();
        findViews();
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    public void setupTitleBar() {
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                saveAndFinish();
            }
        });
        showTitle("添加链接");
        showRightText(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                validateLinks();

            }
        }, "完成");
    }

    public void validateLinks() {
        boolean allValid = true;
        int position = 0;
        // position is declared outside the loop so the else branch can use the index at which the
        // loop broke.
        for (position = 0; position < links.size(); position++) {
            PostLinkItemEntity entity = links.get(position);
            // An entry with neither description nor url is passed over instead of failing the
            // check.
            if (TextUtils.isEmpty(entity.desctrition) && TextUtils.isEmpty(entity.url)) {
                continue;
            }
            // Any other entry needs a checkStatus of exactly 1 and a description; the first one
            // lacking either stops the loop.
            if (entity.checkStatus != 1
                    || TextUtils.isEmpty(entity.desctrition)) {
                allValid = false;
                break;
            }
        }

        if (allValid) {
            saveAndFinish();
        } else {
            // linkViews shares its indices with links, so this highlights the view of the failing
            // entry.
            linkViews.get(position).playHighlightAnimation();

            // The scroll target assumes 180dp per row, e.g. the third entry (position 2) scrolls
            // to 360dp converted to pixels.
            int scrollY = position * ScreenUtils.dipToPx(180.0f);

            scrollView.smoothScrollTo(0, scrollY);
        }
    }

    public void saveAndFinish() {
        hiddenSoft();
        Intent i = new Intent();
        i.putExtra("data", links);

        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the current links without validation before the default handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        if (links.size() == 0) {
            addLink();
        } else {
            // Restored entries get their index and the current white link set again and one view
            // each, as addLink does for a new entry.
            for (int i = 0; i < links.size(); i++) {
                PostLinkItemEntity link = links.get(i);

                link.setPosition(i);
                link.fliter = whiteLink;

                LinkItemView item = new LinkItemView(AddPostLinkActivity.this);
                item.setPros(link);
                linkViews.add(item);
                linkContainer.addView(item);
            }

            hiddenSoft();

            updateAddButton();
        }

    }

    public void addLink() {
        PostLinkItemEntity link = new PostLinkItemEntity(whiteLink);
        // A new entry's position is its index at the end of links, and it goes into both lists so
        // they stay aligned.
        link.setPosition(links.size());
        links.add(link);

        LinkItemView item = new LinkItemView(AddPostLinkActivity.this);
        item.setPros(link);
        linkViews.add(item);
        linkContainer.addView(item);

        hiddenSoft();

        updateAddButton();
    }

    public void updateAddButton() {
        if (links.size() >= maxLinks) {
            addMoreButton.setVisibility(View.GONE);
        } else {
            addMoreButton.setVisibility(View.VISIBLE);
        }
    }

    public void findViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        linkContainer = (LinearLayout) findViewById(R.id.LinearLayout);
        addMoreButton = (TextView) findViewById(R.id.postlink_addmore);
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLink();
            }
        });
    }

}
