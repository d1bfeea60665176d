/*
 * Converts the bracket markup used in post text into plain text or into display items.
 * cleanContent strips the markup for previews and turns at-user tags into bare names.
 * parseContentItems and splitContentItems cut text into sticker, image and text items, trying each
 * bracketed piece as a sticker first and then as a remote or local image. The parsers at the end
 * read the option, link and video tags that CacheUtils stores for drafts.
 */
package cn.jalrevik.guang.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import cn.j.guang.library.widget.text.NoLineClickSpan;
import cn.j.guang.ui.model.ImgContentItem;
import cn.j.guang.ui.model.MultiContentItem;
import cn.j.guang.ui.model.StickerContentItem;
import cn.j.guang.ui.model.TextContentItem;
import cn.talrolor.hers.business.login.LvjingImageDao;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostLinkItemEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.sticker.StickerManager;
import cn.j.hers.business.sticker2.TileItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatUtils {

    /**
     * Order: link markup first, then at-user tags are reduced to names, then image tags are
     * removed. Null or empty input is returned unchanged.
     */
    public static String cleanContent(String rawText) {
        if(TextUtils.isEmpty(rawText)) {
            return rawText;
        } else {
            rawText = removeMatchedMarkup(rawText);
            rawText = replaceAtUserSpans(rawText);
            rawText = removeImageTags(rawText);
            return rawText;
        }
    }

    public static String removeImageTags(String rawText) {
        if(TextUtils.isEmpty(rawText)) {
            return rawText;
        } else {
            // Matches lazily, so two tags on one line are removed separately; because . does not
            // match a newline, a tag that spans lines stays.
            return rawText.replaceAll("\\[img((?: linkUrl=).*?)?\\].*?\\[/img\\]", "");
        }
    }

    public static String removeMatchedMarkup(String rawText) {
        if(TextUtils.isEmpty(rawText)) {
            return rawText;
        } else {
            // Removes whatever RichTextUtils.LINK_PATTERN matches.
            Matcher matcher = RichTextUtils.LINK_PATTERN.matcher(rawText);
            return matcher.replaceAll("");
        }
    }

    /**
     * Unlike the other cleaners, null or empty input gives the empty string. Example: [at_user
     * id=7]Ann[/at_user] hi becomes Ann hi.
     */
    public static String replaceAtUserSpans(String temp) {
        if(TextUtils.isEmpty(temp)) {
            return "";
        } else {
            SpannableStringBuilder spannable = new SpannableStringBuilder(temp);
            Pattern r = Pattern.compile("\\[at_user id=(\\d*)\\]([^\\]]*)\\[/at_user\\]");

            Matcher matcher = r.matcher(spannable);
            while(matcher.find()) {
                // Spans are placed over every match before any text changes, so the match offsets
                // stay valid during this first pass.
                int spanStart = matcher.start();
                int spanEnd = matcher.end();
                String nameStr = matcher.group(2);
                NoLineClickSpan span = new NoLineClickSpan(nameStr, null);
                spannable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Replace each tagged range with the user name held by its span
            if(matcher.groupCount() > 0) {
                // groupCount is the pattern's two groups, not a count of matches, so this pass
                // runs even when nothing matched; there are then no spans to replace.
                int length = spannable.length();
                NoLineClickSpan[] spans = spannable.getSpans(0, length, NoLineClickSpan.class);
                for(NoLineClickSpan span : spans) {
                    // Positions are read from the builder on each turn because every replace
                    // shortens the text and moves the spans after it.
                    int spanStart = spannable.getSpanStart(span);
                    int spanEnd = spannable.getSpanEnd(span);
                    String nameStr = span.getURL();
                    spannable.replace(spanStart, spanEnd, nameStr);
                    spannable.setSpan(span, spanStart, spanStart + nameStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return spannable.toString();
        }
    }

    /**
     * The pattern finds image tags and any bracket run of up to ten characters without brackets,
     * such as sticker codes. A piece that is neither a sticker nor an image is not cut out: index
     * stays put, and the piece becomes part of the next text segment. Example, remote:
     * hi[img]a.jpg,640,480[/img]yo gives text hi, an image item and text yo.
     */
    public static ArrayList<MultiContentItem> parseContentItems(String rawText, boolean isRemote) {
        ArrayList items = new ArrayList();
        Matcher matcher = Pattern.compile("\\[img((?: linkUrl=).*?)?\\].*?\\[/img\\]|\\[[^\\[\\]]{0,10}\\]").matcher(rawText);
        int index = 0;

        while(matcher.find()) {
            String text = rawText.substring(matcher.start(), matcher.end());
            MultiContentItem item = parseStickerItem(text);
            if(item == null) {
                if(isRemote) {
                    item = parseImageItem(text);
                } else {
                    item = parseLvjingImageItem(text);
                }
            }

            if(item != null) {
                if(matcher.start() > index) {
                    text = rawText.substring(index, matcher.start());
                    addTextItems(items, text);
                }

                items.add(item);
                index = matcher.end();
            }
        }

        if(index != rawText.length()) {
            rawText = rawText.substring(index, rawText.length());
            addTextItems(items, rawText);
        }

        return items;
    }

    /**
     * Each line becomes its own text item; split drops trailing empty strings, so "a\n" gives one
     * item a, while "\n\nb" gives two empty items and b.
     */
    private static void addTextItems(ArrayList<MultiContentItem> items, String text) {
        if(TextUtils.isEmpty(text)) {
        } else {
            String[] msgSegments = text.split("\n");

            for(int j = 0; j < msgSegments.length; ++j) {
                TextContentItem textItem = new TextContentItem(msgSegments[j]);
                items.add(textItem);
            }

        }
    }

    /**
     * Cuts the text the same way as parseContentItems, but each text run between items is kept
     * whole, newlines included, as one text item.
     */
    public static ArrayList<MultiContentItem> splitContentItems(String rawText, boolean isRemote) {
        ArrayList items = new ArrayList();
        Matcher matcher = Pattern.compile("\\[img((?: linkUrl=).*?)?\\].*?\\[/img\\]|\\[[^\\[\\]]{0,10}\\]").matcher(rawText);
        int index = 0;
        while(matcher.find()) {
            String text = rawText.substring(matcher.start(), matcher.end());
            MultiContentItem item = parseStickerItem(text);
            if(item == null) {
                if(isRemote) {
                    item = parseImageItem(text);
                } else {
                    item = parseLvjingImageItem(text);
                }
            }

            if(item != null) {
                if(matcher.start() > index) {
                    text = rawText.substring(index, matcher.start());
                    TextContentItem textItem = new TextContentItem(text);
                    items.add(textItem);
                }

                items.add(item);
                index = matcher.end();
            }
        }

        if(index != rawText.length()) {
            rawText = rawText.substring(index, rawText.length());
            TextContentItem textItem = new TextContentItem(rawText);
            items.add(textItem);
        }

        return items;
    }

    /**
     * The body must be address,width,height, with digits after the last two commas. The link
     * attributes count only as a pair, so a tag with linkUrl but no linkText does not match and
     * null is returned. linkUrl is URL-decoded; width and height stay strings. Example:
     * [img]a.jpg,640,480[/img] gives pic_url a.jpg, width 640, height 480.
     */
    public static ImgContentItem parseImageItem(String add) {
        ImgContentItem el = null;
        Matcher match = Pattern.compile("\\[img((?: linkUrl=)(.*?)(?: linkText=)(.*?))?\\](.*?),(\\d*),(\\d*)\\[/img\\]").matcher(add);
        if(match.find()) {
            PostDetailBaseItemEntity.NewPicUrlsEntity imageEntity = new PostDetailBaseItemEntity.NewPicUrlsEntity();
            imageEntity.linkUrl = (!TextUtils.isEmpty(match.group(2)))?URLDecoder.decode(match.group(2)):"";
            imageEntity.linkText = match.group(3);
            imageEntity.pic_url = match.group(4);
            imageEntity.width = match.group(5);
            imageEntity.height = match.group(6);
            el = new ImgContentItem(add);
            el.newPicUrlsEntity = imageEntity;
        }

        return el;
    }

    /**
     * Only the bare [img] form matches; its body is taken as a uuid and looked up in
     * LvjingImageDao. An empty body or an unknown uuid gives null, so the caller keeps the piece
     * as text.
     */
    public static ImgContentItem parseLvjingImageItem(String add) {
        ImgContentItem el = null;
        Matcher match = Pattern.compile("\\[img\\](.*?)\\[/img\\]").matcher(add);
        if(match.find()) {
            String uuid = match.group(1);
            if(!TextUtils.isEmpty(uuid)) {
                LvjingImageEntity logoEntity = LvjingImageDao.getInstance().findByUuid(uuid);
                if(logoEntity != null) {
                    el = new ImgContentItem(logoEntity.origin_img_path);
                    el.setLvjingImageEntity(logoEntity);
                }
            }
        }

        return el;
    }

    /**
     * The whole bracketed piece, brackets included, is the lookup key.
     */
    private static StickerContentItem parseStickerItem(String add) {
        TileItem tileItem = StickerManager.getInstance().getSticker(add);
        return tileItem != null ? new StickerContentItem(add, tileItem.uri()) : null;
    }

    /**
     * Collects the body of each [option]…[/option] tag in order and skips empty ones; a body
     * cannot contain ]. No tags give an empty list.
     */
    public static ArrayList<String> parseOptions(String postContent) {
        ArrayList list = new ArrayList();
        Pattern r = Pattern.compile("\\[option\\]([^\\]]*)\\[/option\\]");
        Matcher m = r.matcher(postContent);

        int length;
        for(length = 0; m.find(); length = m.end()) {
            int start = m.start();
            String desc = m.group(1);
            if(!TextUtils.isEmpty(desc)) {
                list.add(desc);
            }
        }

        length = postContent.length();
        return list;
    }

    /**
     * Each [link=url]text[/link] tag becomes one entity, and empty text is kept; neither part may
     * contain ].
     */
    public static ArrayList<PostLinkItemEntity> parseLinks(String postContent) {
        ArrayList list = new ArrayList();
        Pattern r = Pattern.compile("\\[link=([^\\]]*)\\]([^\\]]*)\\[/link\\]");
        Matcher m = r.matcher(postContent);

        int length;
        for(length = 0; m.find(); length = m.end()) {
            int start = m.start();
            String url = m.group(1);
            String desc = m.group(2);
            PostLinkItemEntity entity = new PostLinkItemEntity();
            entity.url = url;
            entity.desctrition = desc;
            list.add(entity);
        }

        length = postContent.length();
        return list;
    }

    /**
     * Only the first tag is read, and its attributes must appear in exactly this order, separated
     * by single spaces. An empty number field still matches \d* but makes the parse throw
     * NumberFormatException; size is read as an int.
     */
    public static VideoEntity parseVideo(String postContent) {
        VideoEntity entity = null;
        Pattern r = Pattern.compile("\\[video url=([^\\]]*) length=(\\d*) thumbPic=([^\\]]*) width=(\\d*) height=(\\d*)\\ size=(\\d*)\\]\\[/video\\]");
        Matcher m = r.matcher(postContent);
        if(m.find()) {
            entity = new VideoEntity();
            entity.path = m.group(1);
            entity.duration = Long.parseLong(m.group(2));
            entity.preViewImg = m.group(3);
            entity.width = Integer.parseInt(m.group(4));
            entity.height = Integer.parseInt(m.group(5));
            entity.size = Integer.parseInt(m.group(6));
        }

        return entity;
    }
}
