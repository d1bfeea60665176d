/*
 * Popup for choosing a post type from up to three options. create inflates the layout and sets up
 * a focusable window that closes on the back key; the constructor loads the type names from
 * PostSendPresenter, falling back to three string resources, and binds each name to one of three
 * fixed buttons with its type code stored as the button tag. A tap compares that tag with the
 * current type: the same type only closes the popup, a different one notifies the listener, closes
 * it and reports an event.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.util.EventReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：选择发帖类型弹窗
 */

public class PostTypePopupWindow extends PopupWindow {
    /**
     * At most three names, in button order.
     */
    private List<String> types;

    public Button normalButton;
    public Button voteButton;
    public Button seniorButton;

    public ImageView normalChecked;
    public ImageView voteChecked;
    public ImageView seniorChecked;

    private Context context;

    /**
     * Code of the type already in use; its button shows the check mark and tapping it changes
     * nothing.
     */
    private int currentType;
    private OnPostTypeSelectListener listener;

    public void setListener(OnPostTypeSelectListener listener) {
        this.listener = listener;
    }

    public static PostTypePopupWindow create(Context context, int currentType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.bottombar_popwindow_type, null);
        final PostTypePopupWindow popupWindow = new PostTypePopupWindow(context,
                contentView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                currentType);
        // A non-null background that paints nothing.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);

        contentView.findViewById(R.id.bottombar_popwin_layout).setOnKeyListener(new View
                .OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            popupWindow.dismiss();
                            break;
                    }
                }
                // Returns false so the back key event is not consumed.
                return false;
            }
        });
        return popupWindow;
    }

    public PostTypePopupWindow(Context context,
                               View contentView,
                               int width,
                               int height,
                               int currentType) {
        // loadTypes must run before bindViews, which reads types to label and tag the buttons.
        super(contentView, width, height);
        this.context = context;
        this.currentType = currentType;
        loadTypes(context);
        bindViews(contentView);

    }


    private void loadTypes(Context context) {
        // A null or empty order falls back to the three default names; a longer list keeps its
        // first three, e.g. five names keep indices 0 to 2.
        types = PostSendPresenter.getPostTypeOrder();
        if (types == null || types.size() == 0) {
            types = defaultTypes(context);
        } else if (types.size() > 3) {
            // subList gives a view over the returned list, not a copy.
            types = types.subList(0, 3);
        }
    }

    private List<String> defaultTypes(Context context) {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.post_type_normal));
        list.add(context.getString(R.string.post_type_vote));
        list.add(context.getString(R.string.post_type_senior));
        return list;
    }

    private void bindViews(View parent) {
        normalButton = (Button) parent.findViewById(R.id.bottombar_pop_type_normal);
        normalChecked = (ImageView) parent.findViewById(R.id.bottombar_pop_type_normalchecked);
        normalButton.setOnClickListener(clickListener);

        voteButton = (Button) parent.findViewById(R.id.bottombar_pop_type_vote);
        voteChecked = (ImageView) parent.findViewById(R.id.bottombar_pop_type_votechecked);
        voteButton.setOnClickListener(clickListener);

        seniorButton = (Button) parent.findViewById(R.id.bottombar_pop_type_senior);
        seniorChecked = (ImageView) parent.findViewById(R.id.bottombar_pop_type_seniorchecked);
        seniorButton.setOnClickListener(clickListener);

        // Position i drives button i; with fewer than three names the later buttons keep their
        // layout text and no tag, so clicks on them are ignored. Check marks change only when a
        // code matches currentType; with no match they keep the layout's visibility.
        int size = types.size();
        for (int i = 0; i < size; i++) {
            String type = types.get(i);
            int value = PostSendPresenter.getPostTypeCode(type);
            switch (i) {
                case 0:
                    normalButton.setText(type);
                    normalButton.setTag(value);
                    if (currentType == value) {
                        normalChecked.setVisibility(View.VISIBLE);
                        voteChecked.setVisibility(View.GONE);
                        seniorChecked.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    voteButton.setText(type);
                    voteButton.setTag(value);
                    if (currentType == value) {
                        voteChecked.setVisibility(View.VISIBLE);
                        normalChecked.setVisibility(View.GONE);
                        seniorChecked.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    seniorButton.setText(type);
                    seniorButton.setTag(value);
                    if (currentType == value) {
                        normalChecked.setVisibility(View.GONE);
                        voteChecked.setVisibility(View.GONE);
                        seniorChecked.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Notifies before dismissing, then reports a post_open_type event: code 0 maps to common, 2 to
     * vote, 100 to textpic and any other code to an empty tag. E.g. tapping a button tagged 2
     * while currentType is 0 sends 2 to the listener and reports vote.
     */
    private void onTypeSelected(int type) {
        if (listener != null) {
            listener.onTypeSelected(type);
        }
        dismiss();


        String type_open_tag = "";
        switch (type) {
            case 0:
                type_open_tag = "common";
                break;
            case 2:
                type_open_tag = "vote";
                break;
            case 100:
                type_open_tag = "textpic";
                break;
            default:

                break;
        }
        EventReporter.reportEventType(JcnApplication.getAppContext(), "post_open_type", type_open_tag);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A button whose slot got no type name has no tag and does nothing.
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            // Tags are the Integer codes set in bindViews, unboxed here.
            int type = (int) tag;
            if (type == currentType) {
                dismiss();
            } else {
                onTypeSelected(type);
            }
        }
    };

    /**
     * Receives the code of a newly chosen type; not called when the current type is tapped.
     */
    public interface OnPostTypeSelectListener {
        void onTypeSelected(int postType);
    }
}
