/*
 * Launches the screens of the mine area. A lazily created singleton turns a few arguments into
 * Bundle or Intent extras and starts one activity, either plainly or for a result. Every web-view
 * launch goes through openWebViewFull or openWebViewForResultWithSource, and both build their
 * extras with buildWebViewBundleWithSource, so the extra key names are defined in one place. Most
 * launchers return quietly on a null context or a non-positive id instead of throwing. The two
 * settings helpers choose the intent shape by SDK level and catch launch failures, and the
 * notification helper then falls back to the app-details screen.
 */
package cn.j.guang.ui.activity.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.favorite.CreateFolderActivity;
import cn.j.guang.ui.activity.favorite.FavoritePostsActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.fav.FavoriteBaseEntity;
import cn.j.hers.business.presenter.account.LoginResultWaiter;
import cn.j.hers.business.presenter.login.view.LoginCallback;

import java.io.Serializable;

/**
 * 我的模块跳转管理
 */
public class MineNavigator {

    /**
     * Created on the first getInstance call and reused afterwards; the navigator keeps no other
     * state, so any caller can share it.
     */
    private static MineNavigator instance;

    private MineNavigator() {

    }

    /**
     * The field is checked once without locking and again inside the class lock, so concurrent
     * first calls create at most one instance.
     */
    public static MineNavigator getInstance() {
        if (instance == null) {
            synchronized (MineNavigator.class) {
                if (instance == null) {
                    instance = new MineNavigator();
                }
            }
        }
        return instance;
    }

    /**
     * 打开主页-我关注的-列表
     */
    public void openFollowingList(Context from, String rsFrom, String userId) {
        // Unlike most launchers here, this one has no null or id check before starting the
        // activity.
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("rsfrom", rsFrom);
        ActivityUtils.startActivity(from, MyFollowingActivity.class, bundle);
    }

    /**
     * 打开 我点赞的
     */
    public void openMyLiking(Context from) {
        if (from == null) {
            return;
        }
        ActivityUtils.startActivity(from, MyLikingActivity.class);
    }

    /**
     * 打开我的收藏夹
     */
    public void openFavoritePosts(Activity from, long favId, String rsFrom) {
        // Delegates with the fixed request code 3008, so results from the favorites screen reach
        // from.onActivityResult under that code.
        openFavoritePostsForResult(from, favId, rsFrom, 3008);
    }

    public void openFavoritePostsForResult(Activity from, long favId, String rsFrom, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putLong("favid", favId);
        bundle.putString("rsfrom", rsFrom);
        ActivityUtils.startActivityForResult(from, FavoritePostsActivity.class, requestCode, bundle);
    }

    /**
     * 打开修改或创建收藏夹
     */
    public void openCreateFolder(Context from, FavoriteBaseEntity bean, int editFactype) {
        // Returns without launching when either the context or the folder entity is missing. The
        // entity is passed serialized under bean, the edit kind under editfactype, and the result
        // comes back under request code 3010.
        if (from == null || bean == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        bundle.putInt("editfactype", editFactype);
        // from must be an Activity here, because it is cast to one so the screen can be started
        // for a result.
        ActivityUtils.startActivityForResult((Activity) from, CreateFolderActivity.class, 3010, bundle);
    }

    /**
     * 打开文章详情
     */
    public void openPostDetail(Context from, long id, String rsFrom, boolean tbSignin) {
        // Ids of zero or below count as invalid, and nothing is opened.
        if (from == null || id <= 0) {
            return;
        }
        Intent intent = new Intent(from, PostDetailActivity.class);
        intent.putExtra("", id);
        intent.putExtra("request_from", rsFrom);
        intent.putExtra("tbsignin", tbSignin);
        from.startActivity(intent);
    }

    /**
     * 打开个人信息中心
     */
    public void openMyInfoCenter(Context from, long userId, String rsFrom) {
        // Same guard as openPostDetail: a non-positive id or a null context opens nothing. The
        // numeric id is turned into a string so that it fits the string userId extra also used by
        // openFollowingList.
        if (userId <= 0 || from == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("userId", String.valueOf(userId));
        bundle.putString("rsfrom", rsFrom);
        ActivityUtils.startActivity(from, MyInfoCenterActivity.class, bundle);
    }

    /**
     * 打开webview
     */
    public void openWebView(@NonNull Context context, @NonNull String title, @NonNull String url) {
        // Uses web-view type 3 with no share button and no extra payload.
        openWebViewFull(context, 3, title, url, false, null);
    }

    /**
     * 打开webview,根据webview类型
     */
    public void openWebViewWithType(@NonNull Context context, int type, @NonNull String title, @NonNull String url) {
        openWebViewFull(context, type, title, url, false, null);
    }

    /**
     * 打开webview,根据webview类型, 是否需要分享
     *
     * @param bShare  true:需要分享, false:不需要
     */
    public void openWebViewWithShare(@NonNull Context context, int type, @NonNull String title, @NonNull String url, boolean bShare) {
        openWebViewFull(context, type, title, url, bShare, null);
    }

    /**
     * 打开webview,根据webview类型, 是否需要分享,以及自定义参数
     *
     * @param bShare         true:需要分享, false:不需要
     */
    public void openWebViewFull(@NonNull Context context, int type, @NonNull String title, @NonNull String url, boolean bShare, Serializable serializableEx) {
        // Although the parameter is annotated, a null context is still checked, and the call then
        // returns without launching.
        if (context == null) {
            return;
        }
        Bundle bundle = buildWebViewBundle(type, title, url, bShare, serializableEx);
        ActivityUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    /**
     * 打开WebViewActivity,需要获取返回值
     */
    public void openWebViewForResult(@NonNull Activity activity, int requestCode, int type, @NonNull String title, @NonNull String url) {
        // The result-based chain adds false for sharing and null for the extra and the source,
        // then builds the same bundle as the plain launches.
        openWebViewForResultWithExtra(activity, requestCode, type, title, url, false, null);
    }

    /**
     * 打开WebViewActivity,设置是否需要分享和设置传递webview的参数,需要获取返回值
     *
     * @param bShare         true:需要分享, false:不需要
     */
    public void openWebViewForResultWithExtra(@NonNull Activity activity, int requestCode, int type, @NonNull String title, @NonNull String url, boolean bShare, Serializable serializableEx) {
        openWebViewForResultWithSource(activity, requestCode, type, title, url, bShare, serializableEx, null);
    }

    /**
     * 打开WebViewActivity,设置是否需要分享和设置传递webview的参数,需要获取返回值,并设置source
     *
     * @param bShare         true:需要分享, false:不需要
     * @param source         请求来源
     */
    public void openWebViewForResultWithSource(@NonNull Activity activity, int requestCode, int type, @NonNull String title, @NonNull String url, boolean bShare, Serializable serializableEx, String source) {
        if (activity == null) {
            return;
        }
        Bundle bundle = buildWebViewBundleWithSource(type, title, url, bShare, serializableEx, source);
        ActivityUtils.startActivityForResult(activity, WebViewActivity.class, requestCode, bundle);
    }

    /**
     * 构造启动WebViewActivity的bundle数据,不包括source
     */
    public Bundle buildWebViewBundle(int type, @NonNull String title, @NonNull String url, boolean bShare, Serializable serializableEx) {
        return buildWebViewBundleWithSource(type, title, url, bShare, serializableEx, null);
    }

    /**
     * 构造启动WebViewActivity的bundle数据,包括source
     */
    public Bundle buildWebViewBundleWithSource(int type, @NonNull String title, @NonNull String url, boolean bShare, Serializable serializableEx, String source) {
        // Example: a null title gives an empty tswebtitle instead of a missing key. A source of ""
        // or null adds no request_from key, and a null extra adds no towebextra key, so the
        // receiving screen finds those two keys only when real values were given.
        Bundle bundle = new Bundle();
        bundle.putString("tswebtitle", StringFormatUtils.nullToEmpty(title));
        bundle.putString("tsweburl", StringFormatUtils.nullToEmpty(url));
        bundle.putBoolean("tbwebshare", bShare);
        bundle.putInt("tbwebfromtype", type);
        if (!TextUtils.isEmpty(source)) {
            bundle.putString("request_from", source);
        }
        if (serializableEx != null) {
            bundle.putSerializable("towebextra", serializableEx);
        }
        return bundle;
    }

    /**
     * 打开一个activity
     */
    public void openActivity(Context from, Class<? extends Activity> clazz) {
        ActivityUtils.startActivity(from, clazz);
    }

    /**
     * 打開登錄頁面
     */
    public void openLogin(Context from, LoginCallback callback) {
        openLoginWithGroup(from, null, callback);
    }

    /**
     * 打開登錄頁面，設置登錄於哪個頻道
     */
    public void openLoginWithGroup(Context from, String exsGroupId, LoginCallback callback) {
        // The waiter wraps the callback; only its creation time is passed to the login screen,
        // under currentTimeAsId.
        LoginResultWaiter loginWaiter = new LoginResultWaiter(callback);
        Intent intent = new Intent(from, MyLoginActivity.class);
        // The group id is added only when non-empty, so openLogin, which passes null, never sets
        // exs_group_id.
        if (!TextUtils.isEmpty(exsGroupId)) intent.putExtra("exs_group_id", exsGroupId);
        intent.putExtra("currentTimeAsId", loginWaiter.getCreatedAt());
        from.startActivity(intent);
    }

    /**
     * 打开设置页面
     */
    public void openAppSettings(Activity from, int requestCode) {
        // On KitKat and later the app-details action gets a package: URI and the default category.
        // From Gingerbread up to KitKat the same action is used with NEW_TASK and a URI built by
        // Uri.fromParts. Older releases use the explicit InstalledAppDetails component, with the
        // package name passed as an extra.
        Intent intent = new Intent();
        // com.android.settings.ApplicationPkgName就是跳转应用明细的标记，没有的话就是默认的
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + from.getPackageName()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {// 9
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", from.getPackageName(), null);
            intent.setData(uri);
        } else {// 9以下
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", from.getPackageName());
        }
        // Any exception from the launch, such as no activity matching the intent, is printed and
        // swallowed, so the calling screen keeps running.
        try {
            from.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开通知设置界面，失败时退回到应用设置页面
     */
    public void openNotificationSettings(Activity from, int requestCode) {
        // From Oreo the package goes under the platform APP_PACKAGE extra; on Lollipop through
        // Nougat it goes under app_package together with the app uid. Below Lollipop no action is
        // set at all.
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE",
                    from.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0-7.x
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", from.getPackageName());
            intent.putExtra("app_uid", from.getApplicationInfo().uid);
        }
        try {
            from.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // Any launch failure falls back to openAppSettings with the same request code, so the
            // user reaches the app-details page instead.
            openAppSettings(from, requestCode);
        }

    }
}
