/*
 * Describes a deep link into another app: a URI, the package expected to handle it and an optional
 * web URL. It can check whether the link is usable on this device and open it.
 */
package cn.j.hers.business.ad.model.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.util.KeyboardUtils;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID, so a DeepLink written to a stream can be read back
 * as long as the fields stay compatible.
 */
public class DeepLink implements Serializable {
    private static final long serialVersionUID = -5837353079515389108L;

    public String uri;
    public String pkg;
    /**
     * Only stored here; no method in this class reads it.
     */
    public String webUrl;

    public DeepLink() {
    }

    public DeepLink(String uri, String pkg) {
        this.uri = uri;
        this.pkg = pkg;
    }

    public DeepLink(String uri, String pkg, String webUrl) {
        this.uri = uri;
        this.pkg = pkg;
        this.webUrl = webUrl;
    }

    /**
     * Needs a non-empty URI and an installed target package. An empty URI returns false before the
     * package check runs.
     */
    public boolean isAvailable(Context context) {
        return !TextUtils.isEmpty(uri) && (KeyboardUtils.isPackageInstalled(context, pkg));
    }

    public String getAppName(Context context) {
        return ScreenUtils.getAppNameByPackage(context, pkg);
    }

    /**
     * Parses the URI and starts an ACTION_VIEW activity. Any failure, such as no activity able to
     * handle the intent, is passed to the caller through the throws clause.
     */
    public void go(Activity activity) throws Exception {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
