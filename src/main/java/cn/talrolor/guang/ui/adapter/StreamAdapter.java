/*
 * Turns the home stream's HomeListSnsItemEntity rows into list rows. Each row gets one of the
 * ShowTemplate layouts, and its text, images, bottom bar and native ad reference are bound through
 * a shared view holder. getItemViewType picks the template. getView inflates that layout once per
 * new view and caches its children through initViews, then hands off to a per-template binder that
 * usually ends in bindBottom. The host fragment supplies the context and also owns a second item
 * list, which removeItem edits together with the adapter's own copy. Closing a row opens a dislike
 * dialog; the reason chosen removes the row and is sent to the server.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.dialog.dislike.DislikeDialog;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.activity.main.fragment.StreamFragment;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.j.guang.ui.view.group.ListVideoLayout;
import cn.j.guang.ui.view.group.MultiMediaView;
import cn.j.guang.ui.view.group.RecommendGroupView;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.ui.activity.main.StreamFavoritePresenter;
import cn.j.guang.ui.activity.main.handler.DialogRequestHandler;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.ads.CommonNative;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.stream.HomeListSnsEntity;
import cn.j.hers.business.model.stream.HomeListSnsItemEntity;
import cn.j.hers.business.model.stream.StreamFavoriteItem;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StreamAdapter extends BaseAdapter {
	/**
	 * Side length of each square grid cell: screen width minus 50dp of padding and gaps, split
	 * three ways. For example, on a 1080px screen where 50dp converts to 150px, this gives (1080 -
	 * 150) / 3 = 310px.
	 */
	private int threeImgSize = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0F)) / 3.0);
	/**
	 * Width of the single image in OnlyOneImg rows: screen width minus 20dp. On a 1080px screen
	 * where 20dp is 60px, this is 1020px. Image heights are scaled from this width.
	 */
	private int fullImgWidth = (int) (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0F));

	/**
	 * Host fragment. The removal, dislike and recommend-click paths cast it to StreamFragment, so
	 * those paths expect that subclass.
	 */
	private BaseFragment fragment;
	/**
	 * The recommend row bound most recently by bindRecommend. It changes whenever a recycled
	 * recommend row is rebound.
	 */
	private RecommendGroupView recommendView;
	private Context context;
	private Resources resources;
	/**
	 * Receives recommend "change" clicks. It stays null until setClickListener is called, and
	 * while it is null those clicks do nothing.
	 */
	private StreamFavoritePresenter clickListener;
	/**
	 * The adapter's own copy of the rows. setItems refills this list instead of replacing the
	 * reference, so the fragment's list is a separate object that removeItem must update as well.
	 */
	private ArrayList<HomeListSnsItemEntity> items = new ArrayList<HomeListSnsItemEntity>();
	/**
	 * Reasons offered in the dislike dialog. This stays null until the first non-null call to
	 * setDislikeReasons.
	 */
	private List<HomeListSnsEntity.DislikeReason> dislikeReasons;

	@Override
	public Object getItem(int position) {
		// Delegates to getEntity, so positions past the end give null.
		return getEntity(position);
	}

	/**
	 * Reads the activity from the fragment right away, so the fragment must already be attached.
	 * The context and resources stay fixed for the adapter's lifetime.
	 */
	public StreamAdapter(BaseFragment fragment) {
		this.fragment = fragment;
		context = fragment.getActivity();
		resources = context.getResources();
	}

	/**
	 * Cached child views for one row. A single class serves every template, so fields whose ids
	 * are missing from the inflated layout stay null. Recommend rows set only recommendView, and
	 * history rows set nothing.
	 */
	private static class StreamItemHolder {
		SimpleDraweeView avatarImg;
		LinkDraweeTextView noImgTopicContent;
		LinkDraweeTextView noImgPostContent;

		RelativeLayout threeImgsLayout;
		LinkDraweeTextView threeImgsContent;
		LinearLayout threeImgsRow1;
		LinearLayout threeImgsRow2;
		LinearLayout threeImgsRow3;
		SimpleDraweeView gridImg1;
		SimpleDraweeView gridImg2;
		SimpleDraweeView gridImg3;
		SimpleDraweeView gridImg4;
		SimpleDraweeView gridImg5;
		SimpleDraweeView gridImg6;
		SimpleDraweeView gridImg7;
		SimpleDraweeView gridImg8;
		SimpleDraweeView gridImg9;

		RelativeLayout oneImgContentLayout;
		LinkDraweeTextView oneImgContent;
		SimpleDraweeView oneImg;
		MultiMediaView multiMediaView;
		ListVideoLayout videoLayout;
		RelativeLayout topicContentLayout;
		LinkDraweeTextView topicTitle;
		LinkDraweeTextView topicContent;
		RelativeLayout bottomLayout;
		LinearLayout bottomLeftLayout;
		SimpleDraweeView bottomGroupIcon;
		SimpleDraweeView bottomUserIcon;
		TextView bottomName;
		TextView bottomFollow;
		ImageView bottomClose;

		LinearLayout bottomAdLayout;
		SimpleDraweeView bottomAdIcon;
		TextView bottomAdName;
		RecommendGroupView recommendView;
		NativeAdView nativeAdView;
		ViewGroup itemLayout;

	}

	public void setClickListener(StreamFavoritePresenter clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Copies the references into items, so adding to or removing from the caller's list later has
	 * no effect until setItems is called again. The argument must not be null, because addAll
	 * would throw.
	 */
	public void setItems(ArrayList<HomeListSnsItemEntity> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public List<HomeListSnsEntity.DislikeReason> getDislikeReasons() {
		return dislikeReasons;
	}

	/**
	 * A null argument leaves the current reasons in place, while an empty list clears them. The
	 * same stored list is reused across calls, so a list returned earlier by getDislikeReasons
	 * reflects later changes.
	 */
	public void setDislikeReasons(List<HomeListSnsEntity.DislikeReason> dislikeReasons) {
		if (dislikeReasons == null) {
			return;
		}
		if (this.dislikeReasons == null) {
			this.dislikeReasons = new ArrayList<HomeListSnsEntity.DislikeReason>();
		}

		this.dislikeReasons.clear();
		if (dislikeReasons.size() > 0) {
			this.dislikeReasons.addAll(dislikeReasons);
		}
	}

	/**
	 * Removes the first row with this itemId from the adapter's list and then from the fragment's
	 * list, searching each list separately. If the removed row carried a native ad and the row
	 * before it has none, the ad moves up so it is still shown. This method does not notify the
	 * list, so the caller must call notifyDataSetChanged.
	 */
	private void removeItem(String itemId) {
		if (TextUtils.isEmpty(itemId) || StringFormatUtils.isListEmpty(items)) {
			return;
		}
		boolean getEntity = false;
		int i = 0;

		// 将被删除的item的native ad转移到上一个item中
		HomeListSnsItemEntity item = null;
		// On a match the loop breaks with i at that index and item on that row. Without a match, i
		// ends at items.size() and getEntity stays false.
		for (; i < items.size(); i++) {
			item = items.get(i);
			if (itemId.equals(item.itemId)) {
				getEntity = true;
				break;
			}
		}

		if (getEntity) {
			// After remove(i), index i - 1 is still the row just before the removed one. For
			// example, removing index 3 from five rows leaves that row at index 2.
			items.remove(i);
			// A removed first row has no row above it, so its ad is dropped with it.
			if (i > 0) {
				HomeListSnsItemEntity itemPrev = items.get(i - 1);
				if (item.getNativeAd() != null && itemPrev.getNativeAd() == null) {
					itemPrev.setNativeAd(item.getNativeAd());
				}
			}
		}

		// The fragment's list is fetched on every call. When it is null, only the adapter's list
		// has been changed.
		ArrayList<HomeListSnsItemEntity> orignalItems = ((StreamFragment) fragment).getItems();
		if (orignalItems == null) {
			return;
		}
		// The flag and index are reset so the second search starts fresh. item is reassigned on
		// each step, so after a match it points at the fragment's row.
		getEntity = false;
		i = 0;
		for (; i < orignalItems.size(); i++) {
			item = orignalItems.get(i);
			if (itemId.equals(item.itemId)) {
				getEntity = true;
				break;
			}
		}
		if (getEntity) {
			orignalItems.remove(i);
			if (i > 0) {
				// The index i comes from the fragment's list, so the previous item is read from
				// that same list.
				HomeListSnsItemEntity itemPrev = orignalItems.get(i - 1);
				if (item.getNativeAd() != null && itemPrev.getNativeAd() == null) {
					itemPrev.setNativeAd(item.getNativeAd());
				}
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null at or past the end instead of throwing. A negative position still throws from
	 * ArrayList.get.
	 */
	public HomeListSnsItemEntity getEntity(int position) {
		if (position >= items.size()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	@Override
	public int getViewTypeCount() {
		// One view type per ShowTemplate constant, so every ordinal returned below is in range.
		// ListView recycles rows only among rows of the same template.
		return HomeListSnsItemEntity.ShowTemplate.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// temp is dereferenced directly, so the position must lie inside the list.
		HomeListSnsItemEntity temp = getEntity(position);
		if (!TextUtils.isEmpty(temp.showTemplate)) {
			try {
				// valueOf needs the exact constant name, including case. An unknown name throws
				// IllegalArgumentException, which is caught below and falls through to NoImgPost.
				HomeListSnsItemEntity.ShowTemplate templateType = HomeListSnsItemEntity.ShowTemplate
						.valueOf(temp.showTemplate);
				// OneImg rows are split further: audio is checked first, then video. For example,
				// showTemplate "OneImg" with isVideo() true and isAudio() false yields
				// video.ordinal().
				if (templateType == HomeListSnsItemEntity.ShowTemplate.OneImg) {
					if (temp.isAudio()) {
						return HomeListSnsItemEntity.ShowTemplate.audio.ordinal();
					} else if (temp.isVideo()) {
						return HomeListSnsItemEntity.ShowTemplate.video.ordinal();
					}
				}
				return templateType.ordinal();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			// 处理历史及推荐数据
			if (temp.displayItemStyle == HomeListSnsItemEntity.DISPLAY_TYPE_HISTORY) {
				return HomeListSnsItemEntity.ShowTemplate.history.ordinal();
			} else if (temp.displayItemStyle == HomeListSnsItemEntity.DISPLAY_TYPE_RECMMEND) {
				return HomeListSnsItemEntity.ShowTemplate.recommend.ordinal();
			}
		}
		// Fallback for an unparseable template name, and for an empty one whose display style is
		// neither history nor recommend.
		return HomeListSnsItemEntity.ShowTemplate.NoImgPost.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ShowTemplate.get maps the ordinal back to its constant. The same constant chooses both
		// the layout inflated and the binder below, and ListView only passes back a convertView of
		// the same type, so a holder always matches its binder.
		HomeListSnsItemEntity.ShowTemplate templateType = HomeListSnsItemEntity.ShowTemplate.get(getItemViewType(position));
		StreamItemHolder holder = null;
		// A new view: inflate the template's layout without a parent and fill the holder from it.
		if (convertView == null) {
			holder = new StreamItemHolder();
			switch (templateType) {
			case NoImgPost:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_no_img_post, null);
				initViews(holder, convertView);
				break;
			case NoImgTopic:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_no_img_topic, null);
				initViews(holder, convertView);
				break;
			case OnlyOneImg:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_only_one_img, null);
				initViews(holder, convertView);
				break;
			case OneImg:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_one_img, null);
				initViews(holder, convertView);
				break;
			case ThreeImgs:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_three_img, null);
				initViews(holder, convertView);
				break;
			case NineImgs:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_nine_img, null);
				initViews(holder, convertView);
				break;
			case TitleDescOneImg:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_title_desc_one_img, null);
				initViews(holder, convertView);
				break;
			case TextLargeImg:
				// TextLargeImg reuses the one-image layout. Its non-ad rows bind through
				// bindImgTextItem, the same as OneImg.
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_one_img, null);
				initViews(holder, convertView);
				break;
			case audio:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_audio, null);
				initViews(holder, convertView);
				break;
			case video:
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_item_video, null);
				initViews(holder, convertView);
				break;
			case recommend:
				// Recommend rows are built in code rather than inflated, and the holder keeps only
				// that view.
				holder.recommendView = createRecommendView();
				convertView = holder.recommendView;
				break;
			case history:
				// History rows need no child lookups. They only get a click listener during
				// binding.
				convertView = LayoutInflater.from(context).inflate(R.layout.stream_history_item, null);
				break;
			default:
				break;
			}
			// The holder is stored as the tag so the else branch can recover it when this view is
			// recycled.
			convertView.setTag(holder);
		} else {
			holder = (StreamItemHolder) convertView.getTag();
		}

		HomeListSnsItemEntity entity = items.get(position);
		switch (templateType) {
		case NoImgPost:
			holder.noImgPostContent.setVisibility(View.VISIBLE);
			holder.noImgPostContent.setText(entity.content);
			// Rows already opened are shown grey. The colour is set on every bind because a
			// recycled view keeps the previous row's colour.
			holder.noImgPostContent.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
					.getColor(R.color.common_font_color));
			bindBottom(holder, entity);
			// bindContent replaces the plain text set above with the content plus the post icons.
			bindContent(entity, holder.noImgPostContent);
			holder.nativeAdView.bindNativeAdRef(entity, 0);
			break;
		case NoImgTopic:
			holder.noImgTopicContent.setVisibility(View.VISIBLE);
			holder.noImgTopicContent.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
					.getColor(R.color.common_font_color));
			bindBottom(holder, entity);
			// Topic rows without icons get the topic drawable as their icon. This is written into
			// the entity itself, so later binds find a non-empty list and skip this step.
			if (ListUtils.isEmpty(entity.getPostIconUrls())) {
				entity.setPostIconUrls(ListUtils.toList(new String[]{FileUtils.getDrawableUri(R.drawable.ic_item_stream_huati)}));
			}
			bindContent(entity, holder.noImgTopicContent);
			holder.nativeAdView.bindNativeAdRef(entity, 0);
			break;
		case OnlyOneImg:
			holder.avatarImg.setVisibility(View.VISIBLE);
			holder.avatarImg.getLayoutParams().width = fullImgWidth;
			// With no images, nothing is loaded or resized here.
			if (entity.imgs != null && entity.imgs.size() != 0) {
				ImgEntity imgEntity = entity.imgs.get(0);
				if (imgEntity.height != 0 && imgEntity.width != 0) {
					// The height keeps the source aspect ratio. For example, an 800x600 image at
					// 1020px wide gets 1020 * 600 / 800 = 765px. The multiplication runs before
					// the integer division, so rounding happens only once.
					holder.avatarImg.getLayoutParams().height = fullImgWidth * imgEntity.height / imgEntity.width;
					ImageLoader.loadImage(holder.avatarImg, imgEntity.url);
				} else {
					// When the size is unknown, sizing is left to ImageLoader.loadImageScaleWidth,
					// which receives the view's layout params.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.avatarImg.getLayoutParams();
					ImageLoader.loadImageScaleWidth(imgEntity.url, holder.avatarImg, lp);
				}
			}
			bindBottom(holder, entity);
			holder.nativeAdView.bindNativeAdRef(entity, 0);
			break;
		case OneImg:
			this.bindImgTextItem(holder, entity);
			break;
		case ThreeImgs:
			// A brand ad in this template hides the normal content and shows a CommonNative ad
			// instead. An ad of any other type is replaced, while an existing CommonNative is
			// kept, so rebinding does not build a new one.
			if (entity.typeId == HomeListSnsItemEntity.TYPE_ID_BRAND_AD) {
				// 广告流
				if (holder.nativeAdView != null) {
					holder.itemLayout.setVisibility(View.GONE);
					if (entity.getNativeAd() == null || !(entity.getNativeAd() instanceof CommonNative)) {
						entity.setNativeAd(new CommonNative(entity, AdConfig.Area.homescreen, position));
					}
					holder.nativeAdView.bindNativeAdRef(entity, 9);
				}
				// Returns early: ad rows bind nothing else, not even the bottom bar.
				return convertView;
			} else {
				// 图文流
				holder.itemLayout.setVisibility(View.VISIBLE);
				this.bindThreeImgs(holder, entity);
				break;
			}
		case NineImgs:
			bindNineImgs(holder, entity);
			break;
		case TitleDescOneImg:
			holder.topicContentLayout.setVisibility(View.VISIBLE);
			holder.topicTitle.setText(entity.title);
			holder.topicContent.setText(entity.content);
			holder.topicTitle.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
					.getColor(R.color.common_font_color));
			// An empty URL is passed when the item has no images.
			String imgUrl = entity.imgs != null && entity.imgs.size() > 0 ? entity.imgs.get(0).url : "";
			ImageLoader.loadImage(holder.oneImg, imgUrl);
			bindBottom(holder, entity);
			break;
		case TextLargeImg:
			// Same ad handling as the ThreeImgs branch: hide the content, make sure a CommonNative
			// is attached, then return without binding the rest.
			if (entity.typeId == HomeListSnsItemEntity.TYPE_ID_BRAND_AD) {
				// 广告流
				if (holder.nativeAdView != null) {
					holder.itemLayout.setVisibility(View.GONE);
					if (entity.getNativeAd() == null || !(entity.getNativeAd() instanceof CommonNative)) {
						entity.setNativeAd(new CommonNative(entity, AdConfig.Area.homescreen, position));
					}
					holder.nativeAdView.bindNativeAdRef(entity, 9);
				}
				return convertView;
			} else {
				// 图文流
				holder.itemLayout.setVisibility(View.VISIBLE);
				this.bindImgTextItem(holder, entity);
				break;
			}
		case history:
			// A new listener is set on each bind. Tapping reloads the stream through the fragment
			// and reports a stream_refresh event.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.onReload();
					EventReporter.reportEventType(JcnApplication.getAppContext(), "stream_refresh", "stream");
				}
			});
			break;
		case audio:
			holder.oneImgContent.setText(entity.content);
			holder.oneImgContent.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
					.getColor(R.color.common_font_color));
			// MultiMediaView gets the whole entity; text and colour are set on the content view
			// around it.
			holder.multiMediaView.setData(entity);
			bindContent(entity, holder.oneImgContent);
			bindBottom(holder, entity);
			holder.nativeAdView.bindNativeAdRef(entity, 0);
			break;
		case video:
			holder.videoLayout.setVisibility(View.VISIBLE);
			// The video layout takes the content and the icon list itself, so this branch does not
			// call bindContent.
			holder.videoLayout.bindData(entity, entity.content, entity.getPostIconUrls(), 15);
			holder.videoLayout.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
					.getColor(R.color.common_font_color));
			bindBottom(holder, entity);
			holder.nativeAdView.bindNativeAdRef(entity, 0);
			break;
		case recommend:
			this.bindRecommend(holder, entity);
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Looks up every known child id whatever the template. Ids missing from the inflated layout
	 * leave their field null, so each binder only touches fields that its own layout provides.
	 */
	private void initViews(StreamItemHolder holder, View convertView) {
		holder.avatarImg = (SimpleDraweeView) convertView.findViewById(R.id.template_imgOnly_useravaster);
		holder.noImgTopicContent = (LinkDraweeTextView) convertView.findViewById(R.id.template_noimgText_content);
		holder.noImgPostContent = (LinkDraweeTextView) convertView.findViewById(R.id.template_noimgavaster_content);
		holder.oneImgContentLayout = (RelativeLayout) convertView.findViewById(R.id.template_img1_content_layout);
		holder.oneImgContent = (LinkDraweeTextView) convertView.findViewById(R.id.template_img1_content);
		holder.oneImg = (SimpleDraweeView) convertView.findViewById(R.id.template_img1_img1);
		holder.multiMediaView = (MultiMediaView) convertView.findViewById(R.id.multiplayerview);
		holder.threeImgsLayout = (RelativeLayout) convertView.findViewById(R.id.template_img3_layoutall);
		holder.threeImgsContent = (LinkDraweeTextView) convertView.findViewById(R.id.template_img3_content);
		holder.threeImgsRow1 = (LinearLayout) convertView.findViewById(R.id.template_img3_imgall_1);
		holder.threeImgsRow2 = (LinearLayout) convertView.findViewById(R.id.template_img3_imgall_2);
		holder.threeImgsRow3 = (LinearLayout) convertView.findViewById(R.id.template_img3_imgall_3);
		holder.gridImg1 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img1);
		holder.gridImg2 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img2);
		holder.gridImg3 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img3);
		holder.gridImg4 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img4);
		holder.gridImg5 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img5);
		holder.gridImg6 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img6);
		holder.gridImg7 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img7);
		holder.gridImg8 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img8);
		holder.gridImg9 = (SimpleDraweeView) convertView.findViewById(R.id.template_img3_img9);

		holder.topicTitle = (LinkDraweeTextView) convertView.findViewById(R.id.template_huati_title);
		holder.topicContent = (LinkDraweeTextView) convertView.findViewById(R.id.template_huati_content);
		holder.topicContentLayout = (RelativeLayout) convertView.findViewById(R.id.template_huati_content_layout);
		holder.videoLayout = (ListVideoLayout) convertView.findViewById(R.id.layout_list_video);
		holder.bottomLayout = (RelativeLayout) convertView.findViewById(R.id.stream_item_bottom_root);
		holder.bottomLeftLayout = (LinearLayout) convertView.findViewById(R.id.stream_item_bottom_left);
		holder.bottomClose = (ImageView) convertView.findViewById(R.id.stream_item_bottom_close);
		holder.bottomGroupIcon = (SimpleDraweeView) convertView.findViewById(R.id.stream_item_bottom_groupicon);
		holder.bottomUserIcon = (SimpleDraweeView) convertView.findViewById(R.id.stream_item_bottom_usericon);
		holder.bottomName = (TextView) convertView.findViewById(R.id.stream_item_bottom_name);
		holder.bottomFollow = (TextView) convertView.findViewById(R.id.stream_item_bottom_follow);

		holder.bottomAdLayout = (LinearLayout) convertView.findViewById(R.id.stream_item_bottom_adlayout);
		holder.bottomAdIcon = (SimpleDraweeView) convertView.findViewById(R.id.stream_item_bottom_adicon);
		holder.bottomAdName = (TextView) convertView.findViewById(R.id.stream_item_bottom_adname);
		holder.itemLayout = (ViewGroup) convertView.findViewById(R.id.stream_item_layout);
		holder.nativeAdView = (NativeAdView) convertView.findViewById(R.id.gdtadview);
	}

	/**
	 * 判断item是否已被阅读
	 */
	private boolean isRead(HomeListSnsItemEntity entity) {
		// itemId must be a decimal long: Long.parseLong throws NumberFormatException on any other
		// text or on null. Every content binder calls this to choose the text colour.
		return PostDetailDao.getInstance().isCached(Long.parseLong(entity.itemId));
	}

	private void bindImgTextItem(StreamItemHolder holder, HomeListSnsItemEntity entity) {

		// The plain text is set first, then replaced by bindContent further down.
		holder.oneImgContent.setText(entity.content);
		holder.oneImgContent.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
				.getColor(R.color.common_font_color));
		String imgUrl = entity.imgs != null && entity.imgs.size() > 0 ? entity.imgs.get(0).url : "";
		ImageLoader.loadImage(holder.oneImg, imgUrl, "");
		bindContent(entity, holder.oneImgContent);
		bindBottom(holder, entity);
		holder.nativeAdView.bindNativeAdRef(entity, 0);
	}

	/**
	 * Sizes three square cells to threeImgSize and loads up to three images. Unused cells are
	 * INVISIBLE rather than GONE, so the filled cells keep their column positions. Images beyond
	 * the third are not shown, and every cell uses the first image's type.
	 */
	private void bindThreeImgs(StreamItemHolder holder, HomeListSnsItemEntity entity) {
		holder.threeImgsLayout.setVisibility(View.VISIBLE);
		holder.threeImgsRow1.setVisibility(View.VISIBLE);
		holder.threeImgsContent.setText("" + entity.content);
		holder.threeImgsContent.setTextColor(isRead(entity) ? resources.getColor(R.color.grey_txt) : resources
				.getColor(R.color.common_font_color));
		holder.gridImg1.getLayoutParams().height = threeImgSize;
		holder.gridImg1.getLayoutParams().width = threeImgSize;
		holder.gridImg2.getLayoutParams().height = threeImgSize;
		holder.gridImg2.getLayoutParams().width = threeImgSize;
		holder.gridImg3.getLayoutParams().height = threeImgSize;
		holder.gridImg3.getLayoutParams().width = threeImgSize;

		// The image count decides which cells load. For example, two images fill cells 1 and 2 and
		// leave cell 3 invisible, while three or more fill all three cells.
		switch (entity.imgs.size()) {
		case 1:
			ImageLoader.loadImage(holder.gridImg1, entity.imgs.get(0).url, entity.imgs.get(0).type);
			holder.gridImg1.setVisibility(View.VISIBLE);
			holder.gridImg2.setVisibility(View.INVISIBLE);
			holder.gridImg3.setVisibility(View.INVISIBLE);
			break;
		case 2:
			ImageLoader.loadImage(holder.gridImg1, entity.imgs.get(0).url, entity.imgs.get(0).type);
			ImageLoader.loadImage(holder.gridImg2, entity.imgs.get(1).url, entity.imgs.get(0).type);
			holder.gridImg1.setVisibility(View.VISIBLE);
			holder.gridImg2.setVisibility(View.VISIBLE);
			holder.gridImg3.setVisibility(View.INVISIBLE);
			break;
		default:
			holder.gridImg1.setVisibility(View.VISIBLE);
			holder.gridImg2.setVisibility(View.VISIBLE);
			holder.gridImg3.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(holder.gridImg1, entity.imgs.get(0).url, entity.imgs.get(0).type);
			ImageLoader.loadImage(holder.gridImg2, entity.imgs.get(1).url, entity.imgs.get(0).type);
			ImageLoader.loadImage(holder.gridImg3, entity.imgs.get(2).url, entity.imgs.get(0).type);
			break;
		}
		bindBottom(holder, entity);
		bindContent(entity, holder.threeImgsContent);
		holder.nativeAdView.bindNativeAdRef(entity, 0);
	}

	/**
	 * Shows all three grid rows and loads images 0 through 8 into cells 1 through 9, so the entity
	 * must carry at least nine images. Any images past the ninth are ignored.
	 */
	private void bindNineImgs(StreamItemHolder holder, HomeListSnsItemEntity entity) {
		holder.threeImgsLayout.setVisibility(View.VISIBLE);
		holder.threeImgsRow1.setVisibility(View.VISIBLE);
		holder.threeImgsRow2.setVisibility(View.VISIBLE);
		holder.threeImgsRow3.setVisibility(View.VISIBLE);
		holder.threeImgsContent.setText("" + entity.content);
		// Same read-state colouring as the other binders, but it looks up resources through the
		// context.
		if (isRead(entity)) {
			holder.threeImgsContent.setTextColor(context.getResources().getColor(R.color.grey_txt));
		} else {
			holder.threeImgsContent.setTextColor(context.getResources().getColor(R.color.common_font_color));
		}
		holder.gridImg1.getLayoutParams().height = threeImgSize;
		holder.gridImg1.getLayoutParams().width = threeImgSize;
		holder.gridImg2.getLayoutParams().height = threeImgSize;
		holder.gridImg2.getLayoutParams().width = threeImgSize;
		holder.gridImg3.getLayoutParams().height = threeImgSize;
		holder.gridImg3.getLayoutParams().width = threeImgSize;
		holder.gridImg4.getLayoutParams().height = threeImgSize;
		holder.gridImg4.getLayoutParams().width = threeImgSize;
		holder.gridImg5.getLayoutParams().height = threeImgSize;
		holder.gridImg5.getLayoutParams().width = threeImgSize;
		holder.gridImg6.getLayoutParams().height = threeImgSize;
		holder.gridImg6.getLayoutParams().width = threeImgSize;
		holder.gridImg7.getLayoutParams().height = threeImgSize;
		holder.gridImg7.getLayoutParams().width = threeImgSize;
		holder.gridImg8.getLayoutParams().height = threeImgSize;
		holder.gridImg8.getLayoutParams().width = threeImgSize;
		holder.gridImg9.getLayoutParams().height = threeImgSize;
		holder.gridImg9.getLayoutParams().width = threeImgSize;

		ImageLoader.loadImage(holder.gridImg1, entity.imgs.get(0).url);
		ImageLoader.loadImage(holder.gridImg2, entity.imgs.get(1).url);
		ImageLoader.loadImage(holder.gridImg3, entity.imgs.get(2).url);
		ImageLoader.loadImage(holder.gridImg4, entity.imgs.get(3).url);
		ImageLoader.loadImage(holder.gridImg5, entity.imgs.get(4).url);
		ImageLoader.loadImage(holder.gridImg6, entity.imgs.get(5).url);
		ImageLoader.loadImage(holder.gridImg7, entity.imgs.get(6).url);
		ImageLoader.loadImage(holder.gridImg8, entity.imgs.get(7).url);
		ImageLoader.loadImage(holder.gridImg9, entity.imgs.get(8).url);
		bindBottom(holder, entity);
		bindContent(entity, holder.threeImgsContent);
		holder.nativeAdView.bindNativeAdRef(entity, 0);
	}

	private void bindContent(HomeListSnsItemEntity entity, LinkDraweeTextView contentView) {
		// Renders the content together with the post icon list, so the icons set earlier for topic
		// rows show up here.
		contentView.setTextWithImages(entity.content, entity.getPostIconUrls());
	}

	/**
	 * Sets up the footer of a row. CPC ads get an ad footer with no close button, follow label or
	 * click target, and the method returns early for them. Other rows show a group or a user
	 * identity depending on attentionedType, with listeners for opening that page and for the
	 * dislike dialog. Each branch resets what the other branch sets, because a recycled holder may
	 * last have been bound to the other kind of row.
	 */
	private void bindBottom(StreamItemHolder holder, final HomeListSnsItemEntity entity) {

		if (entity.hasBottom) {
			holder.bottomLayout.setVisibility(View.VISIBLE);
		} else {
			holder.bottomLayout.setVisibility(View.GONE);
		}
		if (entity.isCPC()) {
			// CPC ad
			holder.bottomFollow.setVisibility(View.GONE);
			holder.bottomAdLayout.setVisibility(View.VISIBLE);
			holder.bottomGroupIcon.setVisibility(View.VISIBLE);
			holder.bottomClose.setVisibility(View.GONE);
			// Listeners are cleared as well as hidden, since a recycled view may still carry
			// listeners bound for an earlier item.
			holder.bottomClose.setOnClickListener(null);
			holder.bottomUserIcon.setVisibility(View.GONE);
			holder.bottomUserIcon.setImageResource(0);
			holder.bottomLeftLayout.setOnClickListener(null);
			holder.bottomFollow.setVisibility(View.GONE);
			ImageLoader.loadImage(holder.bottomAdIcon, entity.ownerHeadUrl);
			holder.bottomAdName.setText(entity.owner == null ? "" : entity.owner);
			ImageLoader.loadImage(holder.bottomGroupIcon, entity.groupPic);
			holder.bottomName.setText(entity.groupName == null ? "" : entity.groupName);
			return;
		} else {
			holder.bottomAdLayout.setVisibility(View.GONE);
			// Clears the ad icon and name left by an earlier CPC row.
			holder.bottomAdIcon.setImageURI((Uri) null);
			holder.bottomAdName.setText("");
		}

		// The follow label shows only for the group and user attention types.
		switch (entity.attentionedType) {
		case HomeListSnsItemEntity.ATTENTIONED_TYPE_GROUP:
		case HomeListSnsItemEntity.ATTENTIONED_TYPE_USER:
			holder.bottomFollow.setVisibility(View.VISIBLE);
			break;
		default:
			holder.bottomFollow.setVisibility(View.GONE);
			break;
		}

		holder.bottomClose.setVisibility(entity.canbeClosed ? View.VISIBLE : View.GONE);
		// Every type other than user, including normal, shows the group icon and group name.
		if (entity.attentionedType != HomeListSnsItemEntity.ATTENTIONED_TYPE_USER) {
			// icon
			holder.bottomGroupIcon.setVisibility(View.VISIBLE);
			holder.bottomUserIcon.setVisibility(View.GONE);
			// name
			holder.bottomName.setText(entity.groupName == null ? "" : entity.groupName);
			ImageLoader.loadImage(holder.bottomGroupIcon, entity.groupPic);
		} else {
			holder.bottomGroupIcon.setVisibility(View.GONE);
			holder.bottomUserIcon.setVisibility(View.VISIBLE);
			// name
			holder.bottomName.setText(entity.owner == null ? "" : entity.owner);
			ImageLoader.loadImage(holder.bottomUserIcon, entity.ownerHeadUrl);
		}

		// The listener captures this bind's entity. Normal and group types open the group post
		// list, user opens the owner's profile, and any other type does nothing.
		holder.bottomLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (entity.attentionedType) {
				case HomeListSnsItemEntity.ATTENTIONED_TYPE_NORMAL:
				case HomeListSnsItemEntity.ATTENTIONED_TYPE_GROUP:
					openGroupPage(entity);
					break;
				case HomeListSnsItemEntity.ATTENTIONED_TYPE_USER:
					MyInfoCenterActivity.openUserCenter(entity.ownerId, "stream", context);
					break;
				default:
					break;
				}

			}
		});

		// A new dialog is built on each click from the current reasons. Its callback acts on the
		// entity captured when the row was bound.
		holder.bottomClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventReporter.reportEvent(context, "stream_cross_click");
				DislikeDialog dialog = DislikeDialog.create(context);
				dialog.addReasons(getDislikeReasons());
				dialog.setCallback(new DislikeDialog.DislikeCallback() {

					@Override
					public void onDislike(List<HomeListSnsEntity.DislikeReason> dislikeReasons) {
						onDislikeSelected(dislikeReasons, entity);
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * 选择不喜欢原因后的处理
	 */
	private void onDislikeSelected(List<HomeListSnsEntity.DislikeReason> dislikeReasons, HomeListSnsItemEntity entity) {
		// The order is: remove the row locally, refresh the list, update the history entry from
		// the fragment's now-shorter list, then send the dislike request built from the chosen
		// reasons and the item's ids.
		if (context == null || entity == null)
			return;
		// 将帖子标识为不喜欢，提交服务器，从所有数据列表中移除此item，刷新列表
		removeItem(entity.itemId);
		// Needed because removeItem changes items without notifying the list.
		notifyDataSetChanged();
		((StreamFragment) fragment).updateHistoryEntry(((StreamFragment) fragment).getItems(), entity);

		String url = HomeListSnsEntity.buildDisLikeStreamItemUrl(dislikeReasons, entity.itemId,
				entity.typeId, entity.subTypeId);
		// The request goes through DialogRequestHandler with the URL built above.
		new DialogRequestHandler(true).request(context, null, url);
	}

	private void openGroupPage(final HomeListSnsItemEntity entity) {
		// Opens the group's post list, passing the request source, the URL-encoded session data,
		// the group id as a string and the sign-in flag.
		Intent intent = new Intent();
		intent.setClass(context, PostListActivity.class);
		intent.putExtra("request_from", "stream_group");
		try {
			// The session data is URL-encoded as UTF-8. UTF-8 is always supported on the platform,
			// so the catch below is not expected to run.
			intent.putExtra("sessionData", URLEncoder.encode(entity.sessionData, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Concatenating with an empty string turns the group id into its decimal text.
		intent.putExtra(PostListActivity.GROUP_ID_KEY, "" + entity.groupId);
		intent.putExtra("tbsignin", entity.signinGroup);
		context.startActivity(intent);
	}

	public RecommendGroupView getRecommendView() {
		return recommendView;
	}

	/**
	 * Fills the recommend row from the entity's favorite list and records it as recommendView.
	 * Attention and item clicks are forwarded to the fragment. A change click does nothing without
	 * a fragment, shows a network error toast when offline, and otherwise asks clickListener to
	 * load a new set for this recommendId and entity.
	 */
	private void bindRecommend(final StreamItemHolder holder, final HomeListSnsItemEntity entity) {
		holder.recommendView.setProperties(entity.getFavitemList());
		recommendView = holder.recommendView;
		holder.recommendView.setClickItemListener(new RecommendGroupView.ItemClickListener() {
			@Override
			public void onAttentionClicked(View v, int toAttension, StreamFavoriteItem item) {
				if (fragment != null) {
					((StreamFragment) fragment).toggleAttention(item, true);
				}
			}

			@Override
			public void onItemClicked(View v, StreamFavoriteItem item) {
				if (fragment != null) {
					((StreamFragment) fragment).openItem(item, true);
				}
			}

			@Override
			public void onChangeClicked(int recommendId) {
				if (fragment != null) {
					if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
						ToastUtils.showToast(context, R.string.netlinkerror);
						return;
					}
					if (clickListener != null) {
						clickListener.loadRecommendGroup(recommendId, entity);
					}
				}
			}
		});
	}

	private RecommendGroupView createRecommendView() {
		// A list row needs AbsListView.LayoutParams: full width, with height wrapping its content.
		RecommendGroupView view = new RecommendGroupView(context);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		return view;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so a row's id shifts when rows above it are removed.
		return position;
	}

}
