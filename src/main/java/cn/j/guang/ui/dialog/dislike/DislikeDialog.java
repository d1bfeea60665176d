/*
 * A bottom-sheet dialog that lets the user pick one or more dislike reasons from a two-column
 * toggle grid and submit them. Callers load reasons with addReasons before showing it, and the
 * reason with id 0 is pulled out as the default, whose title labels the submit button while
 * nothing is checked. Each toggle writes its checked state straight into its DislikeReason and
 * asks the dialog to restyle the submit button. Submitting passes the checked reasons, or the
 * default alone, to the DislikeCallback and then closes the dialog.
 */
package cn.j.guang.ui.dialog.dislike;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.stream.HomeListSnsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：不喜欢理由对话框<br>
 * 显示后，点击对话框外面的区域，将会隐藏对话框。
 *
 */
public class DislikeDialog extends Dialog {

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * With no reasons loaded, the tap does nothing and the dialog stays open.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StringFormatUtils.isListEmpty(reasons)) return;

            ArrayList<HomeListSnsEntity.DislikeReason> list = new ArrayList<>();

            for (HomeListSnsEntity.DislikeReason dislikeReason : reasons) {
                if (dislikeReason.isUichecked()) {
                    list.add(dislikeReason);
                }
            }

            // Submitting with nothing checked still reports one reason, the default; for example,
            // with reasons A and B both unchecked the list holds only the default.
            if (list.size() <= 0) {
                list.add(DislikeDialog.this.getDefaultReason());
            }

            // The callback runs before dismiss, while the dialog is still showing.
            if (callback != null) {
                callback.onDislike(list);
            }

            dismiss();
        }
    };

    /**
     * Adds a bottom gap under every cell and a right gap only on the left column, which gives a
     * single gap between the two columns.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            Context ctx = DislikeDialog.this.getContext();
            Resources resources = ctx.getResources();
            int itemMarginBottom = resources.getDimensionPixelOffset(R.dimen.common_margin);
            int itemMarginRight = resources.getDimensionPixelOffset(R.dimen.common_inner_margin);

            outRect.bottom = itemMarginBottom;

            int itemPosition = parent.getChildAdapterPosition(view);
            // Must match the span count of the GridLayoutManager built in setupViews. Example:
            // positions 0, 2 and 4 are left-column cells and get the right margin, while 1, 3 and
            // 5 get none.
            int spanCount = 2;
            int left = itemPosition % spanCount;

            if (left == 0) {
                outRect.right = itemMarginRight;
            }
        }
    };

    private HomeListSnsEntity.DislikeReason defaultReason;

    /**
     * Created lazily by getReasons; the adapter and the listeners treat null and empty alike.
     */
    private List<HomeListSnsEntity.DislikeReason> reasons;

    public void setCallback(DislikeCallback callback) {
        this.callback = callback;
    }

    private DislikeCallback callback;

    /**
     * Expects to be called while the dialog's list is still empty. Each input reason is cloned
     * into the list, and the clone with id 0 is removed again to become defaultReason. Example:
     * ids 3, 0 and 5 leave reasons holding clones of 3 and 5, with the clone of 0 as the default.
     * Clones that come back null are skipped.
     */
    public void addReasons(List<HomeListSnsEntity.DislikeReason> reasonList) {
        List<HomeListSnsEntity.DislikeReason> dataList = getReasons();
        int count = reasonList.size();
        int i = 0;
        int retainIndex = -1;
        while (i < count) {
            HomeListSnsEntity.DislikeReason baseReason = reasonList.get(i);
            HomeListSnsEntity.DislikeReason newInstance = baseReason.clone();
            if (newInstance != null) {
                dataList.add(newInstance);
            }
            int id = baseReason.getId();
            // If several reasons have id 0, the last one is the one taken out.
            if (id == 0) {
                retainIndex = i;
            }
            i++;
        }

        if (retainIndex >= 0) {
            defaultReason = dataList.remove(retainIndex);
        }
    }

    public HomeListSnsEntity.DislikeReason getDefaultReason() {
        // If addReasons supplied no id-0 reason, a local default with id 0 and a fixed title is
        // built once and then reused.
        if (defaultReason == null) {
            defaultReason = new HomeListSnsEntity.DislikeReason();
            defaultReason.setId(0);
            defaultReason.setTitle("懒得选，直接去掉");
        }
        return defaultReason;
    }

    public List<HomeListSnsEntity.DislikeReason> getReasons() {
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        return reasons;
    }

    private HomeListSnsEntity.DislikeReason getReasonAt(int pos) {
        if (StringFormatUtils.isListEmpty(reasons)) {
            return null;
        }
        // Out-of-range positions return null, which bind ignores.
        if ((pos + 1) > reasons.size()) {
            return null;
        }
        return reasons.get(pos);
    }

    private int getReasonCount() {
        return (reasons == null) ? 0 : reasons.size();
    }

    private ImageButton closeButton;
    private RecyclerView reasonList;
    private Button submitButton;
    private LayoutInflater inflater;

    public DislikeDialog(Context context) {
        this(context, 0);
    }

    public DislikeDialog(Context context, int theme) {
        super(context, theme);
    }

    public static DislikeDialog create(Context context) {
        return new DislikeDialog(context);
    }

    private ViewGroup inflateContentView() {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.pop_dislike_dialog, null);
        return rootView;
    }

    private void configureWindow() {
        Window window = getWindow();

        // Full screen width and content height, anchored to the bottom with a slide-in animation
        // style.
        int displayWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int displayHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(displayWidth, displayHeight);// 宽度铺满屏幕
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.BottomDialogAnimation);// 窗口出现动画
    }

    private boolean bindViews(ViewGroup rootView) {
        // A null root closes the dialog and skips setupViews, so the listeners are never attached.
        if (rootView == null) {
            dismiss();
            return false;
        }
        closeButton = (ImageButton) rootView.findViewById(R.id.pop_dislike_dialog_close_imgbtn);
        reasonList = (RecyclerView) rootView.findViewById(R.id.pop_dislike_dialog_recyclerview);
        submitButton = (Button) rootView.findViewById(R.id.pop_dislike_dialog_submit_btn);
        return true;
    }

    private void setupViews() {
        closeButton.setOnClickListener(closeListener);
        submitButton.setOnClickListener(submitListener);
        // The button starts with the default reason's title, the same unchecked state that
        // updateSubmitButton restores.
        HomeListSnsEntity.DislikeReason reason = getDefaultReason();
        String btnTxt = reason.getTitle();
        submitButton.setText(btnTxt);

        // Two columns laid out vertically (orientation 1 is vertical), not reversed.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2, 1, false);

        reasonList.setLayoutManager(mLayoutManager);

        DislikeAdapter adapter = new DislikeAdapter();
        reasonList.setAdapter(adapter);
        reasonList.addItemDecoration(itemDecoration);
    }

    /**
     * Caches a single inflater from the dialog's context for creating item views.
     */
    @Override
    public LayoutInflater getLayoutInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        return inflater;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup rootView = inflateContentView();
        this.setContentView(rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        configureWindow();

        if (bindViews(rootView)) {
            setupViews();
        }
    }

    /**
     * Recomputes the state from all reasons on every toggle. If any item is checked, the button
     * gets the highlighted submit text and style; if none is, it goes back to the default reason's
     * title and the plain style.
     */
    private void updateSubmitButton(boolean isAnyItemChecked) {
        if (StringFormatUtils.isListEmpty(reasons)) {
            return;
        }
        boolean isChecked = false;
        for (HomeListSnsEntity.DislikeReason reason : reasons) {
            if (reason.isUichecked()) {
                isChecked = true;
                break;
            }
        }

        Context ctx = getContext();
        Resources resources = ctx.getResources();
        HomeListSnsEntity.DislikeReason reason = getDefaultReason();
        if (isChecked) {
            int btnTxtColor = resources.getColor(android.R.color.white);
            int btnBg = R.drawable.shape_pop_dislike_btn_selected;
            String btnTxt = resources.getString(R.string.pop_dislike_dialog_submit);
            submitButton.setBackgroundResource(btnBg);
            submitButton.setTextColor(btnTxtColor);
            submitButton.setText(btnTxt);
        } else {
            int btnTxtColor = resources.getColor(R.color.pop_dislike_txt);
            int btnBg = R.drawable.shape_pop_dislike_btn_normal;
            String btnTxt = reason.getTitle();
            submitButton.setTextColor(btnTxtColor);
            submitButton.setBackgroundResource(btnBg);
            submitButton.setText(btnTxt);
        }
    }

    private static class DislikeViewHolder extends RecyclerView.ViewHolder {
        private ToggleButton toggleButton;
        private ItemCheckListener callback;

        public void setCallback(ItemCheckListener callback) {
            this.callback = callback;
        }

        public DislikeViewHolder(View parentView) {
            super(parentView);
            toggleButton = (ToggleButton) parentView.findViewById(R.id.pop_dislike_dialog_togglebtn);
        }

        /**
         * Sets the toggle from the model before attaching the click handler, so recycled holders
         * show each reason's own state; a null title shows as empty text.
         */
        public void bind(final HomeListSnsEntity.DislikeReason reason) {
            if (reason == null) return;
            if (toggleButton == null) return;
            String btnTxt = reason.getTitle();

            if (btnTxt == null) btnTxt = "";
            toggleButton.setTextOff(btnTxt);
            toggleButton.setTextOn(btnTxt);
            toggleButton.setChecked(reason.isUichecked());
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle has already flipped by the time onClick runs, so its new state is
                    // copied into the reason, where the submit listener later reads it.
                    reason.setUichecked(toggleButton.isChecked());
                    if (callback != null) {
                        callback.onItemChecked(view, reason);
                    }
                }
            });
        }
    }

    private class DislikeAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DislikeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return getReasonCount();
        }

        private HomeListSnsEntity.DislikeReason getReason(int pos) {
            return getReasonAt(pos);
        }

        public DislikeViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return createHolder(getLayoutInflater(), parent);
        }

        public void bindHolder(DislikeViewHolder viewHolder, int position) {
            viewHolder.bind(getReason(position));
        }

        public DislikeViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
            View itemView = inflater.inflate(R.layout.pop_dislike_dialog_item, parent, false);
            DislikeViewHolder viewHolder = new DislikeViewHolder(itemView);
            // Every holder reports its toggles back to the dialog, so the submit button follows
            // the current selection.
            viewHolder.setCallback(new ItemCheckListener() {
                @Override
                public void onItemChecked(View itemView, HomeListSnsEntity.DislikeReason reason) {
                    updateSubmitButton(reason.isUichecked());
                }
            });
            return viewHolder;
        }
    }

    /**
     * Always receives a non-empty list: the checked reasons in list order, or the default reason
     * alone.
     */
    public interface DislikeCallback {
        void onDislike(List<HomeListSnsEntity.DislikeReason> dislikeReasons);
    }

    public interface ItemCheckListener {
        void onItemChecked(View itemView, HomeListSnsEntity.DislikeReason reason);
    }
}
