// Stand-in for the catalog (Tanx-style) ad-exchange messages: the bid request (Book) and its answer (Section).
// Fields are kept as the callers name them; see com.google.b.a_2 for how they travel.
package app.catalog;

import com.google.b.a_2;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

public final class Catalog {
    private Catalog() {
    }

    public static final class Book extends a_2 {
        Book(JSONObject f) { super(f); }

        public static BookBuilder createBuilder() { return new BookBuilder(); }

        public static final class BookBuilder {
            private final JSONObject f = new JSONObject();

            public BookBuilder setVersion(int v) { put(f, "version", v); return this; }

            public BookBuilder setTitle(String v) { put(f, "title", v); return this; }

            public BookBuilder setDraft(boolean v) { put(f, "draft", v); return this; }

            public BookBuilder addChapters(Chapter v) { add(f, "chapters", v); return this; }

            public BookBuilder setPreface(Preface v) { put(f, "preface", v); return this; }

            public BookBuilder setEdition(Edition v) { put(f, "edition", v); return this; }

            public Book build() { return new Book(f); }
        }

        public static final class Chapter extends a_2 {
            Chapter(JSONObject f) { super(f); }

            public static ChapterBuilder createBuilder() { return new ChapterBuilder(); }

            public static final class ChapterBuilder {
                private final JSONObject f = new JSONObject();

                public ChapterBuilder setPid(String v) { put(f, "pid", v); return this; }

                public ChapterBuilder setIndex(int v) { put(f, "index", v); return this; }

                public ChapterBuilder setWidth(int v) { put(f, "width", v); return this; }

                public ChapterBuilder setHeight(int v) { put(f, "height", v); return this; }

                public ChapterBuilder setDate(String v) { put(f, "date", v); return this; }

                public Chapter build() { return new Chapter(f); }
            }
        }

        public static final class Preface extends a_2 {
            Preface(JSONObject f) { super(f); }

            public static PrefaceBuilder createBuilder() { return new PrefaceBuilder(); }

            public static final class PrefaceBuilder {
                private final JSONObject f = new JSONObject();

                public PrefaceBuilder setName(String v) { put(f, "name", v); return this; }

                public PrefaceBuilder setPackageName(String v) { put(f, "packageName", v); return this; }

                public PrefaceBuilder setCategory(String v) { put(f, "category", v); return this; }

                public Preface build() { return new Preface(f); }
            }
        }

        public static final class Edition extends a_2 {
            Edition(JSONObject f) { super(f); }

            public static EditionBuilder createBuilder() { return new EditionBuilder(); }

            public static final class EditionBuilder {
                private final JSONObject f = new JSONObject();

                public EditionBuilder setDevice(String v) { put(f, "device", v); return this; }

                public EditionBuilder setPubDate(String v) { put(f, "pubDate", v); return this; }

                public EditionBuilder setPrinter(String v) { put(f, "printer", v); return this; }

                public EditionBuilder setIssn(String v) { put(f, "issn", v); return this; }

                public EditionBuilder setPrintRun(String v) { put(f, "printRun", v); return this; }

                public EditionBuilder setVolume(String v) { put(f, "volume", v); return this; }

                public EditionBuilder setPages(int v) { put(f, "pages", v); return this; }

                public EditionBuilder setBinding(String v) { put(f, "binding", v); return this; }

                public EditionBuilder setCopyright(String v) { put(f, "copyright", v); return this; }

                public EditionBuilder setLocale(String v) { put(f, "locale", v); return this; }

                public EditionBuilder setNote(String v) { put(f, "note", v); return this; }

                public EditionBuilder setWeight(int v) { put(f, "weight", v); return this; }

                public EditionBuilder setHeight(int v) { put(f, "height", v); return this; }

                public EditionBuilder setWidth(int v) { put(f, "width", v); return this; }

                public EditionBuilder setDepth(int v) { put(f, "depth", v); return this; }

                public EditionBuilder setSize(Size v) { put(f, "size", v); return this; }

                public Edition build() { return new Edition(f); }
            }

            public static final class Size extends a_2 {
                Size(JSONObject f) { super(f); }

                public static SizeBuilder createBuilder() { return new SizeBuilder(); }

                public static final class SizeBuilder {
                    private final JSONObject f = new JSONObject();

                    public SizeBuilder setLongitude(double v) { put(f, "longitude", v); return this; }

                    public SizeBuilder setLatitude(double v) { put(f, "latitude", v); return this; }

                    public Size build() { return new Size(f); }
                }
            }
        }
    }

    /** The answer to a Book: a status (0 is success) and the items with their ad entries. */
    public static final class Section extends a_2 {
        Section(JSONObject f) { super(f); }

        public static Section parseFrom(byte[] data) throws IOException { return new Section(parse(data)); }

        public int getPriority() { return f.optInt("priority"); }

        public int getItemsCount() { return count("items"); }

        public Item getItems(int index) { return messages("items", Item::new).get(index); }

        /** The ads of one requested slot (the same message as Response.Slot). */
        public static final class Item extends Response.Slot {
            Item(JSONObject f) { super(f); }
        }
    }

    public static final class Response {
        private Response() {
        }

        public static class Slot extends a_2 {
            Slot(JSONObject f) { super(f); }

            public int getEntriesCount() { return count("entries"); }

            public List<Entry> getEntriesList() { return messages("entries", Entry::new); }

            public Entry getEntries(int index) { return getEntriesList().get(index); }

            /** One ad: its text tags, click URL (summary), tracking URLs, deep-link owner and date group. */
            public static final class Entry extends a_2 {
                Entry(JSONObject f) { super(f); }

                public Info getInfo() {
                    JSONObject info = f.optJSONObject("info");
                    return info == null ? null : new Info(info);
                }

                public String getSummary() { return f.optString("summary", null); }

                public int getTagsCount() { return count("tags"); }

                public List<String> getTagsList() { return strings("tags"); }

                public int getRefsCount() { return count("refs"); }

                public List<String> getRefsList() { return strings("refs"); }

                public String getOwner() { return f.optString("owner", null); }

                public String getGroup() { return f.optString("group", null); }

                public static final class Info extends a_2 {
                    Info(JSONObject f) { super(f); }

                    public List<Tag> getTagsList() { return messages("tags", Tag::new); }

                    public static final class Tag extends a_2 {
                        Tag(JSONObject f) { super(f); }

                        public String getName() { return f.optString("name", null); }

                        public String getValue() { return f.optString("value", null); }
                    }
                }
            }
        }
    }
}
