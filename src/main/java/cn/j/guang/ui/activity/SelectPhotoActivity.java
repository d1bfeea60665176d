/*
 * Shows the device's local images in a grid grouped by folder and lets the user pick up to
 * maxCount of them, returning the picks with result code 200. onCreate reads any preselected
 * paths, thumbs and entities from the launching intent. Once storage permission is granted,
 * loadImages fills groupMap, groupNames and currentPhotos on a worker thread and posts message 0
 * to MainHandler, which refreshes the grid. PhotoAdapter's check listener keeps selectedPaths,
 * selectedThumbs and selectedEntities in step, and the title popup swaps currentPhotos to another
 * folder's list. A tile whose photo is "-1" opens CameraActivity, and its result is passed back
 * together with the current selection.
 */
package cn.j.guang.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.jalrevik.guang.app.content.LocalImageLoader;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.post.LvjingImageEntity;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectPhotoActivity extends BaseFooterActivity implements View.OnClickListener {

	/**
	 * Every image found, passed to loadAlbums on the worker thread; it may get a "-1" camera entry
	 * at index 0 and then becomes the 全部图片 group.
	 */
	private ArrayList<Map<String, String>> allImages;
	private View emptyView;
	/**
	 * Maps a folder key to its image maps, each holding a "photo" original path and a "thumb"
	 * path. loadImages replaces it with a map ordered as 全部图片 first, then the first key containing
	 * Camera if there is one, then the rest.
	 */
	private LinkedHashMap<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>();
	private List<String> folderPaths = new ArrayList<String>();
	private List<String> ignoredFolders = new ArrayList<String>();
	private GridView photoGrid;
	private PhotoAdapter photoAdapter;
	/**
	 * Backs PhotoAdapter; it holds a copy of one group's list and is cleared and refilled when the
	 * group changes.
	 */
	private ArrayList<Map<String, String>> currentPhotos = new ArrayList<Map<String, String>>();
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private ArrayList<String> selectedThumbs = new ArrayList<String>();
	private Button confirmButton;
	/**
	 * A value of 1 means single-pick mode: tapping an image returns it at once and the checkboxes
	 * stay hidden.
	 */
	private int maxCount;
	private TextView groupNameView;
	private RelativeLayout titleBar;
	private PopupWindow groupPopup;
	/**
	 * groupMap keys in display order, indexed by GroupAdapter and by popup clicks; it stays null
	 * until the worker in loadImages sets it.
	 */
	private List<String> groupNames;
	/**
	 * 已选图片实体
	 */
	public ArrayList<LvjingImageEntity> selectedEntities = new ArrayList<LvjingImageEntity>();
	/**
	 * gif图片限制，默认1m
	 */
	private int maxGifSize = 1024 * 1024;

	/**
	 * Launches with request code 4 and issns false; a null activity is ignored.
	 */
	public static void startForResult(Activity activity, int maxCount) {

		if (activity != null) {
			Intent intent = new Intent(activity, SelectPhotoActivity.class);
			intent.putExtra("issns", false);
			// 可选图片最多数量
			intent.putExtra("maxCount", maxCount);
			activity.startActivityForResult(intent, 4);
		}

	}

	/**
	 * When EXTRA_FROM_POST is true the GIF limit becomes 5 * 1024 * 1024 = 5242880 bytes, and the
	 * toast then shows 5242880 / 1024 / 1024 = 5.
	 */
	@Override
	protected boolean onPrepareGetIntent(Intent intent) {

		if (intent.getBooleanExtra("EXTRA_FROM_POST", false)) {
			// 来自发布页时，gif图片大小限制为5m
			maxGifSize = 1024 * 1024 * 5;
		}

		return super.onPrepareGetIntent(intent);
	}

	/**
	 * Set to null in onDestroy so the worker thread skips posting to a finished activity.
	 */
	private MainHandler uiHandler = new MainHandler(this);

	/**
	 * Static, holding only a weak reference, so a pending message does not keep the activity
	 * alive; if the reference has been cleared, the resulting NullPointerException is caught
	 * below.
	 */
	private static class MainHandler extends Handler {

		private final WeakReference<SelectPhotoActivity> activityRef;

		MainHandler(SelectPhotoActivity activity) {
			super();
			this.activityRef = new WeakReference<SelectPhotoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);
				/**
				 * 加载所有图片
				 */
				if (msg.what == 0) {

					if (ListUtils.isEmpty(activityRef.get().ignoredFolders)) {
						activityRef.get().emptyView.setVisibility(View.VISIBLE);
					}
					// Runs after the worker has filled currentPhotos: redraws the grid, shows the
					// count of any preselected paths on the button, and closes the dialog opened
					// by loadImages.
					activityRef.get().photoAdapter.notifyDataSetChanged();
					activityRef.get().updateConfirmButton();
					activityRef.get().dismissLoadingDialog();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setNonSupportSwipeBack();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectphoto);
		emptyView = findViewById(R.id.choose_video_empty_view);
		photoGrid = (GridView) findViewById(R.id.photogridview);
		confirmButton = (Button) findViewById(R.id.confirm);
		groupNameView = (TextView) findViewById(R.id.cameragroup);
		titleBar = (RelativeLayout) findViewById(R.id.title);
		((ImageView) findViewById(R.id.back)).setOnClickListener(this);

		confirmButton.setOnClickListener(this);
		groupNameView.setOnClickListener(this);
		// Preselected items must be in place before the grid binds, so checkboxes for those paths
		// show as checked.
		readIntentData(getIntent());
		// Defaults to Integer.MAX_VALUE when the extra is absent, so no limit applies.
		maxCount = getIntent().getIntExtra("maxCount", Integer.MAX_VALUE);

		// Multi-pick shows a confirm button that stays disabled until updateConfirmButton sees a
		// selection; INVISIBLE in single-pick mode keeps the button's layout space.
		if (maxCount != 1) {
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setEnabled(false);
		} else {
			confirmButton.setVisibility(View.INVISIBLE);
		}

		allImages = new ArrayList<Map<String, String>>();
		photoAdapter = new PhotoAdapter();
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		// 加载图片，如果有读写权限的话，没有话请求申请
		PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true, new PermissionUtils.PermissionCallback() {

			@Override
			public void onGranted() {
				loadImages();
			}
		});
	}

	/**
	 * 更新确认按钮状态
	 */
	private void updateConfirmButton() {

		// With three paths selected, for example, the label reads 确定(3).
		if (selectedPaths != null && selectedPaths.size() > 0) {
			confirmButton.setEnabled(true);
			confirmButton.setText("确定" + "(" + selectedPaths.size() + ")");
		} else {
			confirmButton.setText("确定");
			confirmButton.setEnabled(false);
		}
	}

	/**
	 * 读取启动的时传递的参数
	 * 
	 * @param intent
	 */
	private void readIntentData(Intent intent) {
		// The entity list is taken on its own, but paths and thumbs are replaced only when both
		// extras are present; otherwise both stay as the empty lists set at construction.
		if (intent != null) {
			ArrayList<String> pathList = intent.getStringArrayListExtra("loadimagepath");
			ArrayList<String> photolist = intent.getStringArrayListExtra("selectItemsPreview");
			ArrayList<LvjingImageEntity> elist = (ArrayList<LvjingImageEntity>) intent.getSerializableExtra("lvjingimgentitylist");
			if (elist != null) {
				this.selectedEntities = elist;
			}
			if (pathList == null || photolist == null) {
				return;
			}
			this.selectedPaths = pathList;
			this.selectedThumbs = photolist;

		}
	}

	/**
	 * A "-1" photo marks the camera tile added by loadImages.
	 */
	private void loadThumbAt(SimpleDraweeView photoView, int index) {
		// 如果是-1，则显示从拍照取图标
		if ("-1".equals(currentPhotos.get(index).get("photo"))) {
			showCameraIcon(photoView);
		} else {
			loadThumb(photoView, currentPhotos.get(index).get("thumb"));
		}
	}

	/**
	 * 显示拍照图标
	 * 
	 * @param photoView
	 */
	private void showCameraIcon(SimpleDraweeView photoView) {
		// 设置缩放方式
		com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = photoView.getHierarchy();
		if (hierarchy != null) {
			hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
		}
		ImageLoader.loadImage(photoView, FileUtils.getDrawableUri(R.drawable.ic_take_selectphoto));
	}

	private void loadThumb(SimpleDraweeView photoView, String imagePath) {

		// 设置缩放方式
		com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = photoView.getHierarchy();
		if (hierarchy != null) {
			hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		}
		if (!imagePath.startsWith("file://")) {
			imagePath = "file://" + imagePath;
		}
		ImageLoader.loadImage(photoView, imagePath);
	}

	class PhotoViewHolder {

		public SimpleDraweeView photoView;
		public CheckBox checkBox;
	}

	/**
	 * getItem returns the thumb path, and item ids are simply positions.
	 */
	class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentPhotos.size();
		}

		@Override
		public Object getItem(int pos) {
			return currentPhotos.get(pos).get("thumb");
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			View view = null;
			final PhotoViewHolder holder;
			// View holder pattern: recycled cells reuse their child views through the tag.
			if (convertView == null) {
				holder = new PhotoViewHolder();
				view = getLayoutInflater().inflate(R.layout.selectphoto_item, null);
				holder.photoView = (SimpleDraweeView) view.findViewById(R.id.photo);

				holder.checkBox = (CheckBox) view.findViewById(R.id.select);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (PhotoViewHolder) view.getTag();
			}

			final CheckBox box = holder.checkBox;

			// The listener is replaced on every bind, before setChecked below, so the programmatic
			// check fires it for the current pos. A preselected path is already in the list and a
			// cleared one is absent, so binding changes nothing.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					try {
						if (isChecked) {
							String photo = currentPhotos.get(pos).get("photo");
							// 检查这张图片是否为gif图片并大小是否超限

							String format = FileUtils.getFileFormat(photo);
							// Oversized GIFs are refused; setChecked(false) re-enters this
							// listener unchecked, and because the path was never added, nothing is
							// removed.
							if (!TextUtils.isEmpty(format) && format.toLowerCase().contains("gif") && FileUtils.getFileSize(photo) > maxGifSize) {
								showToast(getString(R.string.alert_file_gif_size_limit, "" + (maxGifSize / 1024 / 1024)));
								box.setChecked(false);
								return;
							}
							
							if (!selectedPaths.contains(photo)) {
								selectedPaths.add(photo);
								String item = currentPhotos.get(pos).get("thumb");
								if (!item.startsWith("file://")) {
									item = "file://" + item;
								}
								selectedThumbs.add(item);
								selectedEntities.add(new LvjingImageEntity(photo, item));
							}
						} else {
							// Unchecking drops the path, its prefixed thumb and every entity with
							// that origin path.
							if (selectedPaths.contains(currentPhotos.get(pos).get("photo"))) {
								selectedPaths.remove(currentPhotos.get(pos).get("photo"));
								selectedThumbs.remove(currentPhotos.get(pos).get("photo"));
								String item = currentPhotos.get(pos).get("thumb");
								if (!item.startsWith("file://")) {
									item = "file://" + item;
								}
								if (selectedThumbs.contains(item)) {
									selectedThumbs.remove(item);
								}
								removeEntityByOriginPath(currentPhotos.get(pos).get("photo"));

							}
						}
						// Example with maxCount 3: a fourth check grows the list to 4.
						// setChecked(false) then re-enters this listener unchecked, which removes
						// the path and resets the label to 确定(3). The guarded removals after it
						// find nothing left to remove.
						if (selectedPaths != null && selectedPaths.size() > maxCount) {
							DialogUtils.showToast(String.format(getString(R.string.post_img_max_count), maxCount));
							button.setChecked(false);
							if (selectedPaths.contains(currentPhotos.get(pos).get("photo"))) {
								selectedPaths.remove(currentPhotos.get(pos).get("photo"));
							}
							String item = currentPhotos.get(pos).get("thumb");
							if (!item.startsWith("file://")) {
								item = "file://" + item;
							}
							if (selectedThumbs.contains(item)) {
								selectedThumbs.remove(item);
							}
							removeEntityByOriginPath(currentPhotos.get(pos).get("photo"));

						} else {
							updateConfirmButton();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			holder.photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Camera tile: blocked once the selection equals maxCount; otherwise it asks
					// for CAMERA permission and opens CameraActivity with request code 101.
					if ("-1".equals(currentPhotos.get(pos).get("photo"))) {
						if (selectedPaths != null && selectedPaths.size() == maxCount) {
							DialogUtils.showToast("最多选" + maxCount + "张");
						} else {
							PermissionUtils.requestPermission(SelectPhotoActivity.this, Manifest.permission.CAMERA, new PermissionUtils.PermissionCallback() {

								@Override
								public void onGranted() {
									Intent intent = new Intent(SelectPhotoActivity.this, CameraActivity.class);
									startActivityForResult(intent, 101);
								}
							});
						}
					} else {
						try {
							// Only single-pick mode returns on tap, sending one path as
							// loadimagepath with result 200; in multi-pick mode tapping the image
							// does nothing and selection goes through the checkbox.
							if (maxCount == 1) {
								String photo = currentPhotos.get(pos).get("photo");
								// 检查这张图片是否为gif图片并大小是否超限
								String format = FileUtils.getFileFormat(photo);
								if (!TextUtils.isEmpty(format) && format.toLowerCase().contains("gif") && FileUtils.getFileSize(photo) > maxGifSize) {
									showToast(getString(R.string.alert_file_gif_size_limit, "" + (maxGifSize / 1024 / 1024)));
									box.setChecked(false);
									return;
								}
								
								Intent intent = new Intent();
								ArrayList<String> paths = new ArrayList<String>();
								paths.add(photo);
								intent.putStringArrayListExtra("loadimagepath", paths);
								setResult(200, intent);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			// Each photo is a square one third of the screen width on each side.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ScreenUtils.getScreenWidth() / 3, (int) ScreenUtils.getScreenWidth() / 3);
			holder.photoView.setLayoutParams(params);
			// The checkbox is hidden by default and shown only in multi-pick mode for tiles that
			// are not the camera tile.
			holder.checkBox.setVisibility(View.INVISIBLE);
			if (selectedPaths.contains(currentPhotos.get(pos).get("photo"))) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			if (maxCount != 1) {
				if ("-1".equals(currentPhotos.get(pos).get("photo"))) {
					holder.checkBox.setVisibility(View.INVISIBLE);
				} else {
					holder.checkBox.setVisibility(View.VISIBLE);
				}
			}
			loadThumbAt(holder.photoView, pos);
			return view;
		}
	}

	/**
	 * Handles only a result of 200 for request 101: the camera's entity is forwarded under
	 * loadimagepath_take with type "take", together with the current selection, and this screen
	 * finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 处理拍照返回结果
		 */
		if (resultCode == 200 && requestCode == 101) {
			LvjingImageEntity entity = (LvjingImageEntity) data.getSerializableExtra("loadimagepath");
			Intent intent = new Intent();
			intent.setType("take");
			intent.putExtra("loadimagepath_take", entity);
			// 图片多选
			intent.putStringArrayListExtra("loadimagepath", selectedPaths);
			intent.putStringArrayListExtra("selectItemsPreview", selectedThumbs);
			intent.putExtra("lvjingimgentitylist", selectedEntities);
			setResult(200, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm) {
			// Disabled at once, so a repeated tap before finish completes cannot send the result
			// again.
			confirmButton.setEnabled(false);
			Intent intent = new Intent();
			// 图片多选
			intent.putExtra("lvjingimgentitylist", selectedEntities);
			intent.putStringArrayListExtra("loadimagepath", selectedPaths);
			intent.putStringArrayListExtra("selectItemsPreview", selectedThumbs);
			setResult(200, intent);

			finish();
		} else if (v.getId() == R.id.back) {
			// Back finishes without calling setResult.
			finish();
		} else if (v.getId() == R.id.cameragroup) {
			// The popup is built on the first tap and reused afterwards; each tap toggles it open
			// or closed.
			if (groupPopup == null) {
				ListView groupListView = new ListView(this);
				groupListView.setVerticalFadingEdgeEnabled(false);
				groupListView.setDivider(new ColorDrawable(0));
				GroupAdapter groupAdapter = new GroupAdapter();
				groupListView.setAdapter(groupAdapter);
				groupListView.setBackgroundColor(Color.WHITE);

				// Full width, two thirds of the screen height.
				groupPopup = new PopupWindow(groupListView, ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (ScreenUtils.getScreenHeight() / 3.0f * 2));

				// The background drawable together with outside-touchable lets a tap outside the
				// list dismiss the popup.
				groupPopup.setBackgroundDrawable(new BitmapDrawable());
				groupPopup.setOutsideTouchable(true);

				// Dismissing by any route restores the down arrow, while the up arrow is set just
				// before the popup is toggled.
				groupPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						Drawable drawable = getResources().getDrawable(R.drawable.navigationbar_arrow_down);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						groupNameView.setCompoundDrawables(null, null, drawable, null);
					}
				});
				groupPopup.setFocusable(true);
				groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Copies the chosen group into currentPhotos. The label is the last path
						// segment, so a key ending in /DCIM/Camera shows Camera. Selections
						// survive the switch because they are stored by path.
						currentPhotos.clear();
						currentPhotos.addAll(groupMap.get(groupNames.get(position)));
						String[] value = groupNames.get(position).split("/");
						String groupname = value[value.length - 1];
						groupNameView.setText(groupname);
						photoAdapter.notifyDataSetChanged();
						if (groupPopup != null && groupPopup.isShowing())
							groupPopup.dismiss();
					}

				});

			}
			Drawable drawable = getResources().getDrawable(R.drawable.navigationbar_arrow_up);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			groupNameView.setCompoundDrawables(null, null, drawable, null);

			if (groupPopup.isShowing()) {
				groupPopup.dismiss();
			} else {
				groupPopup.showAsDropDown(titleBar);
			}
		}
	}

	/**
	 * Rows follow groupNames order, with row 0 always 全部图片.
	 */
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupMap.size();
		}

		@Override
		public Object getItem(int pos) {
			return groupMap.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			View view = null;
			if (convertView == null) {
				holder = new GroupViewHolder();
				view = getLayoutInflater().inflate(R.layout.photogroup, null);
				holder.cover = (SimpleDraweeView) view.findViewById(R.id.photoicon);
				holder.groupName = (TextView) view.findViewById(R.id.groupname);
				holder.count = (TextView) view.findViewById(R.id.count);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (GroupViewHolder) view.getTag();
			}
			try {
				List<Map<String, String>> maplist = groupMap.get(groupNames.get(pos));
				int count = 0;
				Map<String, String> coverMap = null;
				// 如果选择的是全部图片，则默认是第二张图片
				if (pos == 0) {
					if (maplist != null && maplist.size() > 1) {
						coverMap = maplist.get(1);
						count = maplist.size() - 1;
					}
				} else {
					if (maplist != null && maplist.size() > 0) {
						coverMap = maplist.get(0);
						count = maplist.size();
					}
				}

				if (coverMap != null) {

					String cover = coverMap.get("thumb");
					if (!TextUtils.isEmpty(cover)) {
						if (!cover.startsWith("file://")) {
							cover = "file://" + cover;
						}
						ImageLoader.loadImage(holder.cover, cover);
					}
				} else {
					// An empty group loads null, so a recycled row does not keep its previous
					// cover.
					ImageLoader.loadImage(holder.cover, null);
				}
				String[] value = groupNames.get(pos).split("/");
				holder.groupName.setText(value[value.length - 1]);
				holder.count.setText("(" + count + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	class GroupViewHolder {

		SimpleDraweeView cover;
		TextView groupName;
		TextView count;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing queued messages and nulling the handler makes the worker's null check skip
		// posting after destroy.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
	}

	// 加载图片
	private void loadImages() {
		onShowLoadingDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The shared collections are passed in for the loader to fill before they are
				// reordered below.
				LocalImageLoader.getInstance().loadAlbums(SelectPhotoActivity.this, folderPaths, ignoredFolders, groupMap, allImages, true);
				LinkedHashMap<String, List<Map<String, String>>> maps = new LinkedHashMap<String, List<Map<String, String>>>();
				// 将所有图片放在最前
				if (allImages != null) {
					// The withTakephoto extra puts the camera tile first in the 全部图片 group.
					if (getIntent().getBooleanExtra("withTakephoto", false)) {
						Map<String, String> cameraItem = new HashMap<String, String>();
						cameraItem.put("thumb", "-1");
						cameraItem.put("photo", "-1");
						allImages.add(0, cameraItem);
					}
					maps.put("全部图片", allImages);
				}
				groupNames = new ArrayList<String>();
				groupNames.add("全部图片");
				// Moves the first key containing Camera into second place. Removing it inside the
				// loop is safe only because of the immediate break.
				for (String key : groupMap.keySet()) {
					if (key.contains("Camera")) {
						groupNames.add(key);
						maps.put(key, groupMap.get(key));
						groupMap.remove(key);
						break;
					}
				}
				for (String key : groupMap.keySet()) {
					groupNames.add(key);
					maps.put(key, groupMap.get(key));
				}
				// groupMap now follows groupNames order; currentPhotos is filled here on the
				// worker thread before the handler refreshes the grid.
				groupMap = maps;

				// 默认显示全部图片
				if (groupMap.get("全部图片") != null) {
					currentPhotos.addAll(groupMap.get("全部图片"));
				}
				if (uiHandler != null)
					uiHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Removes every entity whose origin path matches, not just the first, using the iterator so
	 * the list can be changed safely during the loop.
	 */
	public void removeEntityByOriginPath(String origin_img_path) {
		Iterator<LvjingImageEntity> iterator = selectedEntities.iterator();
		while (iterator.hasNext()) {
			LvjingImageEntity entity = iterator.next();
			if (origin_img_path.equals(entity.origin_img_path)) {
				iterator.remove();
			}
		}
	}
}
