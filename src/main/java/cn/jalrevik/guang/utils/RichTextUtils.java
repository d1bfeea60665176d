/*
 * Helpers for rich text in posts. replaceLinks finds HTML-style anchor tags inside a
 * SpannableStringBuilder and rewrites each one in place into a short visible marker: an icon span,
 * then a clickable, colored title. A click goes through openLink, which either opens an in-app web
 * view or fires a VIEW intent, and the caller's LinkCallback is told when links are found and when
 * they are opened. editableToString works in the other direction: copySpans copies the placeholder
 * spans of edited text onto plain text, and each placeholder is then swapped for its user tag.
 */
package cn.jalrevik.guang.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;

import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.zendador.ui.helper.TextPlaceholderSpan;
import cn.j.guang.ui.view.image.CachedDrawableSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextUtils {

    /**
     * Matching ignores case. Group 1 is the href value, group 2 is any other attributes, and group
     * 3 is the anchor text, matched non-greedily so neighbouring anchors stay separate.
     */
    public static final Pattern LINK_PATTERN = Pattern.compile("(?i)<a href=\"([^\"]+)\"(.*?)>(.+?)</a>");
    
    /**
     * onLinkFound is called once for each matched anchor during replaceLinks. onLinkOpen is called
     * with the trimmed address when the user taps a link.
     */
    public interface LinkCallback {
        void onLinkFound(String address);
        void onLinkOpen(String address);
    }

    public static void replaceLinks(Context context, SpannableStringBuilder content) {
        replaceLinks(context, content, null);
    }

    public static SpannableStringBuilder replaceLinks(Context context, SpannableStringBuilder content, LinkCallback callback) {
        return replaceLinks(context, content, callback, null);
    }

    /**
     * Edits content in place and also returns it. src becomes the intent's request_from extra when
     * a non-web link is opened.
     */
    public static SpannableStringBuilder replaceLinks(final Context context, final SpannableStringBuilder content, final LinkCallback callback, final String src) {
        Matcher matcher = LINK_PATTERN.matcher(content);
        // addLength and lastCursor track how the text's length changes through earlier
        // replacements. They are used to compute where the current match sits in the edited
        // buffer.
        int addLength = 0;
        int lastCursor = 0;
        while (matcher.find()) {
            String address = matcher.group(1);// 链接
            final String title = matcher.group(3);// 标题
            final String displayTitle;
            if (!TextUtils.isEmpty(title)) {
                // Titles longer than 13 characters are cut to their first 13 characters plus
                // "...". Example: a 20-character title is shown as 16 characters.
                if (title.length() > 13) {
                    displayTitle = title.substring(0, 13) + "...";
                } else {
                    displayTitle = title;
                }
            } else {
                displayTitle = "";
            }

            final int start = matcher.start();
            final int end = matcher.end();
            // For the first match both counters are 0, so replaceStart equals the match start.
            int replaceStart = Math.abs(start - lastCursor) + addLength;
            int replaceEnd = replaceStart + (end - start);
            // If the computed range would run past the current text, the anchor is left as it is.
            // onLinkFound is still called for it below.
            if (replaceStart < replaceEnd && replaceEnd <= content.length()) {
                // The inserted text is 11 characters longer than the title: 8 for " linpic " and 3
                // for " > ". Example: "Hello" gives " linpic Hello > ", which is 16 characters.
                final String build = " linpic " + displayTitle + " > ";
                content.replace(replaceStart, replaceEnd, build);
                addLength += displayTitle.length() + 11;
                final ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_link));
                URLSpan urlSpan = new URLSpan(address) {
                    @Override
                    public void onClick(View widget) {
                        openLink(context, address, title, callback, src);
                    }
                };
                final Drawable drawable = context.getResources().getDrawable(R.drawable.ltj_xiangqingye_lianjie);
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, (int) (w/1.4f), (int) (h/1.4f));
                // The icon covers offsets 1 to 7, the six letters of "linpic", so that word is
                // drawn as the image. The drawable is scaled to about 1/1.4 of its intrinsic size.
                content.setSpan(new CachedDrawableSpan(drawable), replaceStart + 1, replaceStart + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The link and color spans start at offset 8 and cover the title plus " >". In the
                // "Hello" example this is offsets 8 to 15.
                content.setSpan(urlSpan, replaceStart + 8, replaceStart + 8 + displayTitle.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(colorSpan, replaceStart + 8, replaceStart + 8 + displayTitle.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastCursor += end - start;
            }

            if (callback != null) {
                callback.onLinkFound(address);
            }
        }

        return content;
    }

    /**
     * Blank addresses do nothing. onLinkOpen gets the trimmed address before either branch runs.
     */
    private static void openLink(Context context, String address, String title, LinkCallback callback, String src) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        String trimmedAddress = address.trim();
        if (callback != null) {
            callback.onLinkOpen(trimmedAddress);
        }
        // Addresses that URLUtil treats as network URLs open in the in-app web view with the
        // untrimmed address. Any other address is parsed as a URI and sent as an ACTION_VIEW
        // intent.
        if (URLUtil.isNetworkUrl(trimmedAddress)) {
            MineNavigator.getInstance().openWebViewWithType(context, 9, title,address);
        } else {
            try {
                Uri uri = Uri.parse(trimmedAddress);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(
                        "request_from", TextUtils.isEmpty(src) ? "post_content_link" : src);
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showToast(context, context.getString(R.string.common_alert_parse));
            }
        }
    }

    /**
     * Every placeholder span is replaced by its getUserTag() text. The placeholder's range, plus
     * one directly following space if there is one, is consumed by that replacement.
     */
    public static String editableToString(Editable editable) {
        SpannableStringBuilder content = copySpans(editable, TextPlaceholderSpan.class);

        int end = content.length();
        TextPlaceholderSpan[] ormaplaceholders = content.getSpans(0, end, TextPlaceholderSpan.class);
        for (int i = 0; i < ormaplaceholders.length; i++) {
            // Start and end are read again for each span, after the earlier replacements. Because
            // SpannableStringBuilder moves spans when text is replaced, these positions reflect
            // the current text.
            final int start = content.getSpanStart(ormaplaceholders[i]);
            int lend = content.getSpanEnd(ormaplaceholders[i]);
            if (lend < content.length() && ' ' == content.charAt(lend)) {
                lend += 1;
            }

            content.replace(start, lend, ormaplaceholders[i].getUserTag());
        }

        return content.toString();
    }

    /**
     * Builds a new builder from the plain text and re-attaches only the spans of type cls, at
     * their original ranges. All of them are given EXCLUSIVE_EXCLUSIVE flags, whatever flags they
     * had before.
     */
    public static <T> SpannableStringBuilder copySpans(Editable editable, Class<T> cls) {
        String text = editable.toString();
        T[] spans = editable.getSpans(0, text.length(), cls);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        for (T span : spans) {
            spannableStringBuilder.setSpan(span,
                    editable.getSpanStart(span),
                    editable.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableStringBuilder;
    }
}
