/*
 * Sets up the game center screen; onPrepareLayout prepares the layout, title and back button, and
 * onDestroy adds nothing to the base class.
 */
package cn.j.guang.ui.activity.mine;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.jalrevik.guang.utils.ToastUtils;

/**
 * 游戏中心界面
 */
public class TouTiaoGameActivity extends BaseFooterActivity {

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_game);
        // Below Lollipop the user only sees a warning toast; the screen still opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtils.showToast(TouTiaoGameActivity.this, getString(R.string.not_support_low));
        }
        Intent intent = this.getIntent();
        String routerTitle = intent.getStringExtra("title");
        // A non-empty title extra replaces the default game center title.
        showTitle(TextUtils.isEmpty(routerTitle) ? getString(R.string.game_center) : routerTitle);
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
