/*
 * Abstract base for the app's screens. onCreate reads the launch intent's source and session
 * extras, then runs subclass hooks in a fixed order (onPrepareGetIntent,
 * onPrepareRestoreInstanceState, onPrepareLayout), and both setContentView overloads run a second
 * chain of view hooks. Lifecycle callbacks register and unregister this instance with shared
 * singletons such as EventBusHelper, PostActionDispatcher, the analytics agent and the image
 * downloader. onTrimMemory and onRestart share JcnApplication's lock-pending flag to decide when
 * to show the pattern-lock screen. The static mlist and isKeyboardVisible are shared by every
 * instance.
 */
package cn.j.guang.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.AppBootstrap;
import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.EventBusHelper;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ViewVisibilityUtils;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.jalrevik.guang.ui.activity.main.ProxyMainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.msg.MsgDetailActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.guang.ui.activity.post.LivePlayerActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.activity.post.RecordActivity;
import cn.j.guang.ui.activity.setting.patternlock.AppConfirmPatternAcitivity;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.view.pop.FolderToastDialog;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.InnerNotifyHelper;
import cn.jalrevik.guang.utils.PostActionDispatcher;
import cn.jalrevik.guang.utils.StatusBarUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.jalrevik.guang.utils.ViewAnimHelper;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.ImageDownloader;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.my.FeaturesEntity;
import cn.j.hers.business.model.my.MenuBaseEntity;
import cn.j.hers.business.model.my.MenuPluginCommonEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.obrovel.business.service.ActivityStackManager;
import cn.obrovel.business.service.AuthDialogManager;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.share.ShareHelper;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.share2.ShareLoadingView;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.LocalCacheCleaner;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.util.UrlSigner;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackFragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Implements ShareLoadingView and BaseView, so presenters and share flows can drive loading
 * dialogs and result toasts through any subclass without knowing its concrete type.
 */
public abstract  class BaseActivity extends SwipeBackFragmentActivity implements ShareLoadingView, BaseView {

	/**
	 * Shared by all instances: it holds strong references to activities passed to
	 * addToActivitylist until removeallFromActivityList finishes them and clears it, or
	 * removeFromActivityList drops one.
	 */
	private static List<Activity> mlist = new ArrayList<Activity>();
	protected String TAG = getClass().getSimpleName();

	/**
	 * Initialised to empty, but onCreate can overwrite it with null when neither the direct extra
	 * nor the "tb" bundle carries "request_from", so readers must handle null.
	 */
	public String request_from = "";
	public String request_sessionData = "";

    /**
     * True from onSaveInstanceState until the next onResume or onRestoreInstanceState;
     * onBackPressed reads it to avoid the default back handling once state has been saved.
     */
    private boolean mSavedInstanceState;

	/**是不是通过通知栏打开的*/
	private boolean isFromThoughNoti ;
	public boolean isFromThoughNoti() {
		return isFromThoughNoti;
	}

	public void setFromThoughNoti(boolean isFromThoughNoti) {
		this.isFromThoughNoti = isFromThoughNoti;
	}
	
	/**
	 * Found in setContentView by R.id.common_title_layout; it stays null when the layout lacks
	 * that id, and onResume then skips the title animation.
	 */
	protected ViewGroup title_content;
	/**
	 * One toast reused for this activity, so repeated showToast calls replace the text in place
	 * rather than queueing a new toast for each message.
	 */
	private Toast mToast;
	public String request_scheme_Data="";
	/**
	 * Created lazily by the first showShareLoading and reshown on later calls; onPause dismisses
	 * it so it does not stay up while the screen is not in front.
	 */
	private Dialog shareLoading;
	public static final String EXT_TAB = "tabselected";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The extras are read before any hook runs, so onPrepareGetIntent and later hooks already
        // see request_from and request_sessionData filled in.
        Intent i =getIntent();
        if(i!=null){
        	request_from = i.getStringExtra("request_from");
        	// Falls back to the "tb" bundle only when the direct extra is null or empty; a
        	// non-empty direct value always wins.
        	if(TextUtils.isEmpty(request_from)){
        		Bundle bundle = i.getBundleExtra("tb");
        		if (bundle != null) {
        			request_from = bundle.getString("request_from");
				}
        		
        	}
        	request_sessionData = i.getStringExtra("sessionData");
            // A false return stops onCreate here. The restore hook, onPrepareLayout, the
            // transition, the share result reset and EventBusHelper registration are then all
            // skipped for this instance.
            if(!onPrepareGetIntent(i)) return;
        }

		if(savedInstanceState!=null) {
		    onPrepareRestoreInstanceState(savedInstanceState);
		}
        onPrepareLayout();
        // Resets the static share result to 0, so each new screen begins with no share outcome
        // recorded.
        cn.jalrevik.guang.service.ShareHelper.shareResult = 0;
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        // Paired with removeActivity in onDestroy, so this instance stays in EventBusHelper's list
        // only while it is alive.
        EventBusHelper.getInstance().addActivity(this);
        isKeyboardVisible = false;
    }

	/**
	 * Overrides should call super to keep isFromThoughNoti filled; returning false aborts the rest
	 * of onCreate.
	 */
	protected boolean onPrepareGetIntent(Intent data) {
        isFromThoughNoti = data.getBooleanExtra("is_from_though_noti", false);
        return true;
    }

    protected boolean onPrepareRestoreInstanceState(Bundle savedInstanceState){
        return true;
    }

	protected  void onPrepareLayout(){
	}


	/**
	 * Tests the top activity of ActivityStackManager by simple class name, not this instance. It
	 * returns true for the listed post, edit, login, record and live screens, for MainActivity
	 * only when its current tab is 1, and for WebViewActivity only when this instance's
	 * isEditGroupWeb returns true.
	 */
	public boolean isNotDisplayGoldEggNotify() {
		ActivityStackManager asManager = ActivityStackManager.getInstance();
		Activity ac = asManager.getTopActivity();
		String dp = ac.getClass().getSimpleName();
		if (dp.equals(CirclePostActivity.class.getSimpleName())) {
			return true;
		} else if (dp.equals(PostEditActivity.class.getSimpleName())) {
			return true;
		} else if (dp.equals(WebViewActivity.class.getSimpleName())) {
			if (isEditGroupWeb()) {
				return true;
			}
		} else if (dp.equals(MainActivity.class.getSimpleName())) {
			int tab = MainActivity.getCurrentTab();
			if (tab == 1) {
				return true;
			}
		} else if (dp.equals(MyLoginActivity.class.getSimpleName())) {
			return true;
		} else if (dp.equals(RecordActivity.class.getSimpleName())) {
			return true;
		} else if (dp.equals(LivePlayerActivity.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	/**
	 * With a non-empty http URL in "record_url_key", it sends that URL to StatsRecorder. Then,
	 * only if the app is in the background and this is the top activity, it starts MainActivity
	 * with FLAG_ACTIVITY_NEW_TASK. A missing or non-http value does nothing.
	 */
	protected void fromNotiIntent(){
		Intent i = getIntent();
		if(i == null){
			return;
		}
		String record_url_key = i.getStringExtra(("record_url_key"));
		boolean b = !TextUtils.isEmpty(record_url_key) && UrlSigner.isHttpUrl(record_url_key);
		if(b){
			StatsRecorder.sendRequest(this, record_url_key);
			if(ActivityStackManager.getInstance().isInBackground() &&
					ActivityStackManager.getInstance().getTopActivity() == this){
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * Starts the login screen under request code 3001 with "tbrfc" set, so the result comes back
	 * to this activity's onActivityResult.
	 */
	public void startLoginActivityForResult() {
	    Bundle bundle = new Bundle();
		bundle.putBoolean("tbrfc", true);
		ActivityUtils.startActivityForResult(this, MyLoginActivity.class,
				3001, bundle);
	}

	/**
	 * Uses request code 3002 and also passes currentTimeAsId, which stays 0 unless
	 * registerEventBus has run on this instance.
	 */
	public void startProfileActivityForResult(){
		Bundle bundle = new Bundle();
		bundle.putBoolean("tbrfc",true);
        bundle.putLong("currentTimeAsId",currentTimeAsId);
		ActivityUtils.startActivityForResult(this,MyProfileEditActivity.class,3002,bundle);

	}

	/**
	 * Default false; subclasses return true for their group-editing web page, which
	 * isNotDisplayGoldEggNotify checks when WebViewActivity is on top.
	 */
	protected boolean isEditGroupWeb(){
		return false;
	}
	@Override
    protected void onResume()
    {
        super.onResume();
        // Cleared so that back presses after returning to the foreground use the normal super
        // handling again.
        mSavedInstanceState = false;
        OnMobClickAgentResume();
        // Resumes the Fresco image pipeline so image loads continue while this screen is visible.
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
        if (title_content != null) {
        	ViewAnimHelper.animateVisibility(title_content, R.anim.push_top_out, R.anim.push_top_in, true);
		}
        // Records in preferences that the app is in the foreground again.
        PrefUtils.put("apptoback", false);
        // Registered here and unregistered in onPause, so only resumed screens receive post
        // actions from PostActionDispatcher.
        if (this instanceof PostActionView) {
            PostActionDispatcher.getInstance().register((PostActionView) this);
		}
        // Shows any pending in-app notification unless isShowInnerNotify rules it out for this
        // screen.
        onInnerNotifyDialogVisibility();
        StatusBarUtils.setStatusBarDarkMode(this);
    }

    protected void OnMobClickAgentResume(){
    	MobclickAgent.onResume(this);
    }

    protected void OnMobClickAgentPause(){
    	MobclickAgent.onPause(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the share loading dialog and any auth dialog before the screen leaves the
        // foreground, so neither stays up over another screen.
        cancelShareLoading();
        AuthDialogManager.getInstance().dismissDialog();
        // The reverse animation pair of the one set in onCreate, so leaving slides the other way.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
        OnMobClickAgentPause();
        InnerNotifyHelper.dismissInnerDialogQuietly();
        if (this instanceof PostActionView) {
            PostActionDispatcher.getInstance().unregister((PostActionView) this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so a loading dialog still showing is not left attached to a destroyed
        // window.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Cancels image requests tied to this activity through both the static and the instance
        // API of ImageDownloader.
        ImageDownloader.cancelAll(this);
        ImageDownloader.getInstance().cancel(this);
        EventBusHelper.getInstance().removeActivity(this);
        // The flag is static, so it is reset on both create and destroy to keep one screen's
        // keyboard state from carrying over to the next.
        isKeyboardVisible = false;
        // Safe to call when the subclass never called eventBusEnable, because it unregisters only
        // after isRegistered confirms registration.
        unregisterEventBus();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saving state can throw on some devices; the errors are swallowed so the screen survives.
        // A ClassCastException also clears the ArrayMap cache.
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
            KeyboardUtils.clearArrayMapCache();
        }
        // Set even when the super call threw and the error was swallowed.
        mSavedInstanceState = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mSavedInstanceState = false;
    }

    @Override
    public void onBackPressed() {
        // After state is saved, the default back handling can throw IllegalStateException when it
        // touches fragment transactions. This path finishes directly instead, using
        // finishAfterTransition on API 21+ so any exit transition still plays.
        if (mSavedInstanceState) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stamped with System.currentTimeMillis() by registerEventBus and sent to the profile editor;
     * it stays 0 until registration runs.
     */
    public long currentTimeAsId;

    /** 取消滑动返回 */
    protected void setNonSupportSwipeBack() {
        setSwipeBackEnable(false);
    }

    public void showToast(int res) {
		showToast(getString(res));
	}


	/**
	 * A null or empty string shows nothing. The first call creates the toast and later calls reset
	 * its text and duration, and show() is wrapped so a failing toast cannot crash the screen.
	 */
	public void showToast(String res) {
		if(TextUtils.isEmpty(res)){
			return;
		}
		if (mToast == null) {
			mToast = Toast.makeText(this, res, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(res);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		try {
			mToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by onShowLoadingDialog and closed by dismissLoadingDialog and onDestroy.
	 */
	public Dialog mLoadingDialog;

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	
	
	/**
	 * Shows nothing unless the folder has a positive id, a non-empty name and the activity is not
	 * finishing. The message is set after show(), and tapping it opens that folder's favorites
	 * with the source "favorite_add".
	 */
	public void showFolderFavSuccToast(final FolderModel folder) {
		if (folder == null || folder.favoriteFolderId <= 0
				|| TextUtils.isEmpty(folder.favoriteFolderName)
				|| isFinishing()) {
			return;
		}
		FolderToastDialog folderToast = new FolderToastDialog(this);
		folderToast.show();
		folderToast.setMessage(getString(R.string.fav_added_alert)
				+ folder.favoriteFolderName);
		folderToast.setContentClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MineNavigator.getInstance().openFavoritePosts(
						BaseActivity.this, folder.favoriteFolderId,
						"favorite_add");
			}
		});
	}

	/**
	 * Reports the filter-failure event through recordUmengBansEvent() before showing the bans
	 * message.
	 */
	public void showBansWarningToast() {
		recordUmengBansEvent();
	    showToast(R.string.post_alert_bans);
	}

	protected void recordUmengBansEvent() {
		recordUmengBansEvent(10100);
	}
	
	/**
	 * Only code 10100 is reported. onRespFaild passes server error codes here, so a failed
	 * response with code 10100 also counts as "failed_by_filter", while code 500 reports nothing.
	 */
	protected void recordUmengBansEvent(int code) {
		if (code == 10100) {
			EventReporter.reportEvent(JcnApplication.getInstance(),
					"failed_by_filter");
		}
	}

	/**
	 * The float dimension is truncated toward zero, so 12.7 px becomes 12.
	 */
	protected int getDimension(int id) {
		return (int) getResources().getDimension(id);
	}
	
	   /**
     * 隐藏输入法键盘
     */
    public void hiddenSoft() {
        // Does nothing when no view has focus or the focused view has no window token yet.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onRespSuccess(int serviceId, String msg) {
        showSuccessToast(msg);
    }
    
    /**
     * Dismisses the loading dialog first. A null or empty msg is replaced by the default success
     * string, and a missing resource is swallowed rather than thrown.
     */
    public void showSuccessToast(String msg) {
        try {
            dismissLoadingDialog();
            if (TextUtils.isEmpty(msg))
                msg = getString(R.string.groupdetail_alert_success);
            ToastUtils.showSuccessToast(this, msg);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRespFaild(int serviceId, int code, String msg) {
    	// Skips event reporting while finishing, but always goes on to dismiss the loading dialog
    	// and show the message.
    	if (!isFinishing()) recordUmengBansEvent(code);
        onRespFaild(msg);
    }

    @Override
    public void onRespFaild(String msg) {
        dismissLoadingDialog();
        // The loading dialog is dismissed even when msg is empty and no toast appears.
        if (!TextUtils.isEmpty(msg))
            showToast(msg);
    }

    @Override
    public void dismissLoadingDialog() {
        ActivityUtils.dismissDialog(mLoadingDialog);
    }

    @Override
    public void onShowLoadingDialog() {
        // Dismisses any earlier dialog before replacing the reference, so none is left on screen.
        dismissLoadingDialog();
        mLoadingDialog = ActivityUtils.createLoadingDialog(this);
    }

	@Override
	public void showShareLoading() {
		// Does nothing while finishing. The first call builds the dialog through
		// createLoadingDialog, later calls reshow the same instance, and any exception is
		// swallowed.
		if (isFinishing()) {
			return;
		}
		try {
			if (shareLoading == null) {
				shareLoading = ActivityUtils.createLoadingDialog(this);
			} else {
				shareLoading.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelShareLoading() {
		try {
			if (shareLoading != null) {
				shareLoading.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
    protected void startWebViewActivity(final int webViewType,final String extUrl,final String schemeData) {
        MineNavigator.getInstance().openWebViewWithType(this, webViewType, schemeData, extUrl);
    }

        @Override
	public Context getContext() {
		return this;
	}
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initWidget();
		initHeader();
		initListener();
		title_content = (ViewGroup) findViewById(R.id.common_title_layout);
		onPrepareViews();
		onPrepareProperties();
	}

    @Override
    public void setContentView(View view) {
            // Same hook sequence as the resource-id overload, so subclasses get their hooks
            // whichever overload they use.
            super.setContentView(view);
            initWidget();
            initHeader();
            initListener();
            title_content = (ViewGroup) findViewById(R.id.common_title_layout);
            onPrepareViews();
            onPrepareProperties();
    }

	protected void onPrepareProperties() {

	}
	
	protected  void onPrepareViews(){
	
	}
	
	@Deprecated
	protected  void initWidget(){
	}
	@Deprecated
	protected  void initListener(){
	}
	
	/**
	 * 获取afterscheme的链接
	 * 
	 * @param uri
	 *            scheme全局路径
	 * @param tag
	 *            标记key值
	 * @return
	 */
	protected SchemeInfoEntity getIntentUri(String uri, String tag) {
		// Delegates to UrlSigner.parseScheme with the full scheme path and the key named by tag.
		return UrlSigner.parseScheme(uri, tag);
	}

	/**
	 * 获取afterscheme的title链接的字段
	 * @param url
	 * @param keyValue
	 * @return
	 */
	protected String getIntentTitle(String url, String keyValue) {
		return UrlSigner.getParamValue(url, keyValue);
	}

	@Deprecated
	protected void initHeader() {
		return;
	}
	
	protected void showLeftBackButton(OnClickListener listenre) {
		// The layout must contain common_title_left_layout; findViewById returns null otherwise
		// and the next line throws NullPointerException.
		LinearLayout leftLL = (LinearLayout) findViewById(R.id.common_title_left_layout);
		leftLL.setVisibility(View.VISIBLE);
		leftLL.setOnClickListener(listenre);
	}
	
	protected void showLeftCloseButton(OnClickListener listenre) {
		View leftButton = findViewById(R.id.common_left_button);
		// Replaces the left button's background with the close icon before making the button and
		// its container visible.
		leftButton.setBackgroundResource(R.drawable.ltj_daohang_guanbi);
		leftButton.setVisibility(View.VISIBLE);
		LinearLayout leftLL = (LinearLayout) findViewById(R.id.common_title_left_layout);
		leftLL.setVisibility(View.VISIBLE);
		leftLL.setOnClickListener(listenre);
	}

    protected void showTitle(String title) {
        TextView txtTitle = (TextView) findViewById(R.id.common_title_txt);
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(title);
    }

	protected void showRightText(OnClickListener listener, String text) {
		TextView rText = (TextView) findViewById(R.id.common_right_text);
		rText.setText(text);
		LinearLayout rightLL = (LinearLayout) findViewById(R.id.common_title_right_layout_text);
		rightLL.setVisibility(View.VISIBLE);
		rightLL.setOnClickListener(listener);
	}

	protected void showRightText(OnClickListener listener, String text, int color) {
		showRightText(listener, text);
		// A color of 0 keeps the current text color, so showRightText(l, "Save", 0) behaves like
		// the two-argument form.
		if (color != 0)
			((TextView) findViewById(R.id.common_right_text)).setTextColor(color);
	}

    private long mRefreshElashedRealtime;

	protected void showRightResetButton(final OnClickListener listenre) {

		final View rightButton = findViewById(R.id.common_right_button);
		rightButton.setBackgroundResource(R.drawable.ltj_daohang_shuaxin);
		rightButton.setVisibility(View.VISIBLE);

		LinearLayout rightLL = (LinearLayout) findViewById(R.id.common_title_right_layout);
		rightLL.setVisibility(View.VISIBLE);
		// Wraps the caller's listener so the refresh icon rotates before it runs; listenre must be
		// non-null or the click throws.
		rightLL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewVisibilityUtils.rotateRefresh(rightButton);
				listenre.onClick(v);
			}
		});
	}
	
	public  void initFooterTabView(int flag){
		final RadioGroup selectRDO=(RadioGroup) findViewById(R.id.rap_tab_radiogroup);
		
		RadioGroup tabMenu = (RadioGroup) findViewById(R.id.rap_tab_radiogroup);
		RadioButton newPageMenu = (RadioButton) findViewById(R.id.rdo_tab_new);
		RadioButton searchPageMenu = (RadioButton) findViewById(R.id.rdo_tab_search);
		RadioButton dressingPageMenu = (RadioButton) findViewById(R.id.rdo_tab_shiyi);
		RadioButton myPageMenu = (RadioButton) findViewById(R.id.rdo_tab_my);
		RadioButton rdo_tab_sns = (RadioButton) findViewById(R.id.rdo_tab_sns);
		// Clears the check first, so a flag outside 0..4 leaves no tab selected. Flags 0 to 4 map
		// to new, search, shiyi, sns and my.
		selectRDO.clearCheck();
		// The sns tab is made visible on every call, whatever flag is passed.
		rdo_tab_sns.setVisibility(View.VISIBLE);
		switch (flag) {

		case 0:
			tabMenu.check(R.id.rdo_tab_new);
			break;
		case 1:
			tabMenu.check(R.id.rdo_tab_search);
			break;
		case 2:
			tabMenu.check(R.id.rdo_tab_shiyi);
			break;
		case 3:
			tabMenu.check(R.id.rdo_tab_sns);
			break;
		case 4:
			tabMenu.check(R.id.rdo_tab_my);
			break;

		default:
			break;
		}
		((RelativeLayout) findViewById(R.id.layout_common_tab_shiyiredpoint)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (JcnApplication.getAppContext() != null) {
					Intent intent = new Intent();
					intent.setAction("cn.j.hers.tabshiyi");
					JcnApplication.getAppContext().sendBroadcast(intent);
					removeallFromActivityList();
				}
			}

		});

		// Each tab click broadcasts its own action through the application context and then
		// finishes every activity in mlist. Nothing happens when the application context is null.
		newPageMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (JcnApplication.getAppContext() != null) {
					Intent intent = new Intent();
					intent.setAction("cn.j.hers.tabnew");
					JcnApplication.getAppContext().sendBroadcast(intent);
					removeallFromActivityList();
				}
			}

		});
		searchPageMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (JcnApplication.getAppContext() != null) {
					Intent intent = new Intent();
					intent.setAction("cn.j.hers.tabsearch");
					JcnApplication.getAppContext().sendBroadcast(intent);
					removeallFromActivityList();
				}
			}

		});
		dressingPageMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (JcnApplication.getAppContext() != null) {
					Intent intent = new Intent();
					intent.setAction("cn.j.hers.tabshiyi");
					JcnApplication.getAppContext().sendBroadcast(intent);
					removeallFromActivityList();
				
				}
			}

		});
		rdo_tab_sns.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (JcnApplication.getAppContext() != null) {
					Intent intent = new Intent();
					intent.setAction("cn.j.hers.tabsns");
					JcnApplication.getAppContext().sendBroadcast(intent);
					removeallFromActivityList();
					
				}

			}
		});
		myPageMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (JcnApplication.getAppContext() != null) {
					Intent intent = new Intent();
					intent.setAction("cn.j.hers.tabmy");
					JcnApplication.getAppContext().sendBroadcast(intent);
					removeallFromActivityList();
				}
			}

		});
		
	}
	/**
	 * ArrayList allows duplicates, so adding the same activity twice keeps two entries, and
	 * removeFromActivityList removes only the first.
	 */
	public void addToActivitylist(Activity ac) {
		mlist.add(ac);

	}

	public void removeFromActivityList(Activity am) {
		mlist.remove(am);

	}
	
	/**
	 * Finishes each listed activity and then empties the list, so a second call does nothing.
	 */
	public void removeallFromActivityList() {
		for(Activity am:mlist){
		am.finish();
		}
		mlist.clear();

	}

	@Deprecated
	public void redirectToWebWithLoginCheck(MenuBaseEntity menuInfo, String name) {
		redirectToWebWithLoginCheck(menuInfo, true);
	}

	@Deprecated
	private void redirectToWebWithLoginCheck(MenuBaseEntity menuInfo, boolean isEvent) {
		// With needLogin set: a logged-out user goes to login (3001), a logged-in user with an
		// incomplete profile goes to profile edit (3002), and only a complete profile reaches
		// redirectToWeb. A null menuInfo does nothing.
		if (menuInfo == null) {
			return;
		}
		if (menuInfo.needLogin) {
			if(UserSession.isLoggedIn()) {
				if (!UserSession.isProfileComplete()) {
					startActivityForResult(new Intent(this, MyProfileEditActivity.class), 3002);
					return;
				} else {
					redirectToWeb(menuInfo, isEvent);
				}
				return;
			} else {
				startActivityForResult(new Intent(this, MyLoginActivity.class), 3001);
				return;
			}
		}

		redirectToWeb(menuInfo, isEvent);

	}

	@Deprecated
	private void redirectToWeb(final MenuBaseEntity menuInfo, boolean isEvent) {
		if(isEvent){
			EventReporter.reportEventType(JcnApplication.getAppContext(),"my_click", menuInfo.title);
		}

		if(menuInfo.url != null && (menuInfo.url .startsWith("jcnhers://") || menuInfo.url.startsWith("jcnguang://"))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(menuInfo.url)));
			return;
		}
		// Common entities open web type 11, plugin entities and PlugInItem open the feature page,
		// and any other subtype does nothing.
		if (menuInfo instanceof MenuPluginCommonEntity) {
			Bundle bundle = MineNavigator.getInstance().buildWebViewBundle(11, menuInfo.title, menuInfo.url, false, null);
			bundle.putString("scheme_data", menuInfo.schemeData);
			bundle.putBoolean("is_from_though_noti", this.isFromThoughNoti());
			ActivityUtils.startActivityForResult(this, WebViewActivity.class, 3005, bundle);
		} else if (menuInfo instanceof MenuPluginPluginEntity) {
			if(!TextUtils.isEmpty(menuInfo.code) && menuInfo.code.equals("tools_weather")){
				PermissionUtils.requestPermission(this, new PermissionUtils.PermissionResultListener() {
					
					@Override
					public void onResult(com.g.a.a_2 permission) {
						if (permission.b == true) {
							// Location restarts only if the last "Member-lbs-time" is more than
							// 1,800,000 ms (30 minutes) old. The default 0 always passes, and the
							// page opens whatever the permission outcome.
							long time = PrefUtils.getLong("Member-lbs-time", 0L);
							long current = new Date().getTime();
							if (current - time > 1800000L) {
								AppBootstrap.getInstance().startLocation();
							} 
						}
						toFeatureWebViewActivity(menuInfo);
					}
				}, Manifest.permission.ACCESS_FINE_LOCATION);
			}else {
				toFeatureWebViewActivity(menuInfo);
			}
		} else if (menuInfo instanceof FeaturesEntity.PlugInItem) {
			toFeatureWebViewActivity(menuInfo);
		}
	}
	
	@Deprecated
	private void toFeatureWebViewActivity(MenuBaseEntity menuInfo) {
		if(menuInfo == null){
			return;
		}
		// Opens web type 10 with request_from as the source, plus the plugin code, scheme data and
		// notification flag, under request code 3005.
		Bundle bundle = MineNavigator.getInstance().buildWebViewBundleWithSource(10, 
				menuInfo.title, menuInfo.url, false, null, request_from);
		bundle.putString("tsplugincode", menuInfo.code);
		bundle.putString("scheme_data", menuInfo.schemeData);
		bundle.putBoolean("is_from_though_noti", this.isFromThoughNoti());
		ActivityUtils.startActivityForResult(this, WebViewActivity.class, 3005, bundle);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// First forwards every result to the object from initComponent(this).getWeibo(),
		// swallowing any exception, before the request-code checks below run.
		super.onActivityResult(requestCode, resultCode, intent);
		com.sina.weibo.sdk.d.a_2 sinaApi;
		try {
			sinaApi = JcnBizApplication.getInstance()
					.initComponent(this).getWeibo();
			if (sinaApi !=null) {
				sinaApi.a(requestCode, resultCode, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 通知授权回调
		if ((requestCode == 65535 || requestCode == 65533)
				&& ActivityHelper.isNotificationEnabled(this)) {
			String locPop = requestCode == 65535 ? "enable" : "enable_n";
			EventReporter.reportEventType(this, "notif_permission_alert", locPop);
		}
		// 11101 and 10102 go to loginListener for auth handling, 10103 is passed with no listener,
		// and 10104 maps onto the current share callback.
		if (requestCode == 11101 ||
				requestCode == 10102) {
			Tencent.onActivityResultData(requestCode, resultCode, intent, loginListener);
		}

		if (requestCode == 10103) {
			Tencent.onActivityResultData(requestCode, resultCode, intent, null);
		}

		if (requestCode == 10104) {
			Tencent.onActivityResultData(requestCode, resultCode, intent, new IUiListener() {
				@Override
				public void onComplete(Object o) {
					ShareCallback qqCallback = resolveCallback();
					if (qqCallback != null) {
						qqCallback.onSuccess();
					}
				}

				@Override
				public void onError(UiError uiError) {
					ShareCallback qqCallback = resolveCallback();
					if (qqCallback != null) {
						qqCallback.onFailure();
					}
				}

				@Override
				public void onCancel() {
					ShareCallback qqCallback = resolveCallback();
					if (qqCallback != null) {
						qqCallback.onCancel();
					}
				}

				// Looks the share helper up when the callback fires rather than when it is
				// created; a null helper or callback means the result is dropped.
				private ShareCallback resolveCallback() {
					ShareHelper shareHelper = JcnApplication.getInstance().initComponent(BaseActivity.this);
					if (shareHelper == null) {
						return null;
					}
					return shareHelper.getCallback();
				}
			});
		}
	}

	/**
	 * 获取当前签名并校验
	 * @param context
	 */

	public static void checkSignature(Context context) {
		String caller = ActivityUtils.getAppSignature(context);
		if (TextUtils.isEmpty(caller))
			return;
		// 签名非法
		if (!DialogUtils.isValidCredential(caller)) {
			String string11 = context.getString(R.string.bdkey)+context.getString(R.string.bdkey1) + context.getString(R.string.bdkey3)+ context.getString(R.string.bdkey4);
			ToastUtils.showToast(context, string11);
			PrefUtils.put("app_running", false);
			EventBusHelper.getInstance().finishAll();
			ActivityStackManager manager = ActivityStackManager.getInstance();
			manager.finishAll();

		}
	}

	public void showDialogUpdateOk(Context context) {
		// context must be an Activity, because the cast throws ClassCastException for any other
		// Context; nothing is shown while it is finishing.
		if (((Activity) context).isFinishing()) {
			return;
		}
		View view = View.inflate(context, R.layout.dialog_do_ok, null);
		final Dialog dialog = DialogUtils.createDialog(context, view, Gravity.CENTER, R.style.BottomDialogAnimation, true);
		((TextView) view.findViewById(R.id.dialog_do_ok_ok)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showDialogUpdateFail(Context context, String errMsg) {
		if (((Activity) context).isFinishing()) {
			return;
		}
		View view = View.inflate(context, R.layout.dialog_do_fail, null);
		final Dialog dialog = DialogUtils.createDialog(context, view, Gravity.CENTER, R.style.BottomDialogAnimation, true);
		TextView errTxt = (TextView) view.findViewById(R.id.err_msg_txt);
		// An empty errMsg keeps whatever text the dialog_do_fail layout already holds.
		if (!TextUtils.isEmpty(errMsg)) {
			errTxt.setText(errMsg);
		}
		((TextView) view.findViewById(R.id.dialog_do_ok_ok)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void onNetErrorPrompt() {
		ToastUtils.showToast(this, R.string.netlinkerror);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 后台停留超过一小时后需要重新验证手势密码
		if(ActivityStackManager.getInstance().isInBackground()
				&& (SystemClock.elapsedRealtime() - ActivityStackManager.getInstance().getBackgroundTime() >= 3600000L)){
			AppConfig.needPatternCheck = true;
		}
		// onBackgroundAwake must run before onStartPatternLockActivity, because that method clears
		// the lock-pending flag this check reads.
		if(JcnApplication.isLockPending()){
			onBackgroundAwake();
		}
		onStartPatternLockActivity();
	}

	protected  void onBackgroundAwake(){
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible; marking the lock
		// pending here lets the next onRestart show the pattern screen.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			onPrepareBackgroudRunning();
		}
	}
	
	/**
	 * 手势密码启动
	 */
	protected void onStartPatternLockActivity(){
		if(!JcnApplication.isLockPending())
			return;
		// The flag is cleared before the pattern check, so a pending lock is consumed once even
		// when no pattern is set. The confirm screen starts only when a pattern exists and it is
		// not already active.
		JcnApplication.setLockPending(false);
		boolean isOpen = LocalCacheCleaner.hasPattern(this);
		if(!isOpen){
			return;
		}
		if(!AppConfirmPatternAcitivity.isActive()){
			ActivityUtils.startActivity(this, AppConfirmPatternAcitivity.class);
		}
	}
	
	protected  void onPrepareBackgroudRunning(){
		JcnApplication.setLockPending(true);
		mRefreshElashedRealtime = SystemClock.elapsedRealtime();
	}



	/**
	 * Static and shared by all screens; onCreate and onDestroy reset it to false.
	 */
	public static boolean isKeyboardVisible;

    private LoginListener loginListener = new LoginListener();

	/**
	 * A null result or an empty JSON object shows the authorisation-failed toast. Any other result
	 * is saved through ShareHelper.saveQqAuth with this activity.
	 */
	class LoginListener implements IUiListener {
		@Override
		public void onComplete(Object o) {
			if (o == null) {
				ToastUtils.showToast(JcnApplication.getInstance(), R.string.authorizefaild);
				return;
			}
			JSONObject jsonResponse = (JSONObject) o;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				ToastUtils.showToast(JcnApplication.getInstance(), R.string.authorizefaild);
				return;
			}
			handleAuthResult(jsonResponse);
		}

		protected void handleAuthResult(JSONObject jsonResponse) {
			ShareHelper.saveQqAuth(jsonResponse, BaseActivity.this);
		}

		@Override
		public void onError(UiError uiError) {

			ToastUtils.showToast(JcnApplication.getInstance(), R.string.authorizefaild);
		}

		@Override
		public void onCancel() {
			ToastUtils.showToast(JcnApplication.getInstance(), R.string.authorizecancel);
		}
	}


	protected void onInnerNotifyDialogVisibility(){
		if (isShowInnerNotify()) {
			InnerNotifyHelper.showPendingNotify(this);
		}
	}

	/**
	 * 需不需要展示弹出框
	 * @return
	 */

	 protected boolean isShowInnerNotification(){
		 return  true;
	 }

	/**
	 * Decided by this class's simple name. MsgDetailActivity never shows the notification,
	 * MainActivity hides it on the sns tab and ProxyMainActivity hides it on the message tab.
	 * Every other case defers to isShowInnerNotification.
	 */
	public boolean isShowInnerNotify() {
		String dp = getClass().getSimpleName();
		if (dp.equals(MsgDetailActivity.class.getSimpleName())) {
			return false;
		} else if (dp.equals(MainActivity.class.getSimpleName())) {
			if (MainActivity.isSnsTabSelected()) {
				return false;
			}
		} else if (dp.equals(ProxyMainActivity.class.getSimpleName())) {
			if (ProxyMainActivity.isMessageTab()) {
				return false;
			}
		}
		return isShowInnerNotification();
	}

	/**
	 * Registration is opt-in, since the base class never registers itself, but onDestroy always
	 * unregisters.
	 */
	public void eventBusEnable() {
		registerEventBus(true);
	}

	private void unregisterEventBus() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

    private void registerEventBus(boolean enable) {
        // Stamped on every call, even when registration is skipped because enable is false or the
        // instance is already registered.
        currentTimeAsId = System.currentTimeMillis();
        if (enable && !EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }
}
