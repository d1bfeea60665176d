/*
 * Tab menu popup built in code from a string array resource: an arrow image above a vertical
 * column of buttons, with top, middle and bottom backgrounds by position and separator lines
 * between them. Each button carries its index; a tap reports the index and its string to an
 * OnTabSelectListener and then dismisses. dismiss is overridden so that closing the popup through
 * it calls onDismissed on the listener if one is set. The items array is filled while the layout
 * is built and read back when a tap is reported.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.j.guang.R;

public class TabListPopup extends PopupWindow {
    /**
     * Optional; while null, neither selection nor dismissal is reported.
     */
    private OnTabSelectListener listener;

    /**
     * Set by buildLayout only when the array has at least two entries; otherwise it stays null and
     * taps report nothing.
     */
    private String[] items;

    public void setListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Content is built before the size is set; both dimensions wrap the built column.
     */
    public TabListPopup(Context context, int arrayId) {
        super(context);
        initView(context, arrayId);
        initSize();
    }

    private void initSize() {
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds and installs the content view; the back key dismisses the popup and notifies the
     * listener.
     */
    public void initView(Context context, int arrayId) {
        LinearLayout linearLayout = this.buildLayout(context, context.getResources().getStringArray(arrayId));
        setContentView(linearLayout);
        // A non-null background that paints nothing, so only the arrow and the built buttons show.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        setAnimationStyle(R.style.AppbarPopupAnimationStyle);
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        linearLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            if (listener != null) {
                                listener.onDismissed();
                            }
                            break;
                    }
                }
                return false;
            }
        });
    }

    private LinearLayout buildLayout(@NonNull final Context context,
                                     @Nullable final String[] contents) {
        // Fewer than two entries returns null without building anything, leaving items unset.
        if (contents == null || contents.length < 2) {
            return null;
        }
        items = contents;
        Resources resources = context.getResources();
        LinearLayout rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView topDivideImg = new ImageView(context);
        LinearLayout.LayoutParams topDivideParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topDivideImg.setImageResource(R.drawable.ltj_tzlb_tab_arrow);
        rootLayout.addView(topDivideImg, topDivideParams);

        // These params objects are shared by every row: each row has a fixed width from
        // appbar_pop_height and wraps its height, bodies fill the row, and separator lines are
        // common_line tall.
        LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.appbar_pop_height), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams contentBodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams contentDivideParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (resources.getDimension(R.dimen.common_line)));

        // The first entry gets the top background and a separator beneath it.
        rootLayout.addView(buildDividedItem(context, listLayoutParams, contentBodyParams,
                contentDivideParams, contents[0], R.drawable.ltj_tzlb_tab_top, 0));

        // Middle rows cover indices 1 to length-2; the last index is skipped here and added below.
        // E.g. four entries give top 0, middle 1 and 2, bottom 3; two entries skip this loop and
        // give top 0, bottom 1.
        if (contents.length >= 3) {
            for (int i = 1; i < contents.length; i++) {
                if (contents.length - 1 == i) {
                    continue;
                }
                String summary = contents[i];
                LinearLayout divideItemLayout = new LinearLayout(context);
                divideItemLayout.setOrientation(LinearLayout.VERTICAL);
                divideItemLayout.setLayoutParams(listLayoutParams);
                divideItemLayout.addView(createButton(resources, context, summary, R.drawable.ltj_tzlb_tab_middle, i),
                        contentBodyParams);
                // The row container uses the same index, so taps on the row outside the button,
                // such as on its separator, select the same item.
                divideItemLayout.setOnClickListener(new ItemClickListener(i));

                View divideLine = new View(context);
                divideLine.setBackgroundColor(resources.getColor(R.color.appbar_pop_separator_line));
                divideItemLayout.addView(divideLine, contentDivideParams);
                rootLayout.addView(divideItemLayout);
            }
        }
        // The last entry gets the bottom background and no separator.
        rootLayout.addView(buildPlainItem(
                context,
                listLayoutParams,
                contentBodyParams,
                contents[contents.length - 1],
                R.drawable.ltj_tzlb_tab_bottom,
                contents.length - 1));
        return rootLayout;
    }

    /**
     * Builds a row holding a button with a separator line below it.
     */
    private LinearLayout buildDividedItem(@NonNull final Context context,
                                          @NonNull final LinearLayout.LayoutParams listLayoutParams,
                                          @NonNull final LinearLayout.LayoutParams contentBodyParams,
                                          @NonNull final LinearLayout.LayoutParams contentDivideParams,
                                          @NonNull final String content,
                                          @DrawableRes final int backgroundId,
                                          final int position) {
        Resources resources = context.getResources();
        LinearLayout divideItemLayout = new LinearLayout(context);
        divideItemLayout.setOrientation(LinearLayout.VERTICAL);
        divideItemLayout.setLayoutParams(listLayoutParams);

        divideItemLayout.addView(createButton(resources, context, content, backgroundId, position),
                contentBodyParams);

        View divideLine = new View(context);
        divideLine.setBackgroundColor(resources.getColor(R.color.appbar_pop_separator_line));
        divideItemLayout.addView(divideLine, contentDivideParams);
        return divideItemLayout;
    }

    /**
     * Like buildDividedItem but without the separator, for the final row.
     */
    private LinearLayout buildPlainItem(@NonNull final Context context,
                                        @NonNull final LinearLayout.LayoutParams listLayoutParams,
                                        @NonNull final LinearLayout.LayoutParams contentBodyParams,
                                        @NonNull final String content,
                                        @DrawableRes final int backgroundId,
                                        final int position) {
        Resources resources = context.getResources();
        LinearLayout plainItemLayout = new LinearLayout(context);
        plainItemLayout.setOrientation(LinearLayout.VERTICAL);
        plainItemLayout.setLayoutParams(listLayoutParams);
        plainItemLayout.addView(createButton(resources, context, content, backgroundId, position),
                contentBodyParams);
        return plainItemLayout;
    }

    private Button createButton(@NonNull final Resources resources,
                                @NonNull final Context context,
                                @NonNull final String content,
                                @DrawableRes final int backgroundId,
                                final int position) {
        Button button = new Button(context);
        button.setText(content);
        button.setTextColor(resources.getColor(android.R.color.white));
        // getDimension already returns pixels, so the size is applied in px units to avoid scaling
        // it a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_17sp));
        button.setBackgroundResource(backgroundId);
        // The listener keeps the position, which indexes items when the button is tapped.
        button.setOnClickListener(new ItemClickListener(position));
        return button;
    }

    private boolean hasItems() {
        // True only when buildLayout accepted the array; guards the items[position] lookup.
        return items != null && items.length > 1;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private final class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Selection is reported before dismissing, so the listener sees onItemSelected and
            // then onDismissed.
            if (listener != null && hasItems()) {
                listener.onItemSelected(position, items[position]);
            }
            dismiss();
        }
    }

    /**
     * position is the index in the string array, and selected is the string at that index.
     */
    public interface OnTabSelectListener {
        void onItemSelected(int position,
                            @NonNull String selected);

        void onDismissed();
    }
}
