/*
 * Runs a network diagnosis through NetDiagnosePresenter and shows its log and progress. A single
 * bottom button starts the run, retries after a failure, and captures the window as a screenshot
 * once progress reaches 100. The presenter reports through appendLog, updateProgress and
 * showError. Each tap is routed by the progress bar's value and the testFailed flag. The presenter
 * is cancelled when the screen is destroyed.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.presenter.my.setting.NetDiagnosePresenter;
import cn.j.hers.business.presenter.my.setting.view.NetDiagnoseView;

public class NetTestActivity extends BaseActivity implements View.OnClickListener, NetDiagnoseView
{
    private NetDiagnosePresenter netTestPresenter;
    private ProgressBar progressBar;
    private TextView printView;
    private Button bottomButton;
    private View bottomLayout;
    /**
     * Set by showError and cleared when the retry starts; a tap in the middle of a run acts only
     * while it is true.
     */
    private boolean testFailed;

    /**
     * Opened by the long press on the general settings page.
     */
    public static void start(Context activity){
        Intent intent=new Intent();
        intent.setClass(activity,NetTestActivity.class);
        activity.startActivity(intent);
    }
    @Override
    protected void onPrepareLayout()
    {
        setContentView(R.layout.activity_net_test);
    }

    @Override
    protected void onPrepareViews()
    {
        super.onPrepareViews();
        ScreenUtils.getScreenWidth();
        showTitle(getString(R.string.setting_net_stats));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        printView=(TextView)findViewById(R.id.print_tv);
        bottomButton=(Button) findViewById(R.id.bottom_btn);
        progressBar=(ProgressBar)findViewById(R.id.progress_bar);
        bottomLayout=findViewById(R.id.bottom_layout);
        bottomButton.setOnClickListener(this);
    }

    @Override
    protected void onPrepareProperties()
    {
        netTestPresenter=new NetDiagnosePresenter(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        netTestPresenter.cancel();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bottom_btn:
                // Progress 0 starts the first run. At 100 the run is done, so the bottom area is
                // hidden before the capture. In between, a tap acts only after a failure, clearing
                // the log and restarting from 0.
                if(progressBar.getProgress()==0){
                    netTestPresenter.start();
                }else if(progressBar.getProgress()==100){
                    bottomLayout.setVisibility(View.GONE);
                    saveScreenshot();
                }else if(testFailed){
                    printView.setText("");
                    progressBar.setProgress(0);
                    netTestPresenter.start();
                    testFailed=false;
                }
                break;
        }
    }

    private void saveScreenshot(){
        int w = getWindow().getDecorView().getRootView().getWidth();
        int h = getWindow().getDecorView().getRootView().getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        //获取当前的视图窗口
        View rootView = getWindow().getDecorView().getRootView();
        // The root view's drawing cache supplies the saved bitmap, and the return value of
        // saveBitmap is appended to the toast text.
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap bitmap = rootView.getDrawingCache();

        ToastUtils.showToast(this, "保存成功~" + ImageUtils.saveBitmap(this, bitmap));
    }

    private void setProgressValue(int percent){
        progressBar.setProgress(percent);
        // Only an exact 100 switches the button to the screenshot label.
        if(percent==100){
            bottomButton.setText(getString(R.string.setting_screen_shot));
        }
    }

    private void appendOutput(String content){
        printView.append(content);
    }


    @Override
    public void appendLog(String str)
    {
        appendOutput(str);
    }

    @Override
    public void updateProgress(float percent)
    {
        // The presenter reports a fraction, which is scaled to a percent: 0.5 becomes 50, and the
        // cast truncates, so 0.999 gives 99.
        setProgressValue((int)(percent*100));
    }

    @Override
    public void showError(String msg)
    {
        // Marks the failure so the next tap restarts the run, and relabels the button as retry.
        testFailed=true;
        ToastUtils.showToast(this,msg);
        bottomButton.setText(getString(R.string.setting_net_stats_retry));
    }
}
