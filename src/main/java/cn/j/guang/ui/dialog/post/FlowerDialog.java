/*
 * Shows the one-tap flower-sending dialog for a post. The constructor stores the flower state and
 * onCreate sizes a centered window. It then routes the close icon, commit button, link text and
 * root view to one shared clickListener, and calls refreshContent. refreshContent picks the prompt
 * text and decides whether the commit button stays visible, from those fields alone. Callers react
 * through FlowerActionListener. Commit dismisses and then calls onConfirm, while the link calls
 * onLinkClick and leaves the dialog open.
 */
package cn.j.guang.ui.dialog.post;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.j.guang.R;

/**
 * 一键送花的弹出框
 */
public class FlowerDialog extends Dialog {

    /**
     * May be called at any time before a click. The listener is read at click time, and a null
     * listener makes commit and link clicks only dismiss or do nothing.
     */
    public void setListener(FlowerActionListener listener) {
        this.listener = listener;
    }

    private TextView prefixView, linkView;
    private Button commitButton;

    private FlowerActionListener listener;
    private int flowerCount;
    private String linkUrl, linkText, message;
    private boolean canSendFlower, hasReceivedFlower;

    public FlowerDialog(Context context, int flowerCount, String linkUrl, String linkText, boolean canSendFlower, boolean hasReceivedFlower, String message) {
        super(context);
        this.flowerCount = flowerCount;
        this.linkUrl = linkUrl;
        this.linkText = linkText;
        this.canSendFlower = canSendFlower;
        this.hasReceivedFlower = hasReceivedFlower;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_postdetail_flower, null);
        setContentView(rootView);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        setCanceledOnTouchOutside(true);
        prefixView = (TextView) findViewById(R.id.postdetail_flower_txt_prefix);
        linkView = (TextView) findViewById(R.id.postdetail_flower_txt_link);
        linkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkView.setOnClickListener(clickListener);
        findViewById(R.id.postdetail_flower_imgbtn_close).setOnClickListener(clickListener);
        commitButton = (Button) findViewById(R.id.postdetail_flower_btn_commit);
        commitButton.setOnClickListener(clickListener);
        // The root view shares the listener. Unless its id matches one of the cases, a tap on it
        // reaches the default branch and does nothing.
        rootView.setOnClickListener(clickListener);
        // content
        refreshContent();
    }

    /**
     * This is a field initializer, so it runs before the constructor body and already exists when
     * onCreate attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.postdetail_flower_imgbtn_close:
                    dismiss();
                    break;
                case R.id.postdetail_flower_btn_commit:
                    dismiss();
                    if (listener != null)
                        listener.onConfirm();
                    break;
                case R.id.postdetail_flower_txt_link:
                    if (listener != null)
                        listener.onLinkClick(linkUrl, linkText);
                    break;
                default:
                    break;
            }
        }
    };

    private String getResString(int resId) {
        return getContext().getResources().getString(resId);
    }

    /**
     * 刷新各个部分的内容
     */
    private void refreshContent() {
        boolean hasMsg = !TextUtils.isEmpty(message);
        // The commit button stays visible only when sending is not already possible, the count is
        // positive, no flower was received and there is no message. For example, flowerCount 3
        // with both flags false and a null message keeps it shown.
        if (canSendFlower || flowerCount <= 0 || hasReceivedFlower || hasMsg)
            commitButton.setVisibility(View.GONE);
        // An empty linkText leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(linkText))
            linkView.setText(linkText);
        // set prefix content
        if (hasMsg) {
            prefixView.setText(message);
        } else if (hasReceivedFlower) {
            prefixView.setText(getResString(R.string.post_item_alert_flower));
        } else if (canSendFlower) {
            prefixView.setText(getResString(R.string.post_item_alert_sendflower));
        } else if (flowerCount < 0) {
            prefixView.setText(getResString(R.string.post_item_alert_noflower));
        } else {
            Resources res = getContext().getResources();
            String prefixString = res.getString(R.string.post_item_dialog_prefix);
            String suffixString = res.getString(R.string.post_item_dialog_suffix);
            int textSize = (int) res.getDimension(R.dimen.font_size_19sp);
            String flowerCountStr = String.valueOf(flowerCount);
            // The spans cover exactly the digits. With a 4-character prefix and count 12, start is
            // 4 and end is 6.
            int start = prefixString.length(), end = prefixString.length() + flowerCountStr.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(prefixString + flowerCountStr + suffixString);
            ssb.setSpan(new ForegroundColorSpan(res.getColor(R.color.send_button_bottom_bar_activity_group_detail)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置前景色
            ssb.setSpan(new AbsoluteSizeSpan(textSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体大小（绝对值,单位：像素）
            prefixView.setText(ssb);
        }
    }

    // 送花动作的回调
    public interface FlowerActionListener {

        void onConfirm();

        void onLinkClick(String url, String linkText);

    }

}
