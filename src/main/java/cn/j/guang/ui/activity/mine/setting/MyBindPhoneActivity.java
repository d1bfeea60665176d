/*
 * Shows the bound mobile number stored in preferences, along with a contact-support link. Both
 * preference values are read once, in onPrepareViews. Tapping the link opens the stored support
 * URI with a VIEW intent.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;

public class MyBindPhoneActivity extends BaseActivity {

    private TextView mobileText;
    private TextView kefuText;

    private String mobileNum;
    private String kefuSchema;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.my_bind_phone);
    }

    @Override
    protected void onPrepareViews() {
        mobileText = (TextView) findViewById(R.id.mobile_num_tv);
        kefuText = (TextView) findViewById(R.id.contact_service_tv);

        showTitle(getString(R.string.title_binding_phone));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both values default to empty, so with nothing stored the number shows blank and tapping
        // the link does nothing.
        mobileNum = PrefUtils.getString("my_bind_mobile", "");
        kefuSchema = PrefUtils.getString("my_kefu_schema", "");

        mobileText.setText(mobileNum);

        kefuText.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(kefuSchema)) {
                // The stored string is parsed as a URI without further checks and handed to
                // whichever app handles VIEW for it.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(kefuSchema));
                startActivity(intent);
            }
        });
    }
}
