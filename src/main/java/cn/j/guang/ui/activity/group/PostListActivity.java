/*
 * Shows a group's posts as three pages inside a ViewPager that cannot be swiped, so the only way
 * to change page is the dropdown popup that sets currentTabIndex and calls switchPage. Intent
 * extras and an optional scheme entity set the group id, the signin flag and the group type, and
 * the type decides whether the pages are PostsPageView or GroupPostListView. A receiver registered
 * in onResume and unregistered in onPause shows the unread message count, while EventBus events
 * and activity results update the current page. The signin reply composer uploads its images one
 * at a time, then posts the comment with a hashed vkey and resets itself. Stay time is measured
 * from markPageAction to reportPageStay.
 */
package cn.j.guang.ui.activity.group;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.R;
import cn.j.guang.app.SnsPullService;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.HashUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.ShareActions;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.ui.activity.main.ProxyMainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.view.group.AbsPostsPageView;
import cn.j.guang.ui.view.group.GroupPostListView;
import cn.j.guang.ui.view.group.PostsPageView;
import cn.j.guang.ui.view.pager.MyViewPager;
import cn.j.guang.ui.view.pop.TabListPopup;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.event.RefreshEvents;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.transfer.upload.UploadTask;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.group.view.JsonView;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 圈子帖子列表
 */
public class PostListActivity extends BaseFooterActivity implements JsonView
{
	/**
	 * Key of the intent extra that onCreate reads into groupId. It is public static and not final,
	 * so every instance shares it.
	 */
	public static String GROUP_ID_KEY = "group_id";
	/**
	 * Shared by every instance: set to "1" when the message tab is opened from the red point, and
	 * to "0" when login fails there.
	 */
	public static String msgTabFlag = "0";
	
	/**
	 * Registration here pairs with the unregister in onPause. From API 33 on, the receiver is
	 * registered as not exported, so only broadcasts from inside the app reach it. A
	 * SecurityException is swallowed so the rest of the resume still runs.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(pullReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(pullReceiver, receiverFilter);
			}
		}
		catch (SecurityException e)
		{
		}
		
		// Asks the pull service for a fresh fetch, whose result can reach pullReceiver while the
		// screen is visible.
		SnsPullService.pullNow();
		
		// A live page jumps back to the top, and every page is told to redraw, so changes made in
		// screens opened from here show up on return.
		if (getCurrentPage().isLive())
		{
			getCurrentPage().scrollToTop();
		}
		getCurrentPage().notifyListChanged();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling the upload task stops later upload callbacks from touching the composer views
		// of a destroyed activity.
		if (uploadTask != null)
		{
			uploadTask.cancel();
			uploadTask = null;
		}
		if (postPresenter != null)
		{
			postPresenter.destroy();
		}
		postPresenter = null;
	}
	
	public boolean isLive()
	{
		return isLive;
	}
	
	public void setLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Runs before the result code is checked, so even a cancelled result restarts the stats
		// window with source "return".
		markPageAction("return");
		
		FolderModel model;
		
		switch (requestCode)
		{
			// The three request codes here share one path: a refresh on a bare result, then vote,
			// flower and favourite updates from the extras.
			case 200:
			case 3001:
			case 3002:
				if (resultCode != RESULT_OK) return;
				
				// A null intent from a logged-in user with a bound mobile number means there is
				// nothing specific to apply, so the pages refresh. Both helpers below return at
				// once on null data.
				if (UserSession.isLoggedIn() && UserSession.isMobileBound() && data == null)
				{
					refreshPages();
				}
				// 更新投票数据
				applyVoteUpdate(data);
				// 送花
				applyFlowerUpdate(data);
				if (data != null)
				{
					// The "bean" extra is cast to FolderModel, and the favourite-success toast is
					// built from it.
					model = (FolderModel) data.getSerializableExtra("bean");
					showFolderFavSuccToast(model);
				}
				break;
			// Same as above, but with no vote or flower extras to apply.
			case 3011:
				if (resultCode != RESULT_OK) return;
				
				if (UserSession.isLoggedIn() && UserSession.isMobileBound() && data == null)
				{
					refreshPages();
				}
				
				if (data != null)
				{
					model = (FolderModel) data.getSerializableExtra("bean");
					showFolderFavSuccToast(model);
				}
				else
				{
					// Code 3011 with no data may show the notification permission tip.
					ActivityHelper.showPermissionTip(this, false);
				}
				break;
		}
	}
	
	private void applyFlowerUpdate(Intent data)
	{
		// Both extras must be present and the flag true. The defaults false and -1 mean the update
		// is skipped, and a tspostid of 0 is also skipped because the check is postId > 0.
		if (data == null) return;
		
		boolean isFlowerSucc = data.getBooleanExtra("tbisflower", false);
		long postId = data.getLongExtra("tspostid", -1);
		
		if (isFlowerSucc && postId > 0)
		{
			AbsPostsPageView currPage = getCurrentPage();
			CommListEntity.updateAlreadySendFlowerCount(currPage.getCommList(), postId);
			currPage.notifyListChanged();
		}
	}
	
	/**
	 * 更新投票
	 */
	private void applyVoteUpdate(Intent data)
	{
		// Unlike applyFlowerUpdate, a post id of 0 passes, because only negative ids are rejected.
		// For example, tspostid 5 with tioptionid 0 marks option 0 as voted on post 5 in the
		// current page's list.
		if (data == null) return;
		
		long postId = data.getLongExtra("tspostid", -1);
		int voteId = data.getIntExtra("tioptionid", -1);
		if (postId < 0 || voteId < 0) return;
		
		AbsPostsPageView currentPage = getCurrentPage();
		CommListEntity.updateAlreadyVotedStatus(currentPage.getCommList(), postId, voteId);
		currentPage.notifyListChanged();
	}
	
	private AbsPostsPageView getCurrentPage()
	{
		// The page comes from the popup index, not from viewPager.getCurrentItem(). Any index
		// other than 1 or 2 maps to page 0, and indexes 1 and 2 rely on pagesList holding three
		// pages.
		switch (currentTabIndex)
		{
			case 0:
			default:
				return pagesList.get(0);
			case 1:
				return pagesList.get(1);
			case 2:
				return pagesList.get(2);
		}
	}
	
	private void refreshPages()
	{
		// Needs at least two pages. Pages 1 and 0 are scrolled to the top, and page 2 is left as
		// it is.
		if (pagesList == null || pagesList.size() <= 1) return;
		
		pagesList.get(1).scrollToTop();
		pagesList.get(0).scrollToTop();
	}
	
	// 页面统计相关
	public void markPageAction(String requestSource) {
		// Does nothing when no pages exist yet. Otherwise it opens a new stats window on the page
		// that the ViewPager shows.
		if (pagesList == null || pagesList.size() == 0) { return; }

		// 记录请求数据时间
		this.lastActionTime = System.currentTimeMillis() / 1000;
		
		// 设置初始ID，后续根据实际值更新
		pagesList.get(viewPager.getCurrentItem()).setStartPos(Long.MAX_VALUE);
		// The start id is set to the largest long and the end id to the smallest, so any real item
		// id falls below the start and above the end.
		pagesList.get(viewPager.getCurrentItem()).setEndPos(Long.MIN_VALUE);
		
		// The source is kept until reportPageStay sends it with the next window.
		this.requestSource = requestSource;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// Throws IllegalArgumentException when the receiver was never registered, for example
			// after the SecurityException caught in onResume. The trace is printed and the pause
			// goes on.
			unregisterReceiver(pullReceiver);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		// Closes the stats window at the moment of pausing. Times are in whole seconds, the same
		// unit as lastActionTime.
		long currentActionTime = System.currentTimeMillis() / 1000;
		reportPageStay(currentActionTime);
	}
	
	public void reportPageStay(long currentActionTime) {
		if (pagesList == null || pagesList.size() == 0) { return; }

		// The window covers lastActionTime to currentActionTime in seconds, with the page's start
		// and end item ids. A null page reports 0 for both ids.
		AbsPostsPageView currentPage = pagesList.get(viewPager.getCurrentItem());
		
		StatsRecorder.recordEvent(this, requestSource, lastActionTime, currentActionTime,
				currentPage == null ? 0 : currentPage.getStartItemId(),
				currentPage == null ? 0 : currentPage.getEndItemId(), 
				request_sessionData, "group");
	}
	
	private void switchPage(int which)
	{
		// Cases 0 and 1 close the stats window of the page being left before switching. Pages 1
		// and 2 drop their its parameter and scroll to the top before they are shown, and values
		// outside 0 to 2 change nothing.
		switch (which)
		{
			case 0:
				long currentActionTime = System.currentTimeMillis() / 1000;
				reportPageStay(currentActionTime);
				
				viewPager.setCurrentItem(0, false);
				break;
			case 1:
				if (pagesList.size() > 1)
				{
					pagesList.get(1).clearItsParam();
					pagesList.get(1).scrollToTop();
				}
				
				currentActionTime = System.currentTimeMillis() / 1000;
				reportPageStay(currentActionTime);
				
				viewPager.setCurrentItem(which, false);
				break;
			case 2:
				if (pagesList.size() > 2)
				{
					pagesList.get(2).clearItsParam();
					pagesList.get(2).scrollToTop();
				}
				
				viewPager.setCurrentItem(which, false);
				break;
			default:
				break;
		}
		
		// Runs after the switch, so the new window and its reset positions belong to the page now
		// shown.
		markPageAction("click");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_circle_list);
		// 解析配置信息
		Intent intent = getIntent();
		// Replaces the "2" default with the extra, which is null when the extra is absent.
		// parseScheme may replace it again from the scheme URI.
		groupId = intent.getStringExtra(GROUP_ID_KEY);
		sessionData = intent.getStringExtra("sessionData");
		this.signinFlag = intent.getBooleanExtra("tbsignin", false);
		// A missing tigfg gives -1, which later selects video pages.
		groupType = intent.getIntExtra("tigfg", -1);
		
		// parseScheme must run before createPages, because the pages are built from groupId,
		// signinFlag and the scheme data it sets.
		parseScheme();
		
		// A signin screen always uses the signin type, whatever the tigfg extra said.
		groupType = signinFlag ? GroupEntity.TYPE_GROUPS_SIGNIN : groupType;
		
		// For example, with no tigfg extra and no signin flag the type is -1, so three
		// PostsPageView pages are built.
		pagesList = createPages(groupType < 0 ? GroupEntity.TYPE_GROUPS_VIDEO : groupType, 3);
		
		viewPager = (MyViewPager) findViewById(R.id.pager);
		
		// Swiping is off, so pages change only through switchPage. An offscreen limit of 3 keeps
		// all three pages attached at once.
		viewPager.setScrollable(false);
		viewPager.setOffscreenPageLimit(3);
		
		pagerAdapter = new PostPagerAdapter(pagesList);
		
		viewPager.setAdapter(pagerAdapter);
		
		// Only the first page loads at start. markPageAction then opens its first stats window
		// with source "click".
		pagerAdapter.getPage(0).refreshToTop();
		markPageAction("click");
		
		msgNumbersView = (TextView) findViewById(R.id.msg_numbers);
		msgNumbersView.setVisibility(View.GONE);
		msgRedpointLayout = (RelativeLayout) findViewById(R.id.layout_rdb_msg_redpoint);
		msgRedpointLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// A logged-in user goes straight to the message tab and the badge hides. Otherwise
				// login runs first, and the tab opens only after login succeeds.
				if (UserSession.isLoggedIn())
				{
					msgNumbersView.setVisibility(View.GONE);
					msgTabFlag = "1";
					openMessageTab();
				}
				else
				{
					MineNavigator.getInstance().openLogin(PostListActivity.this, new LoginCallback()
					{
						
						@Override
						public void onLoginSuccess()
						{
							openMessageTab();
							msgTabFlag = "1";
						}
						
						@Override
						public void onLoginFail()
						{
							msgTabFlag = "0";
						}
					});
				}
			}
		});
		
		// The action is added here, before onResume registers the receiver with this filter.
		receiverFilter.addAction("action_pull_msg_hers");
		
		arrowRotateAnim = AnimationUtils.loadAnimation(this, R.anim.arrow_rotate);
		
		eventBusEnable();
	}
	
	/**
	 * 生成页面
	 * 
	 * @param type
	 *            圈子类型
	 * @param count
	 *            页面数量
	 */
	private ArrayList<AbsPostsPageView> createPages(int type, int count)
	{
		// Each page gets its index i, which is its position in the pager. The video type builds
		// PostsPageView pages, and any other type builds GroupPostListView pages, all from the
		// values these fields hold at call time.
		ArrayList<AbsPostsPageView> pageList = new ArrayList<AbsPostsPageView>();
		for (int i = 0; i < count; i++)
		{
			if (type == GroupEntity.TYPE_GROUPS_VIDEO)
			{
				pageList.add(new PostsPageView(this, groupId, i, sessionData, request_from, request_scheme_Data, signinFlag, attentionFlag));
			}
			else
			{
				pageList.add(new GroupPostListView(this, groupId, i, sessionData, request_from, request_scheme_Data, signinFlag, attentionFlag));
			}
		}
		
		return pageList;
	}
	
	public void applyGroupDetail(int type, GroupDetailEntity detailEntity)
	{
		// A repeated type is ignored. A change to the video type only records the type and keeps
		// the current pages.
		if (this.groupType == type) return;
		
		this.groupType = type;
		
		if (type != GroupEntity.TYPE_GROUPS_VIDEO)
		{
			// Old pages are detached before they are dropped. pagesList is refilled in place, so
			// every method that reads it sees the new pages.
			for (AbsPostsPageView page : pagesList)
			{
				page.onDetach();
			}
			pagesList.clear();
			pagesList.addAll(createPages(type, 3));
			
			// The adapter keeps its own copy of the list, so a new adapter is needed for the pager
			// to show the rebuilt pages.
			pagerAdapter = new PostPagerAdapter(pagesList);
			viewPager.setAdapter(pagerAdapter);
			
			// 只有第一页展示详情
			pagerAdapter.getPage(0).onGroupDetail(detailEntity);
		}
		
	}
	
	public void setRequestFrom(String request_from)
	{
		// Any value other than "group", null included, sets every page's source to "group". A
		// value of "group" leaves the pages as they are.
		if (!"group".equals(request_from))
		{
			for (AbsPostsPageView page : pagesList)
			{
				page.setRequestFrom("group");
			}
		}
	}
	
	public void hideGroupSwitch()
	{
		findViewById(R.id.group_list_switch_view).setVisibility(View.GONE);
		findViewById(R.id.postlist_actionitem_share).setVisibility(View.GONE);
	}
	
	public void handleProfileAction(int profileActionType)
	{
		// The type is stored so that a later LiveStatusEvent can pass it back to the current page.
		this.profileActionType = profileActionType;
		
		switch (profileActionType)
		{
			// Types 1, 2 and 4 open profile editing, tagged with currentTimeAsId. Type 3 starts
			// the result-returning flow, and any other type is only stored.
			case 1:
			case 4:
			case 2:
				Intent intent = new Intent(this, MyProfileEditActivity.class);
				intent.putExtra("currentTimeAsId", currentTimeAsId);
				startActivity(intent);
				break;
			case 3:
				startProfileActivityForResult();
				break;
		}
		
	}
	
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onEvent(BusinessEvents.LiveStatusEvent event) {
		// Runs on the posting thread. Only a successful event whose id equals the stored
		// currentTimeAsId is forwarded, together with the saved action type.
		if (event.isSuccess() && this.currentTimeAsId == event.getId() && getCurrentPage() != null) {
			getCurrentPage().onRespSuccess(this.profileActionType, "");
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(RefreshEvents.TabStatsHelper event) {
		if (getCurrentPage() != null) {
			getCurrentPage().refresh();
		}
	}
	
	// 更新主播关注状态
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BusinessEvents.LinkStatusStore event) {
		if (getCurrentPage() != null) {
			getCurrentPage().setLinkBtnStatus(event.getStatus());
		}
	}
	
	// 广告加载成功
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdLoadedEvent(AdLoadedEvent event) {
		// The loaded ad's item id goes to the page chosen by currentTabIndex.
		long id = event.getItemId();
		getCurrentPage().loadAd(id);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
		final long id = event.getId();
		// Only ads in the list slot are reloaded. The 50 ms delay lets the close finish first, and
		// the Handler is created on the main thread because this subscriber runs there.
		if (AdUtils.matchesSlot(id, AdConfig.Area.list)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getCurrentPage().loadAd(id);
				}
			}, 50);
		}
	}
	
	private void openMessageTab() {
		// ProxyMainActivity is opened on its "message" path, with istab set to false.
		Bundle bundle = new Bundle();
		bundle.putBoolean("istab", false);
		bundle.putString("path", "message");
		ActivityUtils.openActivity(this, ProxyMainActivity.class, bundle);
	}
	
	// 新消息数目展示
	private TextView		msgNumbersView;
	private RelativeLayout	msgRedpointLayout;
	
	private String			groupId				= "2";
	/**
	 * The popup position, from 0 to 2. It starts at 0 and getCurrentPage reads it.
	 */
	private int				currentTabIndex;
	
	private ArrayList<AbsPostsPageView>	pagesList;
	private MyViewPager					viewPager;
	private PostPagerAdapter			pagerAdapter;
	private TabListPopup				switchPopup	= null;
	
	private Animation	arrowRotateAnim;
	
	/**
	 * Read from tifattentioned with a default of 0, then passed to every page and into the
	 * fallback scheme data.
	 */
	public int		attentionFlag;
	
	@Override
	protected boolean onPrepareGetIntent(Intent intent) {
		this.attentionFlag = intent.getIntExtra("tifattentioned", 0);
		return super.onPrepareGetIntent(intent);
	}
	
	private void parseScheme()
	{
		// With a scheme entity, groupId and itsParam come from the URI. The scheme data is the URI
		// with every "groupId" replaced by "group_id".
		SchemeInfoEntity infoEntity = (SchemeInfoEntity) getIntent().getSerializableExtra("scheme-intent");
		if (infoEntity != null)
		{
			groupId = getIntentTitle(infoEntity.requestUri, "groupId");
			itsParam = getIntentTitle(infoEntity.requestUri, "its");
			request_scheme_Data = infoEntity.requestUri.replace("groupId", "group_id");
			
			// The type parameter overrides the tbsignin extra: "signin" sets the flag, and
			// anything else clears it.
			if ("signin".equals(getIntentTitle(infoEntity.requestUri, "type")))
			{
				signinFlag = true;
			}
			else
			{
				signinFlag = false;
			}
			String tempIgof = getIntentTitle(infoEntity.requestUri, "groupType");
			// When present, groupType wins over type. A value that is not an integer makes
			// parseInt throw NumberFormatException.
			if (!TextUtils.isEmpty(tempIgof))
			{
				if (Integer.parseInt(tempIgof) == GroupEntity.TYPE_GROUPS_SIGNIN)
				{
					signinFlag = true;
				}
				else
				{
					signinFlag = false;
				}
			}
		}
		else
		{
			// Without a scheme, the data is built from the extras. For example, groupId "15" with
			// attentionFlag 1 gives "&group_id=15&type=1".
			request_scheme_Data = String.format("&group_id=%s&type=%s", groupId, attentionFlag);
		}
	}
	
	private int profileActionType;
	private boolean signinFlag;
	
	private RelativeLayout				postComposerLayout;
	private SendContentFragment			sendContentFragment;
	private EditText					replyEditText;
	private Button						sendButton;
	
	//上传
	private LinearLayout				uploadLayout;
	private NumberProgressBar			uploadProgressBar;
	private TextView					uploadTip;
	
	/**
	 * Wires the back button, the composer overlay (a tap resets it), the send button and the
	 * upload overlay. The sticker listener is attached to the send fragment here.
	 */
	@Override
	protected void initWidget()
	{
		findViewById(R.id.common_title_left_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
			
		});
		
		postComposerLayout = (RelativeLayout) findViewById(R.id.daka_msg_layout_all);
		postComposerLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				resetComposer();
			}
		});
		
		sendButton = (Button) findViewById(R.id.send_button_activity_group_detail);
		replyEditText = (EditText) findViewById(R.id.post_detail_reply_et);
		sendContentFragment = (SendContentFragment) getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment);
		sendContentFragment.bindEditText(replyEditText, null, true);
		sendContentFragment.setInputVisibility(View.VISIBLE);
		sendContentFragment.setEmotionSelectedListener(stickerListener);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitPost();
			}
		});
		
		// 上传布局
		uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
		// The empty listener makes the upload overlay clickable, so taps during an upload do not
		// reach the views underneath.
		uploadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		uploadProgressBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
		uploadTip = (TextView) findViewById(R.id.uploadtip);
	}
	
	private String getReplyText()
	{
		// Returns an empty string until initWidget has bound the edit text.
		if (replyEditText == null) { return ""; }
		
		return replyEditText.getText().toString();
	}
	
	private long			signinPostId;
	private SnsPostEntity	pendingPost	= null;
	
	private UploadTask		uploadTask;
	private String			sessionData;
	
	/**
	 * Opens the composer for a reply to postId. submitPost builds the comment URL from this id,
	 * and resetComposer later hands it to page 0.
	 */
	public void showSigninTip(long postId)
	{
		postComposerLayout.setVisibility(View.VISIBLE);
		sendContentFragment.setInputMode(true, false);
		// 设置等待回复的帖子
		signinPostId = postId;
	}
	
	private void submitPost()
	{
		// Sending needs either trimmed text or at least one picture. Otherwise a toast is shown
		// and nothing is sent.
		String text = replyEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text) && sendContentFragment.getUploadPicturePaths().isEmpty())
		{
			DialogUtils.showToast("\u8bf7\u8f93\u5165\u5185\u5bb9");
			return;
		}
		String postUrl = SnsPostEntity.buildSigninCommentUrl(signinPostId);
		List<String> imgs = StringFormatUtils.passThroughList(sendContentFragment.getUploadPicturePaths());
		
		// 构建一个帖子，上传图片成功后发布这一feed
		pendingPost = new SnsPostEntity(text, imgs, new ArrayList<String>(), "", postUrl);
		
		// With images, posting waits until the upload chain has finished. Without images, the
		// comment is posted at once.
		if (imgs.size() > 0)
		{
			uploadImages();
		}
		else
		{
			postComment();
		}
	}
	
	// 发布动态
	private PostPresenterHolder	postPresenter;
	// 动态操作相关
	private long				lastActionTime		= 0;
	private String				requestSource 		= "return";
	// 直播标记
	private boolean				isLive;
	private int					groupType;
	
	private Dialog				progressDialog;
	
	private void uploadImages()
	{
		// The upload counters start at 0 of the local image count, and uploadNextImage reads them
		// on each step.
		uploadLayout.setVisibility(View.VISIBLE);
		pendingPost.allUploadSize = pendingPost.imgListLocal.size();
		pendingPost.curUploadIndex = 0;
		uploadNextImage();
	}
	
	public void uploadNextImage()
	{
		
		// Uploads run one at a time: each success or failure callback moves curUploadIndex on and
		// then either starts the next image or sends the post. uploadTask holds the newest task,
		// so onDestroy cancels that one.
		uploadTask = UploadManager.getInstance().createFileRequest(0, pendingPost.imgListLocal.get(pendingPost.curUploadIndex), new UploadCallback()
		{
			@Override
			public void onSucceed(int requestId, Object value)
			{
				handleSucceed(requestId, (String) value);
			}
			
			@Override
			public void onFailed(int requestId, Object value, String errorMessage)
			{
				handleFailed(requestId, (String) value, errorMessage);
			}
			
			@Override
			public void onStart(int requestId, Object value)
			{
				handleStart(requestId, (String) value);
			}
			
			@Override
			public void onProgress(int requestId, Object value, float progress)
			{
				updateProgress(requestId, (String) value, progress);
			}
			
			public void updateProgress(int requestId, String value, float progress)
			{
				// The progress fraction becomes a percentage, so 0.42 shows 42. The tip counts
				// from 1, so the second of three images shows (2/3).
				uploadProgressBar.setProgress((int) (progress * 100));
				uploadTip.setText("\u6b63\u5728\u4e0a\u4f20(" + (pendingPost.curUploadIndex + 1) + "/" + pendingPost.allUploadSize + ")");
			}
			
			public void handleStart(int requestId, String value)
			{
			}
			
			public void handleSucceed(int requestId, String value)
			{
				// Only successful uploads add a value, so this list can be shorter than the local
				// image list.
				pendingPost.imgListApiReturn.add(value);
				
				pendingPost.curUploadIndex++;
				if (pendingPost.curUploadIndex < pendingPost.allUploadSize)
				{
					uploadNextImage();
				}
				else
				{
					sendUploadedPost();
				}
			}
			
			public void handleFailed(int requestId, String value, String errorMessage)
			{
				// A failed image is skipped with a toast that gives its position counted from 1.
				// The post is still sent with the images that did upload.
				DialogUtils.showToast("\u7b2c" + (pendingPost.curUploadIndex + 1) + "\u5f20\u4e0a\u4f20\u5931\u8d25");
				
				pendingPost.curUploadIndex++;
				if (pendingPost.curUploadIndex < pendingPost.allUploadSize)
				{
					uploadNextImage();
				}
				else
				{
					sendUploadedPost();
				}
			}
		});
	}
	
	/**
	 * Runs once the last image has finished, whether it was uploaded or failed: the server values
	 * that came back are joined into picUrl and the post is sent.
	 */
	private void sendUploadedPost()
	{
		// 把上传到api返回的值重新拼接
		String temp = "";
		// Empty returned values are skipped. Each value that is not empty is wrapped by
		// buildImgTag, and the tags are joined in upload order.
		for (int i = 0; i < pendingPost.imgListApiReturn.size(); i++)
		{
			String string = pendingPost.imgListApiReturn.get(i);
			if (!TextUtils.isEmpty(string))
			{
				temp += SnsPostEntity.buildImgTag(string);
			}
			
		}
		pendingPost.picUrl = temp;
		// 所有图片上传完毕
		// 发起http请求发送帖子
		postComment();
		// This dismisses the dialog that postComment has just created, and the upload overlay is
		// hidden.
		progressDialog.dismiss();
		uploadLayout.setVisibility(View.GONE);
	}
	
	public void postComment()
	{
		// A new progress dialog is created on each call and stays referenced for the success and
		// error paths.
		progressDialog = ActivityUtils.createProgressDialog(getContext());
		Map<String, String> params = new HashMap<String, String>();
		// The "" prefix turns a null field into the text "null" rather than a missing value.
		params.put("content", "" + pendingPost.content);
		params.put("picUrl", "" + pendingPost.picUrl);
		// The vkey hash covers the Member-miei preference, then the user id (or Member-miei again
		// when the user id is empty), the reply target id, the content and picUrl. Changing any of
		// these inputs or their order changes the vkey.
		int temp = HashUtils.hashUtf8(new StringBuffer()
				.append(PrefUtils.get("Member-miei", ""))
				.append( TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ? PrefUtils.get("Member-miei", "") :  PrefUtils.get("Member-jcnuserid", ""))
				.append("" + signinPostId)
				.append(pendingPost.content)
				.append(pendingPost.picUrl)
				.toString());

		pendingPost.postUrl += "&vkey=" + temp;
		// The from and session parameters are added after vkey, so they are not part of the hash
		// input.
		pendingPost.postUrl = StringFormatUtils.appendFromAndSessionParam(new StringBuilder(pendingPost.postUrl), "group", sessionData);

		HttpClient.postForm("" + pendingPost.postUrl, params, new Response.Listener()
		{
			
			@Override
			public void onResponse(Object response)
			{
				JSONObject json = (JSONObject) response;
				handleJsonResponse(json);
			}
			
			void handleJsonResponse(JSONObject json)
			{
				// A successful response only resets the composer. The response body is not read.
				resetComposer();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// On error, the dialog is dismissed and a toast is shown. The composer is reset
				// either way, so the entered text is lost.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				
				Toast.makeText(PostListActivity.this, "\u64cd\u4f5c\u5931\u8d25", Toast.LENGTH_SHORT).show();
				resetComposer();
			}
		}, this);
	}
	
	public void resetComposer()
	{
		// Closes the dialog and keyboard, clears the text and pictures, and hides the composer.
		// Page 0 then receives the replied post id as its its parameter and scrolls to the top.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		KeyboardUtils.hideKeyboard(replyEditText, this);
		
		replyEditText.setText("");
		sendContentFragment.clearPicturesAndReset();
		postComposerLayout.setVisibility(View.GONE);
		
		pagesList.get(0).setItsParam(signinPostId + "");
		pagesList.get(0).scrollToTop();
	}
	
	public PostPresenterHolder getPostPresenter()
	{
		// The presenter is created lazily and bound to this activity as its JsonView. onDestroy
		// destroys it and clears the field.
		if (postPresenter == null)
		{
			postPresenter = new PostPresenterHolder();
			postPresenter.setView(this);
		}
		return postPresenter;
	}
	
	// 表情面板监听
	EmotionSelectedListener	stickerListener	= new EmotionSelectedListener()
	{
		@Override
		public void onEmotionSelected(String group, String sticker, String code)
		{
			// Ignored before the edit text exists or when the code is empty. At 10 or more
			// emoticons already in the reply, only the limit toast is shown.
			if (replyEditText == null || TextUtils.isEmpty(code)) { return; }
			
			if (UrlSigner.countEmoticons(getReplyText()) >= 10) {
				ToastUtils.showToast(PostListActivity.this, R.string.post_alert_max_sticker);
				return;
			}
			
			Editable editable = replyEditText.getText();
			// An empty field gets a new editable holding just the code. The cursor is then moved
			// to the end.
			if (editable != null && editable.length() > 0)
			{
				editable = editable.append(code);
			}
			else
			{
				editable = Editable.Factory.getInstance().newEditable(code);
			}
			replyEditText.setText(editable);
			replyEditText.setSelection(editable.length());
		}

		@Override
		public void onEmotionClick(String emoticonName) {
			// do nothing
		}
	};
	
	/**
	 * Holds a copy of the page list, so later changes to pagesList need a new adapter. Each page
	 * is itself the view it adds to the pager, which is why isViewFromObject compares by identity.
	 */
	public class PostPagerAdapter extends PagerAdapter
	{
		private ArrayList<AbsPostsPageView>	pages	= new ArrayList<AbsPostsPageView>();
		
		public PostPagerAdapter(ArrayList<AbsPostsPageView> pages)
		{
			this.pages.addAll(pages);
		}
		
		public AbsPostsPageView getPage(int pos)
		{
			return pages.get(pos);
		}
		
		@Override
		public int getCount()
		{
			return pages.size();
		}
		
		/**
		 * container 为 ViewPager，position 为页面在 adapter 中的下标
		 */
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView((View) pages.get(position));
			return pages.get(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) pages.get(position));
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
	
	private BroadcastReceiver pullReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			PullEntity pullEntity = (PullEntity) intent.getSerializableExtra("bean");
			if (pullEntity == null) return;
			
			// The count is shown only for cue way 4 with a non-zero value. Otherwise the badge
			// stays as it was, and clicking the red point hides it again.
			if (pullEntity.cueWay == 4 && pullEntity.showCondition.conditonValue != 0)
			{
				msgNumbersView.setText("" + pullEntity.showCondition.conditonValue);
				msgNumbersView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Filled in onCreate with the pull action, and used by the registration in onResume.
	 */
	private IntentFilter receiverFilter = new IntentFilter();
	
	/**
	 * JsonView callbacks from the presenter; both do nothing on this screen.
	 */
	@Override
	public void showError(VolleyError error)
	{
		
	}
	
	@Override
	public void showJson(JsonObject json)
	{
		
	}
	
	public final class PostPresenterHolder extends BasePresenter<JsonView>
	{
		/**
		 * The presenter ignores successful results.
		 */
		@Override
		protected <T> void showSuccess(int event, String tag, T params)
		{
			
		}
	}
	/**
	 * Set from the scheme's its parameter, and empty when there is no scheme.
	 */
	private String itsParam = "";
	
	public void hideShareButton()
	{
		findViewById(R.id.postlist_actionitem_share).setVisibility(View.GONE);
	}
	
	public void onClickShareButton(View view)
	{
		// Does nothing before the pages or the pager exist, or when the shown page has no share
		// info. The share data comes from the page the pager shows.
		if (StringFormatUtils.isListEmpty(pagesList) || viewPager == null)
		{
			return;
		}
		
		ShareInfoEntity.ShareInfo shareInfo = pagesList.get(viewPager.getCurrentItem()).getShareInfo();
		if (shareInfo == null) return;
		
		ShareInfoEntity entity = shareInfo.convertToShareEntity(ShareInfoEntity.FROM_TYPE_GROUP, "group", groupId);
		DialogUtils.showShareMenu(this, new ShareActions.LegacyShareClickListener(this, entity, true));
	}
	
	// onclick
	public void onClickSwitchGroupView(View view)
	{
		// The popup list is the live list when live, else the signin list when signin, else the
		// default list. The arrow points up while the popup is open and turns back down on a
		// selection or on dismiss.
		final ImageView arrow = (ImageView) findViewById(R.id.group_list_switch_arrow);
		final TextView txt = (TextView) findViewById(R.id.group_list_switch_txt);
		
		arrow.setImageResource(R.drawable.ltj_daohang_shangla);
		arrow.startAnimation(arrowRotateAnim);
		
		int style = R.array.default_groups;
		if (signinFlag)
		{
			style = R.array.default_groups_signin;
		}
		if (isLive())
		{
			style = R.array.live_groups;
		}
		
		switchPopup = new TabListPopup(this, style);
		
		switchPopup.setListener(new TabListPopup.OnTabSelectListener()
		{
			@Override
			public void onItemSelected(int position, String text)
			{
				arrow.startAnimation(arrowRotateAnim);
				arrow.setImageResource(R.drawable.ltj_daohang_xiala);
				
				txt.setText(text);
				
				// Choosing the page already shown only updates the label. The page is not switched
				// and no stats are reported.
				if (position == currentTabIndex) { return; }
				
				currentTabIndex = position;
				
				switchPage(position);
			}
			
			@Override
			public void onDismissed()
			{
				arrow.startAnimation(arrowRotateAnim);
				arrow.setImageResource(R.drawable.ltj_daohang_xiala);
			}
		});
		
		// The popup sits below the status bar, the action bar and one margin. For example, 63 +
		// 144 + 24 pixels gives a 231 pixel offset.
		int yOffset = ScreenUtils.getStatusBarHeight(this) + getDimension(R.dimen.common_actionbar_height) + getDimension(R.dimen.common_normal_margin);
		
		switchPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
	}
}
