/*
 * Describes one filter or watermark option and builds the option lists for the different editors.
 * Each list starts from a fresh original-image entry made by buildYTEntity. The other entries are
 * clones of that entry with their id, title, icon and, for watermarks, layout fields overwritten.
 * getLvjingData joins two sources: the comma-separated ids reported by the native library decide
 * which entries survive, while the entries themselves come from filter JSON stored in preferences.
 * When either source is missing, it falls back to a one-entry original-image list.
 */
package cn.j.guang.ui.model;

import android.text.TextUtils;

import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.PrefUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 滤镜效果entity
 */
public class LvjingPerformance implements Serializable,Cloneable {

    /**
     * Fixed serialization version, so serialized entries stay readable while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = -5175856464961740719L;
    public String picUrl;
    public String title;
    /**
     * Matching key: getLvjingData keeps a remote entry only if this equals one of the native ids,
     * and the built-in lists set it to values such as "YT", "YJMY" or "SHUIYIN" plus an index.
     */
    public String id;
    /**
     * False on new entries; clones copy the template's value, which is still false at the time of
     * cloning in every builder here.
     */
    public boolean isSeleted=false;

    //下面的属性用于水印
    public int imageResource;
    /**
     * startX and startY are set per watermark in getShuiyinLvjingData and stay zero on filter
     * entries; this class never reads them itself.
     */
    public int startX;
    public int startY;
    /**
     * Holds a color resource id from R.color, not a resolved color value, so it has to be looked
     * up through Android resources before drawing.
     */
    public int textColor;
    /**
     * Set per watermark in getShuiyinLvjingData: true for indexes 1, 4, 5, 6, 8 and 13, and false
     * for the other watermarks.
     */
    public boolean textMid;

    /**
     * Returns the filters that are both available natively and configured remotely. When the
     * native list is empty, only the original-image entry is returned. Otherwise a remote entry is
     * kept only if its id is one of the native ids, and the remote order is kept: native
     * "YT,InsMoon" with remote YT, clean, InsMoon gives YT, InsMoon. If getRemoteOptions falls
     * back to its default, the result is that single entry when "YT" is native and an empty list
     * when it is not.
     */
    public static ArrayList<LvjingPerformance> getLvjingData() {
        // A new native wrapper is created on each call, so the id list is read fresh every time.
        Myjni nativeLib = new Myjni();
        String lvjingList = nativeLib.getFilterList();
        // TextUtils.isEmpty treats null and "" alike, so a null from the native call also takes
        // the default branch.
        if (TextUtils.isEmpty(lvjingList)) {
            return getDefaultOptions();
        } else {
            // split drops trailing empty strings, so "a,b," gives two ids, and a string of only
            // commas gives an empty array and returns the default list.
            String[] lvjings = lvjingList.split(",");
            if (lvjings == null || lvjings.length == 0) {
                return getDefaultOptions();
            }
            // The list is freshly parsed or built on each call, so removing entries from it here
            // never touches the stored JSON.
            ArrayList<LvjingPerformance> lvjingPerformances = getRemoteOptions();
            Iterator<LvjingPerformance> iterator = lvjingPerformances.iterator();
            while (iterator.hasNext()) {
                LvjingPerformance lvjingPerformance = iterator.next();
                boolean isContain = false;

                // Each remote entry is checked against every native id, so the cost grows with
                // remote count times native count.
                for (int i = 0; i < lvjings.length; i++) {
                    if (lvjingPerformance.id.equals(lvjings[i])) {
                        isContain = true;
                    }
                }
                if (!isContain) {
                    // Removal has to go through the iterator; removing through the list while
                    // iterating would throw ConcurrentModificationException.
                    iterator.remove();
                }
            }
            // The result can be empty when no remote id appears in the native list.
            return lvjingPerformances;
        }
    }

    /**
     * Builds the beauty list: the original entry, followed by a clone with id "YJMY", its own
     * title and its own icon.
     */
    public static ArrayList<LvjingPerformance> getMeiyanLvjingData() {
        ArrayList<LvjingPerformance> datas = new ArrayList<LvjingPerformance>();
        LvjingPerformance ytEntity = buildYTEntity();
        datas.add(ytEntity);
        // 添加URL
        LvjingPerformance temEntity = null;
        try {
            // Object.clone gives a field-by-field copy; every field is a primitive or an immutable
            // String, so the copy shares nothing mutable with the template.
            temEntity = (LvjingPerformance) ytEntity.clone();
            temEntity.id = "YJMY";
            temEntity.title = "一键美颜";
            temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_img_effect_yjmy);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // temEntity is null only if the clone threw, and then the list holds just the original
        // entry.
        if (temEntity != null) {
            datas.add(temEntity);
        }
        return datas;
    }


    /**
     * Builds the watermark list: an untitled original entry with its own icon, followed by 18
     * watermark clones, 19 entries in all.
     */
    public static ArrayList<LvjingPerformance> getShuiyinLvjingData() {
        ArrayList<LvjingPerformance> datas = new ArrayList<LvjingPerformance>();
        LvjingPerformance ytEntity = buildYTEntity();
        // The title is blanked before cloning, so every watermark entry inherits the empty title
        // as well.
        ytEntity.title = "";
        ytEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_yt_scale);
        datas.add(ytEntity);
        // 添加URL
        LvjingPerformance temEntity = null;
        // Each index has one branch that sets the id, full image, preview picUrl, textMid, startX,
        // startY and textColor. Index 0 gets the bare id "SHUIYIN", and index 3 gets "SHUIYIN3".
        // Raising the bound without adding a branch would add a plain copy of the template with id
        // "YT".
        for (int i = 0; i < 18; i++) {
            try {
                // Each clone starts with an empty title and isSeleted false before its own fields
                // are written.
                temEntity = (LvjingPerformance) ytEntity.clone();
                if (i==0) {
                    temEntity.id = "SHUIYIN";
                    temEntity.imageResource = R.drawable.ltj_sy_default_left;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_default_scale);
                    temEntity.textMid = false;
                    temEntity.startX = 352;
                    temEntity.startY = 420;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==1) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy16_m;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt16);
                    temEntity.textMid = true;
                    temEntity.startX = 374;
                    temEntity.startY = 320;
                    temEntity.textColor = R.color.shuiyin_16_text;
                } else if (i==2) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy18_m;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt18);
                    temEntity.textMid = false;
                    temEntity.startX = 285;
                    temEntity.startY = 248;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==3) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy17_l;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt17);
                    temEntity.textMid = false;
                    temEntity.startX = 323;
                    temEntity.startY = 423;
                    temEntity.textColor = R.color.shuiyin_17_text;
                } else if (i==4) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy15_m;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt15);
                    temEntity.textMid = true;
                    temEntity.startX = 356;
                    temEntity.startY = 301;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==5) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_one_mid;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_one_scale);
                    temEntity.textMid = true;
                    temEntity.startX = 474;
                    temEntity.startY = 141;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==6) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_four_mid;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_four_scale);
                    temEntity.textMid = true;
                    temEntity.startX = 456;
                    temEntity.startY = 282;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==7) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_six_left;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_six_scale);
                    temEntity.textMid = false;
                    temEntity.startX = 258;
                    temEntity.startY = 393;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==8) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_three_mid;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_three_scale);
                    temEntity.textMid = true;
                    temEntity.startX = 357;
                    temEntity.startY = 150;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==9) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy11_l;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt11);
                    temEntity.textMid = false;
                    // Indexes 9 to 12 share the same position values and text color and differ
                    // only in their images.
                    temEntity.startX = 353;
                    temEntity.startY = 359;
                    temEntity.textColor = R.color.shuiyin_11_text;
                }  else if (i==10) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy12_l;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt12);
                    temEntity.textMid = false;
                    temEntity.startX = 353;
                    temEntity.startY = 359;
                    temEntity.textColor = R.color.shuiyin_11_text;
                } else if (i==11) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy13_l;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt13);
                    temEntity.textMid = false;
                    temEntity.startX = 353;
                    temEntity.startY = 359;
                    temEntity.textColor = R.color.shuiyin_11_text;
                } else if (i==12) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_sy14_l;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_slt14);
                    temEntity.textMid = false;
                    temEntity.startX = 353;
                    temEntity.startY = 359;
                    temEntity.textColor = R.color.shuiyin_11_text;
                } else if (i==13) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_two_mid;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_two_scale);
                    temEntity.textMid = true;
                    temEntity.startX = 569;
                    temEntity.startY = 300;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==14) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_five_left;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_five_scale);
                    temEntity.textMid = false;
                    temEntity.startX = 429;
                    temEntity.startY = 410;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==15) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_seven_left;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_seven_scale);
                    temEntity.textMid = false;
                    temEntity.startX = 309;
                    temEntity.startY = 381;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==16) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_eight_left;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_eight_scale);
                    temEntity.textMid = false;
                    temEntity.startX = 282;
                    temEntity.startY = 350;
                    temEntity.textColor = R.color.white_normal;
                } else if (i==17) {
                    temEntity.id = "SHUIYIN"+i;
                    temEntity.imageResource = R.drawable.ltj_sy_nine_left;
                    temEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_sy_nine_scale);
                    temEntity.textMid = false;
                    temEntity.startX = 318;
                    temEntity.startY = 396;
                    temEntity.textColor = R.color.white_normal;
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if (temEntity != null) {
                datas.add(temEntity);
            }
        }
        return datas;
    }

    /**
     * Reads filter entries from the JSON saved under the preference key "key_lvjing_fliters",
     * parsed as a StartConfigEntity, and returns its picFilters list. An empty or missing string,
     * malformed JSON, a null parse result, or a null or empty picFilters list each fall back to
     * getDefaultOptions. The result therefore always holds at least one entry.
     */
    private static ArrayList<LvjingPerformance> getRemoteOptions() {
        String picFiltersjson = PrefUtils.getString("key_lvjing_fliters", "");
        if (TextUtils.isEmpty(picFiltersjson))
            return getDefaultOptions();

        StartConfigEntity startConfigEntity;
        try {
            // A new Gson instance is made per call, and only JsonSyntaxException is caught here.
            startConfigEntity = new Gson().fromJson(picFiltersjson, StartConfigEntity.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return getDefaultOptions();
        }

        if (startConfigEntity != null && startConfigEntity.picFilters != null && startConfigEntity.picFilters.size() > 0) {
            return startConfigEntity.picFilters;
        } else {
            return getDefaultOptions();
        }
    }


    /**
     * Fallback list holding only a fresh original-image entry; it is newly built on each call, so
     * callers may modify it.
     */
    private static ArrayList<LvjingPerformance> getDefaultOptions() {
        ArrayList<LvjingPerformance> datas = new ArrayList<LvjingPerformance>();
        LvjingPerformance lv0Entity = buildYTEntity();
        datas.add(lv0Entity);
        return datas;
    }



    /**
     * Builds the full built-in filter list from three parallel arrays: index i of strings gives
     * the id, titleStrings the title and urls the preview image. The loop runs over
     * strings.length, so the other two arrays must hold at least as many items or an
     * ArrayIndexOutOfBoundsException is thrown; all three hold 25 now. The first entry has id
     * "normal", so the original-image template itself is never added.
     */
    public static ArrayList<LvjingPerformance> getTTLvjingData() {
        ArrayList<LvjingPerformance> datas = new ArrayList<LvjingPerformance>();


        // Preview images, one per id in strings, in the same order.
        String[] urls = {
                "http://static2.cdn.example/img/otherBiz/171018/1757/c5d345c6b3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171019/1818/e9e56c2eb4b611e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171019/1818/ea0be606b4b611e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171019/1818/e96ae2d8b4b611e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171019/1818/e9ac4304b4b611e7.jpg",
                "http://static1.cdn.example/img/otherBiz/171018/1757/c2f1e3b2b3ea11e7.jpg",
                "http://static3.cdn.example/img/otherBiz/171018/1757/c38c6ad6b3ea11e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171018/1757/c33dbf76b3ea11e7.jpg",
                "http://static1.cdn.example/img/otherBiz/171018/1757/c469401eb3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171018/1757/c3d7eb0ab3ea11e7.jpg",
                "http://static3.cdn.example/img/otherBiz/171018/1757/c4c0da86b3ea11e7.jpg",
                "http://static3.cdn.example/img/otherBiz/171018/1757/c4e49b06b3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171018/1757/c3189480b3ea11e7.jpg",
                "http://static1.cdn.example/img/otherBiz/171018/1757/c3fc0030b3ea11e7.jpg",
                "http://static1.cdn.example/img/otherBiz/171018/1757/c2cc0a66b3ea11e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171018/1757/c4455618b3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171018/1757/c5280b7ab3ea11e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171018/1757/c5a40ce8b3ea11e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171018/1757/c366eaeab3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171018/1757/c49e5466b3ea11e7.jpg",
                "http://static1.cdn.example/img/otherBiz/171018/1757/c287a628b3ea11e7.jpg",
                "http://static4.cdn.example/img/otherBiz/171018/1757/c3af6cdeb3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171018/1757/c5069620b3ea11e7.jpg",
                "http://static3.cdn.example/img/otherBiz/171018/1757/c583d220b3ea11e7.jpg",
                "http://static2.cdn.example/img/otherBiz/171018/1757/c421515ab3ea11e7.jpg"
        };
        // Display titles, in the same order as the ids in strings.
        String[] titleStrings = {
                "正常",
                "清新",
                "甜美",
                "轻吻",
                "自然",
                "青春",
                "茱丽蔻",
                "慕斯",
                "摩登",
                "羊皮纸",
                "薄暮",
                "黯然",
                "咖啡",
                "油画",
                "拂晓",
                "小清新",
                "动人",
                "暗夜",
                "墨染",
                "童话",
                "夕阳",
                "花样年华",
                "雪国",
                "晴川",
                "孔雀绿"
        };
        // Filter ids; their order becomes the order of the returned list.
        String[] strings = {
                "normal",
                "clean",
                "10023_24_sweet",
                "10040_11_kisskiss",
                "10024_25_nature",
                "InsClarendon",
                "InsJuno",
                "InsGinghamn",
                "InsMoon",
                "InsLark",
                "InsReyes",
                "InsSlumber",
                "InsCrema",
                "InsLudwig",
                "InsAden",
                "InsMayfair",
                "InsValencia",
                "InsWillow",
                "InsInkwell",
                "InsNashville",
                "Ins1977",
                "InsKelvin",
                "InsStinson",
                "InsVesper",
                "InsMaven",
        };

        // 原图作为克隆模板
        LvjingPerformance ytEntity = buildYTEntity();

        // 添加URL
        LvjingPerformance temEntity = null;
        for (int i = 0; i < strings.length; i++) {
            try {
                // From the template only the watermark defaults and the selection flag survive;
                // id, title and picUrl are replaced.
                temEntity = (LvjingPerformance) ytEntity.clone();
                temEntity.id = strings[i];
                temEntity.title = titleStrings[i];
                temEntity.picUrl = urls[i];

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if (temEntity != null) {
                datas.add(temEntity);
            }


        }
        return datas;

    }

    /**
     * Makes a new entry on each call, so a caller can change it, as getShuiyinLvjingData does with
     * the title, without affecting other lists.
     */
    private static LvjingPerformance buildYTEntity() {
        LvjingPerformance ytEntity = new LvjingPerformance();
        ytEntity.id = "YT";
        ytEntity.title = "原图";
        ytEntity.picUrl = FileUtils.getDrawableUri(R.drawable.ltj_img_effect_yt);
        return ytEntity;
    }

}
