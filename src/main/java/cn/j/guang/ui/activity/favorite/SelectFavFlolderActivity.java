/*
 * Lets the user pick a favorites folder from a list loaded by FolderPresenter, which reports back
 * through the FolderView methods. A tap only marks one folder as selected; commit then acts on the
 * marked folder. The create entry opens CreateFolderActivity, and a launch from a post files that
 * post into the folder through the presenter. Otherwise the folder is returned to the caller under
 * "bean". A folder created in CreateFolderActivity goes through the same choice path at once.
 */
package cn.j.guang.ui.activity.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.zendador.ui.helper.RecyclerItemClickListener;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.fav.ListFolderModel;
import cn.j.hers.business.presenter.favorite.FolderPresenter;
import cn.j.hers.business.presenter.favorite.view.FolderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectFavFlolderActivity extends BaseRecyclerActivity implements FolderView {

    /**
     * One list instance is shared with the adapter from createAdapter, so it is refilled in place
     * rather than replaced.
     */
    private List<FolderModel> folders = new ArrayList<FolderModel>();
    private View emptyView;
    private FolderPresenter folderPresenter;
    private boolean fromPost;
    private long msgPostId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in transition for opening; onPause sets the matching exit transition.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
    }


    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.push_top_in, R.anim.push_bottom_out);
    }

    protected void onPrepareLayout() {
        super.onPrepareLayout();
        // The presenter is created here, before the later setup step that calls loadFolderList.
        folderPresenter = new FolderPresenter(this, this);
        setContentView(R.layout.selectfolderactivity);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        fromPost = intent.getBooleanExtra("folder_isfrom_post", false);
        msgPostId = intent.getLongExtra("msgPostId", 0);
        return super.onPrepareGetIntent(intent);
    }

    protected void onPrepareViews() {
        super.onPrepareViews();

        showLeftCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFavFlolderActivity.this.finish();
            }
        });
        showTitle(getString(R.string.folder_select));
        showRightText(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateFolder();
            }
        }, getString(R.string.folder_create_tocreate), getResources().getColor(R.color.post_red));
        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
    }

    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // A tap maps its adapter position straight to an index in folders.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View childView, int position) {
                FolderModel folder = folders.get(position);
                onFolderClicked(folder);
            }
        }));
        folderPresenter.loadFolderList();
    }

    private void onFolderClicked(FolderModel bean) {
        selectFolder(bean, false);
    }

    /**
     * Without commit, clears every selection flag and then sets only this folder's, so at most one
     * folder is selected.
     */
    private void selectFolder(FolderModel folder, boolean isCommit) {
        if (isCommit) {
            onFolderChosen(folder);
        } else {
            for (FolderModel fl : folders) {
                fl.isSelected = false;
            }
            folder.isSelected = true;
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Acts on the first selected folder; with none selected, nothing happens. It takes a View so
     * it can serve as a click handler.
     */
    public void commit(View v) {
        for (FolderModel fl : folders) {
            if (fl.isSelected) {
                selectFolder(fl, true);
                break;
            }
        }
    }

    private void onFolderChosen(FolderModel folder) {
        if (folder == null) return;
        if (folder.isCreateFolder()) {
            openCreateFolder();
        } else if (fromPost) {
            // In the post case the presenter files the post, and the activity closes only from
            // showFolderResult or onAttentionFailed.
            folderPresenter.attentionWithFolder(0, msgPostId, request_from, request_sessionData, folder);
        } else {
            // The launching intent is reused, so the caller receives its own extras plus the
            // chosen folder.
            Intent intent = getIntent();
            intent.putExtra("bean", folder);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void openCreateFolder() {
        Intent intent = new Intent(this, CreateFolderActivity.class);
        startActivityForResult(intent, 3010);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3010 && resultCode == RESULT_OK) {
            // The created folder is chosen immediately, so the picker returns it or files into it
            // without another tap.
            FolderModel newFolder = (FolderModel) data.getSerializableExtra("bean");
            onFolderChosen(newFolder);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new FolderAdapter(this, folders);
    }


    @Override
    protected int getRecyclerViewId() {
        return R.id.recyclerView;
    }


    @Override
    public void showMessage(String message) {

    }

    @Override
    public void showFolderList(ListFolderModel list) {
        if (list == null) {
            return;
        }
        // An empty list shows the empty view and keeps the current folders.
        if (list.getAllFolderlist() == null || list.getAllFolderlist().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        folders.clear();
        folders.addAll(list.getAllFolderlist());
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void showFolder(FolderModel item) {

    }

    @Override
    public void showFailure(String message) {
        ToastUtils.showToast(this, message);
    }

    @Override
    public void showFolderAt(FolderModel item, int position) {

    }

    @Override
    public void showFolderResult(JSONObject msg, int code, FolderModel model) {
        Intent intent = new Intent();
        intent.putExtra("bean", model);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onAttentionFailed() {
        // Shows a fixed failure toast, then closes the picker.
        ToastUtils.showToast(this, "操作失败");
        finish();
    }
}
