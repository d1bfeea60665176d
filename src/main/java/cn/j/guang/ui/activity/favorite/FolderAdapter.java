/*
 * Binds the folder picker's list to RecyclerView rows. Each row is drawn from one FolderModel: a
 * create-folder entry shows the create icon without a separator, and an ordinary folder shows a
 * separator. Every row shows the name, a privacy icon, a check mark when selected, and an optional
 * group header above it.
 */
package cn.j.guang.ui.activity.favorite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.model.fav.FolderModel;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {
    /**
     * The list is held, not copied, so changes the caller makes appear after notifyDataSetChanged.
     */
    private List<FolderModel> folders;
    private Context context;

    public FolderAdapter(Context context, List<FolderModel> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the parent for layout params but not attached; the RecyclerView
        // adds them itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectfolder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderModel folder = folders.get(position);
        FolderViewHolder vh = (FolderViewHolder) holder;
        // Each branch sets every view it touches, because recycled rows keep the state of whatever
        // folder they showed before.
        if (folder.isCreateFolder()) {
            vh.createIcon.setVisibility(View.VISIBLE);
            vh.separatorView.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.layoutAllView.getLayoutParams();
            // The create entry is pushed down 14 dp and ordinary rows reset to 0, so a reused row
            // never keeps the other kind's spacing. The margin is changed on the existing params
            // object in place.
            layoutParams.topMargin = ScreenUtils.dp2px(14f);
        } else {
            vh.createIcon.setVisibility(View.GONE);
            vh.separatorView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) vh.layoutAllView.getLayoutParams();
            layoutParams2.topMargin = ScreenUtils.dp2px(0f);
        }
        vh.folderNameView.setText(folder.favoriteFolderName);
        if (folder.privacy) {
            vh.privateIcon.setVisibility(View.VISIBLE);
        } else {
            vh.privateIcon.setVisibility(View.GONE);
        }
        if (folder.isSelected) {
            vh.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            vh.selectedIcon.setVisibility(View.GONE);
        }
        // A group header appears only when groupName is non-empty. The first row gets 20 dp above
        // its header and later headers get 30 dp, which separates the groups.
        if (!TextUtils.isEmpty(folder.groupName)) {
            vh.groupNameView.setVisibility(View.VISIBLE);
            vh.groupNameView.setText(folder.groupName);
            if (position == 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.groupNameView.getLayoutParams();
                layoutParams.topMargin = ScreenUtils.dp2px(20f);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.groupNameView.getLayoutParams();
                layoutParams.topMargin = ScreenUtils.dp2px(30f);
            }
        } else {
            vh.groupNameView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }


    /**
     * Caches the row's child views once per inflated row, so binding does no view lookups.
     */
    private static class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView groupNameView;
        public TextView folderNameView;
        public ImageView privateIcon;
        public ImageView selectedIcon;
        public LinearLayout separatorView;
        public ImageView createIcon;
        public RelativeLayout layoutAllView;

        public FolderViewHolder(View v) {
            super(v);
            groupNameView = (TextView) v.findViewById(R.id.groupname);
            folderNameView = (TextView) v.findViewById(R.id.foldername);
            privateIcon = (ImageView) v.findViewById(R.id.folderprivate);
            createIcon = (ImageView) v.findViewById(R.id.foldercreate);
            selectedIcon = (ImageView) v.findViewById(R.id.folderisselected);
            separatorView = (LinearLayout) v.findViewById(R.id.sep);
            layoutAllView = (RelativeLayout) v.findViewById(R.id.layoutall);
        }

    }
}
