/*
 * Shows a modal progress dialog while a video is made and uploaded, with a cover image, a
 * percentage label and a sync option. onCreate builds the window and bindViews looks up the views,
 * so updateProgress may be called only after the dialog has been created. The cancel icon and the
 * back key both open a ConfirmDialog. Choosing exit dismisses this dialog and calls
 * presenter.cancel; choosing continue just closes the confirmation. The public syncToHers field
 * mirrors the checkbox so callers can read it.
 */
package cn.j.guang.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.dialog.alert.ConfirmDialog;
import cn.j.guang.ui.view.progress.ImageProgressView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.presenter.post.PostPresenter;

import com.facebook.drawee.view.SimpleDraweeView;

public class UploadingVideoDialog extends Dialog implements View.OnClickListener {

    private ImageProgressView progressBar;
    private TextView tipsText;
    private ImageView cancelButton;
    /**
     * Its cancel method is called when the user confirms exit.
     */
    private final PostPresenter presenter;
    private SimpleDraweeView coverView;
    private ConfirmDialog confirmDialog;
    private CheckBox syncCheckBox;
    /**
     * bindViews sets this from the login state, and it then follows the checkbox. Callers read it.
     */
    public boolean syncToHers;

    public UploadingVideoDialog(Context context,final PostPresenter presenter) {
        super(context);
        this.presenter = presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is set, which is why it comes before
        // the inflate and setContentView calls.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the dialog. The only ways out are the cancel icon and the
        // back key, and both ask for confirmation.
        setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.uploading_video_dialog, null);
        setContentView(view);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        bindViews(view);
    }

    protected void bindViews(View v) {
        progressBar = (ImageProgressView) v.findViewById(R.id.upload_bar);
        tipsText = (TextView) v.findViewById(R.id.upload_tips);
        coverView = (SimpleDraweeView) v.findViewById(R.id.up_load_img);
        cancelButton = (ImageView) v.findViewById(R.id.update_cancel);
        syncCheckBox = (CheckBox) v.findViewById(R.id.sync_to_hers_cb);

        cancelButton.setOnClickListener(this);
        progressBar.setProgress(0.0F);
        // Logged-out users never see the checkbox, and syncToHers starts false for them. Logged-in
        // users start with sync on.
        if (UserSession.isLoggedIn()) {
            syncCheckBox.setChecked(true);
            syncCheckBox.setEnabled(true);
            syncCheckBox.setVisibility(View.VISIBLE);
            syncToHers=true;
        } else {
            syncCheckBox.setChecked(false);
            syncCheckBox.setEnabled(false);
            syncCheckBox.setVisibility(View.GONE);
            syncToHers=false;
        }
        // The listener is attached after the initial setChecked, so syncToHers is set directly
        // above rather than through this listener.
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               syncToHers=isChecked;
            }
        });
        ImageLoader.loadResourceImage(coverView, R.drawable.up_load_center, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_cancel) {
            showCancelConfirm();
        }

    }
    
    /**
     * Dismisses the dialog first, then cancels through the presenter.
     */
    private void cancelUpload(){
        dismiss();
        presenter.cancel();
    }

    /**
     * progress is a fraction, scaled to a whole percent by truncation. Example: 0.456 becomes 45,
     * shown as the make_video string followed by "45%".
     */
    public void updateProgress(float progress) {
        progressBar.setProgress((int) (progress * 100));
        tipsText.setText(getContext().getString(R.string.make_video)+(int) (progress * 100) + "%");
    }

    /**
     * Back does not close the dialog directly; it shows the same confirmation as the cancel icon.
     */
    @Override
    public void onBackPressed() {
        showCancelConfirm();
    }
    


    /**
     * Only the most recently shown confirmation is tracked.
     */
    public void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Each call builds a new ConfirmDialog and replaces the one held in confirmDialog.
     */
    private void showCancelConfirm(){
        confirmDialog = new ConfirmDialog(UploadingVideoDialog.this.getContext());
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onContinue() {
                dismissConfirmDialog();
            }
            
            @Override
            public void onExit() {
                cancelUpload();
            }
        });
        confirmDialog.show();
    }
}
