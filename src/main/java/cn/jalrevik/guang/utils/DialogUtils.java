/*
 * Builds the app's dialogs and a few view helpers. createDialog is the common path: each menu
 * method inflates a layout, passes it to createDialog, then wires one click listener to every
 * option and stores the Dialog in each option's tag, so a single listener can reach the dialog
 * that holds the clicked view. The other methods show a camera-permission alert, find the caret
 * line and add input filters on an EditText, fit a TextureView to a video's aspect ratio, and
 * attach image-based empty views to lists and view groups.
 */
package cn.jalrevik.guang.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.zendador.ui.helper.CustomInputFilter;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.util.KeyboardUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogUtils {

    /**
     * 创建Dialog
     * @param context Context
     * @param contentView 这个Dialog显示的View
     * @param gravity    Dialog弹出时在屏幕的哪个位置(如Gravity.BOTTOM, Gravity.CENTER, Gravity.TOP)
     * @param animations 弹出dialog时的动画
     * @param cancelable dialog是否可点击外部取消
     * @return 创建的Dialog
     */
    public static Dialog createDialog(Context context, View contentView, int gravity, int animations, boolean cancelable){
        // The dialog has no title, message or buttons of its own; everything it shows comes from
        // contentView.
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        // 只在未结束的 Activity 上显示
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()){
                dialog.show();
            }
        }

        // The content is set on the window after show because AlertDialog installs its own layout
        // when it is first shown, and that layout would otherwise replace contentView.
        Window window = dialog.getWindow();
        // A negative gravity, such as -1, keeps the window's default placement.
        if(gravity >= 0){
            window.setGravity(gravity);
        }
        // Zero means no style resource, so the window keeps its default animation.
        if(animations > 0){
            window.setWindowAnimations(animations);
        }
        window.setContentView(contentView);
        // cancelable only controls taps outside the dialog; the dialog's own cancelable flag is
        // left unchanged.
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    /**
     * 查找Dialog里面的View
     * @param dialog 父Dialog
     * @param resId 子View的ID
     * @return 返回一个子View
     */
    @SuppressWarnings("unchecked")
    public static<T extends View> T findView(Dialog dialog, int resId){
        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // at the caller's assignment, not here. The result is null when no view has resId.
        return (T) dialog.findViewById(resId);
    }

    /**
     * 查找View里面的View(这个View是一个父布局)
     * @param contentView 父布局
     * @param resId 里面要查找的子View的ID
     * @return 返回一个子View
     */
    public static<T extends View> T findView(View contentView, int resId){
        // Uses the same unchecked cast as the Dialog overload and returns null when no descendant
        // has resId.
        return (T) contentView.findViewById(resId);
    }

    /**
     * Plain share menu with no game entry, no progress and no save option.
     */
    public static void showShareMenu(Context context, View.OnClickListener listener) {
        showShareMenu(context, listener, null, null, 0);
    }

    public static void showShareMenu(Context context, View.OnClickListener listener, DressingMenuEntity.MagicGoupInfo info, View.OnClickListener gameListener, int progress){
        showShareMenu(context,listener,info,gameListener,progress,false);
    }

    /**
     * Shows a bottom share sheet at full width and routes each share option and the cancel button
     * to listener, each tagged with the dialog. isShowSave takes priority over info: it shows the
     * save option and hides the game entry, and the game block below runs only when isShowSave is
     * false.
     */
    public static void showShareMenu(Context context, View.OnClickListener listener,
                                     DressingMenuEntity.MagicGoupInfo info, View.OnClickListener gameListener,
                                     int progress, boolean isShowSave) {
        final View contentView = View.inflate(context, R.layout.dialog_share_menu_white, null);
        Dialog dialog = createDialog(context, contentView, Gravity.BOTTOM,
                R.style.BottomDialogAnimation, true);

        // The layout is set after createDialog has shown the dialog, so the sheet spans the screen
        // width instead of the default dialog width.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        View wxcircle = contentView.findViewById(R.id.layout_dialog_wxcircle);
        wxcircle.setOnClickListener(listener);
        wxcircle.setTag(dialog);
        View wxfriend = contentView.findViewById(R.id.layout_dialog_wxfriend);
        wxfriend.setOnClickListener(listener);
        wxfriend.setTag(dialog);
        View qq = contentView.findViewById(R.id.layout_dialog_qqfriend);
        qq.setOnClickListener(listener);
        qq.setTag(dialog);
        View sina = contentView.findViewById(R.id.layout_dialog_sina);
        sina.setOnClickListener(listener);
        sina.setTag(dialog);
        View qqzone = contentView.findViewById(R.id.layout_dialog_qqzone);
        qqzone.setOnClickListener(listener);
        qqzone.setTag(dialog);
        View dialog_share_menu_cancel = contentView.findViewById(R.id.dialog_share_menu_cancel);
        dialog_share_menu_cancel.setOnClickListener(listener);
        dialog_share_menu_cancel.setTag(dialog);

        if(isShowSave){
            View layout_dialog_save = contentView.findViewById(R.id.layout_dialog_save);
            layout_dialog_save.setVisibility(View.VISIBLE);
            layout_dialog_save.setOnClickListener(listener);
            layout_dialog_save.setTag(dialog);
            View layout_dialog_game = contentView.findViewById(R.id.layout_dialog_game);
            layout_dialog_game.setVisibility(View.GONE);
        }

        // kind 为 5 时显示游戏入口
        if (!isShowSave&&info != null && info.kind == GroupEntity.TYPE_GROUPS_COMPETITION) {
            View layout_dialog_game = contentView.findViewById(R.id.layout_dialog_game);
            layout_dialog_game.setVisibility(View.VISIBLE);
            SimpleDraweeView img_dialog_game = (SimpleDraweeView) contentView.findViewById(R.id.img_dialog_game);
            TextView title_dialog_game = (TextView) contentView.findViewById(R.id.title_dialog_game);
            TextView desc_dialog_game = (TextView) contentView.findViewById(R.id.desc_dialog_game);
            title_dialog_game.setText(info.compTitle);
            String description = info.compContent;

            // When progress is zero the placeholder stays as it is. Otherwise "a%" becomes the
            // number, so "Progress a%" with progress 40 reads "Progress 40%".
            if(progress != 0) {
                description = description.replace("a%", String.valueOf(progress) + "%");
            }
            desc_dialog_game.setText(description);

            String iconUrl = info.compIcon;
            // A null or empty icon URL falls back to a bundled resource URI.
            if (TextUtils.isEmpty(iconUrl)) {
                iconUrl = "res:///2131165897";
            }
            ImageLoader.loadImage(img_dialog_game, iconUrl);
            // The game entry has its own listener but carries the same dialog tag as the share
            // options.
            layout_dialog_game.setOnClickListener(gameListener);
            layout_dialog_game.setTag(dialog);
        }
        ShareHelper.resetListener();
    }

    /**
     * context must be an Activity because it is cast without a check. The method returns without
     * showing anything when that activity is finishing.
     */
    public static void showCameraPermissionDialog(final Context context) {
        if (((Activity)context).isFinishing()) {
            return;
        }
        AlertDialog dialog =
                new AlertDialog.Builder(context).setTitle("无法访问相机")
                        .setMessage("请在手机\u201c系统设置\u201d中为晴川开启相机权限。\n更多详情，访问\u201c我的\u201d里面的帮助与反馈。")
                        .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity)context).finish();
                            }
                        }).setNegativeButton("如何设置?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MineNavigator.getInstance().openWebViewWithType(context, 7, "如何设置权限", "http://www.community.example/try_on/mobile_camera_clear/1");
                    }
                }).create();
        // Neither outside taps nor the back key close this dialog, so the user must pick a button.
        // Confirming finishes the calling activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses the application context, so callers need no Activity.
     */
    public static void showToast(String msg) {
        Toast.makeText(JcnApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits credentialNo with StringFormatUtils.splitTo8ByteChunks and returns true only when the
     * first four chunks equal the first four entries of KeyboardUtils.getKeyArray(). Any later
     * chunks are not compared.
     */
    public static boolean isValidCredential(String credentialNo) {
        String[] str_array = StringFormatUtils.splitTo8ByteChunks(credentialNo);
        String[] id_check_array = KeyboardUtils.getKeyArray();
        if (id_check_array[0].equals(str_array[0]) && id_check_array[1].equals(str_array[1]) &&
                id_check_array[2].equals(str_array[2]) && id_check_array[3].equals(str_array[3])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Centered dialog with two options that share one listener; each option's tag holds the
     * dialog.
     */
    public static void showQuanziMenu(Context context, View.OnClickListener listener) {
        final View contentView = View.inflate(context, R.layout.dialog_buildquanzi, null);
        Dialog dialog = createDialog(context, contentView, Gravity.CENTER,
                R.style.BottomDialogAnimation, true);
        View quanzi_changgui = contentView.findViewById(R.id.layout_dialog_quanzi_changgui);
        quanzi_changgui.setOnClickListener(listener);
        quanzi_changgui.setTag(dialog);
        View quanzi_daka = contentView.findViewById(R.id.layout_dialog_quanzi_daka);
        quanzi_daka.setOnClickListener(listener);
        quanzi_daka.setTag(dialog);
    }

    public static void showWebMoreMenu(Context context, View.OnClickListener listener) {
        final View contentView = View.inflate(context, R.layout.dialog_webmore, null);
        Dialog dialog = createDialog(context, contentView, Gravity.BOTTOM,
                R.style.BottomDialogAnimation, true);
        // The width comes from ScreenUtils and is applied after the dialog is shown, so the bottom
        // menu is as wide as the screen.
        LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) ScreenUtils.getScreenWidth();
        dialog.getWindow().setAttributes(lp);

        View more_open = contentView.findViewById(R.id.more_open);
        more_open.setOnClickListener(listener);
        more_open.setTag(dialog);
        View more_copylink = contentView.findViewById(R.id.more_copylink);
        more_copylink.setOnClickListener(listener);
        more_copylink.setTag(dialog);
        View more_refresh = contentView.findViewById(R.id.more_refresh);
        more_refresh.setOnClickListener(listener);
        more_refresh.setTag(dialog);
    }

    /**
     * Returns the zero-based line that holds the selection start. It returns -1 when there is no
     * selection or when the EditText has not been laid out yet, because getLayout is null until
     * then.
     */
    public static int getSelectionLine(EditText editText) {
        int selectionStart = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();

        if (!(selectionStart == -1) && layout != null) {
            return layout.getLineForOffset(selectionStart);
        }

        return -1;
    }

    /**
     * Returns the pixel top of the caret line within the text layout. The value 0 covers both the
     * first line and every case where getSelectionLine returns -1.
     */
    public static int getSelectionLineTop(EditText editText) {
        int selectionLine = getSelectionLine(editText);
        Layout layout = editText.getLayout();

        if (selectionLine != -1 && layout != null) {
            return layout.getLineTop(selectionLine);
        }

        return 0;
    }

    /**
     * Adds a standard character-count limit on top of any existing filters. Calling it twice keeps
     * both limits, so the smaller one holds.
     */
    public static void setMaxLength(EditText et, int maxLengh) {
        InputFilter.LengthFilter inputFilter = new InputFilter.LengthFilter(maxLengh);
        addInputFilter(et, inputFilter);
    }

    /**
     * Works like setMaxLength but counts length with CustomInputFilter instead of the framework
     * LengthFilter.
     */
    public static void setCustomLengthLimit(EditText et, int maxLenth) {
        InputFilter inputFilter = new CustomInputFilter(maxLenth);
        addInputFilter(et, inputFilter);
    }

    /**
     * setFilters replaces the whole array, so the existing filters are copied and the new one is
     * appended last. Passing the same filter twice adds it twice.
     */
    public static void addInputFilter(EditText et, InputFilter filter) {
        InputFilter[] filters = et.getFilters();
        List<InputFilter> lstFilter = new ArrayList<>();
        lstFilter.addAll(Arrays.asList(filters));
        lstFilter.add(filter);
        et.setFilters(lstFilter.toArray(new InputFilter[lstFilter.size()]));
    }

    /**
     * Resizes the TextureView to the largest box within maxWidth x maxHeight that keeps the
     * vWidth:vHeight ratio.
     */
    public static void fitTextureViewAspect(int vWidth, int vHeight, int maxWidth, int maxHeight, TextureView tv) {
        // A zero dimension returns early, before the divisions below.
        if(vWidth == 0 || vHeight == 0){
            return;
        }
        float rate = (float) vWidth / vHeight;

        // Landscape fills the width first. A 1920x1080 video in a 1080x1920 box gives height
        // 1080/1.78 = 607, so 1080x607. In a 1080x500 box that height overflows, so the width
        // becomes 500*1.78 = 888, giving 888x500.
        if(vWidth > vHeight) {
            int height = (int) (maxWidth / rate);

            if(height > maxHeight) {
                maxWidth = (int) (maxHeight * rate);
            } else {
                maxHeight = height;
            }

        } else {
            // Portrait or square fills the height first. A 720x1280 video (rate 0.5625) in a
            // 1080x1080 box gives width 607, so 607x1080.
            int width = (int) (maxHeight * rate);

            if(width > maxWidth) {
                maxHeight = (int) (maxWidth / rate);
            } else {
                maxWidth = width;
            }
        }

        ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
        // Without layout params the view keeps its current size.
        if (layoutParams == null) {
            return;
        }

        layoutParams.width = maxWidth;
        layoutParams.height = maxHeight;
        tv.setLayoutParams(layoutParams);
    }

    /**
     * Hides the caller's old empty view, then inflates an image-only empty view for url and sets
     * it as the list's empty view. Each call inflates and adds a new view.
     */
    public static void showEmptyView(String url, ListView listView, View emptyView){
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        // The new empty view joins the list's parent, as setEmptyView only shows a view that is in
        // the view tree.
        final View v = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_empty_view, null);
        SimpleDraweeView img = (SimpleDraweeView) v.findViewById(R.id.text_list_empty_image);
        ImageLoader.loadImage(img, url);
        img.setVisibility(View.VISIBLE);
        final View textView = v.findViewById(R.id.text_list_empty_view);
        textView.setVisibility(View.GONE);
        if (listView.getParent() instanceof ViewGroup) ((ViewGroup) listView.getParent()).addView(v);
        listView.setEmptyView(v);
    }
    /**
     * Adds the empty view as a full-size child of viewGroup and makes viewGroup visible. Each call
     * adds another child, and the image loads after the view is attached.
     */
    public static void showEmptyView(String url, ViewGroup viewGroup, View emptyView){
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        viewGroup.setVisibility(View.VISIBLE);
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_empty_view, null);
        SimpleDraweeView img = (SimpleDraweeView) v.findViewById(R.id.text_list_empty_image);
        img.setVisibility(View.VISIBLE);
        final View textView = v.findViewById(R.id.text_list_empty_view);
        textView.setVisibility(View.GONE);
        viewGroup.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ImageLoader.loadImage(img, url);
    }
    /**
     * Stops the refresh indicator first, then uses the ListView overload on the inner list. A null
     * refresh does nothing.
     */
    public static void showEmptyView(String url, PullToRefreshListView refresh, View emptyView){
        if (refresh != null) {
            refresh.onRefreshComplete();
            showEmptyView(url, refresh.getRefreshableView(), emptyView);
        }
    }
}
