/*
 * Hosts LvJingFragment to apply filters to a list of images passed in the intent, starting at the
 * "pos" image. initWidget finds the fragment and, when the screen is opened from the camera,
 * relabels both buttons. Confirm asks the fragment to deliver its results to resultHandler. The
 * handler reports which filter was used on the current image and returns the list with result code
 * 200, while the back button finishes with no result.
 */
package cn.j.guang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.ui.fragment.post.LvJingFragment;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.post.LvjingImageEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class LvJingActivity extends BaseActivity {
    private ArrayList<LvjingImageEntity> images = new ArrayList<LvjingImageEntity>();
    private int position;
    private TextView backButton;
    private TextView confirmButton;
    private LvJingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lvjing);
        images = (ArrayList<LvjingImageEntity>) getIntent().getSerializableExtra("lvjingimgentitylist");
        position = getIntent().getIntExtra("pos", 0);
        // Without an image list there is nothing to edit, so the activity closes at once.
        if (images == null) {
            finish();
            return;
        }
        // onCreate runs on the UI thread, so runOnUiThread runs this immediately. fragment must
        // already have been set by initWidget at this point.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                fragment.setData(images, position, 0, 0);
            }
        });
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void initWidget() {
        backButton = (TextView) findViewById(R.id.btn_back);
        confirmButton = (TextView) findViewById(R.id.btn_conform);
        fragment = (LvJingFragment) this.getSupportFragmentManager().findFragmentById(R.id.lvjing_fragment);
        if (getIntent().getBooleanExtra("isFromCamera", false)) {
            backButton.setText("重拍");
            confirmButton.setText("使用照片");
        }
    }

    @Override
    protected void initListener() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.loadEntities(resultHandler);
            }
        });

    }

    // Receives the filtered image list from the fragment and returns it as the activity result.
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<LvjingImageEntity> list = (ArrayList<LvjingImageEntity>) msg.obj;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", "forum");
            // If the image at the starting position has an empty id, it is reported as "YT";
            // otherwise its own id is sent.
            if (TextUtils.isEmpty(list.get(position).id)) {
                map.put("lvjingid", "YT");
            } else {
                map.put("lvjingid", list.get(position).id);
            }
            EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "photo_filter_usage", map);
            Intent intent = new Intent();
            intent.putExtra("lvjingimgentitylist", list);
            // The result code is 200 rather than RESULT_OK, so callers have to check for 200.
            setResult(200, intent);
            finish();
        };
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
