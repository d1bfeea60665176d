/*
 * A popup lists video folders, each an ArrayList of VideoEntity, in a white ListView taking two
 * thirds of the screen height. Each row shows the first video's thumbnail, the folder name taken
 * from that video's parentName, and the video count. Row 0 always shows and reports an empty name.
 * A tap dismisses the popup and then passes the folder and its name to the listener. Because
 * dismissal runs first, the listener's onDismissed fires before onFolderSelected.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ThumbnailLoader;
import cn.j.hers.business.model.post.VideoEntity;

import java.util.ArrayList;

public class VideoFolderPopup extends PopupWindow implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

	private ArrayList<ArrayList<VideoEntity>> folders = new ArrayList<ArrayList<VideoEntity>>();

	private Context context;
	private FolderAdapter adapter;

	public VideoFolderPopup(Context context, FolderSelectListener listener) {
		// Height is two thirds of the screen height, truncated to int; a 1920-pixel screen gives
		// 1280.
		super(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ScreenUtils.getScreenHeight() / 3f * 2));
		this.context = context;
		this.listener = listener;

		ListView listView = new ListView(context);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		adapter = new FolderAdapter();
		listView.setAdapter(adapter);
		listView.setBackgroundColor(Color.WHITE);
		listView.setOnItemClickListener(this);
		setContentView(listView);
		// A background drawable is set together with setOutsideTouchable so that touches outside
		// the window dismiss the popup.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setOnDismissListener(this);
		setFocusable(true);
	}

	private FolderSelectListener listener;

	public interface FolderSelectListener {
		public void onDismissed();

		public void onFolderSelected(ArrayList<VideoEntity> folder, String groupName);
	}

	/**
	 * The caller's list is kept by reference, not copied, and the adapter is refreshed right away.
	 */
	public void setFolders(ArrayList<ArrayList<VideoEntity>> folders) {
		this.folders = folders;
		adapter.notifyDataSetChanged();
	}

	class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder holder;
			// Rows are inflated once and then reused through the holder stored in the view's tag.
			if (convertView == null) {
				holder = new FolderViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.video_folder_item, null);
				holder.photoIcon = (ImageView) convertView.findViewById(R.id.photoicon);
				holder.groupNameView = (TextView) convertView.findViewById(R.id.groupname);
				holder.countView = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(holder);

			} else {
				holder = (FolderViewHolder) convertView.getTag();
			}
			// Any exception while binding is printed, and the row is returned with whatever it
			// already showed.
			try {
				ArrayList<VideoEntity> thumb = folders.get(position);
				VideoEntity photoEntity = null;
				int count = 0;
				// An empty or null folder leaves photoEntity null and count 0.
				if (!ListUtils.isEmpty(thumb)) {
					photoEntity = thumb.get(0);
					count = thumb.size();
				}
				String groupName = "";
				if (position == 0) {
					groupName = "";
				} else {
					if (photoEntity != null)
						groupName = photoEntity.parentName;
				}

				if (photoEntity != null) {
					ThumbnailLoader.getInstance().loadThumbnail(photoEntity.path, holder.photoIcon);
				} else {
					// Clearing the image stops a reused row from showing the previous folder's
					// thumbnail.
					holder.photoIcon.setImageBitmap(null);
				}
				holder.groupNameView.setText(groupName);
				// A folder of 12 videos shows "(12)", and an empty one shows "(0)".
				holder.countView.setText("(" + count + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	class FolderViewHolder {
		ImageView photoIcon;
		TextView groupNameView;
		TextView countView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissing here triggers onDismiss, which calls listener.onDismissed before the
		// selection is reported below.
		if (isShowing()) {
			dismiss();
		}
		if (listener != null) {
			ArrayList<VideoEntity> folder = folders.get(position);
			String groupName = "";
			if (position == 0) {
				groupName = "";
			} else {
				// An empty folder keeps the empty name instead of reading parentName.
				if (folder.size() > 0) {
					VideoEntity firstEntity = folder.get(0);
					groupName = firstEntity.parentName;
				}
			}
			listener.onFolderSelected(folder, groupName);
		}

	}

	@Override
	public void onDismiss() {

		if (listener != null) {
			listener.onDismissed();
		}

	}

}
