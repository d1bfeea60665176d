/*
 * Transparent full-screen sheet that shares content supplied by another screen through intent
 * extras, then reports the outcome by broadcast. onPrepareViews rejects the launch unless the
 * KEY_SHARE_TOKEN extra equals the MD5 of the other extras, and only then copies those extras into
 * fields. A tap picks a target, stores it in platform, hides the panel and calls the matching
 * shareTo method, which chooses between image-only and link sharing from the bits of shareType.
 * mShareListener broadcasts success or failure with the platform, package and type, then finishes
 * the activity.
 */
package cn.j.guang.ui.activity.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.hers.business.share.ShareHelper;
import cn.j.hers.business.share2.ShareCallback;

public class PluginShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fallback link used by every link-style share whenever KEY_SHARE_URL is empty.
     */
    public static final String DEFAULT_SHARE_URL = "http://www.shareapp.example/mobile/down/down-app-hers";

    private enum ShareTarget {SINA, QZONE, QQ, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE}

    /**
     * Bit flags tested against shareType: a set bit makes that platform share a link card, and a
     * clear bit makes it share only the image path. For example, shareType 2 (binary 10) sets only
     * FLAG_WEIXIN_CIRCLE, so WeChat circle shares a link while WeChat, QQ and Qzone share only the
     * image.
     */
    public static int FLAG_WEIXIN = 0x1;
    public static int FLAG_WEIXIN_CIRCLE = FLAG_WEIXIN << 1;
    public static int FLAG_QQ = FLAG_WEIXIN << 2;
    public static int FLAG_QZONE = FLAG_WEIXIN << 3;
    public static int FLAG_SINA = FLAG_WEIXIN << 4;

    private int shareType;
    private String shareTitle;
    private String shareDesc;
    private String shareImagePath;
    private String shareUrlIcon;
    private String shareUrl;
    // 调用分享的页面的包名
    private String sharePackage;
    //分享途径
    private ShareTarget platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate and onPause each override the pending transition, so the sheet uses its own
        // enter and leave animations instead of the defaults.
        overridePendingTransition(R.anim.share_push_bottom_in, R.anim.share_push_top_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.share_push_top_in, R.anim.share_push_bottom_out);
    }

    @Override
    protected void onPrepareLayout() {
        // 全屏且状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(flag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_plugin_share);
    }

    /**
     * Joins seven extras in a fixed order (title, description, image path, icon URL, URL, type,
     * package) and hashes the result; a missing string extra joins as "null" and a missing type
     * joins as "0". A sender must build the same string in the same order for its KEY_SHARE_TOKEN
     * to match.
     */
    public String buildShareToken(Intent intent) {
        String shareTitle = intent.getStringExtra("KEY_SHAREE_TITLE");
        String shareDesc = intent.getStringExtra("KEY_SHARE_DESC");
        String imagePath = intent.getStringExtra("KEY_SHARE_IMG_PATH");
        String urlIcon = intent.getStringExtra("KEY_SHARE_URL_ICON");
        String shareUrl = intent.getStringExtra("KEY_SHARE_URL");
        String shareType = "" + intent.getIntExtra("KEY_SHARE_TYPE", 0);

        String sharePackage = intent.getStringExtra("KEY_SHARE_PACKAGE");
        String token = shareTitle + shareDesc + imagePath + urlIcon + shareUrl + shareType + sharePackage;
        return Md5Utils.md5(token);
    }

    @Override
    protected void onPrepareViews() {
        try {
            findViewById(R.id.layout_dialog_wxcircle).setOnClickListener(this);
            findViewById(R.id.layout_dialog_wxfriend).setOnClickListener(this);
            findViewById(R.id.layout_dialog_qqfriend).setOnClickListener(this);
            findViewById(R.id.layout_dialog_sina).setOnClickListener(this);
            findViewById(R.id.layout_dialog_qqzone).setOnClickListener(this);
            findViewById(R.id.dialog_share_menu_cancel).setOnClickListener(this);
            findViewById(R.id.layout_share).setOnClickListener(this);
            findViewById(R.id.layout_empty).setOnClickListener(this);

            // 校验参数
            String token = getIntent().getStringExtra("KEY_SHARE_TOKEN");
            // A missing or mismatched token closes the sheet before any share field is set, so no
            // share can start from that intent.
            if (null == token || !token.equals(buildShareToken(getIntent()))) {
                finish();
                return;
            }

            shareTitle = getIntent().getStringExtra("KEY_SHAREE_TITLE");
            shareDesc = getIntent().getStringExtra("KEY_SHARE_DESC");
            shareImagePath = getIntent().getStringExtra("KEY_SHARE_IMG_PATH");
            sharePackage = getIntent().getStringExtra("KEY_SHARE_PACKAGE");
            shareUrl = getIntent().getStringExtra("KEY_SHARE_URL");
            shareUrlIcon = getIntent().getStringExtra("KEY_SHARE_URL_ICON");
            // When KEY_SHARE_TYPE is absent, the field defaults to 2, which is FLAG_WEIXIN_CIRCLE
            // alone.
            shareType = getIntent().getIntExtra("KEY_SHARE_TYPE", 2);
        }
        catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // platform must be set before the shareTo call, because the callback's broadcasts read
        // platform.name(). A tap on the panel itself falls through to default and only hides it.
        switch (v.getId()) {
        case R.id.dialog_share_menu_cancel:
        case R.id.layout_empty:
            finish();
            break;
        case R.id.layout_dialog_wxcircle:
            platform = ShareTarget.WEIXIN_CIRCLE;
            shareToWeixinCircle();
            findViewById(R.id.layout_share).setVisibility(View.GONE);
            break;

        case R.id.layout_dialog_wxfriend:
            platform = ShareTarget.WEIXIN;
            shareToWeixin();
            findViewById(R.id.layout_share).setVisibility(View.GONE);
            break;

        case R.id.layout_dialog_qqfriend:
            platform = ShareTarget.QQ;
            shareToQQ();
            findViewById(R.id.layout_share).setVisibility(View.GONE);
            break;

        case R.id.layout_dialog_qqzone:
            platform = ShareTarget.QZONE;
            shareToQzone();
            findViewById(R.id.layout_share).setVisibility(View.GONE);
            break;

        case R.id.layout_dialog_sina:
            platform = ShareTarget.SINA;
            shareToSina();
            findViewById(R.id.layout_share).setVisibility(View.GONE);
            break;
        default:
            findViewById(R.id.layout_share).setVisibility(View.GONE);
        }
    }

    private void shareToWeixin() {
        // With the bit clear, only the image path is shared. With the bit set, the share carries
        // the title, the description, the URL (or DEFAULT_SHARE_URL), and a thumbnail that is the
        // image path, or the icon URL when the path is empty. The other shareTo methods repeat
        // this with their own flag and platform.
        if ((shareType & FLAG_WEIXIN) == 0) {
            JcnApplication.getApp().initComponent(this).share(this,
                    ShareHelper.SharePlatform.WXSESSION, shareImagePath, mShareListener);
        }
        else {
            JcnApplication.getApp().initComponent(this).share(this,
                    ShareHelper.SharePlatform.WXSESSION, shareTitle, shareDesc, TextUtils.isEmpty(shareUrl) ?
                    DEFAULT_SHARE_URL : shareUrl, TextUtils.isEmpty(shareImagePath) ?
                    shareUrlIcon : shareImagePath, mShareListener);
        }
    }

    private void shareToWeixinCircle() {
        if ((shareType & FLAG_WEIXIN_CIRCLE) == 0) {
            JcnApplication.getApp().initComponent(this).share(this,
                    ShareHelper.SharePlatform.WXTIMELINE, shareImagePath, mShareListener);
        }
        else {
            JcnApplication.getApp().initComponent(this).share(this, ShareHelper.SharePlatform.WXTIMELINE,
                    shareTitle, shareDesc, TextUtils.isEmpty(shareUrl) ?
                    DEFAULT_SHARE_URL : shareUrl, TextUtils.isEmpty(shareImagePath) ?
                    shareUrlIcon : shareImagePath, mShareListener);
        }
    }

    private void shareToQQ() {
        if ((shareType & FLAG_QQ) == 0) {
            JcnApplication.getApp().initComponent(this).share(this,
                    ShareHelper.SharePlatform.QQ, shareImagePath, mShareListener);
        }
        else {
            JcnApplication.getApp().initComponent(this).share(this, ShareHelper.SharePlatform.QQ,
                    shareTitle, shareDesc, TextUtils.isEmpty(shareUrl) ?
                    DEFAULT_SHARE_URL : shareUrl, TextUtils.isEmpty(shareImagePath) ?
                    shareUrlIcon : shareImagePath, mShareListener);
        }
    }

    private void shareToQzone() {
        if ((shareType & FLAG_QZONE) == 0) {
            JcnApplication.getApp().initComponent(this).share(this,
                    ShareHelper.SharePlatform.QZONE, shareImagePath, mShareListener);
        }
        else {
            JcnApplication.getApp().initComponent(this).share(this, ShareHelper.SharePlatform.QZONE,
                    shareTitle, shareDesc, TextUtils.isEmpty(shareUrl) ?
                    DEFAULT_SHARE_URL : shareUrl, TextUtils.isEmpty(shareImagePath) ?
                    shareUrlIcon : shareImagePath, mShareListener);
        }
    }

    /**
     * Sina ignores shareType and always uses the link form.
     */
    private void shareToSina() {
        JcnApplication.getApp().initComponent(this).share(this, ShareHelper.SharePlatform.SINA,
                shareTitle, shareDesc, TextUtils.isEmpty(shareUrl) ?
                DEFAULT_SHARE_URL : shareUrl, TextUtils.isEmpty(shareImagePath) ?
                shareUrlIcon : shareImagePath, mShareListener);
    }

    /**
     * Every outcome broadcasts and then finishes the activity; cancel and error count as failures,
     * and the failure, cancel and error paths also show a toast.
     */
    private ShareCallback mShareListener = new ShareCallback() {
        @Override
        public void onSuccess() {
            broadcastSuccess();
            finish();
        }

        @Override
        public void onFailure() {
            showToast(R.string.share_faild);
            broadcastFailure();
            finish();
        }

        @Override
        public void onCancel() {
            showToast(R.string.share_cancel);
            broadcastFailure();
            finish();
        }

        @Override
        public void onError(String msg) {
            showToast(msg);
            broadcastFailure();
            finish();
        }
    };

    private void broadcastSuccess() {
        // Result 1 marks success and 2 marks failure; the package and type are echoed back from
        // the launching intent.
        Intent intent = new Intent("ACTION_PLUGIN_SHAREE");
        intent.putExtra("KEY_SHARE_RESULT", 1);
        intent.putExtra("KEY_SHARE_PLATFORM", platform.name());
        intent.putExtra("KEY_SHARE_PACKAGE", sharePackage);
        intent.putExtra("KEY_SHARE_REASON", "分享成功");
        intent.putExtra("KEY_SHARE_TYPE", shareType);
        sendBroadcast(intent);
    }

    private void broadcastFailure() {
        Intent intent = new Intent("ACTION_PLUGIN_SHAREE");
        intent.putExtra("KEY_SHARE_RESULT", 2);
        intent.putExtra("KEY_SHARE_PLATFORM", platform.name());
        intent.putExtra("KEY_SHARE_PACKAGE", sharePackage);
        intent.putExtra("KEY_SHARE_REASON", "分享失败");
        intent.putExtra("KEY_SHARE_TYPE", shareType);
        sendBroadcast(intent);
    }
}
