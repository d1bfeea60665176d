/*
 * Dialog that shows a text message over a half-transparent background. setMessage only stores the
 * text, and onCreate applies it when the dialog is first shown. Calling setMessage after that does
 * not change the visible text.
 */
package cn.j.guang.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.library.R;

// 等待数据的加载dialog
public class LoadingDialog extends Dialog {
  private TextView textView;
  private String message;

  public void setMessage(String message) {
    this.message = message;
  }

  public LoadingDialog(Context context) {
    super(context, R.style.loadingDialogStyle);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.dialog_loading);
    textView = (TextView) findViewById(R.id.tv);
    textView.setText(message);
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
    // Alpha 150 of 255 leaves the background about 59% opaque.
    linearLayout.getBackground().setAlpha(150);
  }
}
