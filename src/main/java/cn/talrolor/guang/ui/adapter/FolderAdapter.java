/*
 * Turns a list of favorite folders into rows that show the folder's name, a privacy icon and a
 * selection icon. BaseListAdapter calls a set of hooks to build each row. createItemView inflates
 * the row, and initItemView saves its child views in a FolderViewHolder tag. prepareRecycledView
 * reloads that tag when a row is reused. Both hooks write the shared holder field that bindFolder
 * reads, so one of them must run for a row before its item is bound.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.fav.FolderModel;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseListAdapter {

	/**
	 * Holder of the row being bound. It is overwritten each time a row is created or reused.
	 */
	private FolderViewHolder holder;

	public FolderAdapter(Context context, List list) {
		super(context, list);
	}

	@Override
	public List<FolderModel> getItems() {
		List<FolderModel> list = super.getItems();
		// A null backing list is reported as empty, so getCount returns 0 instead of failing.
		if (list == null) {
			return new ArrayList<FolderModel>();
		}
		return list;
	}

	@Override
	protected View createItemView(LayoutInflater inflater, int positon) {
		return inflater.inflate(R.layout.favorite_list_item, null);
	}

	@Override
	protected void prepareRecycledView(View view) {
		Object obj = view.getTag();
		if (obj instanceof FolderViewHolder) {
			holder = (FolderViewHolder) obj;
		}
	}

	@Override
	protected void initItemView(View contentView, int position) {
		holder = new FolderViewHolder();
		holder.selectedIcon = ((ImageView) contentView.findViewById(R.id.folderisselected));
		holder.folderName = ((TextView) contentView.findViewById(R.id.foldername));
		holder.privateIcon = ((ImageView) contentView.findViewById(R.id.folderprivate));
		contentView.setTag(holder);
	}

	@Override
	protected void bindItem(Object obj, int pos, int extras) {
		bindFolder((FolderModel) obj, pos, extras);
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getFolder(position);
	}

	public FolderModel getFolder(int position) {
		return getItems().get(position);
	}

	protected void bindFolder(FolderModel folder, int position, int state) {
		// A null or empty folder name is shown as blank text.
		String name = TextUtils.isEmpty(folder.favoriteFolderName) ? "" : folder.favoriteFolderName;
		holder.folderName.setText(name);
		if (folder.isPrivacy()) {
			holder.privateIcon.setVisibility(View.VISIBLE);
		} else {
			holder.privateIcon.setVisibility(View.GONE);
		}
		// The selection marker is hidden but keeps its space, because INVISIBLE, unlike GONE, does
		// not collapse the view.
		holder.selectedIcon.setVisibility(View.INVISIBLE);
	}

	private static class FolderViewHolder {
		ImageView selectedIcon;
		TextView folderName;
		ImageView privateIcon;
	}
}
