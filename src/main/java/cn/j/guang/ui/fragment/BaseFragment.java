/*
 * Base fragment that inflates its layout once and reuses that root view when the fragment's view
 * is created again. It runs initView and initContentViews only after the first inflation, but
 * onViewReady on every call. Resume and pause are forwarded to the onPageVisible and onPageHidden
 * hooks, and resume also restarts the Fresco image pipeline. Activity results are sent down the
 * child fragment tree from the root fragment. The BaseView callbacks close the loading dialog and
 * show toasts. EventBus registration is optional, made through enableEventBus, and is undone in
 * onDestroy.
 */
package cn.j.guang.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ViewVisibilityUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.InnerNotifyHelper;
import cn.j.hers.business.util.UrlSigner;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.obrovel.business.presenter.BaseView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 基类Fragment
 */
public abstract class BaseFragment extends Fragment implements BaseView {

    public static final String TAG = "cn.j.guang.ui.fragment.a";

    protected abstract int getLayoutId();

    private View rootView;

    /**
     * Holds the current loading dialog, so a new dialog can replace the old one and response
     * callbacks can close it.
     */
    private Dialog loadingDialog;

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queuing
     * another toast.
     */
    private Toast toast;

    /**
     * These start as empty strings, so the getters return non-null values until a setter is given
     * null.
     */
    private String title = "";
    private String subtitle = "";
    private String pageId = "";

    /**
     * 设置标题等
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments reach parseArguments before any view is created. The bundle is null when no
        // arguments were set.
        Bundle arguments = getArguments();
        parseArguments(arguments);
    }

    @Override
    public void onResume() {
        super.onResume();
        onPageVisible();
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPageHidden();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call the root view is inflated and initialised. Later calls reuse it, so
        // the init hooks run only once while onViewReady runs every time.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            initView(rootView);
            initContentViews(rootView);
        } else {
            // the fragment has added to view container, so remove it first
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        onViewReady(rootView);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if there are children, should dispatch te result back
        Fragment thisFragment = this;
        // Only the root of the fragment tree sends results down. Children of this class that
        // receive a result skip this step, so each fragment gets the result once.
        if (thisFragment == getRootFragment()) {
            dispatchActivityResult(thisFragment, requestCode, resultCode, data);
        }
    }

    /**
     * Sends the result depth-first, with each child receiving it before its own children,
     * recursively. Null entries in the list are skipped.
     */
    private void dispatchActivityResult(Fragment thisFragment, int requestCode, int resultCode, Intent data) {
        List<Fragment> childFragments = thisFragment.getChildFragmentManager().getFragments();
        if (childFragments == null) return;
        for (Fragment childFragment : childFragments) {
            if (childFragment == null) continue;
            childFragment.onActivityResult(requestCode, resultCode, data);
            dispatchActivityResult(childFragment, requestCode, resultCode, data);
        }
    }

    /**
     * 获取该Fragment所在hierarchy的root fragment
     * 即在该Fragment之前最近的没有parent的fragment
     * 如果当前为根fragment，则返回本身
     */
    public Fragment getRootFragment() {
        // Follows parent links upward. For C inside B inside A, the search starts at B, the loop
        // moves to A and returns A.
        Fragment parent = getParentFragment();
        if (parent != null) {
            Fragment r = parent;
            while (r.getParentFragment() != null) {
                r = r.getParentFragment();
            }
            return r;
        } else {
            return this;
        }
    }

    /**
     * 解析传过来的bundle
     */
    protected void parseArguments(Bundle arguments) {
    }

    /**
     * initView
     * initContentViews(View)
     * 方法执行后调用onViewReady(View)
     */
    protected void onViewReady(View rootView) {
    }

    /**
     * subClass override
     */
    protected void initView(View containerView) {
    }

    /**
     * subClass override
     */
    protected void initContentViews(View rootView) {
    }

    /**
     * 获取该fragment的根view
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Reports GONE until a root view exists.
     */
    public int getRootVisibility() {
        if (rootView != null) {
            return rootView.getVisibility();
        }
        return View.GONE;
    }

    /**
     * onShown runs on every call with VISIBLE, even if the root view was already visible. Nothing
     * happens before the view is created.
     */
    public void setRootVisibility(int rootVisibility) {
        if (rootView != null) {
            rootView.setVisibility(rootVisibility);
            // call visible
            if (rootVisibility == View.VISIBLE) {
                onShown();
            }
        }
    }

    protected void onPageVisible() {

    }

    protected void onPageHidden() {

    }

    protected void onShown() {
    }

    public void onSchemeInfo(@NonNull SchemeInfoEntity schemeInfo) {

    }

    public void handleBundle(@NonNull Bundle data) {

    }

    public void onReload() {
    }

    public void showToastRes(Context context, @StringRes int redId) {
        showToast(context, getString(redId));
    }

    /**
     * A null context shows nothing. The first call creates the toast with the given context, and
     * later calls reuse it, changing only its text and duration.
     */
    public void showToast(Context context, String tip) {
        if (context == null) return;
        if (toast == null) {
            toast = Toast.makeText(context, tip, Toast.LENGTH_SHORT);
        } else {
            toast.setText(tip);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    protected void setTitleText(@Nullable View v, @NonNull String text) {
        // The title is looked up inside the given view. Nothing happens unless that view is a
        // ViewGroup containing a TextView with the title id.
        if (v == null || !(v instanceof ViewGroup)) return;
        View titleTV = v.findViewById(R.id.common_title_txt);
        if (titleTV == null || !(titleTV instanceof TextView)) return;
        TextView tv = (TextView) titleTV;
        tv.setText(text);
    }

    /**
     * Shows the right-hand refresh button and its container. A click on the container rotates the
     * button and then calls the listener. The given view must contain both the button and the
     * container.
     */
    protected void setRightButton(@Nullable View v, View.OnClickListener listener) {
        if (v == null || !(v instanceof ViewGroup)) return;
        final View rightButton = v.findViewById(R.id.common_right_button);
        rightButton.setBackgroundResource(R.drawable.ltj_daohang_shuaxin);
        rightButton.setVisibility(View.VISIBLE);
        LinearLayout l = (LinearLayout) v.findViewById(R.id.common_title_right_layout);
        l.setVisibility(View.VISIBLE);
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewVisibilityUtils.rotateRefresh(rightButton);
                listener.onClick(v);
            }
        });
    }

    /**
     * Shows the left title area and finishes the host activity when it is clicked. The given view
     * must contain that layout.
     */
    protected void setupBackButton(@Nullable View v) {
        if (v == null) {
            return;
        }
        LinearLayout l = (LinearLayout) v.findViewById(R.id.common_title_left_layout);
        l.setVisibility(View.VISIBLE);
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment.this.getActivity().finish();
            }
        });
    }

    protected String combineText(String text1, String text2) {
        return UrlSigner.getParamValue(text1, text2);
    }

    /**
     * Does nothing unless the host activity is live, and shows the pending notice only when the
     * host is a BaseActivity.
     */
    protected void requireLogin() {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof BaseActivity) {
            InnerNotifyHelper.showPendingNotify(activity);
        }
    }

    /**
     * 让fragment始终接受eventbus消息
     */
    protected void enableEventBus() {
        registerEventBus(true);
    }

    /**
     * isRegistered is checked first because EventBus rejects registering the same subscriber
     * twice.
     */
    private void registerEventBus(boolean isActive) {
        if (isActive && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Guarded the same way, so onDestroy can call this whether or not enableEventBus was used.
     */
    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * bizframework
     */
    @Override
    public Context getContext() {
        // BaseView callers get the host activity, which is null while the fragment is not
        // attached.
        return getActivity();
    }

    @Override
    public void onRespSuccess(int taskid, String msg) {
        // The loading dialog is closed first, and an empty message falls back to the default
        // success string. A NotFoundException from the resource lookup is caught and printed.
        try {
            dismissLoadingDialog();
            if (getActivity() != null && !getActivity().isFinishing()) {
                msg = TextUtils.isEmpty(msg) ? getString(R.string.groupdetail_alert_success) : msg;
                ToastUtils.showToast(getActivity(), msg);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRespFaild(int taskId, int statusCode, String msg) {
        onRespFaild(msg);
    }

    @Override
    public void onRespFaild(String msg) {
        // An empty failure message closes the dialog without showing a toast.
        dismissLoadingDialog();
        if (!TextUtils.isEmpty(msg) && getActivity() != null && !getActivity().isFinishing()) {
            showToast(getActivity(), msg);
        }
    }

    @Override
    public void dismissLoadingDialog() {
        ActivityUtils.dismissDialog(loadingDialog);
    }

    @Override
    public void onShowLoadingDialog() {
        // The earlier dialog is dismissed before a new one is shown, so only one loading dialog is
        // tracked.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dismissLoadingDialog();
            loadingDialog = ActivityUtils.showLoadingDialog((Context) getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

}
