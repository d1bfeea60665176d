/*
 * Turns emoji codes written as "[:name:]" into inline images. Unless plain mode is on, every
 * setText first places image spans for codes whose names start with 女孩 or 蘑菇 and appear in the
 * matching emotion map. It then hands the result to EmotionSpans.createEmotionText for a second
 * pass. Null text is shown as empty. The emoji size is read from the Emojicon attributes or the
 * text size at construction, but each non-plain setText sets it to 22 dp.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.ui.emotion.data.DefaultEmotionMap;
import cn.j.guang.ui.emotion.data.MoguEmotionMap;
import cn.j.guang.ui.emotion.view.EmotionSpans;
import cn.j.guang.ui.view.image.CachedDrawableSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiTextView extends LinkDraweeTextView {
    public static final Pattern emojiPattern = Pattern.compile("\\[\\:(\\S+?)\\:\\]");

    private int emojiSize;

    private boolean plainText;

    public EmojiTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public EmojiTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }

    public EmojiTextView(final Context context) {
        super(context);
        initAttrs(null);
    }

    /**
     * Reads the size from the first Emojicon attribute, falling back to the current text size. It
     * then sets the current text again so it goes through the emoji handling.
     */
    private void initAttrs(final AttributeSet attrs) {
        if (attrs == null) {
            emojiSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiSize = (int) a.getDimension(0, getTextSize());
            a.recycle();
        }
        setText(getText());
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        CharSequence sText = text == null ? "" : text;
        // Plain mode skips the emoji passes; otherwise the text is always parsed.
        if (plainText) {
            super.setText(sText, type);
        } else {
            // Replaces any size from attributes or setEmojiconSize before spans are built.
            emojiSize = ScreenUtils.dpToPx(22.0F);
            SpannableString star = buildEmojiText(buildEmojiString(getContext(), sText, emojiSize));
            super.setText(star, type);
        }
    }

    /**
     * Takes effect on the next setText; text already shown keeps its spans.
     */
    public void setPlainText(boolean plainText) {
        this.plainText = plainText;
    }

    /**
     * Change the emojicon size
     */
    public void setEmojiconSize(final int emojiconSize) {
        // Because setText resets the size, a value set here lasts only until the next non-plain
        // setText.
        this.emojiSize = emojiconSize;
    }

    public SpannableString buildEmojiText(CharSequence source) {
        // Null or empty source is passed on as "".
        return EmotionSpans.createEmotionText(getContext(), TextUtils.isEmpty(source) ? "" : source, 0.4F, 0, false);
    }

    /**
     * Static, so code outside the view can build spans at its own size.
     */
    public static SpannableString buildEmojiString(Context context, CharSequence text, int emojiSize) {
        return buildEmojiSpans(text, context, emojiSize);
    }

    private static SpannableString buildEmojiSpans(CharSequence text, Context context, int emojiSize) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = emojiPattern.matcher(spannable);
        while (matcher.find()) {
            String full = matcher.group(0);
            int start = matcher.start();
            int end = matcher.end();
            if (full.length() <= 2) {
                continue;
            }
            // Strips the two-character "[:" and ":]" delimiters, so "[:女孩abc:]" gives "女孩abc".
            String name = full.substring(2, full.length() - 2);
            if (android.text.TextUtils.isEmpty(name)) {
                continue;
            }
            if (name.startsWith("女孩")) {
                // Splitting "女孩abc" on the prefix gives ["", "abc"], so index 1 is the lookup key.
                // A bare prefix with nothing after it fails the length check and is skipped.
                if (name.split("女孩").length > 1) {
                    name = name.split("女孩")[1];
                    if (DefaultEmotionMap.emojis.containsKey(name)) {
                        int res = DefaultEmotionMap.emojis.get(name).getResId();
                        Drawable drawable = context.getResources().getDrawable(res);
                        if (drawable != null) {
                            // Bounds are a square of emojiSize pixels, so the image ignores its
                            // own intrinsic size.
                            drawable.setBounds(0, 0, emojiSize, emojiSize);
                            CachedDrawableSpan cachedSpan = new CachedDrawableSpan(drawable);
                            spannable.setSpan(cachedSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else if (name.startsWith("蘑菇") && name.split("蘑菇").length > 1) {
                name = name.split("蘑菇")[1];
                if (MoguEmotionMap.emojis.containsKey(name)) {
                    int res = MoguEmotionMap.emojis.get(name).getResId();
                    Drawable drawable = context.getResources().getDrawable(res);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, emojiSize, emojiSize);
                        CachedDrawableSpan cachedSpan = new CachedDrawableSpan(drawable);
                        spannable.setSpan(cachedSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return spannable;
    }
}
