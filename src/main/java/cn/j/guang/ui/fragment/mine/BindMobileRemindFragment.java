/*
 * Shows a prompt screen whose verify button opens VerifyPhoneActivity; the click handler checks
 * the view id, so any other view that uses it as listener does nothing.
 */
package cn.j.guang.ui.fragment.mine;

import android.content.Intent;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.activity.mine.setting.VerifyPhoneActivity;

public class BindMobileRemindFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected void initView(View mView) {
        mView.findViewById(R.id.verify_btn).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.verify_btn) {
            startActivity(new Intent(getContext(), VerifyPhoneActivity.class));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_mobile_remind;
    }
}
