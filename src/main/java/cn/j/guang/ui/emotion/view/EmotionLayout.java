/*
 * Builds its own views in the constructor: a sticker grid filling the free height, and a tab row
 * below it with an add tab, a scrolling strip of pack tabs and a setting tab. The packs are read
 * once from StickerManager. Tapping a pack tab loads that pack into the shared items list behind
 * StickerAdapter and sets the column count. Tapping a sticker sends its bracketed code to the
 * listener when one is set, or else writes the code into the attached edit text.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.j.hers.business.sticker.StickerManager;
import cn.j.hers.business.sticker2.TileGrid;
import cn.j.hers.business.sticker2.TileItem;
import cn.jalrevik.guang.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker panel under an input box: a grid with the stickers of the chosen pack and a tab row
 * with one tab per pack (plus the add and setting tabs). A chosen sticker goes to the listener, or
 * without one straight into the attached edit text as its code.
 */
public class EmotionLayout extends LinearLayout {

    private EditText editText;
    private EmotionSelectedListener listener;
    private StickerGridView gridView;
    private View tabScroll;
    private View addTab, settingTab;
    /**
     * The adapter reads this list directly. showPack refills it in place and then notifies the
     * adapter.
     */
    private final List<TileItem> items = new ArrayList<>();
    private final StickerAdapter adapter = new StickerAdapter();

    public EmotionLayout(Context context) {
        this(context, null);
    }

    public EmotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        gridView = new StickerGridView(context);
        // Five columns apply only until a pack is shown. showPack then sets that pack's own column
        // count.
        gridView.setNumColumns(5);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onStickerClick(items.get(position));
            }
        });
        // Height 0 with weight 1 lets the grid take all the height the tab row leaves.
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout tabs = new LinearLayout(context);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        // Pack tabs go in a horizontal scroll, so many packs fit in one row. The scroll takes the
        // width left between the add and setting tabs.
        scroll.addView(tabs);
        tabScroll = scroll;
        LinearLayout tabRow = new LinearLayout(context);
        addTab = new EmotionTabView(context, cn.j.guang.R.drawable.ic_emotion_tab_add);
        settingTab = new EmotionTabView(context, android.R.drawable.ic_menu_preferences);
        tabRow.addView(addTab);
        tabRow.addView(scroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabRow.addView(settingTab);
        addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The pack list is read once when the view is built; packs added later get no tab here.
        final List<TileGrid> packs = StickerManager.getInstance().getStickerPacks();
        for (int i = 0; i < packs.size(); i++) {
            // Each tab keeps its own final pack, so a click always shows the pack it was made for.
            final TileGrid pack = packs.get(i);
            View tab = new EmotionTabView(context, pack.findPngAsset());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPack(pack);
                }
            });
            tabs.addView(tab);
        }
        // The first pack is shown at once. With no packs the grid stays empty.
        if (!packs.isEmpty()) {
            showPack(packs.get(0));
        }
    }

    private void showPack(TileGrid pack) {
        items.clear();
        // A pack with no item list shows an empty grid rather than the previous pack's stickers.
        if (pack.getItems() != null) {
            items.addAll(pack.getItems());
        }
        gridView.setNumColumns(pack.getColumns());
        adapter.notifyDataSetChanged();
    }

    private void onStickerClick(TileItem item) {
        String code = item.getBracketedName();
        // Stickers without a code are ignored.
        if (TextUtils.isEmpty(code)) {
            return;
        }
        // A listener takes priority. The edit text is only written to when no listener is set.
        if (listener != null) {
            listener.onEmotionSelected(item.getName(), item.uri(), code);
        } else if (editText != null) {
            Editable text = editText.getText();
            // A selection of -1 (no cursor) becomes 0, so the code is inserted at the start.
            int start = Math.max(editText.getSelectionStart(), 0);
            int end = Math.max(editText.getSelectionEnd(), 0);
            // min and max accept a selection made backwards. For example, a start of 5 and an end
            // of 2 replace characters 2 to 5 with the code.
            text.replace(Math.min(start, end), Math.max(start, end), code);
        }
    }

    public void attachEditText(EditText editText) {
        this.editText = editText;
    }

    public void setEmotionSelectedListener(EmotionSelectedListener listener) {
        this.listener = listener;
    }

    public void setEmotionAddVisiable(boolean visible) {
        addTab.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setEmotionSettingVisiable(boolean visible) {
        settingTab.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Shows or hides the sticker packs (grid and pack tabs). */
    public void setEmotionStickerVisiable(boolean visible) {
        gridView.setVisibility(visible ? VISIBLE : GONE);
        tabScroll.setVisibility(visible ? VISIBLE : GONE);
    }

    private class StickerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; a new one is built only when there is none.
            SimpleDraweeView view = (SimpleDraweeView) convertView;
            if (view == null) {
                view = new SimpleDraweeView(parent.getContext());
                view.setId(cn.j.guang.R.id.emotion_item);
                // Every cell is 48dp tall and fills its column's width, for example 96px at
                // density 2.0.
                int size = (int) (48 * parent.getResources().getDisplayMetrics().density);
                view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, size));
            }
            TileItem item = items.get(position);
            // A sticker without a name clears the image, so a recycled cell does not keep the
            // previous sticker.
            if (TextUtils.isEmpty(item.getName())) {
                view.setImageURI((String) null);
            } else {
                ImageLoader.loadImage(view, item.uri());
            }
            return view;
        }
    }
}
