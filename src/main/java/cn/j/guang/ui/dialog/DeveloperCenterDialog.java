/*
 * Provides a debug screen for switching the backend environment and several runtime flags.
 * onCreate inflates the layout and finds the controls, and initState then shows the current values
 * on them and attaches listeners. The radio group rewrites the three base URLs in AppConfig
 * through applyEnvironment. The toggles write virtualMode, the tag-test preference, AppBootstrap's
 * agreed flag, HostResolver's preference and a stored IMEI override, each as soon as it changes.
 */
package cn.j.guang.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.j.guang.AppBootstrap;
import cn.j.guang.AppConfig;
import cn.j.guang.R;
import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.PostStateManager;

import com.zcw.togglebutton.ToggleButton;

public class DeveloperCenterDialog extends Dialog implements View.OnClickListener {
    public DeveloperCenterDialog(Context context) {
        super(context);
    }

    private RadioGroup envGroup;
    private RadioButton onlineButton;
    private RadioButton preButton;
    private RadioButton testButton;
    private ToggleButton virtualToggle;
    private ToggleButton tagToggle;
    private ToggleButton dnsToggle;
    private ToggleButton uploadDnsToggle;
    private ToggleButton imeiToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_developer_center, null);
        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        envGroup = (RadioGroup) findViewById(R.id.develper_config_radiogroup);
        onlineButton = (RadioButton) findViewById(R.id.develper_config_online_raduobtn);
        preButton = (RadioButton) findViewById(R.id.develper_config_pre_raduobtn);
        testButton = (RadioButton) findViewById(R.id.develper_config_test_raduobtn);
        virtualToggle = (ToggleButton) findViewById(R.id.develper_config_virtual_togglebtn);
        tagToggle = (ToggleButton) findViewById(R.id.develper_config_tag_togglebtn);
        dnsToggle = (ToggleButton)findViewById(R.id.develper_config_dns_togglebtn);
        uploadDnsToggle=(ToggleButton)findViewById(R.id.develper_config_upload_dns_togglebtn);
        imeiToggle=(ToggleButton)findViewById(R.id.develper_config_gen_imei_togglebtn);
        initState();
    }

    /**
     * A control whose state is set before its listener is attached cannot write back during setup.
     * uploadDnsToggle is the only control whose listener is attached before its state call.
     */
    private void initState() {
        selectCurrentEnvironment();
        if (AppConfig.virtualMode == 1) {
            virtualToggle.d();
        }
        if(AppBootstrap.isAgreed()){
            dnsToggle.d();
        }
        // The tag-test flag is stored as an integer under app_tagtest_switch, where 1 means on. It
        // is read with a default of 0.
        if(PrefUtils.get("app_tagtest_switch", Integer.valueOf(0)).intValue()==1){
            tagToggle.d();
        }
        String savedImei = PrefUtils.get("Member-miei","");
        // The IMEI toggle shows as on only when a saved value exists and differs from the device's
        // own id (OAID).
        if(!TextUtils.isEmpty(savedImei) && !savedImei.equals(ScreenUtils.getOaid(getContext()))){
            imeiToggle.d();
        }
        virtualToggle.setOnToggleChanged(virtualListener);
        tagToggle.setOnToggleChanged(tagListener);
        // This is attached after selectCurrentEnvironment, so the initial checked button does not
        // run applyEnvironment and AppConfig keeps its current URLs.
        envGroup.setOnCheckedChangeListener(envListener);
        dnsToggle.setOnToggleChanged(dnsListener);
        uploadDnsToggle.setOnToggleChanged(uploadDnsListener);
        imeiToggle.setOnToggleChanged(imeiListener);
        if(HostResolver.isPreferred()){
            uploadDnsToggle.b();
        }
    }


    /**
     * Generates and stores a new IMEI under the same key that imeiListener uses. It acts only on a
     * click from imeiToggle that reaches this listener.
     */
    @Override
    public void onClick(View v) {
        if(v==imeiToggle){ //generate random imei
            String imei = ScreenUtils.generateImei();
            ToastUtils.showToast(getContext(),imei);
            PrefUtils.put("Member-miei", imei);
        }
    }

    /**
     * Writes the URLs for the chosen id, then re-checks that button. Here only the online and pre
     * ids are matched and any other id checks the test button. applyEnvironment instead treats any
     * id other than online or test as pre.
     */
    private RadioGroup.OnCheckedChangeListener envListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkId) {
            applyEnvironment(checkId);
            switch (checkId) {
                case R.id.develper_config_online_raduobtn:
                    onlineButton.setChecked(true);
                    break;
                case R.id.develper_config_pre_raduobtn:
                    preButton.setChecked(true);
                    break;
                default:
                    testButton.setChecked(true);
                    break;
            }
        }
    };
    /**
     * virtualMode is set to 1 or 0 only in the AppConfig field; this listener does not write a
     * preference.
     */
    private ToggleButton.OnToggleChanged virtualListener = new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean state) {
            AppConfig.virtualMode = state ? 1 : 0;
        }
    };

    private ToggleButton.OnToggleChanged tagListener = new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean state) {
            // Stored as 1 or 0 to match the integer that initState reads.
            PrefUtils.put("app_tagtest_switch", state ? 1 : 0);
        }
    };

    private ToggleButton.OnToggleChanged dnsListener=new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean state) {
            // This toggle, found by the dns id, drives AppBootstrap's agreed flag, and initState
            // reads that same flag back.
            AppBootstrap.setAgreed(state);
        }
    };

    private ToggleButton.OnToggleChanged uploadDnsListener=new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean state) {
            HostResolver.setPreferred(state);
            //重置内存中上传服务状态记录
            PostStateManager.getInstance().refreshUploadManager();
        }
    };

    /**
     * Each switch-on generates a fresh value, so turning the toggle off and on again replaces the
     * earlier override.
     */
    private ToggleButton.OnToggleChanged imeiListener=new ToggleButton.OnToggleChanged(){
        @Override
        public void onToggle(boolean state) {
            if(state){
                String imei = ScreenUtils.generateImei();
                ToastUtils.showToast(getContext(),imei);
                PrefUtils.put("Member-miei",imei);
            }else{
                // Turning the toggle off stores the device's own id (OAID) rather than clearing the key,
                // so initState then sees the toggle as off.
                PrefUtils.put("Member-miei",ScreenUtils.getOaid(getContext()));
            }
        }
    };

    /**
     * Any mobileApiUrlAlt that is neither the test nor the pre URL counts as online.
     */
    private void selectCurrentEnvironment() {
        if (AppConfig.mobileApiUrlAlt.equals("https://mobileapitest.service.example")) {
            testButton.setChecked(true);
        } else if (AppConfig.mobileApiUrlAlt.equals("https://mobileapipre.service.example")) {
            preButton.setChecked(true);
        } else {
            onlineButton.setChecked(true);
        }
    }

    /**
     * mobileApiUrlAlt, mobileApiUrl and forumUrl always change together. Any id other than online or test
     * selects pre.
     */
    private void applyEnvironment(int envType) {
        switch (envType) {
            case R.id.develper_config_online_raduobtn://online
                AppConfig.mobileApiUrlAlt = "https://mobileapi.service.example";
                AppConfig.mobileApiUrl = "https://mobileapi.service.example";
                AppConfig.forumUrl = "https://bbs.service.example";
                break;
            case R.id.develper_config_test_raduobtn: //线测
                AppConfig.mobileApiUrlAlt = "https://mobileapitest.service.example";
                AppConfig.mobileApiUrl = "https://mobileapitest.service.example";
                AppConfig.forumUrl = "https://bbstest.service.example";
                break;
            default:
                AppConfig.mobileApiUrlAlt = "https://mobileapipre.service.example";
                AppConfig.mobileApiUrl = "https://mobileapipre.service.example";
                AppConfig.forumUrl = "https://bbspre.service.example";
        }
    }
}
