// Stand-in for the app's own server: the in-memory data that StubServer answers from, seeded from seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's forum server: the in-memory data behind {@link StubServer} (users and
 * their sessions, groups, posts with replies, follows/joins/blocks/favourites, folders, messages,
 * settings, uploaded files). It starts from seed.json beside this file.
 */
final class Store {

    static final class User {
        long id;
        String userSign, passWord, nickName, headUrl, description = "", mobile = "";
        /** Where the account comes from (platformStr): "" for a guest, PHONE for an account of this server. */
        String platform = "";
        /** Nickname changes left (checkModifyNickName); modifyNickName counts them down. */
        int level = 1, status = 1, coins, nickChangesLeft = 3;
        boolean guest;
    }

    static final class Group {
        long id, ownerId;
        String title, description = "", picUrl, gameRule = "";
        /** kind: GroupEntity's group types (1 sign-in (daka), 5 competition); a competition's rules post; posts without names (anonymous). */
        int kind;
        long rulePostId;
        boolean anonymous;
    }

    static final class Post {
        long id, rootId, parentId, groupId, userId;
        String title = "", content = "";
        long time;
        int readCount;
        boolean deleted, stick, hidden, signin, essence;
        final List<String> options = new ArrayList<>();
        final Map<Long, Integer> votes = new LinkedHashMap<>();
        final Set<Long> likes = new LinkedHashSet<>();
        final Set<Long> flowers = new LinkedHashSet<>();
        final Set<Long> pinned = new LinkedHashSet<>();
        /** A competition entry's "dislike" votes (its "like" votes are in likes). */
        final Set<Long> dislikes = new LinkedHashSet<>();
    }

    static final class Folder {
        long id, ownerId;
        String name;
        boolean privacy;
        final List<Long> posts = new ArrayList<>();
    }

    static final class Msg {
        long id, fromId, toId, postId;
        int type; // 0 private letter, 1 reply to my post, 2 system notice, 3 likes of my post
        String content;
        long time;
        boolean read;
    }

    /**
     * All data lives only in these in-memory collections, so every change is lost when the process
     * ends, unlike a real server, which keeps its data.
     */
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Folder> folders = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    /** "userId:type:objectId": 1 joined group, 2 followed user, 4 blocked user, 5 followed folder, 6 banned user, 9 reported post. */
    final Set<String> relations = new LinkedHashSet<>();
    final Map<Long, Map<String, String>> settings = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** A session token (the jcnuserid the app sends) or a device id ("d:" + jcnappid) -> acting user. */
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, Integer> stats = new HashMap<>();
    /** The plugin catalogue, its classes and the posting tips, as seed.json gives them. */
    JsonArray plugins = new JsonArray(), pluginClassifys = new JsonArray(), tips = new JsonArray();
    /** The interest tags and the user states ("tagStates") a user picks from. */
    JsonArray tags = new JsonArray(), tagStates = new JsonArray();
    /** The cosplay section: categories, their menus (themes) and each menu's dressing items; items a user unlocked ("uid:itemId"). */
    JsonArray cosCategories = new JsonArray(), cosMenus = new JsonArray(), cosItems = new JsonArray();
    /** The AR camera's effects: a collection (type 1) holds the effects whose parentId is its itemId. */
    JsonArray arMenus = new JsonArray();
    /** The song effects of the TikTok list (dynamicList): each a package to download. */
    JsonArray songs = new JsonArray();
    /** The market's products (listv4, detailv2), as seed.json gives them. */
    JsonArray products = new JsonArray(), lives = new JsonArray();
    final Set<String> cosUnlocked = new LinkedHashSet<>();
    /** Face change results handed in (uploadChange): the photo's change id, the model item and the picture's URL. */
    final List<JsonObject> faceChanges = new ArrayList<>();
    /** The albums made (uploadAlbum): albumId -> its pictures' URLs by their place in the album. */
    final Map<String, Map<Integer, String>> albums = new HashMap<>();
    /** The market favourites of each device ("uid:typeId:itemId"; typeId -4 is a shop). */
    final Set<String> marketFavs = new LinkedHashSet<>();
    /** A competition viewing session (sessionString) -> the entries it has shown. */
    final Map<String, Set<Long>> gameSessions = new HashMap<>();
    /** The market's buys: itemId -> how many opened its buy page. */
    final Map<String, Integer> buys = new HashMap<>();
    static final String PHONE = "PHONE";
    private long seq = 100000;

    synchronized long nextId() {
        return ++seq;
    }

    static Store load() {
        Store s = new Store();
        JsonObject seed = new Gson().fromJson(new String(readSeed("seed.json"), StandardCharsets.UTF_8), JsonObject.class);
        // Seeded posts get invented times. The first post is ten minutes after a point one day
        // before load, each reply one minute after the entry before it, and each later post ten
        // minutes after that. For example, two posts with one reply each fall at -24h+10m, +11m
        // and +21m, then +22m.
        long t = System.currentTimeMillis() - 86400000L;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.userSign = str(o, "userSign");
            u.passWord = str(o, "passWord");
            u.nickName = str(o, "nickName");
            u.headUrl = str(o, "headUrl");
            u.description = str(o, "description");
            u.level = o.has("level") ? o.get("level").getAsInt() : 1;
            u.mobile = str(o, "mobile");
            u.platform = PHONE;
            s.users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = o.get("id").getAsLong();
            g.title = str(o, "title");
            g.description = str(o, "description");
            g.picUrl = str(o, "picUrl");
            g.ownerId = o.has("ownerId") ? o.get("ownerId").getAsLong() : 0;
            g.kind = o.has("kind") ? o.get("kind").getAsInt() : 0;
            g.gameRule = str(o, "gameRule");
            g.anonymous = o.has("anonymous");
            s.groups.put(g.id, g);
            if (o.has("members")) {
                for (JsonElement m : o.getAsJsonArray("members")) s.relations.add(m.getAsLong() + ":1:" + g.id);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = s.addPost(o.get("groupId").getAsLong(), o.get("userId").getAsLong(), 0, 0,
                    str(o, "title"), str(o, "content"), t += 600000L);
            p.signin = o.has("signin");
            if (o.has("likes")) for (JsonElement l : o.getAsJsonArray("likes")) p.likes.add(l.getAsLong());
            if (o.has("rules")) s.groups.get(p.groupId).rulePostId = p.id;
            if (o.has("replies")) {
                for (JsonElement r : o.getAsJsonArray("replies")) {
                    JsonObject ro = r.getAsJsonObject();
                    s.addPost(p.groupId, ro.get("userId").getAsLong(), p.id, p.id, "", str(ro, "content"), t += 60000L);
                }
            }
        }
        for (Post r : s.posts.values()) { // as topicReply does, a reply leaves the author of the post it answers a message (read, as the seed's past)
            Post to = s.posts.get(r.parentId);
            if (to == null || to.userId == r.userId) continue;
            Msg m = s.message(r.userId, to.userId, 1, r.id, text(r.content));
            m.time = r.time;
            m.read = true;
        }
        for (Post p : s.posts.values()) if (!p.likes.isEmpty()) s.liked(p, new ArrayList<>(p.likes).get(p.likes.size() - 1)).time = t; // from the last liker
        if (seed.has("plugins")) s.plugins = seed.getAsJsonArray("plugins");
        if (seed.has("pluginClassifys")) s.pluginClassifys = seed.getAsJsonArray("pluginClassifys");
        if (seed.has("tips")) s.tips = seed.getAsJsonArray("tips");
        if (seed.has("tags")) s.tags = seed.getAsJsonArray("tags");
        if (seed.has("tagStates")) s.tagStates = seed.getAsJsonArray("tagStates");
        if (seed.has("cosCategories")) s.cosCategories = seed.getAsJsonArray("cosCategories");
        if (seed.has("cosMenus")) s.cosMenus = seed.getAsJsonArray("cosMenus");
        if (seed.has("cosItems")) s.cosItems = seed.getAsJsonArray("cosItems");
        if (seed.has("arMenus")) s.arMenus = seed.getAsJsonArray("arMenus");
        if (seed.has("songs")) s.songs = seed.getAsJsonArray("songs");
        if (seed.has("archives")) { // template packages: a plain zip of stored entries, served under /pic/
            for (Map.Entry<String, JsonElement> a : seed.getAsJsonObject("archives").entrySet()) s.files.put(a.getKey(), zip(a.getValue().getAsJsonObject()));
        }
        if (seed.has("files")) { // binary files beside seed.json (pic/), served under /pic/: the dressing frames and effect packages
            for (JsonElement f : seed.getAsJsonArray("files")) s.files.put(f.getAsString(), readSeed("pic/" + f.getAsString()));
        }
        if (seed.has("products")) s.products = seed.getAsJsonArray("products");
        if (seed.has("lives")) s.lives = seed.getAsJsonArray("lives");
        if (seed.has("follows")) {
            for (JsonElement e : seed.getAsJsonArray("follows")) {
                JsonArray a = e.getAsJsonArray();
                s.relations.add(a.get(0).getAsLong() + ":2:" + a.get(1).getAsLong());
            }
        }
        return s;
    }

    private static byte[] zip(JsonObject entries) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                byte[] b = e.getValue().getAsString().getBytes(StandardCharsets.UTF_8);
                java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(e.getKey());
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(b);
                ze.setMethod(java.util.zip.ZipEntry.STORED);
                ze.setSize(b.length);
                ze.setCrc(crc.getValue());
                z.putNextEntry(ze);
                z.write(b);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] readSeed(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
            // stubs/ is a source root, not a resource root: read the file beside the sources.
            Path p = Paths.get("stubs", "server", name);
            if (!Files.exists(p)) p = Paths.get(System.getProperty("user.dir")).getParent().resolve(p);
            return Files.readAllBytes(p);
        } catch (Exception e) {
            throw new IllegalStateException(name + " not found", e);
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    synchronized Post addPost(long groupId, long userId, long rootId, long parentId, String title, String content, long time) {
        Post p = new Post();
        p.id = nextId();
        p.groupId = groupId;
        p.userId = userId;
        p.rootId = rootId;
        p.parentId = parentId;
        p.title = title == null ? "" : title;
        p.time = time;
        Matcher m = OPTION.matcher(content == null ? "" : content);
        while (m.find()) p.options.add(m.group(1));
        p.content = OPTION.matcher(content == null ? "" : content).replaceAll("");
        posts.put(p.id, p);
        return p;
    }

    synchronized User addUser(String sign, String pwd, boolean guest) {
        User u = new User();
        u.id = nextId();
        u.userSign = sign;
        u.passWord = pwd;
        u.guest = guest;
        u.status = guest ? 1 : 0; // 0: profile not complete (no nickname yet)
        u.nickName = "";
        u.headUrl = "/pic/u" + u.id + ".png";
        u.platform = guest ? "" : PHONE;
        users.put(u.id, u);
        return u;
    }

    synchronized Msg message(long from, long to, int type, long postId, String content) {
        Msg m = new Msg();
        m.id = nextId();
        m.fromId = from;
        m.toId = to;
        m.type = type;
        m.postId = postId;
        m.content = content;
        m.time = System.currentTimeMillis();
        msgs.add(0, m);
        return m;
    }

    /** The one "liked" message that a post's likes leave its author, naming how many. */
    synchronized Msg liked(Post p, long from) {
        msgs.removeIf(m -> m.type == 3 && m.postId == p.id);
        return message(from, p.userId, 3, p.id, p.likes.size() + "人赞了你的帖子");
    }

    User userBySign(String sign) {
        for (User u : users.values()) if (!u.guest && sign.equals(u.userSign)) return u;
        return null;
    }

    User userByNick(String nick) {
        for (User u : users.values()) if (nick.equals(u.nickName)) return u;
        return null;
    }

    // ---- relations ----

    boolean has(long userId, int type, long obj) {
        return relations.contains(userId + ":" + type + ":" + obj);
    }

    void set(long userId, int type, long obj, boolean on) {
        if (on) relations.add(userId + ":" + type + ":" + obj);
        else relations.remove(userId + ":" + type + ":" + obj);
    }

    /** Objects of a type related to a user, newest first. */
    List<Long> objects(long userId, int type) {
        List<Long> out = new ArrayList<>();
        String pre = userId + ":" + type + ":";
        for (String r : relations) if (r.startsWith(pre)) out.add(0, Long.parseLong(r.substring(pre.length())));
        return out;
    }

    /** Users that hold a relation of this type to an object, newest first. */
    List<Long> subjects(int type, long obj) {
        List<Long> out = new ArrayList<>();
        String suf = ":" + type + ":" + obj;
        for (String r : relations) if (r.endsWith(suf)) out.add(0, Long.parseLong(r.substring(0, r.indexOf(':'))));
        return out;
    }

    // ---- posts ----

    List<Post> roots() {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.rootId == 0 && !p.deleted) out.add(0, p);
        return out;
    }

    List<Post> replies(long rootId) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.rootId == rootId && !p.deleted) out.add(p);
        return out;
    }

    List<Folder> foldersOf(long userId) {
        List<Folder> out = new ArrayList<>();
        for (Folder f : folders.values()) if (f.ownerId == userId) out.add(f);
        return out;
    }

    Folder folderWith(long userId, long postId) {
        for (Folder f : foldersOf(userId)) if (f.posts.contains(postId)) return f;
        return null;
    }

    Map<String, String> settingsOf(long userId) {
        return settings.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** A picture tag: the app's upload appends the picture's ",width,height" to its URL; a seeded one has none. */
    static final Pattern IMG = Pattern.compile("\\[img\\](.*?)(?:,(\\d+),(\\d+))?\\[/img\\]");
    /** A sent video (VideoEntity's tag, its URLs encoded) and a recorded voice (its length in ms, then its URL). */
    static final Pattern VIDEO = Pattern.compile("\\[video url=(\\S*) length=(\\d*) thumbPic=(\\S*) width=(\\d*) height=(\\d*)[^\\]]*\\]\\[/video\\]");
    static final Pattern VOICE = Pattern.compile("\\[voice length=(\\d*)\\](.*?)\\[/voice\\]");
    static final Pattern OPTION = Pattern.compile("\\[option\\](.*?)\\[/option\\]");
    /** A mention as the app sends it, "[at_user id=N]@name [/at_user]": plain text shows its name. */
    static final Pattern AT = Pattern.compile("\\[at_user id=\\d*\\]([^\\]]*)\\[/at_user\\]");
    static final Pattern TAG = Pattern.compile("\\[(img|video|voice|link)[^\\]]*\\].*?\\[/\\1\\]");

    static List<String> pics(String content) {
        List<String> out = new ArrayList<>();
        for (String[] p : pictures(content)) out.add(p[0]);
        return out;
    }

    /** The pictures as {url, width, height}; a seeded picture is served as a 64x64 placeholder. */
    static List<String[]> pictures(String content) {
        List<String[]> out = new ArrayList<>();
        Matcher m = IMG.matcher(content);
        while (m.find()) out.add(new String[]{m.group(1).trim(), m.group(2) == null ? "64" : m.group(2), m.group(3) == null ? "64" : m.group(3)});
        return out;
    }

    static String text(String content) {
        return TAG.matcher(content).replaceAll("").trim();
    }

    /** The text that a list shows as it is: a mention as its name. */
    static String plain(String content) {
        return AT.matcher(text(content)).replaceAll("$1");
    }
}
