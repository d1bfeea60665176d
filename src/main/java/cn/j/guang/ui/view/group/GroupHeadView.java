/*
 * Builds and drives the header of a group's post list: group name, description, avatar, follow
 * button, recommended groups, contributor rank strip, banner and pinned top items. The constructor
 * inflates the layout once and caches child views, and bindData then fills them from server
 * models. bindData also stores the group, its id and follow state in fields that the follow toggle
 * and click listeners read later. Clicks either start app screens, open item links as VIEW
 * intents, or send a follow or unfollow request whose reply flips the stored state and tells an
 * optional AttentionListener.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.group.GroupCtribtrRankActivity;
import cn.j.guang.ui.activity.group.PlazasGroupsActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.j.guang.ui.adapter.group.GroupRankAdapter;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.view.list.HorizontalListView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.ads.CommonNative;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupContributor;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupHeadView extends LinearLayout {
	private static final String TAG = "a";
	/**
	 * Filled by bindRecommendViews with the four recommend TextViews in slot order, so index i
	 * lines up with entry i of the bound list.
	 */
	private List<TextView> recommendViews = new ArrayList<>();
	private LinearLayout headView = null;
	private LinearLayout rootLayout;
	private SimpleDraweeView headImage;
	private TextView nameView;
	private LinearLayout editButton;
	private Context context;
	private LoopBannerView bannerView;
	private LinearLayout rankListLayout, rankLayout;
	private HorizontalListView rankList;
	private TextView onlineCountView;
	private LinearLayout attentionButton;
	private ViewGroup topLayout, titleLayout;
	private LinearLayout topListRoot;
	/**
	 * Last group given to bindData; the rank and recommend click listeners do nothing while it is
	 * null.
	 */
	private GroupEntity group;
	/**
	 * Follow state copied from the group on bind; toggleAttention treats 1 as followed and flips
	 * it to 0 or 1 after a successful request.
	 */
	private int followStatus;
	/**
	 * Id of the bound group; it stays 0 until bindData gets a non-null group.
	 */
	private long groupId;
	private AttentionListener attentionListener;

	/**
	 * Callback after a successful follow or unfollow, receiving the new followStatus and the group
	 * id.
	 */
	public interface AttentionListener {
		void onAttentionChanged(int status, long groupId);
	}

	public void setAttentionListener(AttentionListener listener) {
		this.attentionListener = listener;
	}

	public GroupHeadView(Context context) {
		super(context);
		this.context = context;
		Log.e(TAG, "CircleHeadView");
		initViews();
	}

	private void initViews() {
		headView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.category_head_view, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		headView.setLayoutParams(params);
		addView(headView);
		rootLayout = (LinearLayout) headView.findViewById(R.id.root_guangchang_headview);
		bannerView = (LoopBannerView) headView.findViewById(R.id.bannberivew);
		headImage = (SimpleDraweeView) headView.findViewById(R.id.image_category_head_view);
		nameView = (TextView) headView.findViewById(R.id.name_category_head_view);
		editButton = (LinearLayout) headView.findViewById(R.id.go_edit_quanzi);
		onlineCountView = (TextView) headView.findViewById(R.id.online_count);
		attentionButton = (LinearLayout) headView.findViewById(R.id.attention_button);
		topListRoot = (LinearLayout) headView.findViewById(R.id.top_list_root);
		// Follow button gate: a logged-out user goes to the login screen. A logged-in user with an
		// incomplete profile is handled by the host PostListActivity, and nothing happens if the
		// host is another activity. Only a complete profile reaches toggleAttention.
		attentionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserSession.isLoggedIn()) {
					if (!UserSession.isProfileComplete()) {
						if (context != null && context instanceof PostListActivity) {
							((PostListActivity) context).handleProfileAction(4);
						}
					} else {
						toggleAttention();
					}
				} else {
					Intent loginIntent = new Intent(context, MyLoginActivity.class);
					context.startActivity(loginIntent);
				}
			}
		});

		/* 排行榜 */
		rankListLayout = (LinearLayout) headView.findViewById(R.id.circle_header_hlv_layout);
		rankLayout = (LinearLayout) headView.findViewById(R.id.circle_header_layout_rank);
		rankLayout.setOnClickListener(rankClickListener);
		rankList = (HorizontalListView) headView.findViewById(R.id.circle_header_hlv_rank);
		rankList.setOnClickListener(rankClickListener);

		topLayout = (ViewGroup) headView.findViewById(R.id.group_top_layout);
		titleLayout = (ViewGroup) headView.findViewById(R.id.group_title_layout);

	}

	/**
	 * Restyles the header for a spaced layout: 10dp top padding and bottom margin on the top
	 * block, 15dp side margins on the title row, 5dp side padding on the top-item list. It casts
	 * to LinearLayout params, so those parents must be LinearLayouts.
	 */
	public void setupSpacing() {
		topLayout.setBackgroundColor(getResources().getColor(R.color.white_normal));
		topLayout.setPadding(0, ActivityUtils.dpToPx(getContext(), 10), 0, 0);

		LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) topLayout.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, ActivityUtils.dpToPx(getContext(), 10));
		topLayout.setLayoutParams(layoutParams);

		int padding = ActivityUtils.dpToPx(getContext(), 15);
		LinearLayout.LayoutParams pLayoutParams = (android.widget.LinearLayout.LayoutParams) titleLayout.getLayoutParams();
		pLayoutParams.setMargins(padding, 0, padding, ActivityUtils.dpToPx(getContext(), 10));
		titleLayout.setLayoutParams(pLayoutParams);

		int tmpPadding = ActivityUtils.dpToPx(getContext(), 5);
		topListRoot.setPadding(tmpPadding, 0, tmpPadding, 0);

	}

	/**
	 * Picks the cancel-follow URL when followStatus is 1 and the follow URL otherwise, both tagged
	 * with the "group" source. It fixes the toast texts for that direction before the request
	 * starts, so they match the action even if state changes meanwhile.
	 */
	public void toggleAttention() {
		String url;
		if (followStatus == 1) {
			StringBuilder builder = new StringBuilder(UserCenterInfo.buldAttentionCancelUrl(groupId + "", 1));
			url = StringFormatUtils.appendFromParam(builder, "group");
		} else {
			StringBuilder builder = new StringBuilder(UserCenterInfo.buldAttentionOnUrl(groupId + "", 1));
			url = StringFormatUtils.appendFromParam(builder, "group");
		}
		final String successMessage, failText;
		if (followStatus == 1) {
			successMessage = ActivityUtils.getString(context, R.string.myinfocenter_alert_cancelfollow);
			failText = ActivityUtils.getString(context, R.string.myinfocenter_alert_cancelfollow_faild);
		} else {
			successMessage = ActivityUtils.getString(context, R.string.stream_recommend_attention_sus);
			failText = ActivityUtils.getString(context, R.string.stream_recommend_attention_faild);
		}
		HttpClient.postJson(url, null, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject) response);
			}

			public void handleResponse(JSONObject responseJson) {
				if (responseJson == null) {
					ToastUtils.showErrorToast(context, failText);
					return;
				}
				int errCode = responseJson.optInt("errcode");
				// The button is restyled from the old state inverted before followStatus flips.
				// For example, old status 1 gives the unfollowed style and then status 0. The
				// listener therefore gets the new value.
				if (0 == errCode) { // 成功
					ToastUtils.showSuccessToast(getContext(), successMessage);
					updateAttentionButton(attentionButton, followStatus == 1 ? false : true);

					if (followStatus == 1) {
						followStatus = 0;
					} else {
						followStatus = 1;
						// The permission tip appears only after following, and it casts the
						// context to BaseActivity.
						ActivityHelper.showPermissionTip((BaseActivity) getContext(), false);
					}
					if (attentionListener != null) {
						attentionListener.onAttentionChanged(followStatus, groupId);
					}
				} else {
					// A non-empty server errMessage is shown in place of the generic failure text.
					String errMessage = responseJson.optString("errMessage");
					if (!TextUtils.isEmpty(errMessage)) {
						ToastUtils.showErrorToast(context, errMessage);
						return;
					}
					ToastUtils.showErrorToast(context, failText);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or parse failures from Volley end here with the direction-specific
				// failure toast.
				ToastUtils.showErrorToast(context, failText);
			}
		}, context);
	}

	/**
	 * 更新关注相关按钮
	 */
	private void updateAttentionButton(ViewGroup group, boolean isOnFollow) {
		// Makes the button visible. When followed it hides the icon and shows the cancel text on
		// the grey background. Otherwise it shows the icon and follow text on the red background.
		if (group == null) {
			return;
		}
		group.setVisibility(View.VISIBLE);
		ImageView attentionImageView = (ImageView) group.findViewById(R.id.category_head_img_follow);
		TextView attentionTextView = (TextView) group.findViewById(R.id.category_head_txt_follow);
		if (isOnFollow) {
			attentionImageView.setVisibility(View.GONE);
			attentionTextView.setText(R.string.myinfocenter_funcbar_follow_cancel);
			attentionTextView
					.setTextColor(ActivityUtils.getColor(getContext(), R.color.text_item_bottom_bar));
			group.setBackgroundResource(R.drawable.ltj_tzxq_yiguanzhu_bg);
		} else {
			attentionImageView.setVisibility(View.VISIBLE);
			attentionTextView.setText(R.string.myinfocenter_followlist);
			attentionTextView
					.setTextColor(ActivityUtils.getColor(getContext(), R.color.actionbar_segment_txt));
			group.setBackgroundResource(R.drawable.ltj_grzx_fenxiang_bg_red);
		}
	}

	/**
	 * Every argument except the recommend list is read without a size check. A null group leaves
	 * name, avatar and follow state as they were. Top items are cleared and rebuilt on each call,
	 * so repeated binds do not stack them.
	 */
	public void bindData(ArrayList<CommListEntity> circleEntity, ArrayList<GroupDetailEntity.TopItem> topItems, GroupEntity group,
			final String editLink, ArrayList<GroupContributor> rankData, List<CommListEntity> bannerData, int selIdx,
			String lastPageName) {
		this.group = group;
		// The recommend row needs at least 3 entries, or it is hidden. bindRecommendViews indexes
		// four TextViews, so entries beyond the fourth are ignored.
		if (circleEntity != null && circleEntity.size() >= 3) {
			rootLayout.setVisibility(View.VISIBLE);
			bindRecommendViews(circleEntity);
		} else {
			rootLayout.setVisibility(View.GONE);
		}
		topListRoot.removeAllViews();
		if (group != null) {
			nameView.setText(group.title);
			if (!TextUtils.isEmpty(editLink)) {
				// The edit icon and click handler are added only when an edit link exists; nothing
				// here hides them again on a later bind without one.
				findViewById(R.id.edit_quanzi_icon).setVisibility(View.VISIBLE);
				editButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MineNavigator.getInstance().openWebViewWithType(context, 8, "编辑圈子",
								editLink);
					}
				});
			}
			onlineCountView.setText(group.description);
			ImageLoader.loadImage(headImage, group.picUrl);
			groupId = group.id;
			followStatus = group.attention;
			// Status 0 shows the follow style; any other value shows the followed style.
			if (followStatus == 0) {
				updateAttentionButton(attentionButton, false);
			} else {
				updateAttentionButton(attentionButton, true);
			}
		}

		/* 添加排行数据 */
		if (!ListUtils.isEmpty(rankData)) {
			rankLayout.setVisibility(View.VISIBLE);
			GroupRankAdapter adapter = new GroupRankAdapter(context, rankData, rankListLayout);
			rankList.setAdapter(adapter);
			ImageView rankIcon = (ImageView) rankListLayout.findViewById(R.id.circle_header_rank_arrow);
			ViewGroup.LayoutParams params = rankIcon.getLayoutParams();
			params.width = adapter.getItemWidth();
			params.height = params.width;
			rankIcon.setLayoutParams(params);
			rankIcon.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams layoutParams = rankList.getLayoutParams();
			layoutParams.height = params.height;
			rankList.setLayoutParams(layoutParams);

		}

		// The banner is filled only while hosted by a PostListActivity that is not finishing.
		if (context != null && context instanceof PostListActivity && !((PostListActivity) context).isFinishing()) {
			bannerView.setData(bannerData, selIdx, lastPageName);
		}
		addTopItems(topItems, lastPageName);
	}

	/**
	 * Each item inflates a row that shows its text, or "" when null. Ad items carry a CommonNative
	 * under tag_native_ad, built with the row index as position, and report exposure as soon as
	 * the row is added.
	 */
	private void addTopItems(ArrayList<GroupDetailEntity.TopItem> topItems, String lastPageName) {
		if (topItems == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < topItems.size(); i++) {
			final GroupDetailEntity.TopItem item = topItems.get(i);
			LinearLayout topItem = (LinearLayout) inflater.inflate(R.layout.top_list_view, null);
			TextView groupTitle = (TextView) topItem.findViewById(R.id.top_title);
			groupTitle.setText(item.txt == null ? "" : item.txt);
			topListRoot.addView(topItem);
			if (item.isAd()) {
				CommonNative ad = new CommonNative(item, AdConfig.Area.group_top, i);
				topItem.setTag(R.id.tag_native_ad, ad);
				ad.onExpose(topItem);
			}
			final String lastFrom = lastPageName;
			topItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (item.isAd()) {
						CommonNative ad = (CommonNative) v.getTag(R.id.tag_native_ad);
						if (ad != null) {
							ad.onClick(v, new AdClickHandler());
						}
					} else {
						String pageName = "group";
						if (item.href != null && item.href.contains("type=game")) {
							pageName = "game_group";
						}
						if (!UrlSigner.isHttpUrl(item.href)) {
							pageName += "&groupId=" + groupId + "&";
						}
						openLink(item.href, item.sessionData, pageName);
					}
				}
			});
		}
	}

	/**
	 * Does nothing for a null context or empty link. Otherwise it fires an ACTION_VIEW intent for
	 * the parsed link with request_from and URL-encoded sessionData extras. Any exception, such as
	 * no activity handling the URI, becomes a generic error toast.
	 */
	private void openLink(String link, String sessionData, String lastPageName) {
		if (context == null || TextUtils.isEmpty(link)) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.putExtra("request_from", lastPageName);
			if (!TextUtils.isEmpty(sessionData)) {
				try {
					intent.putExtra("sessionData", URLEncoder.encode(sessionData, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			context.startActivity(intent);
		} catch (Exception e) {
			ToastUtils.showToast(context, R.string.common_alert_usererror);
		}
	}

	/**
	 * Text is set for up to four entries, but only the first three get their entity as tag. The
	 * fourth view therefore always has a null tag, and tapping it opens the group list screen
	 * instead of a single group.
	 */
	public void bindRecommendViews(List<CommListEntity> listEntities) {
		TextView tuijian01 = (TextView) headView.findViewById(R.id.tuijian01);
		TextView tuijian02 = (TextView) headView.findViewById(R.id.tuijian02);
		TextView tuijian03 = (TextView) headView.findViewById(R.id.tuijian03);
		TextView tuijian04 = (TextView) headView.findViewById(R.id.tuijian04);
		recommendViews.add(tuijian01);
		recommendViews.add(tuijian02);
		recommendViews.add(tuijian03);
		recommendViews.add(tuijian04);
		for (int i = 0; i < Math.min(listEntities.size(), 4); i++) {
			recommendViews.get(i).setText(listEntities.get(i).title);
			if (i != 3) {
				recommendViews.get(i).setTag(listEntities.get(i));
			}
		}
		tuijian01.setOnClickListener(itemClickListener);
		tuijian02.setOnClickListener(itemClickListener);
		tuijian03.setOnClickListener(itemClickListener);
		tuijian04.setOnClickListener(itemClickListener);
	}

	/**
	 * Opens the contributor ranking for the bound group, shared by the rank row and its list; ids
	 * of 0 or below are ignored.
	 */
	View.OnClickListener rankClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (group != null && group.id > 0) {
				GroupCtribtrRankActivity.start(context, group.id);
			}
		}
	};

	/**
	 * A tagged view opens that recommended group's post list, passing its id, sign-in flag, the
	 * current group's kind and its URL-encoded sessionData. A view without a tag opens the group
	 * list for the current group's id and title.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CommListEntity commListEntity = (CommListEntity) v.getTag();
			if (group == null) {
				return;
			}
			if (commListEntity == null) {
				Intent intent = new Intent(context, PlazasGroupsActivity.class);
				intent.putExtra(PlazasGroupsActivity.GROUP_TITLE_KEY, group.title);
				intent.putExtra(PlazasGroupsActivity.GROUP_ID_KEY, group.id + "");
				intent.putExtra("request_from", "groups");
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, PostListActivity.class);
				intent.putExtra(PostListActivity.GROUP_ID_KEY, commListEntity.id + "");
				intent.putExtra("tbsignin", commListEntity.isSignin);
				intent.putExtra("request_from", "group");
				intent.putExtra("tigfg", group.kind);
				try {
					if (commListEntity.sessionData != null) {
						intent.putExtra("sessionData", URLEncoder.encode(commListEntity.sessionData, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				context.startActivity(intent);
			}
		}
	};

}
