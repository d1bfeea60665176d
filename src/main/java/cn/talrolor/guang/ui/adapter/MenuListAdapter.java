/*
 * Shows menu entries as half-screen-wide tiles and opens the screen each entry describes when
 * tapped. getItemViewType picks a row kind from the isPicking flag, the entry's openType and
 * whether the entry is an ad. createItemView inflates the matching layout, initItemView or
 * prepareRecycledView point the shared holder field at the row's views, and bindItem fills them.
 * bindItem also stores the red-dot id and view on the row root, which openEntity reads back after
 * a tap to clear the dot. openEntity builds one Intent by branching on openType, adds common
 * extras, records click stats and starts the activity.
 */
package cn.talrolor.guang.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.RedDotManager;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.cosplay.ARGuideActivity;
import cn.j.guang.ui.activity.cosplay.ARListActivity;
import cn.j.guang.ui.activity.cosplay.DressingChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.DressingThemeActivity;
import cn.j.guang.ui.activity.cosplay.MMCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicHomeActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumGuideActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumHomeActivity;
import cn.j.guang.ui.activity.cosplay.TikTokListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.post.SelectVideoActivity;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.presenter.my.EnergyPresenter;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuListAdapter extends BaseListAdapter<MenuDetailEntity> {

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_NATIVE_AD = 1;
	private static final int TYPE_NORMAL_PIKCER = 2;
	/**
	 * The type values 0, 1, 2 and 4 must each be below getViewTypeCount, which is why that method
	 * returns 5.
	 */
	private static final int TYPE_VIDEO_LOCAL = 4;
	/**
	 * Picking mode changes both the row layouts and what a tap opens.
	 */
	private boolean isPicking = false;

	/**
	 * Set while an ARGuideActivity launch is pending; the handler clears it 3500 ms later.
	 */
	private boolean clickLocked = false;
	private boolean showClickLog;
	private DressingMenuEntity.MagicGoupInfo magicGroupInfo;
	private ActionFrom actionFrom = ActionFrom.Dressing;
	private Handler handler = new Handler();
	private MenuViewHolder holder;
	private RelativeLayout.LayoutParams itemLayoutParams;
	private RelativeLayout.LayoutParams coverLayoutParams;   
	private int itemWidth = (int) (ScreenUtils.getScreenWidth() / 2f);
	/**
	 * Tiles are half the screen wide and width / 0.8273 high, so a 1080 px screen gives 540 × 652
	 * px.
	 */
	private int itemHeight = (int) (itemWidth / 0.8273148148148147);
	

	public MenuListAdapter(Context context, List<MenuDetailEntity> list, boolean showClickLog) {
		super(context, list);
		
		// Normal rows and ad rows get separate params objects of the same size.
		itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
		coverLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
		this.showClickLog = showClickLog;
	}

	public void setMagicGroupInfo(DressingMenuEntity.MagicGoupInfo magicGroupInfo) {
		this.magicGroupInfo = magicGroupInfo;
	}

	@Override
	public int getItemViewType(int position) {
		
		if (isPicking) {
			// In picking mode only VideoLocalChoose entries get their own layout; every other
			// entry uses the picker layout.
			if ("VideoLocalChoose".equals(getItem(position).openType)) {
				return TYPE_VIDEO_LOCAL;
			}
			return TYPE_NORMAL_PIKCER;
		} else {
			if (getItem(position).nativeType == MenuDetailEntity.ITEM_TYPE_AD) {
				return TYPE_NATIVE_AD;
			}
			return TYPE_NORMAL;
		}
	}




	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	protected View createItemView(LayoutInflater inflater, int type) {
		if (type == TYPE_NATIVE_AD) {
			return inflater.inflate(R.layout.fittingroom_ad_item, null);
		} else if (type == TYPE_NORMAL_PIKCER) {
			return inflater.inflate(R.layout.adapter_shiyi_grid_item_type_gif, null);
		} else if (type == TYPE_VIDEO_LOCAL) {
			return inflater.inflate(R.layout.adapter_shiyi_grid_item_videolocal, null);
		} else {
			return inflater.inflate(R.layout.adapter_cos_collection_item, null);
		}
	}

	@Override
	protected void initItemView(View view, int type) {
		holder = new MenuViewHolder();
		// Ad rows fill only the ad fields and normal rows only the others, so bindItem must read
		// the fields that match the type; leftCorner exists only on picker rows.
		if (type == TYPE_NATIVE_AD) {
			holder.adImage = (SimpleDraweeView) view.findViewById(R.id.fittingroom_ad_item_image);
			holder.gdtTag = (ImageView) view.findViewById(R.id.fittingroom_ad_item_gdt_tag);
			holder.adTitle = (TextView) view.findViewById(R.id.fittingroom_ad_item_title);
			holder.adRoot = (RelativeLayout) view.findViewById(R.id.fittingroom_ad_item_root);
		} else {
			holder.root = (RelativeLayout) view.findViewById(R.id.adapter_shiyi_grid_item_layoutall);
			holder.cover = (SimpleDraweeView) view.findViewById(R.id.adapter_shiyi_grid_item_img);
			holder.title = (TextView) view.findViewById(R.id.adapter_shiyi_grid_item_text);
			holder.redCorner = (TextView) view.findViewById(R.id.adapter_shiyi_grid_item_redcorner);
			if (type == TYPE_NORMAL_PIKCER) {
				holder.leftCorner = (SimpleDraweeView) view.findViewById(R.id.adapter_shiyi_grid_item_leftcorner);
			}
		}
		view.setTag(holder);
	}

	@Override
	protected void prepareRecycledView(View view) {
		holder = (MenuViewHolder) view.getTag();
	}

	@Override
	protected void bindItem(final MenuDetailEntity entity, int position, int type) {
		if (type == TYPE_NATIVE_AD) {
			// With no ad model the row is left as inflated or recycled, with no listener set.
			if (entity.getNativeAd() == null) {
				return;
			}
			final NativeAdModel nativeAd = entity.getNativeAd();
			holder.adRoot.setLayoutParams(coverLayoutParams);
			holder.adTitle.setText(nativeAd.getTitle());
			// An empty URL list loads an empty string.
			String imgUrl = ListUtils.isEmpty(nativeAd.getImgUrls())?"":nativeAd.getImgUrls().get(0);
			ImageLoader.loadImage(holder.adImage, imgUrl);
			if ("gdt".equals(nativeAd.getType())) {
				holder.gdtTag.setVisibility(View.VISIBLE);
			} else {
				holder.gdtTag.setVisibility(View.GONE);
			}
			// isExposed and setExposed make the exposure report happen once per entity, even
			// though rows rebind as the list scrolls.
			if (!entity.isExposed()) {
				nativeAd.onExpose(holder.adRoot);
			}
			entity.setExposed();
			holder.adRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nativeAd.onClick(v, new AdClickHandler());
				}
			});
		} else {
			holder.root.setLayoutParams(itemLayoutParams);
			if (TextUtils.isEmpty(entity.title)) {
				// A blank title is stored back into the entity as a single space, so after the
				// first bind the empty-title check in openEntity no longer stops a click on it.
				entity.title = " ";
			}

			if (!TextUtils.isEmpty(entity.title)) {

				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(entity.title);

				// adStatus 1 leaves 30 dp to the left of the title; the same flag makes openEntity
				// request energy after the click.
				if (entity.adStatus == 1) {
					holder.title.setPadding(ScreenUtils.dpToPx(30), 0, 0, 0);
				} else {
					holder.title.setPadding(0, 0, 0, 0);
				}

				if (type == TYPE_NORMAL_PIKCER) { // gif
					ImageLoader.loadImageWithController(holder.cover, entity.gifUrl, true);

					holder.leftCorner.setVisibility(entity.isHeji() ? View.VISIBLE : View.GONE);

				} else {
					// ArCamera entries load their main image through the controller call; other
					// non-picker rows load it plainly only for TYPE_NORMAL, so video-local rows
					// keep the layout's own image.
					if ("ArCamera".equals(getItem(position).openType)) {
						ImageLoader.loadImageWithController(holder.cover, entity.mainImgUrl, true);
					} else if (type == TYPE_NORMAL) {
						ImageLoader.loadImage(holder.cover, entity.mainImgUrl);
					}
				
				}
			} else {

				holder.title.setVisibility(View.GONE);
				holder.cover.setImageResource(R.drawable.ic_tabshiyi_more);
			}

			// The id joins the fixed prefix with itemId, so itemId 12 gives "Dressing|12".
			String redCornerId = "Dressing|" + entity.itemId;
			if (RedDotManager.containsTag(redCornerId)) {
				holder.redCorner.setVisibility(View.VISIBLE);
			} else {
				holder.redCorner.setVisibility(View.GONE);
			}

			// 红点组装
			List<Object> redCornerpair = new ArrayList<Object>();
			// openEntity reads index 0 as the String id and index 1 as the TextView, so this order
			// must stay.
			redCornerpair.add(redCornerId);
			redCornerpair.add(holder.redCorner);
			holder.root.setTag(redCornerpair);

			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEntity(v, entity);
				}

			});
		}

	}

	/**
	 * Returns early for an empty title, a VideoLocalChoose pick, a locked click or a failed
	 * VideoFace put; every other path reaches the common extras, stats and start at the end.
	 */
	private void openEntity(View v, MenuDetailEntity entity) {

		if (TextUtils.isEmpty(entity.title)) {
			return;
		}

		Intent intent = new Intent();

		if (isPicking) {
			
			if ("VideoLocalChoose".equals(entity.openType)) { // 本地视频
				intent.setClass(getContext(), SelectVideoActivity.class);
				intent.putExtra("istochooseractivity", 1);
				intent.putExtra("notimelimit", true); 
				((Activity) getContext()).startActivityForResult(intent, 5001);
				return;
			}

			if (entity.isHeji()) {
				intent.setClass(getContext(), ARListActivity.class);
				intent.putExtra("KEY_TITLE", entity.title);
				intent.putExtra("KEY_PARENT_ID", entity.getParentId());
			} else {
				// A second tap within 3500 ms of launching ARGuideActivity does nothing.
				if (clickLocked) {
					return;
				}
				
				clickLocked = true;

				intent.setClass(getContext(), ARGuideActivity.class);
				intent.putExtra("videoUrl", entity.videoUrl);
				intent.putExtra("bean", entity);
				intent.putExtra("gameInfo", magicGroupInfo);
				HashMap<String,String> hashMap = new HashMap<String,String>(); 
	                hashMap.put("action", "click");
	                hashMap.put("typeId", "dressing_camera");
	                hashMap.put("subTypeId", "theme");
	                hashMap.put("itemId", entity.itemId);
	                hashMap.put("from", "dressing");
	           StatsRecorder.recordStatsMap(getContext(), hashMap);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						clickLocked = false;
					}
				}, 3500);

			}

		} else {
			if (entity.dreType == 1) {

				intent.setClass(getContext(), DressingChangeFaceActivity.class);
				intent.putExtra("bean", entity);

			} else {
				// Schema builds a new ACTION_VIEW Intent from entity.url; if no activity handles
				// it, the catch around startActivity below swallows the error.
				if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Schema")) {
					String schema = entity.url;
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
					intent.putExtra("gameInfo", magicGroupInfo);
					intent.putExtra("request_from", "dressing");
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Webview")) {
					intent.setClass(getContext(), WebViewActivity.class);
					if (entity != null) {
						intent.putExtra("tb",
								MineNavigator.getInstance().buildWebViewBundle(
										11, entity.title, entity.url,
										entity.canShare, ShareInfoEntity.convertMenuDetailEntity(entity,
												entity.infoClass, ActionFrom.My)));
					}

				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Change")) {
					intent.setClass(getContext(), MagicHomeActivity.class);
					intent.putExtra("itemId", entity.itemId);
					intent.putExtra("shareUrl", entity.shareUrl);
					intent.putExtra("shareTitle", entity.shareTitle);
					intent.putExtra("shareDesc", entity.shareDescription);
					intent.putExtra("shareFlags", entity.shareFlags);
					// The gameInfo passed here is computed from the adapter's magicGroupInfo and
					// the entry's group.
					DressingMenuEntity.MagicGoupInfo magicGoupInfo = DressingMenuEntity.MagicGoupInfo.getMagicGroupInfo(magicGroupInfo,
							entity.group);
					intent.putExtra("gameInfo", magicGoupInfo);
				} else if (!TextUtils.isEmpty(entity.openType)
						&& (entity.openType.equals("Album") || entity.openType.equals("VideoChange"))) {
					// Album and VideoChange entries go to the guide when preUrl is set and to the
					// album home otherwise, with the same extras.
					if (TextUtils.isEmpty(entity.preUrl)) { 
						
						intent.setClass(getContext(), MakeAlbumHomeActivity.class);
						
					} else {
						intent.setClass(getContext(), MakeAlbumGuideActivity.class);
					}
					intent.putExtra("itemId", entity.itemId);
					intent.putExtra("lead", entity.lead);
					intent.putExtra("preUrl", entity.preUrl);
					intent.putExtra("imageCount", entity.imageCount);
					intent.putExtra("albumUrl", entity.albumUrl);
					intent.putExtra("otype", entity.openType);
					intent.putExtra("uploadThird", entity.uploadThird);	
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("ArCamera")) {
					intent.setClass(getContext(), ARListActivity.class);
					intent.putExtra("KEY_PARENT_ID", entity.getParentId());

				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("MengCamera")) {
					intent.setClass(getContext(), MMCameraActivity.class);
					intent.putExtra("bean", entity);
					if (entity.gameInfo != null) {
						// Copies groupId into gameInfo.id on the entity itself before it is sent.
						entity.gameInfo.id = entity.gameInfo.groupId;
						intent.putExtra("gameInfo", entity.gameInfo);
					}

				// This click record is sent only for MengCamera entries, on top of the common
				// record below.
				HashMap<String,String> hashMap = new HashMap<String,String>();
				hashMap.put("action", "click");
				hashMap.put("typeId", "dressing_m_camera");
				hashMap.put("subTypeId", "theme");
				hashMap.put("itemId", entity.itemId);
				hashMap.put("from", "dressing");

				StatsRecorder.recordStatsMap(getContext(), hashMap);
					// 打点
				} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("DynamicPaster")) {
					intent.setClass(getContext(), TikTokListActivity.class);
					// Makes sure entity.group exists, then sets its id from gameInfo.groupId, or
					// to the fixed 38765 when gameInfo is null, before the entity is sent.
					if (entity.group == null) {
                        entity.group = new GroupEntity();
                    }
                    if (entity.gameInfo == null) {
                        entity.group.id = 38765L;
                    } else {
                        entity.group.id = entity.gameInfo.groupId;
                    }
					intent.putExtra("bean", entity);
				} else {
					// Every remaining openType lands on DressingThemeActivity; MengDressing and
					// VideoFace entries also carry the entity.
					if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("MengDressing")) {
						intent.putExtra("bean", entity);
						if (entity.gameInfo != null) {
							entity.gameInfo.id = entity.gameInfo.groupId;
							intent.putExtra("gameInfo", entity.gameInfo);
						}
					} else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("VideoFace")) {
						try {
							intent.putExtra("bean", entity);
						} catch (ClassCastException e) {
							// On a ClassCastException the array-map cache is cleared and the put
							// is retried once; any other exception abandons the click without
							// stats.
							KeyboardUtils.clearArrayMapCache();
							intent.putExtra("bean", entity);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
					intent.setClass(getContext(), DressingThemeActivity.class);
					intent.putExtra("menu_id", entity.itemId);
					intent.putExtra("title_name", entity.title);
					intent.putExtra("columns", entity.column);
					intent.putExtra("locktype", entity.lockType);
				}
			}
		}

		// These share extras and the click stats below apply to every branch that reaches this
		// point.
		intent.putExtra("imgShareTitle", entity.imgShareTitle);
		intent.putExtra("imgShareDefaultText", entity.imgShareDefaultText);

		StatsRecorder.sendClick(entity.typeId, entity.itemId, actionFrom);
		if (showClickLog) {
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("type", entity.itemId);
			EventReporter.reportEventWithParams(getContext(), "dressing_click2", maps);
		}

		// Picking mode starts the activity for result with request code 100; otherwise a launch
		// failure is only printed.
		if (isPicking) {
			((Activity) getContext()).startActivityForResult(intent, 100);
		} else {
			try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		// Relies on v being the row root whose tag bindItem set; the dot is cleared both in
		// RedDotManager and on screen.
		List<Object> redCornerpair = (List<Object>) v.getTag();
		String redCornerId = (String) redCornerpair.get(0);
		TextView redCorner = (TextView) redCornerpair.get(1);
		if (RedDotManager.containsTag(redCornerId)) {
			RedDotManager.clearTag(redCornerId);
			redCorner.setVisibility(View.GONE);
		}
		
		if (entity.needLogClick) {
			StatsRecorder.recordLogClick(getContext(), entity.sessionData);
		}

		// Entries with adStatus 1 request energy for the area from AdConfig.Area.dreMenuIndex and
		// the self channel.
		if (entity.adStatus == 1) {
			EnergyPresenter presenter = new EnergyPresenter();
			int area = AdConfig.Area.dreMenuIndex.getIndex();
			String channel = AdConfig.Channel.self.name();
			presenter.generateEnergy(0, 0L, area, channel);
		}
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions.
		return position;
	}

	/**
	 * One holder class serves both layouts; the fields of the other layout stay null.
	 */
	private static class MenuViewHolder {
		RelativeLayout root;
		SimpleDraweeView cover;
		TextView title;
		TextView redCorner;
		// gif
		SimpleDraweeView leftCorner;

		ImageView gdtTag;
		SimpleDraweeView adImage;
		TextView adTitle;
		RelativeLayout adRoot;
	}
}
