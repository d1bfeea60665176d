/*
 * Auto-dismissing toast-style dialog shown at the bottom of the screen, with its text set through
 * setMessage; tapping the realtoast view runs the content click listener and tapping elsewhere on
 * the content dismisses it.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.j.guang.R;

public class FolderToastDialog extends AutoDismissDialog {
    private TextView contentText;

    public FolderToastDialog(Context context) {
        super(context);
    }

    @Override
    protected void onViewCreated(View view) {
        contentText = (TextView) view.findViewById(R.id.tv_toast_content);
    }

    @Override
    public void setMessage(String s) {
        contentText.setText(s);
    }

    @Override
    public void show() {
        // Gravity is set after super.show, overriding the centered gravity applied in setupView.
        super.show();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.toast_folder_fav;
    }

    @Override
    protected int getClickViewId() {
        return R.id.realtoast;
    }
}
