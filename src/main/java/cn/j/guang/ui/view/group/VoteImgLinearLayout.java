/*
 * Shows up to eight numbered vote images in a fixed inflated layout. initViews inflates the
 * container and pairs each of its eight image views with a label, kept in insertion order.
 * setVoteImgProperties walks those pairs in that order, binding one URL to each pair and hiding
 * the pairs left over. getMarginWidthPixels reports the total horizontal margins of the
 * container's children.
 */
package cn.j.guang.ui.view.group;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VoteImgLinearLayout extends LinearLayout {

    private LinearLayout                           container;
    /**
     * Keys 1 to 8 in insertion order; LinkedHashMap iteration keeps that order, which
     * setVoteImgProperties relies on to match each URL index to its slot.
     */
    private LinkedHashMap<Integer, VoteImgHolder> holders = new LinkedHashMap<Integer, VoteImgHolder>();

    /**
     * Pairs a number label with its image; bind shows both before loading, so a slot hidden by an
     * earlier call appears again.
     */
    private class VoteImgHolder {
        TextView         text;
        SimpleDraweeView image;

        public VoteImgHolder(TextView text, SimpleDraweeView image) {
            super();
            this.text = text;
            this.image = image;
        }

        public void bind(String url, int pos) {
            showViews();
            ImageLoader.loadImage(image, url);
            // Labels are one-based: the URL at index 0 is shown as "1".
            text.setText(String.valueOf(pos + 1));
        }

        private void showViews() {
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        }

        public void hideViews() {
            image.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    public VoteImgLinearLayout(Context context) {
        this(context, null);
    }

    public VoteImgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public VoteImgLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    // **************************************************************************//
    //
    // public methods
    //
    // **************************************************************************//

    public int getMarginWidthPixels() {
        // Returns 0 when there is no container; otherwise it adds the left and right margins of
        // each direct child, e.g. three children with 4px on each side give 24.
        if (container == null) {
            return 0;
        }
        int count = container.getChildCount();
        int marginWidth = 0;
        for (int i = 0; i < count; i++) {
            // The cast holds because the container is a LinearLayout, so its children carry
            // LinearLayout parameters.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getChildAt(i).getLayoutParams();
            marginWidth += params.leftMargin + params.rightMargin;
        }
        return marginWidth;
    }

    // **************************************************************************//
    //
    // private methods
    //
    // **************************************************************************//

    private void initViews() {
        // A null parent drops the layout root's own layout attributes when it is inflated.
        container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.groups_voteimg_list_layout, null);
        addView(container);
        // Replaces the empty map created by the field initializer.
        holders = findHolders(container);
    }

    /**
     * Each pair is found by fixed ids inside the container and stored under its one-based slot
     * number.
     */
    private LinkedHashMap<Integer, VoteImgHolder> findHolders(LinearLayout root) {
        LinkedHashMap<Integer, VoteImgHolder> holders = new LinkedHashMap<Integer, VoteImgHolder>();
        SimpleDraweeView imageView = (SimpleDraweeView) root.findViewById(R.id.imageView);
        TextView textView = (TextView) root.findViewById(R.id.textview);
        VoteImgHolder holder = new VoteImgHolder(textView, imageView);
        holders.put(1, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView2);
        textView = (TextView) root.findViewById(R.id.textview2);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(2, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView3);
        textView = (TextView) root.findViewById(R.id.textview3);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(3, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView4);
        textView = (TextView) root.findViewById(R.id.textview4);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(4, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView5);
        textView = (TextView) root.findViewById(R.id.textview5);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(5, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView6);
        textView = (TextView) root.findViewById(R.id.textview6);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(6, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView7);
        textView = (TextView) root.findViewById(R.id.textview7);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(7, holder);

        imageView = (SimpleDraweeView) root.findViewById(R.id.imageView8);
        textView = (TextView) root.findViewById(R.id.textview8);
        holder = new VoteImgHolder(textView, imageView);
        holders.put(8, holder);
        return holders;
    }

    public void setVoteImgProperties(List<String> urls) {
        // A null list leaves every slot as it was, while an empty list hides all eight.
        if (urls == null) {
            return;
        }
        int count = urls.size();
        int index = 0;
        // The loop runs over all eight holders whatever the list length, so URLs past the eighth
        // are ignored; for example, three URLs fill slots 1 to 3, labelled 1 to 3, and hide slots
        // 4 to 8.
        for (Map.Entry<Integer, VoteImgHolder> entry : holders.entrySet()) {
            VoteImgHolder holder = entry.getValue();
            if (index >= count) {
                holder.hideViews();
            } else {
                holder.bind(urls.get(index), index);
                index++;
            }
        }
    }

}
