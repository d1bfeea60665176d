/*
 * Feeds a timeline list whose rows use one of two layouts: a single column (layoutType 1) or a
 * two-column grid (layoutType 2). getView inflates a row once and keeps its child views in a
 * TimelineViewHolder tag. It then picks what the row shows: a native ad, a fitting-room item in
 * edit mode, or a home item drawn in the new mixed style, the older style or, in the grid only, as
 * a promotion with prices. The bind helpers fill in text and images. Images whose size is known
 * are resized before loading; the others are resized after they decode. Share and collection taps
 * go to the ItemActionListener passed to the constructor.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.cosplay.DressingTakePhotoActivity;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.cosplay.ShiyiListItemEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeListAdapter extends BaseAdapter {
	private Context context;
	private boolean editMode = false;
	private boolean showDateHeader = true;
	private List<Object> items = new ArrayList<Object>();
	// 1: adapter_timeline, 2: 两列布局
	private int layoutType = 1;

	/**
	 * Copies the given elements into the adapter's own list, so later changes to the caller's list
	 * are not seen until the next call. It then asks the list to redraw.
	 */
	public void setItems(List<?> items) {
		this.items.clear();
		this.items.addAll(items);

		notifyDataSetChanged();
	}

	/**
	 * Applies only to rows inflated after this call. Rows already created keep the layout they
	 * were inflated with, and no redraw is requested here.
	 */
	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	/**
	 * Read on the next getView call. Nothing is redrawn here, so the list must be refreshed before
	 * the change shows.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Turns the day separators on or off for rows bound after this call.
	 */
	public void setShowDateHeader(boolean showDateHeader) {
		this.showDateHeader = showDateHeader;
	}

	public HomeListAdapter(Context ctx, ItemActionListener listener) {
		this.context = ctx;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end returns null instead of throwing. A negative position
		// still throws from List.get.
		if (position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when items are inserted or removed.
		return position;
	}
	/**
	 * The last home item and the last fitting-room item seen by getView. Each field is set only
	 * when the current item has that type, so an item of the other type leaves the earlier value
	 * in place.
	 */
	HomeListItemEntity currentHomeItem = null;
	ShiyiListItemEntity currentShiyiItem = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TimelineViewHolder holder;
		// A row is inflated only when none is offered for reuse. Its child views are looked up
		// once and saved in the tag.
		if (convertView == null) {
			if (layoutType == 1) {
				convertView = View.inflate(context, R.layout.adapter_timeline, null);
			} else {
				convertView = View.inflate(context, R.layout.adapter_timeline_twocolumns, null);
			}
			holder = new TimelineViewHolder();
			holder.homeOldView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_old_view);
			holder.homeNewView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_new_view);
			holder.activityView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_activity_view);

			holder.priceText = (TextView) convertView.findViewById(R.id.adapter_timeline_price);
			holder.offlineIcon = (ImageView) convertView.findViewById(R.id.adapter_timeline_xiajia);
			holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.adapter_timeline_date_layout);
			holder.dateText = (TextView) convertView.findViewById(R.id.adapter_timeline_date_time);
			holder.image = (SimpleDraweeView) convertView.findViewById(R.id.adapter_timeline_image);
			holder.titleText = (TextView) convertView.findViewById(R.id.adapter_timeline_txt);

			holder.typeLayout = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_type_layout);
			holder.newTypeName = (TextView) convertView.findViewById(R.id.adapter_timeline_typeName_new);
			holder.newIssue = (TextView) convertView.findViewById(R.id.adapter_timeline_issue_new);
			holder.newImageLoading = (ProgressBar) convertView.findViewById(R.id.adapter_timeline_image_loading_new);
			holder.newImage = (SimpleDraweeView) convertView.findViewById(R.id.adapter_timeline_image_new);
			holder.newTitle = (TextView) convertView.findViewById(R.id.adapter_timeline_title_new);
			holder.newDescription = (TextView) convertView.findViewById(R.id.adapter_timeline_description_new);
			holder.shareView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_share);
			holder.collectionView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_collection);
			holder.collectionIcon = (ImageView) convertView.findViewById(R.id.adapter_timeline_collection_icon);
			holder.collectionText = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_txt);
			holder.newShareView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_share_new);
			holder.newCollectionView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_collection_new);
			holder.newCollectionIcon = (ImageView) convertView.findViewById(R.id.adapter_timeline_collection_icon_new);
			holder.newCollectionText = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_txt_new);

			// Cover laid over locked fitting-room items in edit mode.
			holder.overlayLayout = (ViewGroup) convertView.findViewById(R.id.adapter_timeline_zhedangceng);// 试衣

			// These views are looked up only for the single-column layout, so they stay null in
			// grid rows. Every later use of them is guarded by layoutType == 1.
			if (layoutType == 1) {
				holder.shiyiView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_shiyi);
				holder.newShiyiView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_shiyi_new);
				holder.nativeAdView = (NativeAdView) convertView.findViewById(R.id.gdtadview);
			}

			// 两列布局
			if (layoutType == 2) {
				// Promotion views exist only in grid rows and stay null in single-column rows.
				// bindActivity, which uses them, is reached only from the grid branch.
				holder.activityImage = (SimpleDraweeView) convertView.findViewById(R.id.adapter_timeline_image_activity);
				holder.activityImageLoading = (ProgressBar) convertView.findViewById(R.id.adapter_timeline_image_loading_activity);

				holder.activityCollectionView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_collection_activity);
				holder.activityCollectionIcon = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_icon_activity);
				holder.activityCollectionText = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_txt_activity);
				holder.activityPriceText = (TextView) convertView.findViewById(R.id.adapter_timeline_price_activity);
			}

			convertView.setTag(holder);
		} else {
			// A reused row carries the holder stored when it was inflated.
			holder = (TimelineViewHolder) convertView.getTag();
		}

		// Updates one of the two current-item fields. The branches below decide which one they
		// read.
		Object item = items.get(position);
		if (item instanceof HomeListItemEntity) {
			currentHomeItem = (HomeListItemEntity) item;
		} else if (item instanceof ShiyiListItemEntity) {
			currentShiyiItem = (ShiyiListItemEntity) item;
		}
		// In the single-column layout, an item that carries a native ad takes over the whole row.
		// The ad view is shown, every other section is hidden, and the method returns before any
		// other binding.
		if (layoutType == 1) {
			if (currentHomeItem != null && currentHomeItem.getNativeAd() != null) {
				holder.nativeAdView.setVisibility(View.VISIBLE);
				holder.nativeAdView.bindNativeAdRef(currentHomeItem, 0);
				holder.homeNewView.setVisibility(View.GONE);
				holder.newShiyiView.setVisibility(View.GONE);
				holder.homeOldView.setVisibility(View.GONE);
				holder.offlineIcon.setVisibility(View.GONE);
				holder.overlayLayout.setVisibility(View.GONE);
				holder.dateLayout.setVisibility(View.GONE);
				return convertView;
			} else {
				holder.nativeAdView.setVisibility(View.GONE);
			}
		}

		// Edit mode binds fitting-room items into the older-style section. It reads
		// currentShiyiItem's fields directly, so it relies on the list holding ShiyiListItemEntity
		// items.
		if (editMode) {
			holder.homeOldView.setVisibility(View.VISIBLE);
			holder.homeNewView.setVisibility(View.GONE);
			if (layoutType == 2) {
				holder.activityView.setVisibility(View.GONE);
			}
			bindShiyi(holder, currentShiyiItem);
			// lock == 1 puts the overlay over the row. Any other value removes it, which also
			// clears an overlay left on a reused row.
			if (currentShiyiItem.lock == 1) {
				holder.overlayLayout.setVisibility(View.VISIBLE);
			} else {
				holder.overlayLayout.setVisibility(View.GONE);
			}
			// Edit-mode rows get a fixed background color. Home rows do not set one here.
			convertView.setBackgroundColor(context.getResources().getColor(R.color.vote_progress_19));
			return convertView;
		} else {// 首页列表

			// Timestamps are in seconds and are turned into milliseconds for the date helpers; for
			// example, 86,400 becomes 86,400,000. A header appears only when headers are on and
			// the item is not from today. The first row then always gets one, and a later row gets
			// one only if its day differs from the previous item's.
			if (!DateFormatUtil.isSameDayAsToday((currentHomeItem.timeStamp * 1000L)) && showDateHeader) {
				if (position == 0) {
					holder.dateLayout.setVisibility(View.VISIBLE);
					holder.dateText.setText(DateFormatUtil.formatDate(new Date(currentHomeItem.timeStamp * 1000L)));
				} else {
					// The previous item is cast to a home item, so outside edit mode the list must
					// hold only HomeListItemEntity objects, or this cast throws.
					HomeListItemEntity preItem = (HomeListItemEntity) items.get(position - 1);
					if (!DateFormatUtil.isSameDay((currentHomeItem.timeStamp * 1000L), (preItem.timeStamp * 1000L))) {
						holder.dateLayout.setVisibility(View.VISIBLE);
						holder.dateText.setText(DateFormatUtil.formatDate(new Date(currentHomeItem.timeStamp * 1000L)));
					} else {
						holder.dateLayout.setVisibility(View.GONE);
					}
				}
			} else {
				holder.dateLayout.setVisibility(View.GONE);
			}

			// offline == 1 shows the offline badge. Visibility is set both ways because the row
			// may be a reused one.
			if (currentHomeItem.offline == 1) {
				holder.offlineIcon.setVisibility(View.VISIBLE);
			} else {
				holder.offlineIcon.setVisibility(View.GONE);
			}
			// In the single-column layout, an item whose infoClass equals INFO_NEW uses the new
			// mixed section. Every other item, including one with an empty infoClass, uses the
			// older section.
			if (layoutType == 1) {
				// 新图文数据
				if (!TextUtils.isEmpty(currentHomeItem.infoClass) && currentHomeItem.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
					holder.homeOldView.setVisibility(View.GONE);
					holder.homeNewView.setVisibility(View.VISIBLE);

					bindMix(holder, currentHomeItem);

					// A dressingId of 0 hides the try-on entry. Any other value shows it and binds
					// a tap that opens DressingTakePhotoActivity with the item's id, type,
					// download url and download size.
					if (currentHomeItem.dressingId == 0) {
						holder.newShiyiView.setVisibility(View.GONE);
					} else {
						holder.newShiyiView.setVisibility(View.VISIBLE);
						// The item is stored on the view and read back when tapped, so a reused
						// row acts on the item bound to it most recently.
						holder.newShiyiView.setTag(currentHomeItem);
						holder.newShiyiView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HomeListItemEntity tag = (HomeListItemEntity) v.getTag();
								Intent mIntent = new Intent();
								mIntent.setClass(context, DressingTakePhotoActivity.class);
								mIntent.putExtra("dressing_id", tag.dressingId);
								mIntent.putExtra("type", tag.type);
								mIntent.putExtra("KEY_DOWN_LOAD_URL", tag.downloadUrl);
								mIntent.putExtra("KEY_DOWN_LOAD_SIZE", tag.downloadSize);
								context.startActivity(mIntent);
							}
						});
					}
					// Share and collection handlers read their item from these tags, so the tags
					// must be set before any tap can arrive.
					holder.newShareView.setTag(currentHomeItem);
					holder.newCollectionView.setTag(currentHomeItem);
					holder.newShareView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity entity = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onShareClick(entity);
							}
						}
					});
					holder.newCollectionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity entity = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								// The row's collection icon and text views are passed along with
								// the item.
								listener.onCollectionClick(entity, holder.newCollectionIcon, holder.newCollectionText);
							}
						}
					});
				}
				// 原数据
				else {
					holder.homeOldView.setVisibility(View.VISIBLE);
					holder.homeNewView.setVisibility(View.GONE);

					bindHome(holder, currentHomeItem);

					// The older-style try-on entry passes only the dressing id, while the
					// new-style entry above also passes type and download details.
					if (currentHomeItem.dressingId == 0) {
						holder.shiyiView.setVisibility(View.GONE);
					} else {
						holder.shiyiView.setVisibility(View.VISIBLE);
						holder.shiyiView.setTag(currentHomeItem);
						holder.shiyiView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HomeListItemEntity tag = (HomeListItemEntity) v.getTag();
								Intent mIntent = new Intent();
								mIntent.setClass(context, DressingTakePhotoActivity.class);
								mIntent.putExtra("dressing_id", tag.dressingId);
								context.startActivity(mIntent);
							}
						});
					}
					holder.shareView.setTag(currentHomeItem);
					holder.collectionView.setTag(currentHomeItem);
					holder.shareView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity tag = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onShareClick(tag);
							}
						}
					});
					holder.collectionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity tag = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onCollectionClick(tag, holder.collectionIcon, holder.collectionText);
							}
						}
					});
				}
			} else {
				// 新图文数据
				if (!TextUtils.isEmpty(currentHomeItem.infoClass) && currentHomeItem.infoClass.equals(HomeListItemEntity.INFO_NEW)) {
					// In the grid, all three sections share the row, so each branch shows one
					// section and hides the other two.
					holder.homeOldView.setVisibility(View.GONE);
					holder.homeNewView.setVisibility(View.VISIBLE);
					holder.activityView.setVisibility(View.GONE);
					bindMix(holder, currentHomeItem);
					holder.newShareView.setTag(currentHomeItem);
					holder.newCollectionView.setTag(currentHomeItem);
					holder.newShareView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity entity = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onShareClick(entity);
							}
						}
					});
					holder.newCollectionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity entity = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onCollectionClick(entity, holder.newCollectionIcon, holder.newCollectionText);
							}
						}
					});
				}
				// 活动Item
				else if (!TextUtils.isEmpty(currentHomeItem.infoClass) && currentHomeItem.infoClass.equals(HomeListItemEntity.INFO_ACTIVITY)) {
					// Promotion items show only the promotion section, filled by bindActivity. No
					// share or collection handlers are attached for them.
					holder.homeOldView.setVisibility(View.GONE);
					holder.homeNewView.setVisibility(View.GONE);
					holder.activityView.setVisibility(View.VISIBLE);
					bindActivity(holder, currentHomeItem);
				} else {

					// Any other infoClass, or none at all, falls back to the older-style section.
					holder.homeOldView.setVisibility(View.VISIBLE);
					holder.homeNewView.setVisibility(View.GONE);
					holder.activityView.setVisibility(View.GONE);

					bindHome(holder, currentHomeItem);
					holder.shareView.setTag(currentHomeItem);
					holder.collectionView.setTag(currentHomeItem);
					holder.shareView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity tag = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onShareClick(tag);
							}
						}
					});
					holder.collectionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomeListItemEntity tag = (HomeListItemEntity) v.getTag();
							if (listener != null) {
								listener.onCollectionClick(tag, holder.collectionIcon, holder.collectionText);
							}
						}
					});
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Sets the image height so the picture keeps its aspect ratio at the column width: height =
	 * picHeight × available width ÷ picWidth. In the single column, the available width is the
	 * screen width less 40 × density; 1080 px at density 3 gives 960, so a 600-wide, 400-high
	 * picture gets 640 px. In the grid, three dpToPx(10) gaps are subtracted and the rest is
	 * halved; with 30 px gaps that is (1080 − 90) / 2 = 495, giving 330 px. picWidth must be
	 * non-zero, and callers check both dimensions first.
	 */
	public void resizeHomeImage(ImageView image, HomeListItemEntity cacheItem) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
		if (layoutType == 1) {
			params.height = DensityUtils.roundToInt((cacheItem.picHeight * (DailyNew.displayMetrics.widthPixels - 40 * DailyNew.density)) / cacheItem.picWidth);
		} else {
			params.height = DensityUtils.roundToInt(cacheItem.picHeight * ((DailyNew.displayMetrics.widthPixels - ScreenUtils.dpToPx(10.0F) * 3) / 2.0f) / cacheItem.picWidth);
		}
	}

	/**
	 * Used when the item's picture size is unknown. Once the final image is set, its decoded width
	 * and height go through the same formula as resizeHomeImage, and the params are set again so
	 * the view lays out at the new height. Results that are not an ImageInfo are ignored.
	 */
	private void loadImage(final SimpleDraweeView image, String uri) {
		ImageLoader.bindController(uri, image, new BaseControllerListener() {
			@Override
			public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
				if (!(imageInfo instanceof ImageInfo)) {
					return;
				}
				ImageInfo info = (ImageInfo) imageInfo;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
				if (layoutType == 1) {
					layoutParams.height = DensityUtils.roundToInt((info.getHeight() * (ScreenUtils.getScreenWidth() - 40 * DailyNew.density)) / info.getWidth());

				} else {
					layoutParams.height = DensityUtils.roundToInt((info.getHeight() * ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(10) * 3) / 2.0f)) / info
							.getWidth());
				}
				image.setLayoutParams(layoutParams);

			}
		});
	}

	/**
	 * Fills the older-style section. The picture comes from url and is sized before loading when
	 * both dimensions are known, or after loading otherwise. It also sets the title and the price
	 * prefixed with ￥.
	 */
	private void bindHome(TimelineViewHolder holder, HomeListItemEntity item) {
		if (item.picWidth != 0 && item.picHeight != 0) {
			resizeHomeImage(holder.image, item);
			ImageLoader.loadImage(holder.image, item.url);
		} else {
			loadImage(holder.image, item.url);
		}
		holder.titleText.setText(item.title);
		holder.priceText.setText("￥" + item.price);
	}

	/**
	 * Same sizing as resizeHomeImage, using the fitting-room item's imgWidth and imgHeight.
	 * imgWidth must be non-zero.
	 */
	public void resizeShiyiImage(ImageView image, ShiyiListItemEntity cacheItem) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
		if (layoutType == 1) {
			params.height = DensityUtils.roundToInt((cacheItem.imgHeight * (DailyNew.displayMetrics.widthPixels - 40 * DailyNew.density)) / cacheItem.imgWidth);
		} else {
			params.height = DensityUtils.roundToInt(cacheItem.imgHeight * ((DailyNew.displayMetrics.widthPixels - ScreenUtils.dpToPx(10.0F) * 3) / 2.0f) / cacheItem.imgWidth);
		}
	}

	/**
	 * Fitting-room rows reuse the older-style image and title but hide the price, share and
	 * collection controls. The try-on entry exists only in single-column rows, which is why it has
	 * a layout guard.
	 */
	private void bindShiyi(TimelineViewHolder holder, ShiyiListItemEntity item) {
		if (item.imgHeight != 0 && item.imgWidth != 0) {
			resizeShiyiImage(holder.image, item);
			ImageLoader.loadImage(holder.image, item.imgUrl);
		} else {
			loadImage(holder.image, item.imgUrl);
		}
		holder.titleText.setText("" + item.title);
		holder.titleText.setVisibility(View.VISIBLE);
		holder.priceText.setVisibility(View.GONE);
		holder.collectionView.setVisibility(View.GONE);
		holder.shareView.setVisibility(View.GONE);
		if (layoutType == 1) {
			holder.shiyiView.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the grid promotion section with the current price, the original price struck through,
	 * and the discount followed by 折. The strike-through is applied through the text view's paint
	 * flags.
	 */
	private void bindActivity(TimelineViewHolder holder, HomeListItemEntity item) {
		if (item.picWidth != 0 && item.picHeight != 0) {
			resizeHomeImage(holder.activityImage, item);
			ImageLoader.loadImage(holder.activityImage, item.url);
		} else {
			loadImage(holder.activityImage, item.url);
		}
		holder.activityPriceText.setText("￥" + item.price);
		holder.activityCollectionIcon.setText("原价:￥" + item.originalPrice);
		TextPaint paint = holder.activityCollectionIcon.getPaint();
		paint.setFlags(TextPaint.STRIKE_THRU_TEXT_FLAG);
		holder.activityCollectionText.setText(item.discount + "折");
	}

	/**
	 * Fills the new mixed section. The picture is loaded from imgUrl and sized from picWidth and
	 * picHeight. The type header is always hidden. The title shows only when showTitle is 1, the
	 * share button only when showShareBtn is 1, and the description only when it is non-empty.
	 */
	private void bindMix(TimelineViewHolder holder, HomeListItemEntity item) {

		if (item.picWidth != 0 && item.picHeight != 0) {
			resizeHomeImage(holder.newImage, item);
			ImageLoader.loadImage(holder.newImage, item.imgUrl);
		} else {
			loadImage(holder.newImage, item.imgUrl);
		}
		holder.typeLayout.setVisibility(View.GONE);
		if (item.showTitle == 1) {
			holder.newTitle.setVisibility(View.VISIBLE);
			holder.newTitle.setText(item.title);
		} else {
			holder.newTitle.setVisibility(View.GONE);
		}
		if (item.showShareBtn == 1) {
			holder.newShareView.setVisibility(View.VISIBLE);
		} else {
			holder.newShareView.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(item.description)) {
			holder.newDescription.setVisibility(View.GONE);
		} else {
			holder.newDescription.setVisibility(View.VISIBLE);
			holder.newDescription.setText(item.description);
		}
	}

	/**
	 * Caches a row's child views for both layouts. Fields looked up for only one layoutType stay
	 * null in rows of the other.
	 */
	private static class TimelineViewHolder {
		public LinearLayout shareView;
		public SimpleDraweeView image;
		public TextView priceText;
		public LinearLayout collectionView;
		public ImageView offlineIcon;
		public RelativeLayout dateLayout;
		public TextView dateText;
		public TextView titleText;
		public ImageView collectionIcon;
		public TextView collectionText;

		public LinearLayout newShareView;
		public LinearLayout newCollectionView;
		public LinearLayout typeLayout;
		public TextView newTypeName;
		public TextView newIssue;
		public ProgressBar newImageLoading;
		public SimpleDraweeView newImage;
		public TextView newTitle;
		public TextView newDescription;
		public ImageView newCollectionIcon;
		public TextView newCollectionText;

		public LinearLayout homeOldView;// 之前类型
		public LinearLayout homeNewView;// 新类型

		public ViewGroup overlayLayout;// 试衣遮挡层
		public LinearLayout shiyiView;
		public LinearLayout newShiyiView;
		public NativeAdView nativeAdView;

		public LinearLayout activityView;
		public SimpleDraweeView activityImage;
		public ProgressBar activityImageLoading;
		public LinearLayout activityCollectionView;
		public TextView activityCollectionIcon;
		public TextView activityCollectionText;
		public TextView activityPriceText;
	}

	/**
	 * May be null. Each tap handler checks it before calling.
	 */
	private ItemActionListener listener;

	/**
	 * Callbacks for taps on a home item's collection and share buttons. The collection callback
	 * also receives that row's icon and text views.
	 */
	public interface ItemActionListener {
		public void onCollectionClick(HomeListItemEntity item, ImageView icon, TextView text);

		public void onShareClick(HomeListItemEntity item);
	}
}
