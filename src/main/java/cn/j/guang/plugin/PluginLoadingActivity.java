/*
 * Runs a plugin launch as a sequence of BaseActivity hooks. The intent supplies the URL and
 * package, the views are bound, and onPrepareProperties registers a local receiver before queuing
 * the download with DownLoadManager. Progress, install success and install failure then arrive as
 * local broadcasts; success launches the package's main activity, and both outcomes end the
 * screen. The receiver is unregistered in onDestroy.
 */
package cn.j.guang.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.hers.business.plugin.down.DownLoadManager;

/**
 * Opens a third-party plugin ("KEY_PLUGIN_URL", "KEY_PLUGIN_PACKAGE_NAME"): downloads its APK with
 * progress, has it installed by the plugin host and then starts it; a failure is shown and closes
 * the screen.
 */
public class PluginLoadingActivity extends BaseActivity {

    private String pluginUrl;
    private String packageName;
    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * Hears only the three actions in the filter built in onPrepareProperties, delivered through
     * LocalBroadcastManager.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_PLUGIN_DOWN_LOAD_PROGRESS".equals(action)) {
                // Progress broadcasts for other downloads are ignored. pluginUrl is non-null here
                // because the receiver is registered only after it is checked.
                if (pluginUrl.equals(intent.getStringExtra("KEY_PLUGIN_URL"))) {
                    float progress = intent.getFloatExtra("KEY_PLUGIN_DOWN_LOAD_PROGRESS", 0f);
                    // Progress arrives as a fraction, so 0.42 shows as 42 on the bar.
                    progressBar.setProgress((int) (progress * 100));
                }
            } else if ("ACTION_PLUGIN_INSTALL_SUCCESS".equals(action)) {
                // Success launches the plugin through its launcher intent; if there is none, the
                // screen just closes.
                Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    startActivity(launch);
                }
                finish();
            } else if ("ACTION_PLUGIN_INSTALL_FAIL".equals(action)) {
                showToast(R.string.plugin_load_failed);
                finish();
            }
        }
    };

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        pluginUrl = intent.getStringExtra("KEY_PLUGIN_URL");
        // Either extra may be absent; a missing URL is caught in onPrepareProperties.
        packageName = intent.getStringExtra("KEY_PLUGIN_PACKAGE_NAME");
        return true;
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_plugin_loading);
    }

    @Override
    protected void onPrepareViews() {
        progressBar = (ProgressBar) findViewById(R.id.plugin_loading_progress);
        statusText = (TextView) findViewById(R.id.plugin_loading_text);
    }

    @Override
    protected void onPrepareProperties() {
        // Plugins are downloaded only below Android P (DownLoadManager refuses them there).
        if (TextUtils.isEmpty(pluginUrl) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showToast(R.string.plugin_load_failed);
            finish();
            return;
        }
        // Uses statusText, so the views must already be bound by onPrepareViews.
        statusText.setText(R.string.plugin_loading);
        IntentFilter filter = new IntentFilter("ACTION_PLUGIN_DOWN_LOAD_PROGRESS");
        filter.addAction("ACTION_PLUGIN_INSTALL_SUCCESS");
        filter.addAction("ACTION_PLUGIN_INSTALL_FAIL");
        // The receiver is registered before the task is queued so that no early broadcast is lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        DownLoadManager.getInstance().addTask(pluginUrl, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
