/*
 * Turns ad clicks into navigation or downloads. openWebView and openScheme open an in-app web page
 * or an external URI. A splash ad is started without waiting for a result, and other areas use
 * startActivityForResult with request code 11111. A download starts at once on Wi-Fi; otherwise it
 * starts only after the user confirms a dialog, and downloadFile still needs storage write
 * permission first. Each public entry returns early when the view or its context is null, and the
 * casts require that context to be an Activity or FragmentActivity.
 */
package cn.j.guang.ui.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdModel;
import cn.j.hers.business.ad.model.ads.DeepLink;
import cn.j.hers.business.network.DownloadBuilder;
import cn.j.hers.business.util.PermissionUtils;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

/**
 * 广告点击处理
 */
public class AdClickHandler implements AdModel.AdClickCallback {

    @Override
    public void openWebView(View view, String title, String url, DeepLink deepLink, AdConfig.Area area) {
        if (view == null || view.getContext() == null) {
            return;
        }
        // The source passed to the navigator is 15 for splash and 6 for every other area, so a
        // list ad opens with source 6.
        int source;
        if (area == AdConfig.Area.splash) {
            source = 15;
        } else {
            source = 6;
        }
        // Only a splash ad without a deep link takes the plain openWebViewWithType path; a splash
        // ad with a deep link, like any other area, goes through the for-result call that carries
        // the deep link.
        if (area == AdConfig.Area.splash && deepLink == null) {
            //启动页
            MineNavigator.getInstance().openWebViewWithType(view.getContext(), source, title, url);
        } else {
            // The cast requires the view's context to be an Activity; request code 11111 is the
            // same one openScheme uses.
            MineNavigator.getInstance().openWebViewForResultWithExtra((Activity) view.getContext(),
                    11111, source, title, url, false, deepLink);
        }
    }

    @Override
    public void openScheme(View view, String url, AdConfig.Area area) {
        if (view == null || view.getContext() == null) {
            return;
        }
        // This runs outside the try, so a null area throws a NullPointerException from the switch
        // in getRequestFrom instead of showing the toast.
        String from = getRequestFrom(area);
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("request_from", from);
            // Splash starts add FLAG_ACTIVITY_CLEAR_TOP and expect no result, while other areas
            // start for result with 11111.
            if (area == AdConfig.Area.splash) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity) view.getContext()).startActivity(intent);
            } else {
                ((Activity) view.getContext()).startActivityForResult(intent, 11111);
            }
        } catch (Exception e) {
            // Any exception here, such as ActivityNotFoundException when no app handles the URI,
            // shows a parse-failure toast instead of crashing.
            ToastUtils.showToast(view.getContext(), view.getContext().getString(R.string.common_alert_parse));
        }
    }

    @Override
    public void download(View view, final String url) {
        if (view == null || view.getContext() == null) {
            return;
        }

        if (NetworkUtils.isWifiConnected(view.getContext())) {
            downloadFile(view.getContext(), url);
        } else {
            showNetworkDialog(view.getContext(), url);
        }
    }

    private void showNetworkDialog(Context context, final String url) {
        if (context == null) {
            return;
        }

        Resources r = context.getResources();
        new AlertView(r.getString(R.string.common_tip_title), r.getString(R.string.common_tip_net), null,
                new String[] {r.getString(R.string.pl_cancel), r.getString(R.string.pl_confirm)}, null, context,
                AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object item, int position) {
                        // Position 1 is the confirm button, the second entry of the button array;
                        // cancel at position 0 only closes the dialog.
                        if (position == 1) {
                            downloadFile(context, url);
                        }
                    }
                }).show();
    }

    private void downloadFile(final Context context, final String url) {
        // A null or empty URL is dropped before any permission prompt appears.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        // The download and its toast run only inside onGranted, so nothing is fetched until write
        // access is granted; the context must be a FragmentActivity.
        PermissionUtils.requestPermission((FragmentActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        DownloadBuilder.download(url, context);
                        ToastUtils.showToast(context, ActivityUtils.getString(context, R.string.common_file_loading));
                    }
                });
    }

    private String getRequestFrom(AdConfig.Area area) {
        String requestFrom;
        // Each area, with grouped cases sharing one branch, gets the value sent as the
        // request_from extra; unlisted areas fall to default.
        switch (area) {
        case splash:
            requestFrom = "";
            break;
        case stream:
        case homescreen:
            requestFrom = "";
            break;
        case list:
        case group_top:
            requestFrom = "";
            break;
        case detail:
            requestFrom = "";
            break;
        case my_d:
        case my_text:
            requestFrom = "";
            break;
        default:
            requestFrom = "";
            break;
        }

        return requestFrom;
    }
}
