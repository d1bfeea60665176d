/*
 * A picture picker grid for composing a post: it shows up to 12 image thumbnails followed by an
 * add tile, and keeps three parallel lists (preview paths, original paths and LvjingImageEntity
 * records) in step by index. Tapping the add tile asks for storage permission and then starts
 * SelectPhotoActivity with request code 15; the host must pass the result back through
 * onActivityResult or onTakePhotoResult, which replace or append entries and refresh the adapter.
 * Tapping a thumbnail opens ImageEditActivity for the whole entity list with request code 600, and
 * the delete badge removes one index from all three lists. setFragment must be called first, or
 * item taps are ignored.
 */
package cn.j.guang.ui.view.post;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.ImageEditActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.util.PermissionUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class PictureGridView extends LinearLayout {

	/**
	 * Side length in pixels of each square cell, worked out once in initView from the screen
	 * width.
	 */
	private int itemSize;

	private GridView gridView;
	private PictureAdapter adapter;
	/** 已选择的预览图集合 */
	public ArrayList<String> previewPicturePaths = new ArrayList<String>();
	/** 已选择的图片集合 */
	public ArrayList<String> picturePaths = new ArrayList<String>();
	/** 图片处理结果实体信息 */
	private ArrayList<LvjingImageEntity> lvjingImgList = new ArrayList<LvjingImageEntity>();
	/**
	 * Time in milliseconds of the last accepted selectPhotos call; it starts at 0, so the first
	 * call always passes the debounce check.
	 */
	private long lastClickTime;
	/**
	 * Host fragment that receives activity results; when null, item taps do nothing and
	 * selectPhotos launches from the Context, which must then be an Activity.
	 */
	SendContentFragment fragment;

	public PictureGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PictureGridView(Context context) {
		super(context);
		initView(context);
	}

	public void setFragment(SendContentFragment fragment) {
		this.fragment = fragment;
	}

	public ArrayList<String> getPreviewPicturePath() {
		return previewPicturePaths;
	}

	public ArrayList<LvjingImageEntity> getLvjingImgList() {
		return lvjingImgList;
	}

	public ArrayList<String> getPicturePaths() {
		return picturePaths;
	}

	private void initView(final Context context) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.grid_view_add_picture, null);
		gridView = (GridView) view.findViewById(R.id.gridview);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Screen width minus eight 10dp gaps and two common margins, split over four columns; e.g.
		// 1080px wide at density 3 with a 45px margin gives 1080 - 240 - 90 = 750, so itemSize =
		// 187.
		float spacing = getContext().getResources().getDisplayMetrics().widthPixels - ScreenUtils.dpToPx(10.0F) * 8 - getContext()
		        .getResources().getDimension(R.dimen.common_normal_margin) * 2;
		itemSize = (int) (spacing / 4f);

		adapter = new PictureAdapter();
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (fragment == null) {
					return;
				}

				// Positions at or past the picture count belong to the add tile, which handles its
				// own clicks in getView.
				if (position < picturePaths.size()) {

					// Images that ImageUtils does not accept as image files are refused with a
					// toast instead of being opened in the editor.
					if (!ImageUtils.isImageFile(lvjingImgList.get(position).origin_img_path)) {
						String tips = context.getResources().getString(R.string.image_lvjing_unsupport_tip);
						Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
						return;
					}

					// The editor gets the full list and the tapped index; its result comes back to
					// the fragment under request code 600.
					ImageEditActivity.startFromFragment(fragment, lvjingImgList, position, true, 600);
				}
			}
		});
	}

	/** 移除指定位置的图片 */
	public void removePicture(int position) {
		// Each list is bounds-checked on its own, so a position missing from one list still
		// removes from the others.
		if (previewPicturePaths != null && position >= 0 && position < previewPicturePaths.size()) {
			previewPicturePaths.remove(position);
		}
		if (picturePaths != null && position >= 0 && position < picturePaths.size()) {
			picturePaths.remove(position);
		}
		if (lvjingImgList != null && position >= 0 && position < lvjingImgList.size()) {
			LvjingImageEntity enity = lvjingImgList.remove(position);

			// Only in CirclePostActivity or PostEditActivity is the pending upload of the removed
			// entity cancelled.
			if (fragment != null
			        && (fragment.getActivity() instanceof CirclePostActivity || fragment.getActivity() instanceof PostEditActivity)) {
				UploadManager.getInstance().cancelImageUpload(getContext(), enity);
			}

			// In any other host activity the fragment is told about the shrunken entity list
			// instead.
			if (fragment != null && !(fragment.getActivity() instanceof CirclePostActivity)
			        && !(fragment.getActivity() instanceof PostEditActivity)) {
				fragment.notifyImagesChanged(lvjingImgList);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void removePictureByPath(String path) {

		// Only the first entity whose original path equals path is removed; the loop returns right
		// away, so the index shift after removal never matters.
		int size = lvjingImgList.size();
		for (int i = 0; i < size; i++) {
			if (path.equals(lvjingImgList.get(i).origin_img_path)) {
				removePicture(i);
				return;
			}
		}
	}

	/** 获取上传用的图片路径，已处理的图片使用滤镜图路径 */
	public List<String> getPicturePathsUpload() {
		// Works on a copy, so picturePaths itself is left unchanged.
		ArrayList<String> paths = new ArrayList<String>();
		paths.addAll(picturePaths);

		for (int i = 0; i < paths.size(); i++) {
			LvjingImageEntity lvjingEntity = lvjingImgList.get(i);
			// An entry is swapped for lvjing_img_path only if the entity has an id, still refers
			// to the same original path, and has a non-empty lvjing path; e.g. path "/a.jpg" with
			// entity {id "7", origin "/a.jpg", lvjing "/a_f.jpg"} becomes "/a_f.jpg".
			if (lvjingEntity != null && !TextUtils.isEmpty(lvjingEntity.id)
			        && paths.get(i).equals(lvjingEntity.origin_img_path) && !TextUtils.isEmpty(lvjingEntity.lvjing_img_path)) {
				paths.set(i, lvjingEntity.lvjing_img_path);
			}
		}
		return paths;
	}

	@SuppressWarnings("WeakerAccess")
	public class PictureAdapter extends BaseAdapter {

		public PictureAdapter() {
		}

		/**
		 * One cell per entity plus the add tile, capped at 12: 0 entities give 1 cell, 5 give 6,
		 * and 12 or more give 12, which leaves no add tile.
		 */
		@Override
		public int getCount() {
			if (lvjingImgList == null) {
				return 1;
			}
			if (lvjingImgList.size() < 12) {
				return lvjingImgList.size() + 1;
			} else {
				return 12;
			}
		}

		@Override
		public Object getItem(int position) {
			// Positions past the entity list return null, and getView draws the add tile for null.
			if (position < lvjingImgList.size()) {
				return lvjingImgList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call instead of reusing convertView, so each cell
			// and its delete tag are rebuilt after every notifyDataSetChanged.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.item_grid_view_add_picture, null);

			final LvjingImageEntity imageEntity = (LvjingImageEntity) getItem(position);
			if (imageEntity == null) {
				view.findViewById(R.id.delete_grid_view_add_picture).setVisibility(View.GONE);
				final SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.image_grid_view_add_picture);
				imageView.getLayoutParams().width = itemSize;
				imageView.getLayoutParams().height = itemSize;
				// The add tile has no delete badge and loads a fixed drawable resource.
				ImageLoader.loadImage(imageView, "res://drawable/2131165325");
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The context is cast to FragmentActivity, so the view must live inside
						// one.
						PermissionUtils.requestPermission((FragmentActivity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
						        new PermissionUtils.PermissionCallback() {
							        @Override
							        public void onGranted() {
								        selectPhotos();
							        }
						        });
					}
				});
			} else {
				final SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.image_grid_view_add_picture);
				imageView.getLayoutParams().width = itemSize;
				imageView.getLayoutParams().height = itemSize;
				ImageLoader.loadImage(imageView, FileUtils.toFileUrl(imageEntity.getThumb()));

				final ImageView deleteView = (ImageView) view.findViewById(R.id.delete_grid_view_add_picture);
				// The position is kept on the delete view, and the click reads it back from the
				// tag.
				deleteView.setTag(position);
				deleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						removePicture(position);
					}
				});
			}

			return view;
		}
	}

	/**
	 * 选择图片
	 */
	public void selectPhotos() {
		// Clicks less than 1000 ms apart are dropped; e.g. clicks at 5000 and 5600 ms leave the
		// second ignored.
		long seconds = System.currentTimeMillis();
		long timeResult = seconds - lastClickTime; // 当前时间 减 上次时间
		if (timeResult < 1000) { // 间隔小于1000毫秒视为重复点击
			return;
		}
		lastClickTime = seconds;

		Intent i;
		if (fragment == null) {
			i = new Intent(getContext(), SelectPhotoActivity.class);
			// The current selection is sent along so that the picker can show it as already
			// chosen.
			i.putExtra("issns", true);
			i.putExtra("maxCount", 12);
			i.putExtra("EXTRA_FROM_POST", true);
			i.putExtra("lvjingimgentitylist", lvjingImgList);
			i.putStringArrayListExtra("loadimagepath", picturePaths);
			i.putStringArrayListExtra("selectItemsPreview", previewPicturePaths);

			((Activity) getContext()).startActivityForResult(i, 15);
		} else {
			// Started through the fragment so that its onActivityResult receives request code 15;
			// this branch also enables taking a photo.
			i = new Intent(fragment.getActivity(), SelectPhotoActivity.class);
			i.putExtra("issns", true);
			i.putExtra("maxCount", 12);
			i.putExtra("withTakephoto", true);
			i.putExtra("EXTRA_FROM_POST", true);
			i.putExtra("lvjingimgentitylist", lvjingImgList);
			i.putStringArrayListExtra("loadimagepath", picturePaths);
			i.putStringArrayListExtra("selectItemsPreview", previewPicturePaths);
			fragment.startActivityForResult(i, 15);
		}
	}

	/** 清除所有选择的图片 */
	public void clearAll() {
		picturePaths.clear();
		previewPicturePaths.clear();
		lvjingImgList.clear();
		adapter.notifyDataSetChanged();
	}

	/** 在onActivityResult中调用，处理选择图片(requestCode=15)的结果 */
	public void onActivityResult(int resultCode, Intent data) {
		// Only result code 200 with data is handled; anything else leaves the selection untouched.
		if (resultCode == 200 && null != data) {
			ArrayList<String> path = data.getStringArrayListExtra("loadimagepath");
			ArrayList<String> preview = data.getStringArrayListExtra("selectItemsPreview");
			// The field now points to the returned list, which may be null, and getCount allows
			// for that; a list fetched earlier through getLvjingImgList no longer follows changes.
			lvjingImgList = (ArrayList<LvjingImageEntity>) data.getSerializableExtra("lvjingimgentitylist");
			// If the path lists are missing, empty or of different sizes, only the entity list is
			// refreshed and the old paths stay.
			if (path == null || preview == null || path.size() <= 0 || preview.size() != path.size()) {
				adapter.notifyDataSetChanged();
				return;
			}
			setPictures(preview, path);
		}
	}

	/** 在onActivityResult中调用，追加拍照得到的图片 */
	public void onTakePhotoResult(int resultCode, Intent data) {
		if (resultCode == 200 && null != data) {
			// A single captured photo is appended: the entity goes to lvjingImgList, and its
			// original path goes to both path lists.
			LvjingImageEntity imageEntity = (LvjingImageEntity) data.getSerializableExtra("loadimagepath_take");
			ArrayList<String> path = new ArrayList<String>();
			path.add(imageEntity.origin_img_path);
			ArrayList<String> preview = new ArrayList<String>();
			preview.add(imageEntity.origin_img_path);
			lvjingImgList.add(imageEntity);

			Log.e("picturePaths=" + path, "previewPicturePaths=" + preview);
			// Both lists hold exactly one element here, so this check passes.
			if (path.size() > 0 && preview.size() == path.size()) {
				addPictures(preview, path);
			}
		}
	}

	public void setLvjingImgList(ArrayList<LvjingImageEntity> lvjingImgList) {
		// Copies into the existing list so that references already handed out stay in use.
		this.lvjingImgList.clear();
		this.lvjingImgList.addAll(lvjingImgList);
	}

	/** 替换当前的图片 */
	public void setPictures(ArrayList<String> previewPicturePaths, ArrayList<String> picturePaths) {
		// The path lists are cleared and refilled in place rather than replaced; the entity list
		// is not touched here.
		this.picturePaths.clear();
		this.previewPicturePaths.clear();
		this.previewPicturePaths.addAll(previewPicturePaths);
		this.picturePaths.addAll(picturePaths);

		// 刷新
		adapter.notifyDataSetChanged();
	}

	/** 追加图片 */
	private void addPictures(ArrayList<String> previewPicturePaths, ArrayList<String> picturePaths) {

		// An empty or missing list adds nothing, but the grid is refreshed anyway.
		if (!StringFormatUtils.isListEmpty(picturePaths)) {
			this.previewPicturePaths.addAll(previewPicturePaths);
			this.picturePaths.addAll(picturePaths);
		}

		adapter.notifyDataSetChanged();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}
