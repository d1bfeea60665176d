/*
 * Holds the ad configuration read from a JSON object: the region and area lists, the channel lists
 * for each placement, the position limit rules and the splash display time. Builder.parseJson or
 * parseJsonObject fills the builder's lists. Only a parse that reaches the end sets parsed, and
 * build() passes the builder to the AdConfig constructor. When parsed is true, that constructor
 * takes the builder's lists by reference; otherwise it uses hard-coded defaults, so a skipped or
 * failed parse still yields an object. The nested enums supply the names that JSON strings must
 * match exactly, and Area also fixes a numeric index and offset for each placement.
 */
package cn.j.hers.business.ad.channel;

import android.text.TextUtils;

import cn.j.hers.business.ad.model.AdChannelEntity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class AdConfig {

    /**
     * Set only on the parsed path; it stays null when the constructor falls back to defaults.
     */
    private JsonObject json;
    private ArrayList<Region> regions = new ArrayList<>();
    private ArrayList<Area> areas = new ArrayList<>();
    /**
     * Taken from the builder only when it is non-null and isValid() passes; otherwise a fresh
     * AdLimitConfig is filled through copyFrom from whatever the builder holds.
     */
    private AdLimitConfig position;

    private ArrayList<AdChannelEntity> splashChannels = new ArrayList<>();
    private ArrayList<AdChannelEntity> streamChannels = new ArrayList<>();
    /**
     * dreMenuIndexChannels and myTextChannels have no JSON key. The constructor always fills them
     * from defaultChannels, with youdao and gdt respectively.
     */
    private ArrayList<AdChannelEntity> dreMenuIndexChannels = new ArrayList<>();
    private ArrayList<AdChannelEntity> myTextChannels = new ArrayList<>();
    
    private ArrayList<AdChannelEntity> homescreenChannels = new ArrayList<>();
    private ArrayList<AdChannelEntity> streamFixedChannels = new ArrayList<>();
    private ArrayList<AdChannelEntity> postRecommChannels = new ArrayList<>();
    private ArrayList<AdChannelEntity> postContentChannels = new ArrayList<>();

    //splash display duration in millis
    private long splashShowMillis;
    
    /**
     * Constant names are matched case-sensitively against the strings in the "region" array
     * through valueOf, so renaming one stops existing configs from matching it.
     */
    public enum Region { splash, stream, homescreen,streamfixed, postrecomm,postcontent,virtual, others, }

    /**
     * isChannelValid compares strings against these names exactly unless accessType is 2. The
     * defaults use self, youdao and gdt.
     */
    public enum Channel {
        self, gdt, gdtr, 
        liebao, youdao, baidu,
        taobao, dongfeng,jingdong,
        huiniu, inmobi,acelink,shunfei, toutiaocsj
    }

    /**
     * Each rank equals the digit in the constant's name. next and fromRank rebuild the name as "P"
     * plus the rank, so any new constant must keep that naming pattern.
     */
    public enum Priority {

        P1(1), P2(2), P3(3), P4(4), 
        ;

        private final int rank;

        private Priority(int rank) {
            this.rank = rank;
        }
        
        /**
         * On P4 the lookup asks for "P5", which throws. The exception is printed and null is
         * returned, so callers must handle null at the lowest priority.
         */
        public Priority next()
        {
            try {
                return valueOf("P" + (rank + 1));
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * fromRank(2) gives P2. A rank of 0, 5 or any value without a matching constant throws
         * IllegalArgumentException, which is not caught here.
         */
        public static Priority fromRank(int rank) {
            return valueOf("P" + rank);
        }
    }

    /**
     * Apart from unknown, each offset equals the constant's ordinal shifted left 16 bits; for
     * example, detail has ordinal 3 and offset 3 << 16 = 196608. Because the index is the ordinal,
     * inserting or reordering constants changes the indexes of all later ones and breaks that
     * pattern unless the offsets are adjusted. Several areas share a Region: list and detail are
     * stream, while dreMenuIndex and dreMenuList are virtual.
     */
    public enum Area {
        splash(0, Region.splash),
        stream(1 << 16, Region.stream),
        list(2 << 16, Region.stream),
        detail(3 << 16, Region.stream),
        my_text(4 << 16, Region.stream),
        my_d(5 << 16, Region.stream),
        dreMenuIndex(6 << 16, Region.virtual),
        dreMenuIndex_d(7 << 16, Region.stream),
        dreMenuList(8 << 16, Region.virtual),
        dreMenuList_d(9 << 16, Region.stream),
        dreModelList_d(10 << 16, Region.stream),
        productDetail(11 << 16, Region.stream),
        homescreen(12 << 16, Region.homescreen),
        group_top(13 << 16, Region.others),
        postrecomm(14 << 16, Region.postrecomm),
        streamfixed(15 << 16, Region.streamfixed),
        postcontent(16 << 16, Region.postcontent),
        unknown(-1L, Region.others),
        ;
        
        /**
         * Parsing "7fffffff" in base 16 gives 2147483647. Shifting it left 32 bits gives
         * 0x7FFFFFFF00000000, so bits 32 through 62 are set and the low 32 bits are clear.
         */
        public static final long MASK = Long.valueOf("7fffffff", 16) << 32;

        private long offset;
        private Region type;

        private Area(long offset, Region type) {
            this.offset = offset;
            this.type = type;
        }

        /**
         * Declaration order defines the index, and fromIndex maps it back.
         */
        public int getIndex() {
            return this.ordinal();
        }

        public long getOffset() {
            return this.offset;
        }
        
        public Region getType() { return this.type; }

        /**
         * A negative index or one of 18 or more throws ArrayIndexOutOfBoundsException, which is
         * caught and returns unknown. For example, fromIndex(3) is detail and fromIndex(40) is
         * unknown; index 17 is unknown itself.
         */
        public static Area fromIndex(int index) {
            try {
                return values()[index];
            } catch (Exception e) {
                return unknown;
            }
        }
    }

    public JsonObject getJson() {
        return json;
    }

    /**
     * This and the following getters return the live lists rather than copies, so a caller's
     * changes alter this config and, on the parsed path, the builder's lists too.
     */
    public ArrayList<Region> getRegions() {
        return regions;
    }

    public ArrayList<Area> getAreas() {
        return areas;
    }

    public AdLimitConfig getPosition() {
        return position;
    }

    public ArrayList<AdChannelEntity> getSplashChannels() {
        return splashChannels;
    }

    public ArrayList<AdChannelEntity> getStreamChannels() {
        return streamChannels;
    }

    public ArrayList<AdChannelEntity> getDreMenuIndexChannels() {
        return dreMenuIndexChannels;
    }
    
    public ArrayList<AdChannelEntity> getMyTextChannels() {
        return myTextChannels;
    }

    public ArrayList<AdChannelEntity> getHomescreenChannels() {
        return homescreenChannels;
    }

    public ArrayList<AdChannelEntity> getPostRecommChannels() {
        return postRecommChannels;
    }

    public ArrayList<AdChannelEntity> getPostContentChannels() {
        return postContentChannels;
    }

    public ArrayList<AdChannelEntity> getStreamFixedChannels() {
        return streamFixedChannels;
    }

    public long getSplashShowMillis() {
        return splashShowMillis;
    }

    public AdConfig(Builder builder) {
        if (builder.parsed) {
            json = builder.json;
            // These assignments share the builder's lists rather than copying them. Parsing more
            // JSON into the same builder after build() therefore appends to this config's lists as
            // well.
            regions = builder.regions;
            areas = builder.areas;

            position = (builder.position == null || !builder.position.isValid()) ?
            		new AdLimitConfig().copyFrom(builder.position) : builder.position;
            
            // A section that was absent from the JSON leaves its list empty. Once parsed is true,
            // a missing section does not fall back to its defaults.
            splashChannels = builder.splashChannels;
            streamChannels = builder.streamChannels;
            homescreenChannels = builder.homescreenChannels;
            streamFixedChannels = builder.streamFixedChannels;
            postRecommChannels = builder.postRecommChannels;
            postContentChannels = builder.postContentChannels;
        } else {
            // 未解析到配置时用默认值保底

            regions = defaultRegions();
            areas = defaultAreas();
            // builder.position may be null or partly filled by a parse that aborted midway;
            // copyFrom receives it in either case.
            position = new AdLimitConfig().copyFrom(builder.position);

            splashChannels = defaultChannels(Area.splash);
            streamChannels = defaultChannels(Area.stream);
            homescreenChannels = defaultChannels(Area.homescreen);
            postRecommChannels = defaultChannels(Area.postrecomm);
            // defaultChannels has no branch for streamfixed, so this default list is empty.
            streamFixedChannels = defaultChannels(Area.streamfixed);
            postContentChannels = defaultChannels(Area.postcontent);
        }
        
        // These lists are assigned on both paths, so they never come from JSON.
        dreMenuIndexChannels = defaultChannels(Area.dreMenuIndex);
        myTextChannels = defaultChannels(Area.my_text);

        // A missing, zero or negative splash_showmillis leaves the value at or below 0, and 3000
        // ms is used instead.
        splashShowMillis = builder.splashShowMillis > 0 ? builder.splashShowMillis : 3000;
    }

    /**
     * Each call builds a new list, so separate AdConfig instances never share one default list.
     */
    private ArrayList<Region> defaultRegions() {
        ArrayList<Region> regions = new ArrayList<>();
        regions.add(Region.splash);
        regions.add(Region.stream);
        regions.add(Region.homescreen);
        return regions;
    }

    /**
     * Every default area has Region.stream as its type. The virtual areas, splash, homescreen and
     * the other single-purpose areas are left out.
     */
    private ArrayList<Area> defaultAreas() {
        ArrayList<Area> areas = new ArrayList<>();
        areas.add(Area.stream);
        areas.add(Area.list);
        areas.add(Area.detail);
        areas.add(Area.dreMenuIndex_d);
        areas.add(Area.dreMenuList_d);
        areas.add(Area.dreModelList_d);
        areas.add(Area.productDetail);
        areas.add(Area.my_text);
        areas.add(Area.my_d);
        return areas;
    }

    /**
     * Each matched area gets a single entity with priority P1 and proportion 5. It uses self for
     * splash, stream, homescreen, postrecomm and postcontent, youdao for dreMenuIndex and gdt for
     * my_text. Any other area, including streamfixed and list, gets an empty list. The public
     * fields are set directly, bypassing the entity's setters.
     */
    private ArrayList<AdChannelEntity> defaultChannels(Area area) {
        ArrayList<AdChannelEntity> list = new ArrayList<>();
        if (area == Area.splash) {
            AdChannelEntity entity = new AdChannelEntity();
            entity.channel = Channel.self.name();
            entity.priority = Priority.P1;
            entity.proportion = 5;
            list.add(entity);
        } else if (area == Area.stream) {
            AdChannelEntity entity = new AdChannelEntity();
            entity.channel = Channel.self.name();
            entity.priority = Priority.P1;
            entity.proportion = 5;
            list.add(entity);
        } else if (area == Area.homescreen) {
            AdChannelEntity entity = new AdChannelEntity();
            entity.channel = Channel.self.name();
            entity.priority = Priority.P1;
            entity.proportion = 5;
            list.add(entity);
        } else if (area == Area.postrecomm) {
            AdChannelEntity entity = new AdChannelEntity();
            entity.channel = Channel.self.name();
            entity.priority = Priority.P1;
            entity.proportion = 5;
            list.add(entity);
        } else if (area == Area.postcontent) {
            AdChannelEntity entity = new AdChannelEntity();
            entity.channel = Channel.self.name();
            entity.priority = Priority.P1;
            entity.proportion = 5;
            list.add(entity);
        }else if (area == Area.dreMenuIndex) {
        	AdChannelEntity entity = new AdChannelEntity();
        	entity.channel = Channel.youdao.name();
        	entity.priority = Priority.P1;
        	entity.proportion = 5;
        	list.add(entity);
        }
        else if (area == Area.my_text) {
            AdChannelEntity entity = new AdChannelEntity();
            entity.channel = Channel.gdt.name();
            entity.priority = Priority.P1;
            entity.proportion = 5;
            list.add(entity);
        }
        return list;
    }
    
    /**
     * Null or empty is rejected. accessType 2 accepts any non-empty string without checking
     * Channel. Otherwise the value must match a constant exactly: "gdt" passes, while "GDT" prints
     * a stack trace and returns false.
     */
    public static boolean isChannelValid(String value,int accessType)
    {
        if(TextUtils.isEmpty(value)) return false;
        if(accessType == 2) return true;
        try {
            Enum.valueOf(Channel.class, value);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static class Builder {
        /**
         * Stays false until parseJsonObject gets through every section. The constructor uses it to
         * choose between the builder's lists and the defaults.
         */
        private boolean parsed;
        private JsonObject json;
        private ArrayList<Region> regions = new ArrayList<>();
        private ArrayList<Area> areas = new ArrayList<>();
        private AdLimitConfig position;

        private ArrayList<AdChannelEntity> splashChannels = new ArrayList<>();
        private ArrayList<AdChannelEntity> streamChannels = new ArrayList<>();
        private ArrayList<AdChannelEntity> homescreenChannels = new ArrayList<>();
        private ArrayList<AdChannelEntity> postRecommChannels = new ArrayList<>();
        private ArrayList<AdChannelEntity> postContentChannels = new ArrayList<>();
        private ArrayList<AdChannelEntity> streamFixedChannels = new ArrayList<>();

        /**
         * Stays 0 unless splash_showmillis was read.
         */
        private long splashShowMillis;

        /**
         * A null or empty string leaves the builder unchanged, so build() falls back to the
         * defaults. Syntax, state and cast errors (JSON that is no object) are logged and also
         * leave parsed false.
         */
        public Builder parseJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return this;
            }
            try {
                JsonParser parser = new JsonParser();
                parseJsonObject((JsonObject) parser.parse(json));
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } 
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * parsed is set only after every section has been read. Any JsonSyntaxException,
         * IllegalStateException, ClassCastException or NumberFormatException thrown outside a
         * per-entry catch aborts the rest and keeps the defaults. Repeated calls append to the
         * lists already collected.
         */
        public Builder parseJsonObject(JsonObject obj) {
            if (obj == null || obj.isJsonNull())
                return this;
            try {
                // An unknown region name is logged and skipped while the rest are kept;
                // ["splash","foo","stream"] yields splash and stream. Duplicates are not removed.
                if (obj.has("region")) {
                    JsonArray array = obj.getAsJsonArray("region");
                    for (int i = 0; i < array.size(); i++) {
                        try {
                            regions.add(Region.valueOf(array.get(i).getAsString()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Unknown area names are skipped in the same way, and Area.unknown is only added
                // if the string "unknown" appears.
                if (obj.has("area")) {
                    JsonArray array = obj.getAsJsonArray("area");
                    for (int i = 0; i < array.size(); i++) {
                        try {
                            areas.add(Area.valueOf(array.get(i).getAsString()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (obj.has("position")) {
                    // A new AdLimitConfig replaces any earlier one on every call that has
                    // "position", so rules from a previous call are dropped, unlike the lists,
                    // which append.
                    position = new AdLimitConfig();

                    JsonObject po = obj.getAsJsonObject("position");
                    // The rule under "stream" becomes the primary rule, "list" the secondary and
                    // "detail" the tertiary.
                    if (po.has("stream")) {
                        AdLimitConfig.LimitRule limitRule = new AdLimitConfig.LimitRule();
                        JsonObject stream = po.getAsJsonObject("stream");
                        // "first" is optional and fills the rule's steps. "step" becomes the limit;
                        // without it the limit stays 0 and the build falls back to the default rule.
                        JsonArray first = stream.getAsJsonArray("first");
                        if (first != null) {
                            for (int i = 0; i < first.size(); i++)
                                limitRule.steps.add(first.get(i).getAsInt());
                        }
                        if (stream.has("step"))
                            limitRule.limit = stream.get("step").getAsInt();
                        position.setPrimaryRule(limitRule);
                    }
                    if (po.has("list")) {
                        AdLimitConfig.LimitRule limitRule = new AdLimitConfig.LimitRule();
                        JsonObject stream = po.getAsJsonObject("list");
                        JsonArray first = stream.getAsJsonArray("first");
                        if (first != null) {
                            for (int i = 0; i < first.size(); i++)
                                limitRule.steps.add(first.get(i).getAsInt());
                        }
                        if (stream.has("step"))
                            limitRule.limit = stream.get("step").getAsInt();
                        position.setSecondaryRule(limitRule);
                    }
                    if (po.has("detail")) {
                        AdLimitConfig.LimitRule limitRule = new AdLimitConfig.LimitRule();
                        JsonObject stream = po.getAsJsonObject("detail");
                        JsonArray first = stream.getAsJsonArray("first");
                        if (first != null) {
                            for (int i = 0; i < first.size(); i++)
                                limitRule.steps.add(first.get(i).getAsInt());
                        }
                        if (stream.has("step"))
                            limitRule.limit = stream.get("step").getAsInt();
                        position.setTertiaryRule(limitRule);
                    }

                    // The string is split on "-", and each piece is parsed on its own. "2-5-x-9"
                    // adds weights 2, 5 and 9 and logs x. "3--4" produces an empty piece, which
                    // also fails parseInt and is skipped.
                    if (po.has("virtual")) {
                        String v = po.get("virtual").getAsString();
                        if (!TextUtils.isEmpty(v)) {
                            String[] steps = v.split("-");
                            for (String step : steps) {
                                try {
                                    position.getWeights().add(Integer.parseInt(step));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                  // Inside "position", "streamfixed" is a dash-separated string that fills
                  // getLimits. This is separate from the top-level "streamfixed" array of channel
                  // entries read further down.
                  if (po.has("streamfixed")) {
                      String v = po.get("streamfixed").getAsString();
                      if (!TextUtils.isEmpty(v)) {
                          String[] steps = v.split("-");
                          for (String step : steps) {
                              try {
                                  position.getLimits().add(Integer.parseInt(step));
                              } catch (NumberFormatException e) {
                                  e.printStackTrace();
                              }
                          }
                      }
                  }
                }

                // Each entry is an object with channel, rank and proportion, plus an optional
                // accessType.
                if (obj.has("splash")) {
                    JsonArray array = obj.getAsJsonArray("splash");
                    for (int i = 0; i < array.size(); i++) {
                        // getAsJsonObject sits outside the per-entry try. An entry that is not an
                        // object throws IllegalStateException to the outer catch, which stops the
                        // whole parse and leaves parsed false.
                        JsonObject element = array.get(i).getAsJsonObject();
                        try {
                            AdChannelEntity entity = new AdChannelEntity();
                            
                            // A missing accessType counts as 0.
                            int accessType = element.has("accessType") ? element.get("accessType").getAsInt() : 0;
                            String channelValue = element.get("channel").getAsString();
                
                            entity.setChannel(channelValue, accessType);
                            entity.setPriority(element.get("rank").getAsInt());
                            entity.setProportion(element.get("proportion").getAsInt());

                            // An IllegalArgumentException from any setter or from getAsInt, or a
                            // missing channel, rank or proportion, drops only this entry. The other
                            // entries in the array are still read.
                            splashChannels.add(entity);
                        }
                        catch (IllegalArgumentException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stream entries follow the same per-entry rules as splash and append to
                // streamChannels.
                if (obj.has("stream")) {
                    JsonArray array = obj.getAsJsonArray("stream");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject element = array.get(i).getAsJsonObject();
                        try {
                            AdChannelEntity entity = new AdChannelEntity();
                            
                            int accessType = element.has("accessType") ? element.get("accessType").getAsInt() : 0;
                            String channelValue = element.get("channel").getAsString();
                
                            entity.setChannel(channelValue, accessType);
                            entity.setPriority(element.get("rank").getAsInt());
                            entity.setProportion(element.get("proportion").getAsInt());

                            streamChannels.add(entity);
                        }
                        catch (IllegalArgumentException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Homescreen entries follow the same rules; a non-object entry here also aborts
                // every later section.
                if (obj.has("homescreen")) {
                    JsonArray array = obj.getAsJsonArray("homescreen");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject element = array.get(i).getAsJsonObject();
                        try {
                            AdChannelEntity entity = new AdChannelEntity();
                            
                            int accessType = element.has("accessType") ? element.get("accessType").getAsInt() : 0;
                            String channelValue = element.get("channel").getAsString();
                
                            entity.setChannel(channelValue, accessType);
                            entity.setPriority(element.get("rank").getAsInt());
                            entity.setProportion(element.get("proportion").getAsInt());

                            homescreenChannels.add(entity);
                        }
                        catch (IllegalArgumentException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // This top-level "streamfixed" holds channel entries, unlike the dash-separated
                // string of the same name inside "position".
                if (obj.has("streamfixed")) {
                    JsonArray array = obj.getAsJsonArray("streamfixed");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject element = array.get(i).getAsJsonObject();
                        try {
                            AdChannelEntity entity = new AdChannelEntity();
                            
                            int accessType = element.has("accessType") ? element.get("accessType").getAsInt() : 0;
                            String channelValue = element.get("channel").getAsString();
                
                            entity.setChannel(channelValue, accessType);
                            entity.setPriority(element.get("rank").getAsInt());
                            entity.setProportion(element.get("proportion").getAsInt());

                            streamFixedChannels.add(entity);
                        }
                        catch (IllegalArgumentException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Postrecomm entries follow the same rules as splash.
                if (obj.has("postrecomm")) {
                    JsonArray array = obj.getAsJsonArray("postrecomm");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject element = array.get(i).getAsJsonObject();
                        try {
                            AdChannelEntity entity = new AdChannelEntity();
                            
                            int accessType = element.has("accessType") ? element.get("accessType").getAsInt() : 0;
                            String channelValue = element.get("channel").getAsString();
                
                            entity.setChannel(channelValue, accessType);
                            entity.setPriority(element.get("rank").getAsInt());
                            entity.setProportion(element.get("proportion").getAsInt());

                            postRecommChannels.add(entity);
                        }
                        catch (IllegalArgumentException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // postcontent is the last channel section, so an abort here loses only itself and
                // splash_showmillis.
                if (obj.has("postcontent")) {
                    JsonArray array = obj.getAsJsonArray("postcontent");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject element = array.get(i).getAsJsonObject();
                        try {
                            AdChannelEntity entity = new AdChannelEntity();
                            
                            int accessType = element.has("accessType") ? element.get("accessType").getAsInt() : 0;
                            String channelValue = element.get("channel").getAsString();
                
                            entity.setChannel(channelValue, accessType);
                            entity.setPriority(element.get("rank").getAsInt());
                            entity.setProportion(element.get("proportion").getAsInt());

                            postContentChannels.add(entity);
                        }
                        catch (IllegalArgumentException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (obj.has("splash_showmillis")) {
                    // The value is read as an int and widened to long. A non-numeric string throws
                    // NumberFormatException to the outer catch, which leaves parsed false.
                    splashShowMillis = obj.get("splash_showmillis").getAsInt();
                }

                // These two assignments come last, so an abort anywhere above leaves parsed false
                // and json unset. Sections read before the abort stay in the builder, but the
                // constructor ignores all of them except position.
                parsed = true;
                json = obj;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * build() may be called without any parse, and it then returns the default configuration.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
