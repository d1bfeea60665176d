/*
 * Turns emotion tokens in text into image spans. createEmotionText builds a new SpannableString
 * for display, while setEmotionSpan and applyEmotionSpansInRange add spans to an Editable in
 * place. All three find tokens with the pattern from EmotionHelper and load drawables through
 * loadEmotionDrawable, which sets 18dp square bounds. In createEmotionText and
 * applyEmotionSpansInRange, tokens with no drawable stay as plain text, and setEmotionSpan returns
 * the editable unchanged. Link titles instead get a UrlImageSpan built from the emotion's URL,
 * with a transparent 17dp placeholder. The class also builds the pressed-state background used for
 * tabs.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import cn.j.guang.R;
import cn.j.guang.library.Library;
import cn.j.guang.text.UrlImageSpan;
import cn.j.guang.ui.view.image.CachedDrawableSpan;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.sticker.StickerUtils;
import cn.j.hers.business.helper.EmotionHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情辅助类
 */
public class EmotionSpans {
    private static Pattern linkPattern = Pattern.compile("<a.*?>.*?</a>");

    /**
     * 判断文本内容内的表情内容
     *
     * @param context     上下文对象
     * @param text        待判断的文字内容
     * @param emotionSize 表情尺寸
     */
    public static SpannableString createEmotionText(Context context, CharSequence text,
                                                    float emotionSize, int w, boolean isLinkTitle) {
        // Null or empty text is replaced by an empty string, so toString and the matcher have
        // input to work on, and the result is an empty SpannableString.
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        String emotionStr = text.toString();
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern = EmotionHelper.getEmotionPattern();
        Matcher matcher = pattern.matcher(emotionStr);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String emotionName = emotionStr.substring(start, end);
            // For link titles the image is given by URL with a sized placeholder. Otherwise the
            // drawable is loaded directly, and a token whose drawable cannot be found is skipped.
            if (isLinkTitle) {
                spannableString.setSpan(new UrlImageSpan(
                                EmotionHelper.getEmotionUrl(emotionName), createPlaceholderDrawable()),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                Drawable drawable = loadEmotionDrawable(context, emotionName, emotionSize);
                if (drawable == null) {
                    continue;
                } else {
                    spannableString.setSpan(new CachedDrawableSpan(drawable), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableString;
    }

    /**
     * 给编辑器设定表情内容，比如选中表情列表中的表情添加到编辑器
     */
    public static CharSequence setEmotionSpan(Editable editable,
                                              String name, int selectionStart, int selectionEnd) {
        // With no editable there is nothing to add a span to, so the plain name is returned as the
        // text to use.
        if (editable == null) {
            return name;
        }
        // The range must be non-empty and must end inside the text. For example, start 3 with end
        // 3, or an end past the length, returns the editable unchanged.
        if (selectionEnd <= 0 || selectionEnd > editable.length()
                || selectionStart >= selectionEnd) {
            return editable;
        }
        if (TextUtils.isEmpty(name)) {
            return editable;
        }
        Drawable drawable = loadEmotionDrawable(JcnBizApplication.getAppContext(), name,
                0.4f);
        if (drawable == null) {
            return editable;
        }
        // ALIGN_BOTTOM places the image on the bottom of the line instead of the baseline.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
        ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        editable.setSpan(imageSpan, selectionStart, selectionEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return editable;
    }

    /**
     * 通过起始位和结束位，获取文本中的表情，并在此区域添加表情样式。
     */
    public static Editable applyEmotionSpansInRange(Editable editable,
                                                    int rangeStart, int rangeLength) {
        // Does nothing when the range is empty or runs past the end. For example, rangeStart 5 and
        // rangeLength 4 on a 7-character editable gives 9 > 7, so the editable comes back
        // unchanged.
        if (rangeLength <= 0 || editable.length() < (rangeStart + rangeLength)) {
            return editable;
        }
        CharSequence sourceText = editable.subSequence(rangeStart, rangeStart + rangeLength);
        Pattern pattern = EmotionHelper.getEmotionPattern();
        Matcher matcher = pattern.matcher(sourceText);
        while (matcher.find()) {
            // Match positions are relative to the subsequence, so rangeStart is added back. A
            // match at 0..4 in a range starting at 10 therefore spans 10..14 in the editable.
            int start = matcher.start() + rangeStart;
            int end = matcher.end() + rangeStart;
            String emotionName = editable.subSequence(start, end).toString();
            Drawable drawable = loadEmotionDrawable(
                    JcnBizApplication.getAppContext(), emotionName, 0.4f);
            if (drawable == null) {
                continue;
            }
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
            editable.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return editable;
    }

    /**
     * 创建透明占位图
     */
    private static Drawable createPlaceholderDrawable() {
        ColorDrawable defaultDrawable = new ColorDrawable(Color.TRANSPARENT);
        // A ColorDrawable has no size of its own, so the 17dp square bounds set here give the
        // placeholder its size.
        int size = StickerUtils.dpToPx(JcnBizApplication.getAppContext(), 17);
        defaultDrawable.setBounds(0, 0, size, size);
        return defaultDrawable;
    }

    /**
     * 加载表情
     */
    private static Drawable loadEmotionDrawable(Context context, String emotionName,
                                                float emotionSize) {
        Drawable drawable = EmotionHelper.getEmotionDrawable(context, emotionName);
        if (drawable == null) {
            return null;
        }
        // Bounds are 18dp square, converted to pixels with the application context's density.
        int width = StickerUtils.dpToPx(JcnBizApplication.getAppContext(), 18);
        drawable.setBounds(0, 0, width, width);
        return drawable;
    }


    /**
     * 创建tab背景色
     */
    public static Drawable createTabBackground() {
        Library library = Library.getInstance();
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches. The first entry matches only when
        // the view is not pressed, and the second only when it is pressed.
        Drawable sel = library.getResources().getDrawable(R.color.emotion_tab_pressed);
        drawable.addState(new int[]{-android.R.attr.state_pressed}, sel);
        Drawable pg = library.getResources().getDrawable(R.color.emotion_pressed_gray);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pg);
        return drawable;
    }
}
