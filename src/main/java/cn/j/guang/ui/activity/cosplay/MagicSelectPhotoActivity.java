/*
 * Lets the user pick one image from the device's albums, or take a new photo, and sends its path
 * with this screen's extras to MagicChangeFaceActivity. Once storage permission is granted,
 * loadPhotos fills allPhotos and groupedPhotos on a worker thread. It then reorders the groups:
 * the all-photos group 全部图片 comes first, the first folder whose key contains "Camera" second, and
 * the rest after. It copies the all-photos list into currentPhotos and posts message 0, so
 * LoadHandler refreshes the grid on the main thread. The album popup swaps currentPhotos for the
 * chosen group, and pendingRefresh blanks the grid while the face screen is open.
 */
package cn.j.guang.ui.activity.cosplay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.j.guang.R;
import cn.jalrevik.guang.app.content.LocalImageLoader;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.PermissionUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MagicSelectPhotoActivity extends BaseActivity implements View.OnClickListener {
	private GridView photoGrid;
	private PhotoAdapter photoAdapter;
	private ArrayList<Map<String, String>> allPhotos;
	/**
	 * Holds the activity only weakly; onDestroy nulls this field, and loadPhotos checks for null
	 * before posting its finish message.
	 */
	private LoadHandler handler = new LoadHandler(this);
	/**
	 * Comes from the "maxCount" extra, defaulting to Integer.MAX_VALUE, and is read only in
	 * PhotoAdapter.getView to decide how photo tiles are scaled.
	 */
	private int maxCount;

	private Button confirmButton;
	/**
	 * Starts keyed by folder path as the loader fills it; loadPhotos later replaces it with a
	 * reordered map whose first key is 全部图片 when any photo exists.
	 */
	private LinkedHashMap<String, List<Map<String, String>>> groupedPhotos = new LinkedHashMap<String, List<Map<String, String>>>();

	private PopupWindow groupPopup;
	private Map<Integer, String> pathsByIndex = new HashMap<Integer, String>();
	private List<String> allPaths = new ArrayList<String>();
	private List<String> dirPaths = new ArrayList<String>();
	private TextView groupLabel;
	/**
	 * Popup row order: row position N shows groupedPhotos.get(groupKeys.get(N)), so this list and
	 * groupedPhotos must stay in step; it is built on the loader thread.
	 */
	private List<String> groupKeys;
	private RelativeLayout titleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectphoto);
		// On recreation the saved bundle is merged back into the intent so extras such as
		// withTakephoto survive; a non-empty file at the saved camera path is opened straight
		// away.
		if (savedInstanceState != null) {
			Intent intent = getIntent();
			if (intent == null)
				intent = new Intent();
			intent.putExtras(savedInstanceState);
			intent.putExtra("itemId", savedInstanceState.getString("itemId"));

			setIntent(intent);

			photoPath = savedInstanceState.getString("path");
			if (photoPath != null && new File(photoPath).length() > 0) {
				openChangeFace(photoPath);
			}
		}
		photoGrid = (GridView) findViewById(R.id.photogridview);
		confirmButton = (Button) findViewById(R.id.confirm);
		groupLabel = (TextView) findViewById(R.id.cameragroup);
		titleLayout = (RelativeLayout) findViewById(R.id.title);
		ImageView btnBack = (ImageView) findViewById(R.id.back);
		btnBack.setOnClickListener(this);
		confirmButton.setVisibility(View.GONE);
		groupLabel.setOnClickListener(this);
		maxCount = getIntent().getIntExtra("maxCount", Integer.MAX_VALUE);
		allPhotos = new ArrayList<Map<String, String>>();
		photoAdapter = new PhotoAdapter();
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		// Nothing loads until storage permission is granted; without it the grid stays empty.
		PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true, new PermissionUtils.PermissionCallback() {

			@Override
			public void onGranted() {
				loadPhotos();
			}
		});
	}

	/**
	 * Back always reopens MagicHomeActivity and closes this screen, instead of only returning to
	 * whatever was below.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, MagicHomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets pendingRefresh first so the grid is blanked while the face screen is on top, then
	 * forwards every extra of this activity plus imagePath and PATH_FROM=file.
	 */
	public void openChangeFace(String path) {
		markPendingRefresh();
		System.gc();
		if (getIntent() == null)
			new Intent();

		Intent intent = new Intent(this, MagicChangeFaceActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra("imagePath", path);
		intent.putExtra("PATH_FROM", "file");
		startActivity(intent);

	}

	private boolean pendingRefresh;

	public void markPendingRefresh() {
		pendingRefresh = true;
	}

	@Override
	protected boolean isShowInnerNotification() {
		return false;
	}

	/**
	 * With pendingRefresh set, the redraw makes each tile transparent (see getView), so the hidden
	 * grid holds no thumbnails.
	 */
	protected void onStop() {
		if (pendingRefresh) {
			photoAdapter.notifyDataSetChanged();
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag before redrawing so getView loads thumbnails again on return.
		if (pendingRefresh) {
			pendingRefresh = false;
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves all extras, the camera output path and itemId; any exception is printed and the
		// super call still runs.
		try {
			outState.putAll(getIntent().getExtras());
			outState.putString("path", photoPath);
			outState.putString("itemId", getIntent().getStringExtra("itemId"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	private String photoPath;

	/**
	 * The take-photo tile: the camera writes into photoPath and answers request 0.
	 */
	private void takePhoto() {
		PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, new PermissionUtils.PermissionCallback() {

			@Override
			public void onGranted() {
				// The path is kept in a field so that onActivityResult, and onCreate after a
				// recreation, know where the camera wrote.
				photoPath = ImageUtils.generateFilePath("", "hers/takephoto", true, 0);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The authority string must match the FileProvider declared for the app, or
				// getUriForFile throws; the write-grant flag lets the camera app write to that
				// URI.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MagicSelectPhotoActivity.this, "cn.j.hers.fileprovider", new File(photoPath)));
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(intent, 0);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 0 opens the face screen; any other request code or
		// a cancelled capture shows the failure toast.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			openChangeFace(photoPath);
		} else {
			DialogUtils.showToast("拍照失败!");
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.cameragroup) {
			// The popup is built once, on first tap, and reused; its height is two thirds of the
			// screen, e.g. 1920 px tall gives 1280 px.
			if (groupPopup == null) {
				ListView listView = new ListView(this);
				listView.setVerticalFadingEdgeEnabled(false);
				listView.setDivider(new ColorDrawable(0x00000000));
				GroupAdapter groupAdapter = new GroupAdapter();
				listView.setAdapter(groupAdapter);
				listView.setBackgroundColor(0xffffffff);
				groupPopup = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (ScreenUtils.getScreenHeight() / 3.0f * 2));
				// A non-null background, together with outside-touchable and focusable, lets a tap
				// outside or the back key dismiss the popup.
				groupPopup.setBackgroundDrawable(new BitmapDrawable());
				groupPopup.setOutsideTouchable(true);
				groupPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Puts the down arrow back whenever the popup closes, whether by a row
						// tap, an outside tap or a second label tap.
						Drawable drawableRight = getResources().getDrawable(R.drawable.navigationbar_arrow_down);
						drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
						groupLabel.setCompoundDrawables(null, null, drawableRight, null);
					}
				});
				groupPopup.setFocusable(true);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							// Replaces the grid contents with the chosen group; the label is the
							// last path segment, e.g. "/sdcard/DCIM/Camera" gives "Camera", while
							// 全部图片 has no slash and shows whole.
							currentPhotos.clear();
							currentPhotos.addAll(groupedPhotos.get(groupKeys.get(position)));
							String[] split = groupKeys.get(position).split("/");
							String albumName = split[split.length - 1];
							groupLabel.setText(albumName);
							photoAdapter.notifyDataSetChanged();
							if (groupPopup != null && groupPopup.isShowing())
								groupPopup.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			// The up arrow is set before toggling; when the tap closes the popup instead, the
			// dismiss listener swaps it back to down.
			Drawable drawableRight = getResources().getDrawable(R.drawable.navigationbar_arrow_up);
			drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
			groupLabel.setCompoundDrawables(null, null, drawableRight, null);
			if (groupPopup.isShowing())
				groupPopup.dismiss();
			else
				groupPopup.showAsDropDown(titleLayout);
		}
	}

	/**
	 * The list the grid actually shows: the all-photos group after loading, then whichever album
	 * was last chosen.
	 */
	private ArrayList<Map<String, String>> currentPhotos = new ArrayList<Map<String, String>>();

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return currentPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the thumbnail path; the photo path under "photo" is what a click opens.
			return currentPhotos.get(position).get("thumb");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PhotoHolder holder = null;
			if (convertView == null) {
				holder = new PhotoHolder();
				convertView = getLayoutInflater().inflate(R.layout.selectphoto_item, null);
				holder.thumbView = (SimpleDraweeView) convertView.findViewById(R.id.photo);
				convertView.findViewById(R.id.select).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (PhotoHolder) convertView.getTag();
			}
			// The listener is rebound on every call so a recycled view opens its current position;
			// the size check guards against the list having changed since binding.
			holder.thumbView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!StringFormatUtils.isListEmpty(currentPhotos) && position < currentPhotos.size()) {
						String path = currentPhotos.get(position).get("photo");
						// A "-1" photo path marks the take-photo tile added by loadPhotos.
						if ("-1".equals(path)) {
							takePhoto();
							return;
						}
						openChangeFace(path);
					} else {
						showToast(R.string.common_alert_apperror);
					}
				}
			});
			// While the face screen is open each tile is drawn transparent and no thumbnail is
			// loaded.
			if (pendingRefresh) {
				holder.thumbView.setImageDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				return convertView;
			}
			// Square tiles of one third of the screen width, e.g. 1080 px wide gives 360 x 360.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(((int) ScreenUtils.getScreenWidth()) / 3, ((int) ScreenUtils.getScreenWidth()) / 3);
			holder.thumbView.setLayoutParams(layoutParams);
			String path = currentPhotos.get(position).get("thumb");
			if (!path.startsWith("file://"))
				path = "file://" + path;
			ImageLoader.loadImage(holder.thumbView, path);
			// With maxCount 1 only the take-photo tile changes scale type; photo tiles keep
			// whatever scale type the view already had.
			if (maxCount != 1) {
				if ("-1".equals(currentPhotos.get(position).get("photo"))) {
					holder.thumbView.setScaleType(ImageView.ScaleType.CENTER);
					holder.thumbView.setImageResource(R.drawable.ic_take_selectphoto);
				} else {
					holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			} else {
				if ("-1".equals(currentPhotos.get(position).get("photo"))) {
					holder.thumbView.setScaleType(ImageView.ScaleType.CENTER);
					holder.thumbView.setImageResource(R.drawable.ic_take_selectphoto);
				}
			}
			return convertView;
		}
	}

	/**
	 * One row per group; positions are mapped through groupKeys because groupedPhotos is keyed by
	 * path.
	 */
	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupedPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return groupedPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = getLayoutInflater().inflate(R.layout.photogroup, null);
				holder.thumbView = (SimpleDraweeView) convertView.findViewById(R.id.photoicon);
				holder.nameView = (TextView) convertView.findViewById(R.id.groupname);
				holder.countView = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			try {
				// Each row shows the group's first thumbnail, its last path segment as the name
				// and its size in parentheses, e.g. "(42)"; any failure only skips the rest of
				// that row's binding.
				List<Map<String, String>> groupPhotos = groupedPhotos.get(groupKeys.get(position));
				if (groupPhotos != null && groupPhotos.size() > 0) {
					String path = groupedPhotos.get(groupKeys.get(position)).get(0).get("thumb");
					if (!path.startsWith("file://"))
						path = "file://" + path;
					ImageLoader.loadImage(holder.thumbView, path);
				}
				String[] split = groupKeys.get(position).split("/");
				holder.nameView.setText(split[split.length - 1]);
				holder.countView.setText("(" + groupedPhotos.get(groupKeys.get(position)).size() + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	class PhotoHolder {
		public SimpleDraweeView thumbView;
	}

	class GroupHolder {
		SimpleDraweeView thumbView;
		TextView nameView;
		TextView countView;
	}

	/**
	 * Runs on the main thread: message 0, sent by loadPhotos when data is ready, refreshes the
	 * grid and closes the loading dialog; a collected activity makes get() null and the exception
	 * is caught.
	 */
	private static class LoadHandler extends Handler {
		private final WeakReference<MagicSelectPhotoActivity> activityRef;

		LoadHandler(MagicSelectPhotoActivity activity) {
			activityRef = new WeakReference<MagicSelectPhotoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (msg.what == 0) {
					activityRef.get().photoAdapter.notifyDataSetChanged();
					activityRef.get().dismissLoadingDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops queued messages and nulls the handler so the loader thread, which checks it, does not
	 * post to a destroyed screen.
	 */
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * Shows the loading dialog, then does all album reading and regrouping off the main thread;
	 * currentPhotos and groupedPhotos are written here before the message asks the UI to redraw.
	 */
	private void loadPhotos() {
		onShowLoadingDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocalImageLoader.getInstance().loadAlbumsExcludingGifs(MagicSelectPhotoActivity.this, allPaths, dirPaths, groupedPhotos, allPhotos);
				LinkedHashMap<String, List<Map<String, String>>> sortedPhotos = new LinkedHashMap<String, List<Map<String, String>>>();
				// 添加全部图片
				if (null != allPhotos && allPhotos.size() > 0) {
					// With withTakephoto set, a "-1" entry is inserted at index 0, so it becomes
					// the first tile of the all-photos group.
					if (getIntent().getBooleanExtra("withTakephoto", false)) {
						// 添加拍照图片
						Map<String, String> takePhotoMap = new HashMap<String, String>();
						takePhotoMap.put("thumb", "-1");
						takePhotoMap.put("photo", "-1");
						allPhotos.add(0, takePhotoMap);
					}
					sortedPhotos.put("全部图片", allPhotos);
				}
				groupKeys = new ArrayList<String>();
				groupKeys.add("全部图片");

				// 添加camera
				for (String key : groupedPhotos.keySet()) {
					if (key.contains("Camera")) {
						groupKeys.add(key);
						sortedPhotos.put(key, groupedPhotos.get(key));
						groupedPhotos.remove(key);
						break;
					}
				}
				// 添加其它分区
				for (String key : groupedPhotos.keySet()) {
					groupKeys.add(key);
					sortedPhotos.put(key, groupedPhotos.get(key));
				}

				// From here groupedPhotos holds the reordered map that GroupAdapter and the popup
				// read.
				groupedPhotos = sortedPhotos;
				if (groupedPhotos.get("全部图片") != null) {
					currentPhotos.addAll(groupedPhotos.get("全部图片"));
				}
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		}).start();
	}
}
