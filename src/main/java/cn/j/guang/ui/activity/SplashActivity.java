/*
 * Runs the launch screen: it picks a first-run help image or a random splash picture with a random
 * caption, then after a delay either hands over to a splash ad or moves on. Timed steps go through
 * SplashHandler messages, which are dropped once the activity is gone, and onDestroy clears the
 * queue. navigateToNext only finishes when the screen was opened in splash mode through start();
 * otherwise it routes to the main screen or one of the tag-selection screens according to stored
 * preferences. isResumed and adClicked work together so that, after an ad click, navigation waits
 * until the user comes back.
 */
package cn.j.guang.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.ad.SplashAdController;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.setting.NewStateOptionsActivity;
import cn.j.guang.ui.activity.mine.setting.TagOptionsActivity;
import cn.j.guang.ui.view.ad.SplashNativeAdView;
import cn.jalrevik.guang.utils.AppInitializer;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.SenseLicenseUpdater;
import cn.j.hers.business.util.EventReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * Static with a weak reference, so a pending delayed message does not keep a destroyed
     * activity alive; each case checks that the activity still exists.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<SplashActivity>   activityRef;

        SplashHandler(SplashActivity activity){
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Object data = msg.obj;
            SplashActivity activity = activityRef.get();
            switch (msg.what) {
                case R.id.splash_msg_ok_id:
                    if (activity != null) activity.navigateToNext();
                    break;
                case R.id.splash_msg_ad_click_delay:
                    if (activity != null) activity.finish();
                    break;
                // Sent after the splash picture's delay. The ad controller takes over, and
                // adListener's skip, error, timeout and click callbacks then decide when to
                // navigate.
                case R.id.splash_msg_ok_id_olduser:
                    if (activity != null) {
                        activity.adManager = new SplashAdController(activity, activity.adView, activity.adListener);
                        activity.adManager.show();
                    }
                    break;
                case R.id.splash_msg_network_id:
                    // Expects msg.obj to hold the message text that the dialog shows.
                    if (activity != null) activity.showErrorDialog(data.toString());
                    break;
                // Sent immediately by both display paths. Splash-mode launches report "resume";
                // normal launches report "open", clear the temp dirs and update the license.
                case 0:
                    if (activity == null) break;
                    if (activity.isSplashLaunch) {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "splash_monitor", "resume");
                    }
                    else {
                        EventReporter.reportEventLabel(JcnApplication.getAppContext(), "splash_monitor", "open");
                        
                        AppInitializer.clearTempDirs();
                        SenseLicenseUpdater.updateLicense();
                    }
                    break;
            }
        }
    }
    
    private boolean                         hasLaunchedBefore;
    
    /**
     * Nulled in onDestroy; scheduleMessage then navigates directly instead of posting.
     */
    private Handler                         handler     = new SplashHandler(this);
    
    // 是否以闪屏模式启动
    private boolean                         isSplashLaunch;
    /**
     * Doubles as an armed marker for ad clicks: resumeOrNavigate sets it while paused so that the
     * next onResume navigates.
     */
    public boolean                          isResumed = false;
    private boolean                         adClicked;

    private LinearLayout                    txtLayout;
    private TextView                        textView;
    private ImageView                       imageView;
    private ImageView                       helpView;

    private SplashNativeAdView              adView;
    private SplashAdController              adManager;

    /**
     * Skip, error and timeout move on at once, clicks wait for the user to return, and onShow does
     * nothing.
     */
    private SplashNativeAdView.SplashAdListener adListener = new SplashNativeAdView.SplashAdListener() {
                                                           @Override
                                                           public void onSkip() {
                                                               navigateToNext();
                                                           }

                                                           @Override
                                                           public void onError(int code) {
                                                               navigateToNext();
                                                           }

                                                           @Override
                                                           public void onAdClick(View view) {
                                                               // A click opens the ad's target, so navigation waits
                                                               // until the user comes back to this screen. A click
                                                               // on the screen in front is armed by onPause, once the
                                                               // target covers it.
                                                               if (isResumed) adClicked = true;
                                                               else resumeOrNavigate();
                                                           }

                                                           @Override
                                                           public void onShow(View view) {
                                                           }

                                                           @Override
                                                           public void onTimeout() {
                                                               navigateToNext();
                                                           }
                                                       };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context launch this screen. "eis_splash" makes
     * navigateToNext just finish, and launch failures are only printed.
     */
    public static void start(Context context) {
        if (context == null) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("eis_splash", true);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * showSplashImage picks one entry uniformly at random each time.
     */
    public static int[]   splashImages = { R.drawable.ltj_qidong_tu_eight, R.drawable.ltj_qidong_tu_five,
                                              R.drawable.ltj_qidong_tu_four, R.drawable.ltj_qidong_tu_nine,
                                              R.drawable.ltj_qidong_tu_one, R.drawable.ltj_qidong_tu_seven,
                                              R.drawable.ltj_qidong_tu_six, R.drawable.ltj_qidong_tu_ten,
                                              R.drawable.ltj_qidong_tu_three, R.drawable.ltj_qidong_tu_two };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so navigateToNext reads its "notify-intent" extra; here the extra
        // is only logged.
        setIntent(intent);
        // 判断是否有通知
        boolean hasNotification = getIntent().getStringExtra("notify-intent") != null ? true
                        : false;
        Logger.log(TAG, "onNewIntent: " + (hasNotification ? "has notif extra" : ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trace: an ad click while resumed sets adClicked. onPause then clears isResumed, stops
        // the countdown and, through resumeOrNavigate, sets isResumed again. When the user
        // returns, onResume finds it true and navigates. On the first onResume it is false, so
        // nothing happens.
        if (isResumed) {
            resumeOrNavigate();
        }
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        if (adClicked) {
            // The ad's countdown would move on while the user is on its target.
            adView.stopCountdown();
            resumeOrNavigate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) adManager.release();
        if (handler != null) {
            // Drops every pending step, so no delayed navigation or ad display fires after
            // destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Navigates if already resumed; otherwise it marks the screen so the next onResume navigates.
     */
    private void resumeOrNavigate() {
        if (isResumed) navigateToNext();
        else isResumed = true;
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPrepareViews() {
        setSwipeBackEnable(false);

        adView = (SplashNativeAdView) findViewById(R.id.splash_ad_view);
        txtLayout = (LinearLayout) findViewById(R.id.splash_txt_layout);
        textView = (TextView) findViewById(R.id.splash_txt);
        imageView = (ImageView) findViewById(R.id.splash_img);
        helpView = (ImageView) findViewById(R.id.splash_help);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();

        // Read before either display path sends message 0, whose handler reads this flag.
        this.isSplashLaunch = getIntent().getBooleanExtra("eis_splash", false);
        helpView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        txtLayout.setVisibility(View.GONE);

        adView.setSplashNativeAdViewEventListener(adListener);
        if (isSplashLaunch) {
            showSplashImage();
        }
        else {
            decideSplashMode();
        }
    }

    /**
     * Checks run in order: upgrade, then help rounds, then the first three starts, then the
     * default splash. Fresh install: version stored, helpCount 0, startTimes 0 becomes 1, help
     * image. Upgrade from version 5 to 6: store 6, helpCount 1, tag set marked done, splash. The
     * next launches raise helpCount to 2 and 3 with a splash, after which the start-count check
     * applies again.
     */
    private void decideSplashMode() {
        final int SPLASH_HELP_COUNT = 3;

        PrefUtils.put("app_running", true);
        // 启动次数
        int startTimes = PrefUtils.get("app_start_times", 0);

        // 当前版本号
        int curVersion = ScreenUtils.getVersionCode(this);

        hasLaunchedBefore = startTimes > 0;
        // On a fresh install the stored version equals the current one, so the upgrade branch
        // cannot fire.
        if (!hasLaunchedBefore) PrefUtils.put("app_version", curVersion);

        // 上次的版本号
        int oVersion = PrefUtils.get("app_version", -1);

        // 判断是否为更新
        if (oVersion > 0 && curVersion > oVersion) {
            saveAppVersion(curVersion);
            resetHelpCount();
            markTagSetDone();
            showSplashImage();
            return;
        }

        // 判断当前播放的帮助图片轮数
        int helpCount = PrefUtils.get("app_helpcount", 0);

        if (helpCount >= 1 && helpCount < SPLASH_HELP_COUNT) {
            incrementHelpCount(helpCount);
            showSplashImage();
            return;
        }

        // 发现新功能
        if (startTimes < 3) {
            PrefUtils.put("app_start_times", startTimes + 1);
            showHelpImage(R.drawable.ltj_qidong_tu_new);
            return;
        }

        showSplashImage();
    }

    private void showSplashImage() {
        helpView.setVisibility(View.GONE);

        ArrayList<String> splashTexts = readSplashTexts();
        // If the asset yields no texts, the caption falls back to the app name.
        if (!StringFormatUtils.isListEmpty(splashTexts)) {
            textView.setText(splashTexts.get(new Random().nextInt(splashTexts.size())));
        }
        else {
            textView.setText(getString(R.string.app_name));
        }
        txtLayout.setVisibility(View.VISIBLE);
        try {
            imageView.setImageResource(splashImages[new Random().nextInt(splashImages.length)]);
            imageView.setVisibility(View.VISIBLE);

            // 动画
            Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.common_fade_in);
            imageView.setAnimation(fadeInAnim);
            txtLayout.setAnimation(fadeInAnim);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // The ad step starts after 100 ms in splash mode and after 1200 ms on a normal launch.
        scheduleMessage(R.id.splash_msg_ok_id_olduser, isSplashLaunch ? 100L : 1200L);
        handler.sendEmptyMessage(0);
    }

    private void showHelpImage(int helpResId) {
        txtLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        try {
            helpView.setImageResource(helpResId);
            helpView.setVisibility(View.VISIBLE);

            // 动画
            Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.common_fade_in);
            helpView.setAnimation(fadeInAnim);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // The help image stays for 2000 ms and then navigates directly, with no ad.
        scheduleMessage(R.id.splash_msg_ok_id, 2000L);
        handler.sendEmptyMessage(0);
    }

    private void scheduleMessage(int messageId, long delay) {
        // After onDestroy the handler is null, so the step runs immediately as navigation.
        if (handler == null) {
            navigateToNext();
            return;
        }
        Message msg = Message.obtain(null, messageId);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Reads the "texts" array from the splash_text.json asset; an IO or JSON error returns
     * whatever was collected, possibly an empty list.
     */
    private ArrayList<String> readSplashTexts() {

        ArrayList<String> splashTexts = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open("splash_text.json")));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            JSONArray array = json.getJSONArray("texts");

            for (int i = 0; i < array.length(); i++) {
                splashTexts.add((String) array.get(i));
            }

        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return splashTexts;
    }

    public void navigateToNext() {
        if (isSplashLaunch) {
            finish();
            return;
        }
        Intent intent;
        // 有通知时沿用原Intent
        String msgExtra = getIntent().getStringExtra("notify-intent");
        // With a non-empty notification extra, the original intent and its extras are reused, and
        // only its target class is replaced below.
        if (msgExtra != null && !"".equals(msgExtra)) {
            intent = getIntent();
        }
        else {
            intent = new Intent();
        }

        int tag_set = PrefUtils.get("key_tag_set", 0);
        int selectUserTags = PrefUtils.get("key_selectUserTags", 1);
        final int useUserTagFlag = PrefUtils.get("key_useUserTagFlag", 0);
        int tagTestSwitch = PrefUtils.get("app_tagtest_switch", 0);

        // A tag test switch of 1 always leads to a tag screen. Otherwise MainActivity is chosen
        // when tag_set > 0 or selectUserTags != 1. The defaults (0 and 1) lead to a tag screen,
        // and useUserTagFlag 1 picks NewStateOptionsActivity.
        if (tagTestSwitch != 1 && (tag_set > 0 || selectUserTags != 1)) intent.setClass(this, MainActivity.class);
        else {
           
            if (useUserTagFlag == 1) {
                intent.setClass(this, NewStateOptionsActivity.class);
            }
            else {
                intent.setClass(this, TagOptionsActivity.class);
            }
        }
        try {
            startActivity(intent);
            // Finishes only after the launch succeeds; if startActivity throws, the splash screen
            // stays.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void incrementHelpCount(int helpCount) {
        PrefUtils.put("app_helpcount", helpCount + 1);
    }

    private void resetHelpCount() {
        // Starting at 1 puts the next two launches in decideSplashMode's help-round branch.
        PrefUtils.put("app_helpcount", 1);
    }

    private void markTagSetDone() {
        // Once this is 1, navigateToNext goes to MainActivity unless the tag test switch is 1.
        PrefUtils.put("key_tag_set", 1);
    }

    private void saveAppVersion(int appVersion) {
        PrefUtils.put("app_version", appVersion);
    }

    private void showErrorDialog(String msg) {
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Message");
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed so the user cannot leave the splash; repeated key
        // events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
