// Stand-in for the app's own server (AppConfig.mobileApiUrl / forumUrl): an in-memory HTTP server on loopback.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server (AppConfig.mobileApiUrl / forumUrl): a loopback HTTP server
 * on the JDK's com.sun.net.httpserver that answers the app's "/api/NAME" and "/?method=NAME"
 * calls from the in-memory {@link Store}. Every JSON answer carries errCode/errcode (0 = ok) and
 * errMessage; entity fields sit at the top level (Gson models) or under "data" (ApiResponse
 * callers), as each caller reads them. The acting user is the one the app's "jcnuserid" (or its
 * device id "jcnappid"/"uid") names; startConfig hands out a guest id, and register/login/logout
 * rebind that id. Pictures under /pic/ are uploaded bytes or a plain solid square.
 */
public final class StubServer {

    /** The request as the handlers see it: merged query/form/JSON params and the acting user. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        byte[] file;
        String token = "", device = "";
        Store.User user;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int i(String k, int def) {
            return (int) l(k, def);
        }

        boolean b(String k) {
            return "true".equals(s(k)) || "1".equals(s(k));
        }

        long uid() {
            return user == null ? 0 : user.id;
        }

        boolean loggedIn() {
            return user != null && !user.guest;
        }
    }

    private static final Gson GSON = new Gson();
    private final Store db;
    private final Map<String, Function<Req, JsonObject>> routes = new HashMap<>();
    private String base;

    private StubServer(Store db) {
        this.db = db;
        table();
    }

    public static StubServer start() {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            StubServer s = new StubServer(Store.load());
            s.base = "http://127.0.0.1:" + h.getAddress().getPort();
            h.createContext("/", s::serve);
            h.setExecutor(Executors.newFixedThreadPool(4));
            h.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return base;
    }

    public static void main(String[] args) {
        System.out.println("StubServer at " + start().baseUrl());
    }

    // ------------------------------------------------------------------ transport

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/html/plugin/")) { // a plugin's page: its title and description
                JsonObject p = pluginByCode(path.substring(13));
                String html = p == null ? "<html><body>404</body></html>" : "<html><head><meta charset=\"utf-8\"><title>"
                        + p.get("title").getAsString() + "</title></head><body><h1>" + p.get("title").getAsString()
                        + "</h1><p>" + p.get("description").getAsString() + "</p></body></html>";
                send(ex, p == null ? 404 : 200, "text/html", html);
                return;
            }
            if (path.equals("/html/album")) { // an album's page (a menu's albumUrl): its pictures in their order
                Map<String, String> p = new HashMap<>();
                parse(ex.getRequestURI().getRawQuery(), p);
                StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>主题相册</title></head><body>");
                synchronized (db) {
                    for (String img : db.albums.getOrDefault(p.get("albumid"), Map.of()).values()) html.append("<img src=\"").append(img).append("\"/>");
                }
                send(ex, 200, "text/html", html.append("</body></html>").toString());
                return;
            }
            if (path.startsWith("/html/item/")) { // a product's buy page (detailv2's buyUrl): each visit counts as a buy
                JsonObject p = null;
                synchronized (db) {
                    for (JsonElement e : db.products) if (e.getAsJsonObject().get("itemId").getAsString().equals(path.substring(11))) p = e.getAsJsonObject();
                    if (p != null) db.buys.merge(path.substring(11), 1, Integer::sum);
                }
                send(ex, p == null ? 404 : 200, "text/html", p == null ? "<html><body>404</body></html>" : "<html><head><meta charset=\"utf-8\"><title>"
                        + p.get("title").getAsString() + "</title></head><body><img src=\"" + abs(p.get("imgUrl").getAsString()) + "\"/><h1>"
                        + p.get("title").getAsString() + "</h1><p>￥" + p.get("price").getAsString() + "</p><p>" + p.get("shopName").getAsString() + "</p></body></html>");
                return;
            }
            if (path.equals("/html/share")) { // a shared result (a menu's shareUrl): its picture and video
                Map<String, String> p = new HashMap<>();
                parse(ex.getRequestURI().getRawQuery(), p);
                send(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>分享</title></head><body><img src=\"" + p.getOrDefault("img", "")
                        + "\"/><video src=\"" + p.getOrDefault("video", "") + "\" controls></video></body></html>");
                return;
            }
            if (path.startsWith("/sms/")) { // what the SMS gateway sent to a number, as that phone shows it
                String code;
                synchronized (db) {
                    code = db.settingsOf(0).get("code:" + path.substring(5));
                }
                send(ex, code == null ? 404 : 200, "text/plain", code == null ? "" : code);
                return;
            }
            if (path.startsWith("/pic/")) {
                if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) { // an upload to the finalUrl that getUploadInfo gave
                    byte[] bytes = ex.getRequestBody().readAllBytes();
                    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    if (type.contains("multipart/")) bytes = multipartFile(bytes, type);
                    synchronized (db) {
                        db.files.put(path.substring(5), bytes);
                    }
                    send(ex, 200, "application/json", ok().toString());
                    return;
                }
                picture(ex, path.substring(5));
                return;
            }
            Req q = new Req();
            parse(ex.getRequestURI().getRawQuery(), q.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("multipart/")) {
                q.file = multipartFile(body, type);
            } else if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    for (Map.Entry<String, JsonElement> e : GSON.fromJson(text, JsonObject.class).entrySet()) {
                        q.p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                } else {
                    parse(text, q.p);
                }
            }
            String name = path.startsWith("/api/") ? path.substring(5) : "method:" + q.s("method");
            if (name.startsWith("broadcastV2") && name.length() > 11) { // PullEntity appends its params to the path
                parse("isDefaultExt=" + name.substring(11), q.p);
                name = "broadcastV2";
            }
            if (name.equals("getTips")) {
                JsonArray tips = new JsonArray();
                for (int i = 0; i < Math.min(db.tips.size(), Math.max(0, q.i("num", 20))); i++) tips.add(db.tips.get(i));
                send(ex, 200, "application/json", tips.toString());
                return;
            }
            if (name.equals("externalAd")) { // the app's own ad channel reads a bare list: no ad is booked
                send(ex, 200, "application/json", "[]");
                return;
            }
            Function<Req, JsonObject> route = routes.get(name);
            JsonObject out;
            if (route == null) {
                out = err(404, "no such api: " + path);
            } else {
                synchronized (db) {
                    resolveUser(q);
                    out = route.apply(q);
                }
            }
            send(ex, 200, "application/json", out.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", err(500, String.valueOf(e)).toString());
        }
    }

    /** A text answer (JSON or HTML) in UTF-8. */
    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.merge(decode(k), decode(v), (given, repeat) -> repeat.isEmpty() ? given : repeat); // an empty repeat keeps the given value
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // the app appends some values unencoded
            return s;
        }
    }

    /** The first file part of a multipart body (the app sends its upload as "Filedata"); type is its Content-Type. */
    private static byte[] multipartFile(byte[] body, String type) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("filename=");
        if (head < 0) return null;
        int start = text.indexOf("\r\n\r\n", head) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return text.substring(start, end < 0 ? text.length() : end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private void picture(HttpExchange ex, String name) throws IOException {
        byte[] bytes = db.files.get(name);
        if (bytes == null) bytes = solidPng(0x404040 | (name.hashCode() & 0xBFBFBF));
        String range = ex.getRequestHeaders().getFirst("Range"); // "bytes=FROM-[TO]": a resumed download
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(r[1]), bytes.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, "image/png", Arrays.copyOfRange(bytes, from, to + 1));
            return;
        }
        send(ex, 200, "image/png", bytes);
    }

    /** A plain 64x64 PNG of one colour (a picture placeholder). */
    static byte[] solidPng(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ sessions

    private void resolveUser(Req q) {
        q.token = q.s("jcnuserid");
        q.device = !q.s("jcnappid").isEmpty() ? q.s("jcnappid") : q.s("uid");
        Long id = db.sessions.get(q.token);
        if (id == null && !q.token.isEmpty()) {
            try {
                id = db.users.containsKey(Long.parseLong(q.token)) ? Long.parseLong(q.token) : null;
            } catch (NumberFormatException ignored) {
            }
        }
        if (id == null && !q.device.isEmpty()) id = db.sessions.get("d:" + q.device);
        q.user = id == null ? null : db.users.get(id);
    }

    /** Points the caller's session id and device at a user (login, register, logout). */
    private void bind(Req q, Store.User u) {
        if (!q.token.isEmpty()) db.sessions.put(q.token, u.id);
        if (!q.device.isEmpty()) db.sessions.put("d:" + q.device, u.id);
        db.sessions.put(String.valueOf(u.id), u.id);
        q.user = u;
    }

    // ------------------------------------------------------------------ JSON helpers

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", 0);
        o.addProperty("errcode", 0);
        return o;
    }

    static JsonObject err(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", code);
        o.addProperty("errcode", code);
        o.addProperty("errMessage", msg);
        o.add("data", obj("alert", msg));
        return o;
    }

    static JsonObject needLogin() {
        return err(10102, "请先登录");
    }

    static JsonObject data(JsonObject out, String k, Object v) {
        JsonObject d = out.has("data") ? out.getAsJsonObject("data") : new JsonObject();
        d.add(k, GSON.toJsonTree(v));
        out.add("data", d);
        return out;
    }

    static JsonObject put(JsonObject o, String k, Object v) {
        o.add(k, v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** One page of a list: offset from the request's cursor param, size from its size param. */
    static <T> List<T> page(List<T> all, Req q, String offKey, String sizeKey, int defSize, JsonObject out) {
        int from = Math.max(0, q.i(offKey, 0));
        int size = q.i(sizeKey, defSize);
        if (size <= 0) size = defSize;
        int to = Math.min(all.size(), from + size);
        if (out != null) out.addProperty("nextPageRecord", to < all.size() ? String.valueOf(to) : "-1");
        return from >= all.size() ? new ArrayList<>() : all.subList(from, to);
    }

    private String abs(String url) {
        return url == null || url.isEmpty() || url.contains("://") ? (url == null ? "" : url) : base + url;
    }

    /** A copy of a seed entry with its named URL fields (those it has) made absolute. */
    private JsonObject absCopy(JsonElement e, String... urlKeys) {
        JsonObject c = e.getAsJsonObject().deepCopy();
        for (String k : urlKeys) if (c.has(k)) c.addProperty(k, abs(c.get(k).getAsString()));
        return c;
    }

    private static String when(long t) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(t));
    }

    // ------------------------------------------------------------------ renderers

    JsonObject user(Store.User u) {
        if (u == null) return new JsonObject();
        return obj("id", u.id, "userId", u.id, "nickName", u.nickName, "headUrl", abs(u.headUrl),
                "level", u.level, "status", u.status, "description", u.description,
                "userLabels", new JsonArray(), "platformStr", u.platform, "admin", 0, "vestAccount", 0,
                "rewardFlowerCount", flowersOf(u.id));
    }

    private int flowersOf(long userId) {
        int n = 0;
        for (Store.Post p : db.posts.values()) if (p.userId == userId) n += p.flowers.size();
        return n;
    }

    JsonObject group(Store.Group g, Req q) {
        List<Store.Post> roots = postsOfGroup(g.id);
        int replies = 0;
        for (Store.Post p : db.posts.values()) if (p.groupId == g.id && !p.deleted) replies++;
        JsonObject o = obj("id", g.id, "title", g.title, "description", g.description, "picUrl", abs(g.picUrl),
                "groupIcon", obj("url", abs(g.picUrl)), "attention", db.has(q.uid(), 1, g.id) ? 1 : 0,
                "nReplies", replies, "kind", g.kind, "readOnly", 0, "status", 1,
                "isOwner", g.ownerId != 0 && g.ownerId == q.uid() ? 1 : 0, "isSignin", g.kind == 1, "anonymous", g.anonymous,
                "gameRule", g.gameRule, "gameRulePostId", g.rulePostId,
                "memberCount", db.subjects(1, g.id).size(), "sessionData", "");
        if (!roots.isEmpty()) put(o, "newest", obj("content_without_pics", Store.plain(roots.get(0).content)));
        return o;
    }

    List<Store.Post> postsOfGroup(long groupId) {
        List<Store.Post> out = new ArrayList<>();
        for (Store.Post p : db.roots()) if (p.groupId == groupId) out.add(p);
        // sticky posts first
        out.sort((a, b) -> Boolean.compare(b.stick, a.stick));
        return out;
    }

    String groupName(long id) {
        Store.Group g = db.groups.get(id);
        return g == null ? "" : g.title;
    }

    String scheme(Store.Post p) {
        return "jcnhers://detail_post/postId=" + (p.rootId == 0 ? p.id : p.rootId);
    }

    JsonArray imgs(String content) {
        JsonArray a = new JsonArray();
        for (String[] s : Store.pictures(content)) a.add(obj("url", abs(s[0]), "width", Integer.parseInt(s[1]), "height", Integer.parseInt(s[2]), "type", "png"));
        return a;
    }

    /** The post's videos and voices (BaseMediaEntity's lists), from the tags the app sent (encoded URLs) or the seed's (this server's paths). */
    JsonObject media(JsonObject o, String content) {
        JsonArray videos = new JsonArray(), voices = new JsonArray();
        java.util.regex.Matcher v = Store.VIDEO.matcher(content);
        while (v.find()) videos.add(obj("url", v.group(1).replaceFirst("^/", base + "/"), "lengthInMillis", Long.parseLong("0" + v.group(2)), "thumbPic", v.group(3).replaceFirst("^/", base + "/"),
                "width", Integer.parseInt("0" + v.group(4)), "height", Integer.parseInt("0" + v.group(5))));
        java.util.regex.Matcher a = Store.VOICE.matcher(content);
        while (a.find()) voices.add(obj("lengthInMillis", Long.parseLong("0" + a.group(1)), "content", a.group(2).trim().replaceFirst("^/", base + "/")));
        return put(put(o, "videos", videos), "voices", voices);
    }

    /** classType: 6 a competition entry, 2 a sign-in, 1 a vote, 0 a plain post. */
    int classType(Store.Post p) {
        Store.Group g = db.groups.get(p.groupId);
        return g != null && g.kind == 5 ? 6 : p.signin ? 2 : p.options.isEmpty() ? 0 : 1;
    }

    /** Whether the post is in an anonymous group, whose posts have no names. */
    boolean anonymous(Store.Post p) {
        Store.Group g = db.groups.get(p.groupId);
        return g != null && g.anonymous;
    }

    /** The post's author as the app shows it: none in an anonymous group. */
    Store.User author(Store.Post p) {
        return anonymous(p) ? null : db.users.get(p.userId);
    }

    /** A root post in the list shape (CommListEntity). */
    JsonObject post(Store.Post p, Req q) {
        Store.User u = author(p);
        List<String> pics = Store.pics(p.content);
        List<String> absPics = new ArrayList<>();
        for (String s : pics) absPics.add(abs(s));
        Store.Group g = db.groups.get(p.groupId);
        return media(obj("id", p.id, "user", user(u), "userId", u == null ? 0 : u.id, "nickName", u == null ? "" : u.nickName,
                "userHeadUrl", u == null ? "" : abs(u.headUrl), "level", u == null ? 1 : u.level,
                "dealTimeInfo", when(p.time), "title", p.title, "content", Store.text(p.content),
                "contentWithoutPics", Store.plain(p.content), "picUrls", absPics, "imgInfoList", imgs(p.content),
                "groupId", p.groupId, "groupName", groupName(p.groupId), "fromGroupId", p.groupId,
                "fromGrouName", groupName(p.groupId), "groupHeadUrl", g == null ? "" : abs(g.picUrl),
                "reply", db.replies(p.id).size(), "likeNum", p.likes.size(), "thumbupCount", p.likes.size(),
                "thumbsUpCountForRoot", p.likes.size(), "collectCount", favCount(p.id),
                "rewardFlowerCount", p.flowers.size(), "isVote", p.options.isEmpty() ? 0 : 1,
                "totalVote", p.votes.size(), "classType", classType(p), "isSignin", p.signin, "isStick", p.stick,
                "isHidden", p.hidden ? 1 : 0, "schemaUri", scheme(p), "status", 1, "type", 0, "sessionData", "", "anonymous", anonymous(p)), p.content);
    }

    /** A post wrapped as the personal-news and follow-feed lists send it. */
    JsonObject wrapped(Store.Post p, Req q) {
        Store.User u = db.users.get(p.userId);
        return obj("post", post(p, q), "classType", classType(p), "title", p.title,
                "userHeadUrl", u == null ? "" : abs(u.headUrl), "userNickName", u == null ? "" : u.nickName,
                "fromGroupId", p.groupId, "fromGroupName", groupName(p.groupId), "userId", p.userId,
                "isHidden", p.hidden ? 1 : 0, "isStick", p.stick);
    }

    /** A post in the home stream shape (HomeListSnsItemEntity). */
    JsonObject streamItem(Store.Post p) {
        Store.User u = author(p);
        Store.Group g = db.groups.get(p.groupId);
        List<String> pics = Store.pics(p.content);
        boolean media = Store.VIDEO.matcher(p.content).find() || Store.VOICE.matcher(p.content).find(); // the app shows it with its audio or video row
        String template = pics.isEmpty() && !media ? "NoImgPost" : pics.size() < 3 ? "OneImg" : "ThreeImgs";
        return media(obj("id", p.id, "itemId", String.valueOf(p.id), "owner", u == null ? "" : u.nickName,
                "ownerId", u == null ? "" : String.valueOf(u.id), "ownerHeadUrl", u == null ? "" : abs(u.headUrl),
                "title", p.title, "content", Store.plain(p.content), "imgs", imgs(p.content), "showTemplate", template,
                "typeId", 1, "typeName", "post", "groupName", groupName(p.groupId), "groupId", p.groupId,
                "groupPic", g == null ? "" : abs(g.picUrl), "showAt", p.time, "schemaUri", scheme(p),
                "hasBottom", true, "isVote", p.options.isEmpty() ? 0 : 1, "sessionData", ""), p.content);
    }

    /** A root or reply in the post-detail shape (PostDetailBaseItemEntity). */
    JsonObject detailItem(Store.Post p, Req q) {
        JsonArray infos = new JsonArray();
        for (String[] s : Store.pictures(p.content)) infos.add(obj("pic_url", abs(s[0]), "first_pic_url", abs(s[0]), "width", s[1], "height", s[2]));
        Store.User u = author(p);
        JsonObject o = media(obj("id", p.id, "user", user(u), "level", floor(p), "anonymous", anonymous(p),
                "showContent", absTags(Store.VOICE.matcher(Store.VIDEO.matcher(p.content).replaceAll("")).replaceAll("")), // the media go in their lists
                "status", db.has(q.uid(), 9, p.id) ? -4 : 1, "picInfos", infos, "title", p.title,
                "dealTimeInfo", when(p.time), "thumbsUpCount", p.likes.size(),
                "givenThumbsUp", p.likes.contains(q.uid()), "hasAddToFirst", false, "sessionData", ""), p.content);
        if (p.rootId != 0 && p.parentId != p.rootId) {
            Store.Post parent = db.posts.get(p.parentId);
            if (parent != null) put(o, "parent", obj("id", parent.id, "user", user(author(parent)),
                    "showContent", absTags(parent.content), "dealTimeInfo", when(parent.time)));
        }
        return o;
    }

    /** The picture tags as TextFormatUtils.parseImageItem reads them: "[img]url,width,height[/img]". */
    private String absTags(String content) {
        return Store.IMG.matcher(content).replaceAll(m -> java.util.regex.Matcher.quoteReplacement("[img]" + abs(m.group(1).trim()) + ","
                + (m.group(2) == null ? "64,64" : m.group(2) + "," + m.group(3)) + "[/img]"));
    }

    /** A post's floor (level): the root is the 1st, its replies follow in the order they were sent, deleted ones keeping theirs. */
    private int floor(Store.Post p) {
        int n = 1;
        if (p.rootId != 0) for (Store.Post r : db.posts.values()) if (r.rootId == p.rootId && r.id <= p.id) n++;
        return n;
    }

    private int favCount(long postId) {
        int n = 0;
        for (Store.Folder f : db.folders.values()) if (f.posts.contains(postId)) n++;
        return n;
    }

    JsonObject folder(Store.Folder f) {
        JsonArray posts = new JsonArray();
        for (Long id : f.posts) {
            Store.Post p = db.posts.get(id);
            if (p == null) continue;
            JsonArray pics = imgs(p.content);
            posts.add(obj("postId", p.id, "text", Store.plain(p.content),
                    "picture", pics.isEmpty() ? null : pics.get(0)));
        }
        Store.User owner = db.users.get(f.ownerId);
        return obj("favoriteFolderId", f.id, "favoriteFolderName", f.name, "privacy", f.privacy,
                "totalPostCount", f.posts.size(), "postCount", f.posts.size(), "posts", posts,
                "user", obj("id", f.ownerId, "nickName", owner == null ? "" : owner.nickName,
                        "headUrl", owner == null ? "" : abs(owner.headUrl)),
                "attentionCount", db.subjects(5, f.id).size());
    }

    // ------------------------------------------------------------------ market

    /** listv4 and searchv2: a page ("start", "count") of the market's products, of one type ("tid"), shop or keyword ("keyWord") when given. */
    private JsonObject marketList(Req q) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.products) {
            JsonObject p = e.getAsJsonObject();
            if (!q.s("tid").isEmpty() && !q.s("tid").equals(p.get("typeId").getAsString())) continue;
            if (!q.s("shopId").isEmpty() && !q.s("shopId").equals(p.get("shopId").getAsString())) continue;
            if (!(p.get("title").getAsString() + p.get("typeName").getAsString() + p.get("shopName").getAsString()).contains(q.s("keyWord"))) continue;
            JsonObject c = absCopy(p, "imgUrl");
            c.addProperty("infoClass", "ListProductItem");
            c.addProperty("url", c.get("imgUrl").getAsString());
            c.addProperty("picWidth", 64);
            c.addProperty("picHeight", 64);
            c.addProperty("timeStamp", System.currentTimeMillis() / 1000);
            all.add(c);
        }
        JsonArray a = new JsonArray();
        for (JsonObject o : page(all, q, "start", "count", 10, null)) a.add(o);
        return put(put(ok(), "itemList", a), "showColumn", 1);
    }

    /** detailv2: one product with its pictures and the shop page to buy it on; errCode 1 when there is none. */
    private JsonObject marketDetail(Req q) {
        for (JsonElement e : db.products) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            if (!p.get("itemId").getAsString().equals(q.s("itemId"))) continue;
            JsonObject out = ok();
            for (String k : p.keySet()) out.add(k, p.get(k));
            String img = abs(p.get("imgUrl").getAsString());
            out.addProperty("imgUrl", img);
            out.add("imgUrls", GSON.toJsonTree(List.of(img)));
            out.addProperty("openType", "Normal");
            out.addProperty("volume", String.valueOf(db.buys.getOrDefault(q.s("itemId"), 0)));
            out.addProperty("buyUrl", base + "/html/item/" + p.get("itemId").getAsString());
            out.add("tags", GSON.toJsonTree(List.of(Map.of("tagId", p.get("typeId").getAsInt(), "tagName", p.get("typeName").getAsString()))));
            return out;
        }
        return err(1, "该宝贝已下架");
    }

    /** shop: a shop ("itemId" is its shopId) with its name, logo and the picture of its first product. */
    private JsonObject marketShop(Req q) {
        for (JsonElement e : db.products) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("shopId").getAsString().equals(q.s("itemId"))) continue;
            return put(put(put(put(ok(), "itemId", q.s("itemId")), "title", p.get("shopName").getAsString()),
                    "logoUrl", abs("/pic/shop" + q.s("itemId") + ".png")), "mainImgUrl", abs(p.get("imgUrl").getAsString()));
        }
        return err(1, "店铺不存在");
    }

    /** fav_modify: adds ("action=add") or removes a product or shop ("typeId:itemId") to this device's ("uid") market favourites. */
    private JsonObject marketFav(Req q) {
        String key = q.s("uid") + ":" + q.s("typeId") + ":" + q.s("itemId");
        if (q.s("action").equals("add")) db.marketFavs.add(key);
        else db.marketFavs.remove(key);
        return ok();
    }

    // ------------------------------------------------------------------ live

    private JsonObject liveById(long id) {
        for (JsonElement e : db.lives) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    /** liveDetail: the room with its anchor, the viewer (when logged in), its chat room, stream and share; 30010 when there is none. */
    private JsonObject liveDetail(Req q) {
        JsonObject l = liveById(q.l("id", 0));
        if (l == null) return err(30010, "直播不存在");
        long id = l.get("id").getAsLong();
        String stream = abs(l.get("playUrl").getAsString());
        JsonObject out = put(put(ok(), "liveId", id), "liveStatus", l.get("liveStatus").getAsInt());
        Store.User anchor = db.users.get(l.get("anchorId").getAsLong());
        put(out, "anchor", user(anchor));
        put(out, "shareInfo", obj("url", base + "/html/live/" + id, "title", anchor.nickName + "的直播", "description", anchor.description,
                "picUrl", abs(anchor.headUrl)));
        put(out, "alreadyAttention", db.has(q.uid(), 2, l.get("anchorId").getAsLong()));
        if (q.loggedIn()) put(out, "user", user(q.user));
        put(out, "imChatRoom", obj("id", id, "imChatRoomId", "room" + id, "startTime", l.has("startTime") ? l.get("startTime") : 0,
                "endTime", l.has("endTime") ? l.get("endTime") : 0)); // a replay room's chat window
        put(out, "thumbupCount", l.get("thumbupCount").getAsLong());
        put(out, "onlineUserCount", 1);
        put(out, "rtmp_pull_addr", stream);
        put(out, "playback_addr", stream);
        put(out, "accuseReasons", new JsonArray());
        put(out, "liveAdminPrivileges", new JsonArray());
        return out;
    }

    /** queryMessageHistory: the comments of a replay room ("liveId") sent from beginTimeStamp to endTimeStamp, oldest first. */
    private JsonObject chatHistory(Req q) {
        JsonObject l = liveById(q.l("liveId", 0));
        if (l == null) return err(30010, "直播不存在");
        JsonArray messages = new JsonArray();
        for (JsonElement e : l.has("comments") ? l.getAsJsonArray("comments") : new JsonArray()) {
            JsonObject c = e.getAsJsonObject();
            long t = c.get("time").getAsLong();
            Store.User u = db.users.get(c.get("userId").getAsLong());
            if (t >= q.l("beginTimeStamp", 0) && t <= q.l("endTimeStamp", 0)) messages.add(obj("forumUserId", u.id, "forumUserNickName", u.nickName,
                    "forumUserHeadUrl", abs(u.headUrl), "forumUserRole", 0, "messageContent", c.get("content").getAsString(), "messageTimestamp", t));
        }
        return put(ok(), "messages", messages);
    }

    /** liveThumbUp: the likes tapped since the last report ("count") are added to the room's; delaySecond is the wait before the next report. */
    private JsonObject liveThumbUp(Req q) {
        JsonObject l = liveById(q.l("liveId", 0));
        if (l == null) return err(30010, "直播不存在");
        l.addProperty("thumbupCount", l.get("thumbupCount").getAsLong() + Math.max(0, q.l("count", 0)));
        return data(ok(), "delaySecond", 5);
    }

    // ------------------------------------------------------------------ cosplay

    /** One page of a cosplay list; "freshRecord" is the offset of the next page ("" on the first). */
    private JsonArray cosPage(List<JsonObject> all, Req q, JsonObject out) {
        List<JsonObject> p = page(all, q, "freshRecord", "count", 10, null);
        out.addProperty("freshRecord", String.valueOf(Math.max(0, q.i("freshRecord", 0)) + p.size()));
        JsonArray a = new JsonArray();
        for (JsonObject o : p) a.add(o);
        return a;
    }

    private JsonObject cosCategories(Req q) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.cosCategories) {
            JsonObject c = absCopy(e, "imageUrl");
            int n = 0;
            for (JsonElement m : db.cosMenus) if (m.getAsJsonObject().get("categoryId").getAsLong() == c.get("id").getAsLong()) n++;
            c.addProperty("number", n);
            all.add(c);
        }
        JsonObject out = ok();
        return put(out, "categoryList", cosPage(all, q, out));
    }

    /** categoryMenu: id -1 the recommended menus, -2 all menus hottest first, else one category's menus. */
    private JsonObject cosMenus(Req q) {
        long id = q.l("id", -1);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.cosMenus) {
            JsonObject m = e.getAsJsonObject();
            if (id == -1 ? m.has("recommend") : id == -2 || m.get("categoryId").getAsLong() == id) {
                JsonObject c = absCopy(m, "mainImgUrl", "albumUrl");
                c.addProperty("menuId", c.get("itemId").getAsString());
                all.add(share(c));
            }
        }
        if (id == -2) all.sort((a, b) -> b.get("hot").getAsInt() - a.get("hot").getAsInt());
        JsonObject out = ok();
        return put(out, "myMenuList", cosPage(all, q, out));
    }

    /** A menu's or item's result is shared as a link to the /html/share page, its picture and video filled in by the app. */
    private JsonObject share(JsonObject o) {
        return put(put(o, "shareUrl", base + "/html/share?img=#imgUrl#&video=#videoUrl#"), "shareTitle", o.get("title").getAsString());
    }

    /** arMenu: the AR effects under parentId ("0" the top level), as menuList. */
    private JsonObject arMenus(Req q) {
        String parent = q.s("parentId").isEmpty() ? "0" : q.s("parentId");
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.arMenus) {
            if (e.getAsJsonObject().get("parentId").getAsString().equals(parent)) all.add(absCopy(e, "mainImgUrl", "gifUrl", "videoUrl"));
        }
        JsonObject out = ok();
        return put(out, "menuList", cosPage(all, q, out));
    }

    /** arPasters: the stickers of a camera item (the "pasters" of its menu entry), as pasterList. */
    private JsonObject pasters(Req q) {
        JsonArray list = new JsonArray();
        for (JsonArray menus : new JsonArray[]{db.cosMenus, db.arMenus}) {
            for (JsonElement e : menus) {
                JsonObject m = e.getAsJsonObject();
                if (!m.get("itemId").getAsString().equals(q.s("itemId")) || !m.has("pasters")) continue;
                for (JsonElement p : m.getAsJsonArray("pasters")) list.add(absCopy(p, "preUrl", "downloadUrl"));
            }
        }
        return put(put(ok(), "pasterList", list), "count", list.size());
    }

    /** dynamicList: the TikTok list's song effects, as pasterList. */
    private JsonObject songs(Req q) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.songs) all.add(share(absCopy(e, "imgUrl", "downloadUrl")));
        JsonObject out = ok();
        return put(out, "pasterList", cosPage(all, q, out));
    }

    /** A dressing item as the theme list shows it: locked unless this device ("uid") unlocked it; an effect item (type 1) with its package. */
    private JsonObject cosItem(JsonObject o, Req q) {
        boolean locked = o.get("lock").getAsInt() == 1 && !db.cosUnlocked.contains(q.s("uid") + ":" + o.get("itemId").getAsString());
        JsonObject item = obj("id", o.get("itemId").getAsLong(), "itemId", o.get("itemId").getAsString(), "typeId", o.get("menuId").getAsString(), "imgUrl", abs(o.get("imgUrl").getAsString()),
                "title", o.has("title") ? o.get("title").getAsString() : "",
                "imgWidth", o.get("bgImgWidth").getAsInt(), "imgHeight", o.get("bgImgHeight").getAsInt(), "lock", locked ? 1 : 0);
        if (o.has("type")) put(put(item, "type", o.get("type")), "downloadUrl", abs(o.get("downloadUrl").getAsString()));
        return share(item);
    }

    /** dressingListv3 and unlockDressingItem (which first unlocks dreId): a menu's dressing items. */
    private JsonObject cosItems(Req q, boolean unlock) {
        if (unlock) db.cosUnlocked.add(q.s("uid") + ":" + q.s("dreId"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.cosItems) {
            if (e.getAsJsonObject().get("menuId").getAsString().equals(q.s("menuId"))) all.add(cosItem(e.getAsJsonObject(), q));
        }
        JsonObject out = put(ok(), "unlockPrompt", "分享后解锁");
        return put(out, "itemList", unlock ? all : cosPage(all, q, out));
    }

    /** dressingItemv2: one unlocked dressing item with its model picture and frame (eye and mouth points). */
    private JsonObject cosTakePhoto(Req q) {
        for (JsonElement e : db.cosItems) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("itemId").getAsString().equals(q.s("dreId"))) continue;
            if (cosItem(o, q).get("lock").getAsInt() == 1) return err(1, "请先解锁");
            JsonObject bg = o.deepCopy();
            bg.addProperty("bgImgUrl", abs(o.get("imgUrl").getAsString()));
            JsonArray bgs = new JsonArray();
            bgs.add(bg);
            JsonArray models = new JsonArray();
            models.add(obj("modelImgUrl", abs(o.get("imgUrl").getAsString()), "bgList", bgs));
            return put(put(put(put(put(ok(), "itemId", o.get("itemId").getAsString()), "menuId", o.get("menuId").getAsString()),
                    "typeId", 1), "modelList", models), "srcImgUrl", abs(o.get("imgUrl").getAsString()));
        }
        return err(404, "无此装扮");
    }

    /** changeFace: the menu's (itemId) models in turn, the pageNo-th one, with the places of its eyes and mouth as coordinates. */
    private JsonObject changeFace(Req q) {
        if (q.s("coordinates").isEmpty()) return err(1, "没有脸部坐标");
        List<JsonObject> models = new ArrayList<>();
        for (JsonElement e : db.cosItems) if (e.getAsJsonObject().get("menuId").getAsString().equals(q.s("itemId"))) models.add(e.getAsJsonObject());
        if (models.isEmpty()) return err(404, "无此换脸模板");
        JsonObject o = models.get(Math.floorMod(q.i("pageNo", 1) - 1, models.size()));
        String pic = abs(o.get("imgUrl").getAsString()), at = o.get("eye1Left") + "," + o.get("eye1Top") + ";"
                + o.get("eye2Left") + "," + o.get("eye2Top") + ";" + o.get("mouthLeft") + "," + o.get("mouthTop");
        JsonArray items = new JsonArray();
        // the app reads the model's id under the empty key
        items.add(obj("itemId", o.get("itemId").getAsString(), "", o.get("itemId").getAsString(), "sourceUrl", pic, "modelUrl", pic, "coordinates", at, "red", -1, "green", -1, "blue", -1));
        return put(put(put(ok(), "viewEffect", 1), "isSave", 1), "items", items);
    }

    /** uploadChange: a face change's result picture (uploaded before), kept with the photo's change id. */
    private JsonObject uploadChange(Req q) {
        if (q.s("image").isEmpty()) return err(1, "没有图片");
        db.faceChanges.add(obj("id", q.s("id"), "sourceId", q.s("sourceId"), "image", q.s("image")));
        return ok();
    }

    /** uploadAlbum: a picture (uploaded before) put into an album (albumId) at its place (number). */
    private JsonObject uploadAlbum(Req q) {
        if (q.s("image").isEmpty() || q.s("albumId").isEmpty()) return err(1, "没有图片");
        db.albums.computeIfAbsent(q.s("albumId"), k -> new java.util.TreeMap<>()).put(q.i("number", 0), q.s("image"));
        return ok();
    }

    // ------------------------------------------------------------------ routing table

    private void r(String name, Function<Req, JsonObject> h) {
        routes.put(name, h);
    }

    private void table() {
        // start, stream, groups
        r("startConfig", this::startConfig);
        // cosplay
        r("method:arCategory", this::cosCategories);
        r("method:categoryMenu", this::cosMenus);
        r("method:dreMenuv3", q -> { q.p.putIfAbsent("id", "-2"); return cosMenus(q); }); // the dressing menu: all menus
        r("method:arMenu", this::arMenus);
        r("method:arPasters", this::pasters);
        r("method:dynamicList", this::songs);
        r("method:dressingListv3", q -> cosItems(q, false));
        r("method:unlockDressingItem", q -> cosItems(q, true));
        r("method:dressingItemv2", this::cosTakePhoto);
        r("method:changeFace", this::changeFace);
        r("method:uploadChange", this::uploadChange);
        r("method:uploadAlbum", this::uploadAlbum);
        r("method:listv4", this::marketList);
        r("method:searchv2", this::marketList);
        r("method:detailv2", this::marketDetail);
        r("method:shop", this::marketShop);
        r("method:fav_modify", this::marketFav);
        r("liveDetail", this::liveDetail);
        r("fetchInLive", q -> data(ok(), "inLive", liveById(q.l("liveId", 0)) != null));
        r("closeWatchLive", q -> ok());
        r("liveThumbUp", this::liveThumbUp);
        r("queryMessageHistory", this::chatHistory);
        r("getStream", this::stream);
        r("getAttentionStream", this::followFeed);
        r("groupsV5", this::groupsTab);
        r("getStreamHeader", q -> put(put(ok(), "topItems", hotGroups(q, false)), "entryShowLogString", ""));
        r("getRecommendGroupInStream", q -> put(ok(), "recommenditemList", favItems(q, q.i("count", 3), true)));
        r("getEntryMore", q -> { // the tools go with the user's own entries, whose rows end in a "more" tile
            JsonArray mine = hotCat("我的圈子", 1, hotGroups(q, true));
            mine.addAll(hotCat("常用工具", 3, hotTools(q)));
            return put(put(ok(), "attentionList", mine), "otherList", hotCat("推荐圈子", 1, hotGroups(q, false)));
        });
        r("plazasGroups", this::plazas);
        r("postToGroups", this::postToGroups);
        r("newPostListV5", q -> groupPosts(q, false));
        r("signin_list", q -> groupPosts(q, true));
        r("do_signin", this::signIn);
        r("contributorList", this::contributors);
        // account
        r("accountAdd", this::register);
        r("passWordLogin", this::login);
        r("accountLogout", this::logout);
        r("accountFullInfo", q -> setNick(q, q.s("nickName"), false));
        r("modifyNickName", q -> setNick(q, q.s("nickName"), true));
        r("checkModifyNickName", q -> q.loggedIn() ? data(ok(), "lastCount", q.user.nickChangesLeft) : needLogin());
        r("modifyAvatar", this::setAvatar);
        r("accountPwdChange", this::changePassword);
        r("abandonAccount", this::abandon);
        r("bindMobile", this::bindMobile);
        r("sendIdentifyCode", this::sendCode);
        r("platformLinkIn/qq", q -> err(1, "第三方登录不可用"));
        r("platformLinkIn/weibo", q -> err(1, "第三方登录不可用"));
        r("platformLinkIn/weixin", q -> err(1, "第三方登录不可用"));
        r("meixinConnectedAccount", q -> err(1, "未关联账号"));
        // the user's page
        r("myMenuV2", this::myMenu);
        r("myMenu", this::myMenu);
        r("personalNewsV2", this::personalNews);
        r("personalNewsHidePost", q -> ownPost(q, "mainPostId", p -> p.hidden = true));
        r("personalNewsShowPost", q -> ownPost(q, "mainPostId", p -> p.hidden = false));
        r("personalStickPostAdd", q -> ownPost(q, "mainPostId", p -> p.stick = true));
        r("personalStickPostRemove", q -> ownPost(q, "mainPostId", p -> p.stick = false));
        r("personalFans", q -> hidden(q) ? hiddenList() : userList(q, db.subjects(2, q.l("personId", q.uid()))));
        r("personalAttentionUser", q -> hidden(q) ? hiddenList() : userList(q, db.objects(q.l("personId", q.uid()), 2)));
        r("personalAttentionGroups", this::attentionGroups);
        r("attentionOn", q -> attention(q, true));
        r("attentionCancel", q -> attention(q, false));
        r("attentionNewsBlackUsers", q -> blackList(q, 4, "list"));
        r("shieldUserList", q -> blackList(q, 6, "shieldUserList"));
        r("userLiveCard", this::userCard);
        r("userSearch", q -> search(q, 2));
        r("search", q -> search(q, q.i("searchType", 0)));
        // posts
        r("postDetail", this::postDetail);
        r("addPost", this::addPost);
        r("topicReply", this::reply);
        r("postReply", this::reply);
        r("signinComment", this::reply);
        r("giveThumbsUp", q -> like(q, q.l("postId", 0), true));
        r("thumbsUpForRootPost", q -> like(q, q.l("postId", 0), q.i("isThumbsUp", 0) == 0)); // isThumbsUp: the state before the tap
        r("getSendFlowerStatus", this::flowerStatus);
        r("sendFlower", this::sendFlower);
        r("addToFirst", q -> pin(q, true));
        r("deleteFromFirst", q -> pin(q, false));
        r("deleteFromMyGroup", this::deletePost);
        r("tansferToMyGroup", this::movePost);
        r("applyForEssenceOrStick", this::essenceOrStick);
        r("disLikeStreamItem", q -> q.user == null ? needLogin() : setConfig(q, "dislike:" + q.s("itemid"), "1"));
        r("msgUserList", this::likers);
        r("postLinkWhiteListV2", this::whiteList);
        r("gameEntryDetail", this::gameEntry);
        r("gameLike", this::gameLike);
        r("addEggCoins", q -> q.loggedIn() ? err(4004, "金蛋不存在或已领取") : needLogin());
        r("generateEnergy", this::generateEnergy);
        r("collectEnergy", this::collectEnergy);
        // plugins
        r("toolboxListV2", this::toolbox);
        r("myPluginMenu", this::myMenu);
        r("personalAttentionPluginList", this::personalPlugins);
        r("pluginDetail", this::pluginDetail);
        r("addToMine", q -> mine(q, true));
        r("removeFromMine", q -> mine(q, false));
        // favourites
        r("myFavoriteFolderList", q -> folders(q, q.uid()));
        r("selectFavoriteFolderList", q -> { // ListFolderModel reads all of them under allFavoriteFolderList
            JsonObject o = folders(q, q.uid());
            return o.has("favoriteFolderList") ? put(o, "allFavoriteFolderList", o.get("favoriteFolderList")) : o;
        });
        r("personalAttentionFavoriteFolderList", this::followedFolders);
        r("postFavoriteFolderList", this::postFolders);
        r("createFavoriteFolder", this::createFolder);
        r("modifyFavoriteFolder", this::modifyFolder);
        r("removeFavoriteFolder", this::removeFolder);
        r("favoriteFolderDetail", this::folderDetail);
        r("attentionPosts", this::favouritePosts);
        // messages
        r("myMessageV2", this::myMessages);
        r("messageList", this::replyMessages);
        r("sysMessage", this::sysMessages);
        r("instation", this::letters);
        r("delMessage", q -> deleteMsg(q, "msgId"));
        r("deleteSysMsg", q -> deleteMsg(q, "postId"));
        // settings
        r("getUserConfig", this::getConfig);
        r("getUserPushConfig", this::pushConfig);
        r("getUserPluginConfig", this::pluginConfig);
        r("changeUserConfig", q -> setConfig(q, CONFIG_NAMES.getOrDefault(q.s("configName"), q.s("configName")), q.s("configValue")));
        r("changeUserPushDetailConfig", q -> setConfig(q, "detail:" + q.s("configId"), q.s("configValue")));
        r("changeUserWaterMarkConfig", q -> setConfig(q, "showWaterMark", q.s("showWaterMark")));
        // reports
        r("addAccused", this::accuse);
        r("personalAccuse", q -> stat(q, "accuse"));
        r("accuseFavoriteFolder", q -> stat(q, "accuse"));
        r("accuseLive", q -> stat(q, "accuse"));
        // uploads
        r("uploadPics", this::upload);
        r("uploadVoice", this::upload);
        r("getUploadInfo", this::uploadInfo);
        // interest tags
        r("allUserTags", q -> put(tagPage(q), "tags", tagList(q)));
        r("allUserTagsV2", this::tagStates);
        r("recordSelectedTags", this::recordTags);
        r("closeUserTags", q -> setConfig(q, "tagsClosed", "1"));
        // no ads (the ad stand-in answers with none)
        r("fetchSplashAd", q -> ok());
        r("fetchAds", q -> put(ok(), "ads", new JsonArray()));
        // statistics and logs: counted only
        for (String s : new String[]{"commonStats", "readtimeStats", "broadcast", "logClick",
                "environmentRecord", "externalPvLog", "externalClickLog"}) {
            r(s, q -> stat(q, s));
        }
        r("broadcastV2", this::pull);
        r("method:commonStats", q -> stat(q, "commonStats"));
        r("method:imeiRecord", q -> stat(q, "imeiRecord"));
        r("method:comment", this::feedback);
    }

    // ------------------------------------------------------------------ start and home

    private JsonObject startConfig(Req q) {
        Store.User u = q.user;
        if (u == null) {
            u = db.addUser("", "", true);
            bind(q, u);
        }
        if (!q.device.isEmpty() && !db.sessions.containsKey("d:" + q.device)) db.sessions.put("d:" + q.device, u.id);
        db.sessions.put(String.valueOf(u.id), u.id);
        JsonArray tagNames = new JsonArray();
        java.util.Set<String> mine = selectedTags(u.id);
        for (JsonElement e : db.tags) if (mine.contains(e.getAsJsonObject().get("id").getAsString())) tagNames.add(e.getAsJsonObject().get("name"));
        return obj("errCode", 0, "errcode", 0, "jcnuserid", String.valueOf(u.id), "httpDNS", 1,
                // a user who has picked no tags (and has not closed the picker) is asked for them
                "selectUserTags", tagNames.size() == 0 && config(u.id, "tagsClosed", 0) == 0 ? 1 : 0, "useUserTagFlag", config(u.id, "tagsClosed", 0) == 1 ? 0 : 1,
                "isClickUnlock", 0, "userTags", tagNames,
                "picFilters", new JsonArray(), "redTipsList", new JsonArray(), "noticeInfos", new JsonArray(),
                "simpleConfig", new JsonArray(), "submitPostType", List.of("普通帖", "投票帖", "图文帖"), // the post types, by the names the app keys them
                "verUpdate", obj("updateType", 0, "downUrl", "", "describe", ""),
                // the ad routing: the app's own channel on the splash and the stream; no CPT ad is booked
                "advert", obj("region", java.util.List.of("splash", "stream"), "area", java.util.List.of("stream"),
                        "position", obj("stream", obj("first", java.util.List.of(3), "step", 6)),
                        "splash", java.util.List.of(obj("channel", "self", "rank", 1, "proportion", 100)),
                        "stream", java.util.List.of(obj("channel", "self", "rank", 1, "proportion", 100))),
                "cptAdvert", new JsonArray());
    }

    private JsonObject stream(Req q) {
        List<Store.Post> all = new ArrayList<>();
        Map<String, String> mine = db.settingsOf(q.uid());
        for (Store.Post p : db.roots()) if (!p.hidden && !blocked(q, p.userId) && !mine.containsKey("dislike:" + p.id)) all.add(p);
        JsonObject out = ok();
        JsonArray items = new JsonArray();
        List<Store.Post> page = page(all, q, "start", "count", 10, out);
        for (Store.Post p : page) items.add(streamItem(p));
        put(out, "itemList", items);
        put(out, "freshResult", q.i("start", 0) == 0 ? page.size() : 0);
        put(out, "freshRecord", all.isEmpty() ? "" : String.valueOf(all.get(0).id));
        boolean first = q.i("start", 0) == 0; // the groups to join head the first page
        put(out, "recommendPosition", first ? 0 : -1);
        if (first) put(out, "recommenditemList", favItems(q, 3, false));
        return out;
    }

    private boolean blocked(Req q, long userId) {
        return q.user != null && db.has(q.uid(), 4, userId);
    }

    private JsonObject followFeed(Req q) {
        JsonObject out = ok();
        JsonArray items = new JsonArray();
        int status;
        if (!q.loggedIn()) {
            status = 2;
        } else if (db.objects(q.uid(), 2).isEmpty()) {
            status = 3;
        } else {
            List<Store.Post> all = new ArrayList<>();
            for (Store.Post p : db.roots()) if (db.has(q.uid(), 2, p.userId) && !anonymous(p)) all.add(p); // an anonymous group's posts show no one's name
            int from = q.i("start", 0);
            List<Store.Post> page = page(all, q, "start", "count", 10, null);
            for (Store.Post p : page) items.add(wrapped(p, q));
            status = all.isEmpty() ? 5 : from + page.size() < all.size() ? 1 : 0;
        }
        put(out, "itemList", items);
        put(out, "freshResult", items.size());
        put(out, "freshRecord", String.valueOf(q.i("start", 0) + items.size()));
        put(out, "hasMorePost", obj("status", status, "message", ""));
        return out;
    }

    private JsonObject groupsTab(Req q) {
        JsonObject out = ok();
        JsonArray mine = new JsonArray(), all = new JsonArray();
        for (Long id : db.objects(q.uid(), 1)) if (db.groups.containsKey(id)) mine.add(group(db.groups.get(id), q));
        // joined groups first, then the others as recommendations
        all.addAll(mine);
        for (Store.Group g : db.groups.values()) if (!db.has(q.uid(), 1, g.id)) all.add(group(g, q));
        put(out, "visitedGroups", mine);
        put(out, "plazas", all);
        put(out, "recommenditemList", favItems(q, 3, false));
        put(out, "attentionPeopleCount", db.objects(q.uid(), 2).size());
        put(out, "attentionGroupCount", mine.size());
        return out;
    }

    /** A group's link: its kind as groupType, which opens a sign-in group (1) in its sign-in list. */
    String groupScheme(Store.Group g) {
        return "jcnhers://list_post/groupId=" + g.id + "/groupType=" + g.kind;
    }

    /**
     * Groups the caller has not joined, as the stream's recommendation items (StreamFavoriteItem): the first ones, or
     * (next, the row's change) the ones after those that the last answer showed, round again from the first.
     */
    private JsonArray favItems(Req q, int count, boolean next) {
        List<Store.Group> open = new ArrayList<>();
        for (Store.Group g : db.groups.values()) if (!db.has(q.uid(), 1, g.id)) open.add(g);
        Map<String, String> mine = db.settingsOf(q.uid());
        int from = next ? Integer.parseInt(mine.getOrDefault("recommendFrom", "0")) + count : 0;
        mine.put("recommendFrom", String.valueOf(from));
        JsonArray a = new JsonArray();
        for (int i = 0; i < Math.min(count, open.size()); i++) {
            Store.Group g = open.get((from + i) % open.size());
            a.add(obj("id", g.id, "itemId", String.valueOf(g.id), "title", g.title, "reason", g.description,
                    "subTypeId", 1, "img", obj("url", abs(g.picUrl)), "attentioned", false, "recommended", true,
                    "schemaUri", groupScheme(g)));
        }
        return a;
    }

    /** Groups as hot entries (HotItemEntity): the joined ones, or the busiest others. */
    private JsonArray hotGroups(Req q, boolean joined) {
        List<Store.Group> list = new ArrayList<>();
        for (Store.Group g : db.groups.values()) if (db.has(q.uid(), 1, g.id) == joined) list.add(g);
        list.sort((a, b) -> postsOfGroup(b.id).size() - postsOfGroup(a.id).size());
        JsonArray a = new JsonArray();
        for (Store.Group g : list) {
            a.add(obj("id", String.valueOf(g.id), "name", g.title, "reason", g.description, "pic", abs(g.picUrl),
                    "pic_width", 64, "pic_height", 64, "schemaUri", groupScheme(g), "typeId", 1));
        }
        return a;
    }

    /** The plugins as hot entries of the tools category (typeId 3), each opening its page. */
    private JsonArray hotTools(Req q) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.plugins) {
            JsonObject p = plugin(e.getAsJsonObject(), q.uid());
            a.add(obj("id", p.get("code"), "name", p.get("title"), "reason", p.get("description"), "pic", p.get("iconUrl"),
                    "pic_width", 64, "pic_height", 64, "schemaUri", p.get("url"), "typeId", 3));
        }
        return a;
    }

    private static JsonArray hotCat(String title, int typeId, JsonArray items) {
        JsonArray a = new JsonArray();
        if (items.size() > 0) a.add(obj("title", title, "type", 1, "typeId", typeId, "items", items));
        return a;
    }

    private JsonObject plazas(Req q) {
        JsonObject out = ok();
        JsonArray a = new JsonArray();
        for (Store.Group g : page(new ArrayList<>(db.groups.values()), q, "pageRecord", "pageSize", 20, out)) a.add(group(g, q));
        return put(out, "groups", a);
    }

    private JsonObject postToGroups(Req q) {
        JsonObject out = ok();
        JsonArray mine = new JsonArray(), plaza = new JsonArray(), matched = new JsonArray();
        String text = q.s("postContent");
        for (Store.Group g : db.groups.values()) {
            (db.has(q.uid(), 1, g.id) ? mine : plaza).add(group(g, q));
            if (!text.isEmpty() && (text.contains(g.title) || g.title.contains(text))) matched.add(group(g, q));
        }
        put(out, "myFocusGroups", mine);
        put(out, "plazaGroups", plaza);
        put(out, "recentGroups", mine);
        return put(out, "matched", matched);
    }

    private JsonObject groupPosts(Req q, boolean signins) {
        long gid = q.l("little_group_id", 0); // 0: no little group; the group comes as group_id
        if (gid <= 0) gid = q.l("group_id", q.l("groupId", 0));
        Store.Group g = db.groups.get(gid);
        if (g == null) return err(4004, "圈子不存在");
        JsonObject out = ok();
        put(out, "group", group(g, q));
        put(out, "is_group_owner", g.ownerId == q.uid() && q.uid() != 0 ? 1 : 0);
        JsonArray list = new JsonArray();
        List<Store.Post> all = postsOfGroup(gid);
        all.removeIf(p -> p.signin != signins);
        int star = q.i("star_only", 0); // the tabs: 1 the essence posts, 2 the user's own
        if (star == 1) all.removeIf(p -> !p.essence);
        if (star == 2) all.removeIf(p -> p.userId != q.uid());
        JsonArray entries = new JsonArray(); // a competition group's posts are its entries
        for (Store.Post p : page(all, q, "pageRecord", "page_size", 20, out)) {
            list.add(post(p, q));
            if (g.kind == 5 && p.id != g.rulePostId) entries.add(gameEntryOf(p));
        }
        put(out, "gameEntryList", entries);
        List<JsonObject> ranks = contributorRanks(gid, q);
        put(out, "topContributors", ranks.subList(0, Math.min(5, ranks.size())));
        // the editor's link tab: open to the group's members, shown greyed with a hint to others
        put(out, "linkBtnStatus", db.has(q.uid(), 1, gid) ? obj("linkBtnStatus", "ENABLE", "text", "")
                : obj("linkBtnStatus", "DISABLE", "text", "加入圈子后才能添加链接"));
        put(out, "next_page_record", out.get("nextPageRecord").getAsString());
        put(out, "posts", obj("rows", obj("nonSticky", list, "listRecommend", new JsonArray())));
        put(out, "commList", list); // the plain (non sign-in) list is read by field name
        if (q.s("pageRecord").isEmpty() && list.size() > 0) put(out, "hotPosts", hotPosts(gid, 1 + Math.min(3, list.size()), q)); // with the 3rd post (or the last)
        return out;
    }

    /**
     * A cross recommendation (HotPosts): the most replied and liked posts of the first other plain group that the caller
     * has not joined; the app shows it with the list row that "postion" names.
     */
    private JsonObject hotPosts(long groupId, int postion, Req q) {
        for (Store.Group g : db.groups.values()) {
            List<Store.Post> posts = postsOfGroup(g.id);
            if (g.id == groupId || g.kind != 0 || db.has(q.uid(), 1, g.id) || posts.isEmpty()) continue;
            posts.sort(Comparator.comparingInt(p -> -(db.replies(p.id).size() + p.likes.size())));
            JsonArray list = new JsonArray();
            for (Store.Post p : posts.subList(0, Math.min(3, posts.size()))) {
                JsonArray pics = new JsonArray();
                for (String pic : Store.pics(p.content)) pics.add(abs(pic));
                list.add(obj("id", p.id, "contentWithoutPics", Store.plain(p.content), "picUrls", pics, "schemaUri", scheme(p),
                        "sessionData", "", "isSignin", p.signin));
            }
            return obj("group", group(g, q), "postion", postion, "list", list);
        }
        return null;
    }

    private JsonObject signIn(Req q) {
        if (!q.loggedIn()) return needLogin();
        long gid = q.l("group_id", 0);
        if (!db.groups.containsKey(gid)) return err(4004, "圈子不存在");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Map<String, String> s = db.settingsOf(q.uid());
        if (today.equals(s.get("signin:" + gid))) return err(1, "今天已经签到过了");
        s.put("signin:" + gid, today);
        q.user.coins += 5;
        Store.Post p = db.addPost(gid, q.uid(), 0, 0, "签到", q.user.nickName + " 今天签到了", System.currentTimeMillis());
        p.signin = true;
        return data(data(ok(), "alert", "签到成功"), "post_id", p.id);
    }

    /** The group's contributors ranked by score (GroupContributor), the caller's "attention" to each. */
    private List<JsonObject> contributorRanks(long gid, Req q) {
        Map<Long, Integer> counts = new HashMap<>(), roots = new HashMap<>(); // counts: 10 a post, 1 a reply
        for (Store.Post p : db.posts.values()) {
            if (p.groupId != gid || p.deleted) continue;
            counts.merge(p.userId, p.rootId == 0 ? 10 : 1, Integer::sum);
            if (p.rootId == 0) roots.merge(p.userId, 1, Integer::sum);
        }
        List<Long> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        List<JsonObject> all = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Store.User u = db.users.get(ids.get(i));
            all.add(obj("position", i + 1, "userId", u.id, "nick", u.nickName, "headUrl", abs(u.headUrl),
                    "score", counts.get(u.id), "mainPostCount", roots.getOrDefault(u.id, 0), "essenceCount", 0, "receiveFlowerCount", flowersOf(u.id),
                    "attention", db.has(q.uid(), 2, u.id), "tips", "发主帖加10分，回帖加1分"));
        }
        return all;
    }

    private JsonObject contributors(Req q) {
        List<JsonObject> all = contributorRanks(q.l("groupId", 0), q);
        JsonObject self = null;
        for (JsonObject c : all) if (c.get("userId").getAsLong() == q.uid()) self = c;
        if (self == null && q.loggedIn()) self = obj("position", 0, "score", 0, "tips", "在圈子里发帖就能上榜");
        int size = Math.max(1, q.i("pageSize", 10)), from = (Math.max(1, q.i("pageNo", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) list.add(all.get(i));
        return obj("errCode", 0, "errcode", 0, "status", 0, "pageRecord", -1, "contributorList", list, "selfContribution", self);
    }

    // ------------------------------------------------------------------ account

    private JsonObject register(Req q) {
        String sign = q.s("userSign").trim(), pwd = q.s("passWord");
        if (sign.isEmpty() || pwd.isEmpty()) return err(1, "您的输入有误，请检查后重试");
        if (sign.length() < 4) return err(1, "账号至少4个字符");
        if (db.userBySign(sign) != null) return err(1, "该账号已被注册");
        Store.User u = db.addUser(sign, plain(pwd), false);
        bind(q, u);
        return data(data(data(ok(), "userId", String.valueOf(u.id)), "userStatus", String.valueOf(u.status)),
                "level", String.valueOf(u.level));
    }

    private JsonObject login(Req q) {
        Store.User u = db.userBySign(q.s("userSign").trim());
        if (u == null || !samePassword(u, q.s("passWord"))) return err(1, "账号或密码错误");
        bind(q, u);
        return loginAnswer(u);
    }

    private JsonObject loginAnswer(Store.User u) {
        JsonObject user = user(u);
        // The app's login handler reads the new user's id under the empty key.
        user.addProperty("", String.valueOf(u.id));
        return data(ok(), "user", user);
    }

    /**
     * Register, login and password change send the password through the app's CipherHelper; it is
     * kept as that helper decrypts it, and a sent value matches as is or decrypted (when the app's
     * classes are loaded in process).
     */
    private static boolean samePassword(Store.User u, String sent) {
        return !sent.isEmpty() && (u.passWord.equals(sent) || u.passWord.equals(plain(sent)));
    }

    private static String plain(String pwd) {
        return appCipher("decrypt", pwd);
    }

    /** The app's own CipherHelper (encrypt/decrypt) when it is on the class path, else the value as is. */
    private static String appCipher(String method, String value) {
        try {
            Class<?> c = Class.forName("cn.obrovel.business.service.CipherHelper");
            Object helper = c.getMethod("getInstance").invoke(null);
            return (String) c.getMethod(method, String.class).invoke(helper, value);
        } catch (Throwable e) {
            return value;
        }
    }

    private JsonObject logout(Req q) {
        if (!q.loggedIn() && (q.user == null || q.user.platform.isEmpty())) return err(1, "您还没有登录"); // a cleared account still signs out
        Store.User guest = db.addUser("", "", true);
        bind(q, guest);
        return ok();
    }

    /** Sets the nickname: the first one completes the profile (accountFullInfo); a change (modifyNickName) uses up one of the changes left. */
    private JsonObject setNick(Req q, String nick, boolean change) {
        if (!q.loggedIn()) return needLogin();
        if (change && q.user.nickChangesLeft <= 0) return err(1, "昵称修改次数已用完");
        nick = nick.trim();
        if (nick.isEmpty() || nick.length() > 16) return err(1, "昵称需为1到16个字符");
        Store.User other = db.userByNick(nick);
        if (other != null && other != q.user) return err(1, "该昵称已被使用");
        q.user.nickName = nick;
        q.user.status = 1;
        if (change) q.user.nickChangesLeft--;
        return data(ok(), "user", user(q.user));
    }

    private JsonObject setAvatar(Req q) {
        if (!q.loggedIn()) return needLogin();
        if (q.s("avatarUrl").isEmpty()) return err(1, "头像地址为空");
        q.user.headUrl = q.s("avatarUrl").startsWith(base) ? q.s("avatarUrl").substring(base.length()) : q.s("avatarUrl");
        return ok();
    }

    private JsonObject changePassword(Req q) {
        if (!q.loggedIn()) return needLogin();
        if (!samePassword(q.user, q.s("passWord"))) return err(1, "原密码错误");
        String next = plain(q.s("newPassWord"));
        if (next.isEmpty()) return err(1, "新密码不能为空");
        q.user.passWord = next;
        return ok();
    }

    /** Clears the account once the code sent to its bound phone comes back; the session stays on it until logout. */
    private JsonObject abandon(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.User u = q.user;
        String code = db.settingsOf(0).get("code:" + u.mobile);
        if (u.mobile.isEmpty() || code == null || !code.equals(q.s("verifyCode"))) return err(1, "验证码错误");
        db.settingsOf(0).remove("code:" + u.mobile);
        u.userSign = "";
        u.guest = true;
        return ok();
    }

    private JsonObject bindMobile(Req q) {
        if (!q.loggedIn()) return needLogin();
        String m = !q.s("mobile").isEmpty() ? q.s("mobile") : q.s("mobileNumber");
        if (!m.matches("1\\d{10}")) return err(1, "手机号格式不正确");
        String code = !q.s("identifyCode").isEmpty() ? q.s("identifyCode") : q.s("code");
        if (code.isEmpty()) return err(1, "请输入验证码");
        if (!code.equals(db.settingsOf(0).get("code:" + m))) return err(1, "验证码错误");
        db.settingsOf(0).remove("code:" + m);
        q.user.mobile = m;
        return put(ok(), "errMessage", "绑定成功");
    }

    /** The code an SMS would carry: held per number until it binds; remainingTime is the resend wait. */
    private JsonObject sendCode(Req q) {
        String m = !q.s("mobile").isEmpty() ? q.s("mobile") : q.s("mobileNumber");
        if (!m.matches("1\\d{10}")) return err(1, "手机号格式不正确");
        String code = String.format("%04d", new java.util.Random().nextInt(10000));
        db.settingsOf(0).put("code:" + m, code);
        return put(ok(), "remainingTime", "60");
    }

    // ------------------------------------------------------------------ the user's page

    private JsonObject myMenu(Req q) {
        long id = q.uid();
        int posts = 0;
        for (Store.Post p : db.roots()) if (p.userId == id) posts++;
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        boolean signed = q.user != null && db.settingsOf(id).containsValue(today);
        JsonObject out = ok();
        String m = q.user == null ? "" : q.user.mobile;
        put(out, "bindMobile", obj("hasBind", !m.isEmpty(), "mobileNumber", m.isEmpty() ? "" : m.substring(0, 3) + "****" + m.substring(7),
                "mobileNumberReal", m, "schema", "", "remainingTime", ""));
        put(out, "checkin", menu("3", signed ? "已签到" : "签到", "", signed));
        put(out, "myPosts", menu("21", "帖子 " + posts, "jcnhers://user_activity/userId=" + id, false));
        put(out, "myLike", menu("22", "喜欢 " + likedBy(id), "", false));
        put(out, "myAttention", menu("23", "关注 " + db.objects(id, 2).size(), "", false));
        put(out, "myCoins", menu("24", "金币 " + (q.user == null ? 0 : q.user.coins), "", false));
        JsonArray links = new JsonArray();
        links.add(menu("6", "帮助", "", false));
        links.add(menu("7", "关于我们", "", false));
        links.add(menu("17", "更多功能", "", false));
        put(out, "menuLinks", links);
        put(out, "plugInLinks", myPlugins(id));
        put(out, "userLableLink", "");
        return out;
    }

    private int likedBy(long userId) {
        int n = 0;
        for (Store.Post p : db.posts.values()) if (p.likes.contains(userId)) n++;
        return n;
    }

    private static JsonObject menu(String code, String title, String url, boolean signed) {
        return obj("code", code, "title", title, "url", url, "openType", url.isEmpty() ? "" : "Schema",
                "iconUrl", "", "hasSignedIn", signed, "needLogin", true);
    }

    private JsonObject personalNews(Req q) {
        long pid = q.l("personId", q.l("userId", q.uid()));
        Store.User u = db.users.get(pid);
        if (u == null) return err(4004, "用户不存在");
        boolean self = pid == q.uid();
        List<Store.Post> all = new ArrayList<>();
        for (Store.Post p : db.roots()) if (p.userId == pid && (self || !p.hidden && !anonymous(p))) all.add(p);
        all.sort((a, b) -> Boolean.compare(b.stick, a.stick));
        int from = Math.max(0, q.i("pageRecord", 0));
        JsonArray list = new JsonArray();
        List<Store.Post> page = page(all, q, "pageRecord", "pageSize", 10, null);
        for (Store.Post p : page) list.add(wrapped(p, q));
        int next = from + page.size();
        boolean black = db.has(pid, 4, q.uid()) && !self;
        boolean shut = (db.has(pid, 6, q.uid()) || config(pid, "personalNewsStatus", 1) == 0) && !self;
        int status = black ? 5 : shut ? 4 : all.isEmpty() ? 3 : next < all.size() ? 1 : 0;
        return obj("errCode", 0, "errcode", 0, "groupCount", db.objects(pid, 1).size(),
                "attentionPeopleCount", db.objects(pid, 2).size(), "favoriteFolderCount", db.foldersOf(pid).size(),
                "attentionPluginCount", 0, "fansCount", db.subjects(2, pid).size(),
                "alreadyAttention", db.has(q.uid(), 2, pid), "pageRecord", next < all.size() ? next : -1,
                "black", db.has(q.uid(), 4, pid), "shieldFlag", db.has(q.uid(), 6, pid), "user", user(u),
                "hasMorePost", obj("status", status, "message", ""), "personalNewsPostsList", black || shut ? new JsonArray() : list);
    }

    private JsonObject ownPost(Req q, String key, java.util.function.Consumer<Store.Post> change) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(q.l(key, 0));
        if (p == null || p.deleted) return err(30010, "帖子不存在");
        if (p.userId != q.uid()) return err(1, "只能操作自己的帖子");
        change.accept(p);
        return ok();
    }

    private JsonObject userList(Req q, List<Long> ids) {
        JsonObject out = ok();
        JsonArray a = new JsonArray();
        for (Long id : page(ids, q, "pageRecord", "pageSize", 20, out)) {
            Store.User u = db.users.get(id);
            if (u == null) continue;
            JsonObject o = user(u);
            o.addProperty("alreadyAttention", db.has(q.uid(), 2, id));
            a.add(o);
        }
        put(out, "userList", a);
        return put(out, "attentionConfigMsg", obj("attentionStatus", 0, "message", ""));
    }

    /** Another user's follow lists are closed when that user switched personalAttentionStatus off. */
    private boolean hidden(Req q) {
        long who = q.l("personId", q.uid());
        return who != q.uid() && config(who, "personalAttentionStatus", 1) == 0;
    }

    private static JsonObject hiddenList() {
        return put(put(ok(), "nextPageRecord", "-1"), "attentionConfigMsg", obj("attentionStatus", -1, "message", "TA设置了隐私，不能查看"));
    }

    private JsonObject attentionGroups(Req q) {
        if (hidden(q)) return hiddenList();
        JsonObject out = ok();
        JsonArray a = new JsonArray();
        for (Long id : page(db.objects(q.l("personId", q.uid()), 1), q, "pageRecord", "pageSize", 20, out)) {
            if (db.groups.containsKey(id)) a.add(group(db.groups.get(id), q));
        }
        put(out, "attentionGroups", a);
        return put(out, "attentionConfigMsg", obj("attentionStatus", 0, "message", ""));
    }

    /** type 1 group, 2 user, 3 post into a folder, 4 block, 5 folder, 6 ban. */
    private JsonObject attention(Req q, boolean on) {
        if (!q.loggedIn()) return needLogin();
        int type = q.i("type", 2);
        long obj = q.l("objectId", 0);
        switch (type) {
            case 1:
                if (!db.groups.containsKey(obj)) return err(4004, "圈子不存在");
                break;
            case 3:
                return favourite(q, obj, on);
            case 5:
                Store.Folder f = db.folders.get(obj);
                if (f == null) return err(80001, "收藏夹已删除");
                if (f.ownerId == q.uid()) return err(1, "不能关注自己的收藏夹");
                break;
            default:
                if (!db.users.containsKey(obj)) return err(4004, "用户不存在");
                if (obj == q.uid()) return err(1, "不能对自己操作");
        }
        db.set(q.uid(), type, obj, on);
        if ((type == 4 || type == 6) && on) db.set(q.uid(), 2, obj, false);
        if (type == 2 && on) db.set(q.uid(), 6, obj, false); // following and shielding exclude each other
        if (type == 2 && on && !db.has(obj, 4, q.uid())) {
            db.message(q.uid(), obj, 2, 0, q.user.nickName + " 关注了你");
        }
        return data(ok(), "alert", on ? "操作成功" : "已取消");
    }

    private JsonObject favourite(Req q, long postId, boolean on) {
        Store.Post p = db.posts.get(postId);
        if (p == null || p.deleted) return err(80001, "帖子已删除");
        Store.Folder f = db.folderWith(q.uid(), postId);
        if (!on) {
            Store.Folder in = db.folders.get(q.l("favoriteFolderId", 0));
            if (in != null && in.ownerId == q.uid()) in.posts.remove(postId);
            else if (f != null) f.posts.remove(postId);
            return ok();
        }
        Store.Folder target = db.folders.get(q.l("favoriteFolderId", 0));
        if (target == null || target.ownerId != q.uid()) {
            List<Store.Folder> mine = db.foldersOf(q.uid());
            target = mine.isEmpty() ? newFolder(q.uid(), "默认收藏夹", false) : mine.get(0);
        }
        if (f != null) f.posts.remove(postId);
        target.posts.add(0, postId);
        JsonArray all = new JsonArray(); // the folder popup that the post screen opens next
        for (Store.Folder mine : db.foldersOf(q.uid())) all.add(folder(mine));
        return put(data(ok(), "favoriteFolderId", target.id), "favoriteFolderList", all);
    }

    private Store.Folder newFolder(long owner, String name, boolean privacy) {
        Store.Folder f = new Store.Folder();
        f.id = db.nextId();
        f.ownerId = owner;
        f.name = name;
        f.privacy = privacy;
        db.folders.put(f.id, f);
        return f;
    }

    private JsonObject blackList(Req q, int type, String key) {
        if (!q.loggedIn()) return needLogin();
        JsonObject out = ok();
        JsonArray a = new JsonArray();
        for (Long id : page(db.objects(q.uid(), type), q, "pageRecord", "pageSize", 20, out)) {
            Store.User u = db.users.get(id);
            if (u != null) a.add(obj("id", u.id, "nickName", u.nickName, "headUrl", abs(u.headUrl)));
        }
        return put(out, key, a);
    }

    private JsonObject userCard(Req q) {
        Store.User u = db.users.get(q.l("userId", 0));
        if (u == null) return err(4004, "用户不存在");
        return obj("errCode", 0, "errcode", 0, "user", user(u), "alreadyAttention", db.has(q.uid(), 2, u.id),
                "fansCount", db.subjects(2, u.id).size(), "attentionUserCount", db.objects(u.id, 2).size());
    }

    /** searchType 0 all, 1 groups, 2 users, 3 posts; the keyword is matched as a substring. */
    private JsonObject search(Req q, int type) {
        String k = (q.s("keyword").isEmpty() ? q.s("key") : q.s("keyword")).trim();
        if (k.isEmpty()) return err(1, "请输入搜索内容");
        int size = type == 0 ? 3 : 20;
        List<Long> users = new ArrayList<>();
        for (Store.User u : db.users.values()) if (!u.guest && u.nickName.contains(k)) users.add(u.id);
        JsonObject out = userList(q, type == 0 || type == 2 ? users : new ArrayList<>());
        JsonArray ua = new JsonArray(), ga = new JsonArray(), pa = new JsonArray();
        List<Long> groups = new ArrayList<>(), posts = new ArrayList<>();
        for (Store.Group g : db.groups.values()) if (g.title.contains(k) || g.description.contains(k)) groups.add(g.id);
        for (Store.Post p : db.roots()) if (p.title.contains(k) || Store.text(p.content).contains(k)) posts.add(p.id);
        if (type == 0 || type == 2) for (Long id : page(users, q, "pageRecord", "pageSize", size, null)) ua.add(user(db.users.get(id)));
        if (type == 0 || type == 1) for (Long id : page(groups, q, "pageRecord", "pageSize", size, null)) ga.add(group(db.groups.get(id), q));
        if (type == 0 || type == 3) for (Long id : page(posts, q, "pageRecord", "pageSize", size, null)) pa.add(post(db.posts.get(id), q));
        if (ua.size() > 0) put(out, "userSearchResult", obj("users", ua, "hasMore", users.size() > ua.size()));
        if (ga.size() > 0) put(out, "groupSearchResult", obj("groups", ga, "hasMore", groups.size() > ga.size()));
        if (pa.size() > 0) put(out, "postSearchResult", obj("posts", pa, "hasMore", posts.size() > pa.size()));
        return out;
    }

    // ------------------------------------------------------------------ posts

    private Store.Post rootOf(Req q) {
        for (String k : new String[]{"id", "postId", "mainPostId", "rootId", ""}) {
            Store.Post p = db.posts.get(q.l(k, 0));
            if (p != null) return p.rootId == 0 ? p : db.posts.get(p.rootId);
        }
        return null;
    }

    private JsonObject postDetail(Req q) {
        Store.Post root = rootOf(q);
        if (root == null || root.deleted) return err(30010, "帖子不存在或已被删除");
        if (q.b("needInitData")) root.readCount++;
        List<Store.Post> replies = db.replies(root.id);
        if (q.i("repliesType", 0) == 1) replies.removeIf(p -> p.userId != root.userId);
        if (q.i("sorts", 0) == 1) Collections.reverse(replies);
        int size = Math.max(1, q.i("pageSize", 20));
        int pageNo = Math.max(1, q.i("pageNo", 1));
        JsonArray items = new JsonArray();
        for (int i = (pageNo - 1) * size; i < Math.min(replies.size(), pageNo * size); i++) items.add(detailItem(replies.get(i), q));
        JsonArray pages = new JsonArray();
        for (int n = pageNo; (n - 1) * size < replies.size(); n++) pages.add(obj("pageNo", n, "count", Math.min(size, replies.size() - (n - 1) * size)));
        JsonObject r = detailItem(root, q);
        put(r, "reply", replies.size());
        put(r, "readCount", root.readCount);
        JsonArray groups = new JsonArray(); // the post's group, then the others
        for (Store.Group o : db.groups.values()) groups.asList().add(o.id == root.groupId ? 0 : groups.size(), obj("id", o.id, "title", o.title,
                "picUrl", abs(o.picUrl), "sessionData", "", "isSignin", o.kind == 1));
        put(r, "groupList", groups);
        if (!root.options.isEmpty()) {
            JsonArray opts = new JsonArray();
            for (int i = 0; i < root.options.size(); i++) {
                int n = 0;
                for (int v : root.votes.values()) if (v == i + 1) n++;
                opts.add(obj("id", i + 1, "optionText", root.options.get(i), "optionVoteTimes", n, "mainVotePostId", root.id,
                        "optionVotePercent", root.votes.isEmpty() ? "0%" : (n * 100 / root.votes.size()) + "%"));
            }
            Integer mine = root.votes.get(q.uid());
            put(r, "vote", obj("totalVote", root.votes.size(), "selectedOption", mine == null ? 0 : mine,
                    "alreadyVoted", mine == null ? 0 : 1, "voteOptionList", opts));
        }
        JsonArray pinned = new JsonArray();
        for (Long id : root.pinned) if (db.posts.containsKey(id)) pinned.add(detailItem(db.posts.get(id), q));
        Store.Folder f = db.folderWith(q.uid(), root.id);
        Store.Group g = db.groups.get(root.groupId);
        boolean owner = g != null && g.ownerId == q.uid() && q.uid() != 0;
        JsonObject out = ok();
        put(out, "classType", root.options.isEmpty() ? 0 : 1);
        put(out, "fromGroup", g == null ? null : group(g, q));
        put(out, "globalInfo", obj("filterVoteReply", 0, "reasonList", reasons()));
        put(out, "root", r);
        put(out, "replyPage", obj("replies", items, "pageInfos", pages));
        put(out, "recommend", obj("hotReplies", new JsonArray(), "recommendItems", new JsonArray(), // beside the first page's 3rd reply (or its last)
                "hotPosts", pageNo == 1 && items.size() > 0 ? hotPosts(root.groupId, 2 + Math.min(3, items.size()), q) : null));
        put(out, "interaction", obj(
                "sendFlowerInfo", obj("rewardFlowerCount", root.flowers.size(), "hasSendFlower", root.flowers.contains(q.uid())),
                "favoriteInfo", obj("hasAttention", f != null, "favoriteCount", favCount(root.id), "myFavoriteFolderId", f == null ? 0 : f.id),
                "thumbsUpInfo", obj("givenThumbsUp", root.likes.contains(q.uid()), "thumbsUpCountForRoot", root.likes.size()),
                "addToFirstInfo", obj("allowAddToFirst", root.userId == q.uid(), "addToFirstList", pinned),
                "shieldFlag", db.has(q.uid(), 4, root.userId),
                "shareInfo", obj("url", base + "/html/post/" + root.id, "title", root.title, "description", Store.plain(root.content),
                        "picUrl", Store.pics(root.content).isEmpty() ? "" : abs(Store.pics(root.content).get(0)))));
        JsonArray ownerMenu = new JsonArray(), owned = new JsonArray();
        if (owner) {
            ownerMenu.add(obj("id", "REMOVE", "title", "移出圈子", "status", "Enable", "disabledAfterClick", true));
            for (Store.Group o : db.groups.values()) {
                if (o.ownerId == q.uid()) owned.add(obj("id", o.id, "title", o.title, "picUrl", abs(o.picUrl), "isSignin", false));
            }
        }
        put(out, "operation", obj("groupOwner", owner, "groupOwnerMenu", ownerMenu, "myGroupList", owned));
        return out;
    }

    private JsonArray reasons() {
        JsonArray a = new JsonArray();
        String[] texts = {"广告", "色情", "人身攻击", "其他"};
        for (int i = 0; i < texts.length; i++) a.add(obj("id", i + 1, "text", texts[i], "title", texts[i], "content", texts[i]));
        return a;
    }

    private JsonObject addPost(Req q) {
        if (!q.loggedIn()) return needLogin();
        if (q.user.status == -1 || q.user.status == -2) return err(10100, "你已被禁言");
        Store.Group g = db.groups.get(q.l("groupId", 0));
        if (g == null) return err(4004, "请选择要发布的圈子");
        String content = q.s("content");
        if (Store.text(content).isEmpty() && Store.pics(content).isEmpty()) return err(1, "内容不能为空");
        Store.Post p = db.addPost(g.id, q.uid(), 0, 0, q.s("title"), content + q.s("options"), System.currentTimeMillis());
        db.set(q.uid(), 1, g.id, true);
        q.user.coins += 2;
        JsonObject out = data(data(data(ok(), "postId", p.id), "id", p.id), "addCoins", 2);
        return data(out, "schemaUri", scheme(p));
    }

    private JsonObject reply(Req q) {
        if (!q.loggedIn()) return needLogin();
        if (q.user.status == -1 || q.user.status == -2) return err(10100, "你已被禁言");
        Store.Post root = db.posts.get(q.l("rootId", 0));
        Store.Msg letter = root == null ? msg(q.l("rootId", 0)) : null;
        if (letter != null) return letterReply(q, letter);
        if (root == null || root.deleted) return err(30010, "帖子不存在或已被删除");
        if (db.has(root.userId, 4, q.uid())) return err(1, "对方已将你拉黑");
        if (q.b("isVote")) {
            if (root.votes.containsKey(q.uid())) return err(1, "你已经投过票了");
            int opt = q.i("selectedOption", 0);
            if (opt < 1 || opt > root.options.size()) return err(1, "请选择投票选项");
            root.votes.put(q.uid(), opt);
        }
        String content = q.s("content").equals("null") ? "" : q.s("content");
        String pics = q.s("picUrl").equals("null") ? "" : q.s("picUrl");
        if (!pics.contains("[img]")) {
            for (String pic : pics.split(",")) if (!pic.trim().isEmpty()) content += "[img]" + pic.trim() + "[/img]";
        } else {
            content += pics;
        }
        if (Store.text(content).isEmpty() && Store.pics(content).isEmpty() && !q.b("isVote")) return err(1, "回复内容不能为空");
        long parent = q.l("parentId", root.id);
        Store.Post p = db.addPost(root.groupId, q.uid(), root.id, db.posts.containsKey(parent) ? parent : root.id, "", content, System.currentTimeMillis());
        Store.Post to = db.posts.get(p.parentId);
        if (to != null && to.userId != q.uid()) db.message(q.uid(), to.userId, 1, p.id, Store.text(content));
        q.user.coins += 1;
        // the page (of the post screen's ten replies) that now ends with the reply: among all replies, and among the author's own
        int all = db.replies(root.id).size(), main = 0;
        for (Store.Post r : db.replies(root.id)) if (r.userId == root.userId) main++;
        return data(data(data(data(ok(), "postId", p.id), "addCoins", 1), "newPageAll", (all + 9) / 10), "newPageMain", Math.max(1, (main + 9) / 10));
    }

    private JsonObject like(Req q, long postId, boolean on) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(postId);
        if (p == null || p.deleted) return err(30010, "帖子不存在或已被删除");
        if (on && !p.likes.add(q.uid()) && p.rootId != 0) return err(1, "已经赞过了");
        if (!on) p.likes.remove(q.uid());
        if (on && p.userId != q.uid()) db.liked(p, q.uid());
        return data(data(ok(), "thumbsUpCount", p.likes.size()), "thumbsUpCountForRoot", p.likes.size());
    }

    private JsonObject flowerStatus(Req q) {
        Store.Post p = db.posts.get(q.l("postId", 0));
        if (p == null) return err(30010, "帖子不存在或已被删除");
        return data(data(ok(), "hasSendFlower", p.flowers.contains(q.uid())), "rewardFlowerCount", p.flowers.size());
    }

    private JsonObject sendFlower(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(q.l("postId", 0));
        if (p == null) return err(30010, "帖子不存在或已被删除");
        if (p.userId == q.uid()) return err(1, "不能给自己送花");
        if (!p.flowers.add(q.uid())) return err(1, "已经送过花了");
        return data(ok(), "rewardFlowerCount", p.flowers.size());
    }

    private JsonObject pin(Req q, boolean on) {
        if (!q.loggedIn()) return needLogin();
        Store.Post root = db.posts.get(q.l("mainPostId", 0));
        Store.Post reply = db.posts.get(q.l("replyPostId", 0));
        if (root == null || reply == null || reply.rootId != root.id) return err(30010, "帖子不存在或已被删除");
        if (root.userId != q.uid()) return err(1, "只有楼主可以置顶回复");
        if (on) root.pinned.add(reply.id);
        else root.pinned.remove(reply.id);
        return ok();
    }

    private JsonObject deletePost(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(q.l("postId", 0));
        if (p == null || p.deleted) return err(30010, "帖子不存在或已被删除");
        Store.Group g = db.groups.get(p.groupId);
        if (p.userId != q.uid() && (g == null || g.ownerId != q.uid())) return err(1, "没有权限");
        p.deleted = true;
        return ok();
    }

    /** type 1/-1 essence on/off, 2/-2 stick on/off: the group owner's applies at once, another's waits. */
    private JsonObject essenceOrStick(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(q.l("postId", 0));
        if (p == null || p.deleted) return err(30010, "帖子不存在或已被删除");
        Store.Group g = db.groups.get(p.groupId);
        int type = q.i("type", 0);
        if (g != null && g.ownerId == q.uid()) {
            if (Math.abs(type) == 1) p.essence = type > 0;
            else p.stick = type > 0;
        }
        return ok();
    }

    private JsonObject movePost(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(q.l("postId", 0));
        Store.Group g = db.groups.get(q.l("groupId", 0));
        if (p == null || g == null) return err(4004, "帖子或圈子不存在");
        if (g.ownerId != q.uid()) return err(1, "没有权限");
        p.groupId = g.id;
        for (Store.Post r : db.replies(p.id)) r.groupId = g.id;
        return ok();
    }

    private JsonObject likers(Req q) {
        Store.Post p = db.posts.get(q.l("postId", q.l("rootId", 0)));
        JsonArray rows = new JsonArray();
        long next = -1;
        if (p != null) {
            List<Long> ids = new ArrayList<>(p.likes);
            JsonObject tmp = new JsonObject();
            for (Long id : page(ids, q, "pageRecord", "pageSize", 20, tmp)) {
                rows.add(obj("id", id, "user", user(db.users.get(id)), "anonymous", false, "content", "赞了你的帖子", "rewardTime", ""));
            }
            next = Long.parseLong(tmp.get("nextPageRecord").getAsString());
        }
        return obj("errCode", 0, "status", 0, "nextPageRecord", next, "msgList", rows);
    }

    // ------------------------------------------------------------------ favourites

    /** One page ("pageRecord", "pageSize") of folders as favoriteFolderList. */
    private JsonObject folderList(List<Store.Folder> list, Req q) {
        JsonObject out = ok();
        JsonArray a = new JsonArray();
        for (Store.Folder f : page(list, q, "pageRecord", "pageSize", 20, out)) a.add(folder(f));
        return put(out, "favoriteFolderList", a);
    }

    private JsonObject folders(Req q, long owner) {
        if (!q.loggedIn()) return needLogin();
        return put(folderList(db.foldersOf(owner), q), "attentionConfigMsg", obj("attentionStatus", 0, "message", ""));
    }

    private JsonObject followedFolders(Req q) {
        long who = q.l("personalUserId", q.uid());
        List<Store.Folder> list = new ArrayList<>();
        for (Store.Folder f : db.foldersOf(who)) if (!f.privacy || who == q.uid()) list.add(f);
        for (Long id : db.objects(who, 5)) if (db.folders.containsKey(id)) list.add(db.folders.get(id));
        return folderList(list, q);
    }

    private JsonObject postFolders(Req q) {
        long postId = q.l("postId", 0);
        List<Store.Folder> list = new ArrayList<>();
        for (Store.Folder f : db.folders.values()) if (f.posts.contains(postId) && !f.privacy) list.add(f);
        return folderList(list, q);
    }

    private JsonObject createFolder(Req q) {
        if (!q.loggedIn()) return needLogin();
        String name = q.s("favoriteFolderName").trim();
        if (name.isEmpty()) return err(1, "收藏夹名称不能为空");
        for (Store.Folder f : db.foldersOf(q.uid())) if (f.name.equals(name)) return err(1, "收藏夹已存在");
        Store.Folder f = newFolder(q.uid(), name, q.b("privacy"));
        return data(put(ok(), "favoriteFolderId", f.id), "favoriteFolderId", f.id);
    }

    private Store.Folder myFolder(Req q) {
        Store.Folder f = db.folders.get(q.l("favoriteFolderId", 0));
        return f != null && f.ownerId == q.uid() ? f : null;
    }

    private JsonObject modifyFolder(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Folder f = myFolder(q);
        if (f == null) return err(80001, "收藏夹已删除");
        if (!q.s("favoriteFolderName").trim().isEmpty()) f.name = q.s("favoriteFolderName").trim();
        f.privacy = q.b("privacy");
        return ok();
    }

    private JsonObject removeFolder(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Folder f = myFolder(q);
        if (f == null) return err(80001, "收藏夹已删除");
        db.folders.remove(f.id);
        return ok();
    }

    private JsonObject folderDetail(Req q) {
        Store.Folder f = db.folders.get(q.l("favoriteFolderId", 0));
        if (f == null) return err(80001, "收藏夹已删除");
        if (f.privacy && f.ownerId != q.uid()) return err(1, "该收藏夹未公开");
        List<Long> ids = new ArrayList<>(f.posts);
        if ("false".equals(q.s("sortDesc"))) Collections.reverse(ids);
        JsonObject out = folder(f);
        put(out, "errCode", 0);
        put(out, "errcode", 0);
        JsonArray list = new JsonArray();
        for (Long id : page(ids, q, "pageRecord", "pageSize", 20, out)) {
            Store.Post p = db.posts.get(id);
            if (p == null) continue;
            Store.User u = db.users.get(p.userId);
            list.add(obj("postId", p.id, "text", Store.plain(p.content), "reply", db.replies(p.id).size(),
                    "isVote", p.options.isEmpty() ? 0 : 1, "totalVote", p.votes.size(), "pictureList", imgs(p.content),
                    "user", obj("id", p.userId, "nickName", u == null ? "" : u.nickName, "headUrl", u == null ? "" : abs(u.headUrl)),
                    "rewardFlowerCount", p.flowers.size(), "favoriteCount", favCount(p.id), "favoriteTimeInfo", when(p.time)));
        }
        Store.User owner = db.users.get(f.ownerId);
        put(out, "postList", list);
        put(out, "personalUser", obj("id", f.ownerId, "userId", f.ownerId, "nickName", owner == null ? "" : owner.nickName, "headUrl", owner == null ? "" : abs(owner.headUrl)));
        put(out, "isAttention", db.has(q.uid(), 5, f.id) ? 1 : 0);
        return put(out, "accusedReasonList", reasons());
    }

    private JsonObject favouritePosts(Req q) {
        if (!q.loggedIn()) return needLogin();
        List<Long> ids = new ArrayList<>();
        for (Store.Folder f : db.foldersOf(q.uid())) for (Long id : f.posts) if (!ids.contains(id)) ids.add(id);
        JsonObject out = ok();
        JsonArray list = new JsonArray();
        for (Long id : page(ids, q, "pageRecord", "pageSize", 20, out)) {
            Store.Post p = db.posts.get(id);
            if (p != null && !p.deleted) list.add(post(p, q));
        }
        return put(out, "list", list);
    }

    // ------------------------------------------------------------------ messages

    private List<Store.Msg> inbox(Req q, int type) {
        List<Store.Msg> out = new ArrayList<>();
        for (Store.Msg m : db.msgs) {
            boolean of = m.type == type || (type == 1 && m.type == 3); // likes show among the replies
            if (m.toId == q.uid() && of && !db.has(q.uid(), 4, m.fromId)) out.add(m);
        }
        return out;
    }

    private JsonObject myMessages(Req q) {
        if (!q.loggedIn()) return needLogin();
        JsonObject out = ok();
        JsonArray rows = new JsonArray();
        JsonObject pager = new JsonObject();
        for (Store.Msg m : page(inbox(q, 1), q, "pageRecord", "page_size", 10, pager)) rows.add(replyMsg(m));
        put(out, "messages", obj("count", inbox(q, 1).size(), "sysCount", inbox(q, 2).size(),
                "nextPageRecord", pager.get("nextPageRecord").getAsString(), "rows", rows));
        return put(out, "reasonList", reasons());
    }

    private JsonObject replyMsg(Store.Msg m) {
        Store.Post p = db.posts.get(m.postId);
        Store.User from = p != null && anonymous(p) ? null : db.users.get(m.fromId); // an anonymous group's messages name no one
        String href = from == null ? "" : "jcnhers://user_activity/userId=" + m.fromId;
        m.read = true;
        Store.Post root = p == null ? null : p.rootId == 0 ? p : db.posts.get(p.rootId);
        JsonObject my = obj("nickName", from == null ? "" : from.nickName, "headUrl", from == null ? "" : abs(from.headUrl),
                "userId", from == null ? "" : String.valueOf(m.fromId), "messageType", 0, "msgMainContent", root == null ? "" : root.title,
                "msgMainPostId", root == null ? 0 : root.id, "msgPostId", m.postId, "msgPostContent", m.content,
                "msgGroupTitle", p == null ? "" : groupName(p.groupId), "msgGroupId", p == null ? 0 : p.groupId,
                "parentId", p == null ? 0 : p.parentId, "contentWithoutPics", m.content, "isReply", true,
                "hasReply", false, "postStatus", p != null && p.deleted ? 1 : 0);
        return merge(my, obj("id", m.id, "msgId", String.valueOf(m.id), "content", m.content,
                "title", obj("title", from == null ? "" : from.nickName, "titleHref", href),
                "icon", obj("iconUrl", from == null ? "" : abs(from.headUrl), "iconHref", href),
                "user", user(from), "rewardTime", when(m.time), "dealTimeInfo", when(m.time),
                "groupTitle", p == null ? "" : groupName(p.groupId), "detailButton", 1, "replyButton", m.type == 1 ? answered(m) ? 2 : 1 : 0, "accuseButton", 1,
                "subHrefType", m.type == 3 ? 1 : 2, "contentDetail", m.content, // 1: the users behind it, 2: the reply itself
                "post", p == null ? null : obj("id", p.id, "rootId", p.rootId == 0 ? p.id : p.rootId, "parentId", p.parentId,
                        "classType", 0, "posterId", p.userId, "groupId", p.groupId)));
    }

    /** Whether the message's receiver has answered it: a post of theirs under the message's post (MsgListAdapter's 已回复). */
    private boolean answered(Store.Msg m) {
        for (Store.Post p : db.posts.values()) if (p.parentId == m.postId && p.userId == m.toId && !p.deleted) return true;
        return false;
    }

    /** The likes gathered in one row (a group, itemType 1) that opens their own list (subMsgListType 3) in MsgListActivity. */
    private JsonObject likesRow(List<Store.Msg> likes) {
        Store.Msg m = likes.get(0);
        Store.User from = db.users.get(m.fromId);
        return obj("id", m.id, "msgId", "likes", "itemType", 1, "subHrefType", 3, "subMsgListType", 3, "newMsgCount", unread(likes),
                "title", obj("title", "收到的赞"), "icon", obj("iconUrl", from == null ? "" : abs(from.headUrl)), "content", m.content, "rewardTime", when(m.time));
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
        return into;
    }

    private JsonObject replyMessages(Req q) {
        if (!q.loggedIn()) return needLogin();
        JsonObject out = ok();
        JsonArray rows = new JsonArray();
        int type = q.i("type", 0); // 5: the system tab, 3: the likes (MsgListActivity), else the replies
        List<Store.Msg> list = inbox(q, type == 5 ? 2 : type == 3 ? 3 : 1), likes = inbox(q, 3);
        if (type == 5) list.addAll(inbox(q, 0));
        if (type != 5 && type != 3 && list.removeAll(likes) && q.s("pageRecord").isEmpty()) rows.add(likesRow(likes));
        for (Store.Msg m : page(list, q, "pageRecord", "pageSize", 10, out)) rows.add(replyMsg(m));
        put(out, "newSysmsgCount", unread(inbox(q, 2)));
        put(out, "newMymsgCount", unread(inbox(q, 1)));
        put(out, "messages", rows);
        return put(out, "reasonList", reasons());
    }

    /** The pull service's poll: the acting user's unread messages as one cueWay 7 count (the message tab's number). */
    private JsonObject pull(Req q) {
        int n = 0;
        for (Store.Msg m : db.msgs) if (m.toId == q.uid() && !m.read && !db.has(q.uid(), 4, m.fromId)) n++;
        JsonArray info = new JsonArray();
        if (q.loggedIn() && n > 0) info.add(obj("cueWay", 7, "sysType", 0, "showScope", 31, "showCondition",
                obj("condition", ">", "conditonValue", n, "isLocalCache", 0, "initCompare", 1)));
        return put(ok(), "broadcastInfo", info);
    }

    private static int unread(List<Store.Msg> list) {
        int n = 0;
        for (Store.Msg m : list) if (!m.read) n++;
        return n;
    }

    private JsonObject sysMessage(Store.Msg m, Req q) {
        long other = m.fromId == q.uid() ? m.toId : m.fromId;
        Store.User from = db.users.get(m.fromId);
        if (m.toId == q.uid()) m.read = true;
        return obj("id", m.id, "content", m.content, "typeName", m.type == 0 ? "私信" : "通知", "groupName", "",
                "dealTimeInfo", when(m.time), "titles", from == null ? "" : from.nickName,
                "typeClass", m.type != 1 && other != 0 ? 11 : m.type, // 11: a thread with a user, answered by letters
                "user", user(from), "user_id", String.valueOf(other), "main_post_id", String.valueOf(m.id),
                "replay_post_id", String.valueOf(m.id), "group", obj("id", 0, "title", ""),
                "contentWithoutPics", m.content, "hasRefMainPost", false);
    }

    private JsonObject sysMessages(Req q) {
        if (!q.loggedIn()) return needLogin();
        List<Store.Msg> list = inbox(q, 2);
        list.addAll(inbox(q, 0));
        JsonObject out = ok();
        JsonArray rows = new JsonArray();
        for (Store.Msg m : pageNo(list, q, out)) rows.add(sysMessage(m, q));
        put(out, "rows", rows);
        return put(out, "sysCount", list.size());
    }

    /** One page of ten messages by the request's page_no (from 1). */
    private static List<Store.Msg> pageNo(List<Store.Msg> all, Req q, JsonObject out) {
        Req pq = new Req();
        pq.p.put("pageRecord", String.valueOf((Math.max(1, q.i("page_no", 1)) - 1) * 10));
        return page(all, pq, "pageRecord", "page_size", 10, out);
    }

    private Store.Msg msg(long id) {
        for (Store.Msg m : db.msgs) if (m.id == id) return m;
        return null;
    }

    /** The letters between the caller and the other side of message "id", oldest first. */
    private JsonObject letters(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Msg x = msg(q.l("id", 0));
        if (x == null || (x.toId != q.uid() && x.fromId != q.uid())) return err(4004, "消息不存在");
        long other = x.fromId == q.uid() ? x.toId : x.fromId;
        List<Store.Msg> talk = new ArrayList<>();
        for (Store.Msg m : db.msgs) {
            if (m.type != 1 && m.type != 3 && ((m.fromId == q.uid() && m.toId == other) || (m.fromId == other && m.toId == q.uid()))) talk.add(0, m);
        }
        JsonObject info = new JsonObject();
        JsonArray rows = new JsonArray();
        for (Store.Msg m : pageNo(talk, q, info)) rows.add(sysMessage(m, q));
        put(info, "rows", rows);
        put(info, "sysCount", talk.size());
        return put(ok(), "listInfo", info);
    }

    /** A reply sent from a letter thread: rootId names a message, not a post. */
    private JsonObject letterReply(Req q, Store.Msg x) {
        String content = q.s("content").trim() + (q.s("").equals("null") ? "" : q.s(""));
        if (content.isEmpty()) return err(1, "回复内容不能为空");
        long other = x.fromId == q.uid() ? x.toId : x.fromId;
        if (other == 0 || !db.users.containsKey(other)) return err(1, "系统消息不能回复");
        if (db.has(other, 4, q.uid())) return err(1, "对方已将你拉黑");
        db.message(q.uid(), other, 0, 0, content);
        return ok();
    }

    private JsonObject deleteMsg(Req q, String key) {
        if (!q.loggedIn()) return needLogin();
        long id = q.l(key, q.l("id", 0));
        boolean removed = db.msgs.removeIf(m -> m.id == id && (m.toId == q.uid() || m.fromId == q.uid()));
        return removed ? ok() : err(1, "消息不存在");
    }

    // ------------------------------------------------------------------ settings, uploads, stats

    /** The user's switches: a stored value or its default. */
    private int config(Req q, String name, int def) {
        return config(q.uid(), name, def);
    }

    private int config(long userId, String name, int def) {
        String v = db.settingsOf(userId).get(name);
        return v == null ? def : "1".equals(v) ? 1 : 0;
    }

    /** The switch names that changeUserConfig gets, and the fields that getUserConfig / getUserPushConfig answer with. */
    private static final Map<String, String> CONFIG_NAMES = Map.of("p_news_status", "personalNewsStatus",
            "p_attention_status", "personalAttentionStatus", "recommend_ad_status", "recommendAdStatus",
            "recommend_content_status", "recommendContentStatus", "push_notdisturb", "pushNotDisturb",
            "push_hasvibration", "pushHasVibration", "push_hassong", "pushHasSong", "push_reply", "pushReply");

    private JsonObject getConfig(Req q) {
        if (q.user == null) return needLogin();
        JsonObject out = ok();
        for (String k : new String[]{"personalNewsStatus", "personalAttentionStatus", "recommendAdStatus",
                "recommendContentStatus", "showWaterMark"}) {
            out.addProperty(k, config(q, k, 1));
        }
        return out;
    }

    private static final String[] PUSH_DETAILS = {"回复提醒", "关注提醒", "系统通知"};

    private JsonObject pushConfig(Req q) {
        if (q.user == null) return needLogin();
        JsonObject out = ok();
        out.addProperty("userId", q.uid());
        out.addProperty("pushNotDisturb", config(q, "pushNotDisturb", 0));
        for (String k : new String[]{"pushHasVibration", "pushHasSong", "pushReply"}) out.addProperty(k, config(q, k, 1));
        JsonArray details = new JsonArray();
        for (int i = 0; i < PUSH_DETAILS.length; i++) details.add(funcSetting(q, i + 1, PUSH_DETAILS[i]));
        return put(out, "pushDetailConfigs", details);
    }

    private JsonObject funcSetting(Req q, long id, String title) {
        return obj("id", id, "title", title, "type", 0, "value", config(q, "detail:" + id, 1), "defaultVal", 1, "picUrl", "");
    }

    /** Each plugin has one switch; its id is fixed the first time the plugin is asked for. */
    private JsonObject pluginConfig(Req q) {
        if (q.user == null) return needLogin();
        String code = q.s("pluginCode");
        if (code.isEmpty()) return err(1, "插件不存在");
        Map<String, String> ids = db.settingsOf(0);
        String id = ids.computeIfAbsent("plugin:" + code, k -> String.valueOf(db.nextId()));
        JsonArray configs = new JsonArray();
        configs.add(funcSetting(q, Long.parseLong(id), "接收" + code + "通知"));
        return put(ok(), "configs", configs);
    }

    private JsonObject setConfig(Req q, String name, String value) {
        if (q.user == null) return needLogin();
        if (name.isEmpty() || name.endsWith(":") || !(value.equals("0") || value.equals("1"))) return err(1, "设置项无效");
        db.settingsOf(q.uid()).put(name, value);
        return ok();
    }

    private JsonObject upload(Req q) {
        if (q.file == null || q.file.length == 0) return err(1, "没有上传文件");
        String name = "up" + db.nextId();
        db.files.put(name, q.file);
        JsonArray list = new JsonArray();
        list.add(base + "/pic/" + name);
        JsonObject out = data(data(ok(), "picList", list), "voices", list);
        return data(out, "url", base + "/pic/" + name);
    }

    /** Upload slots: each key's finalUrl takes the file by POST/PUT and serves it afterwards. */
    private JsonObject uploadInfo(Req q) {
        String type = q.s("mimeType").isEmpty() ? "other" : q.s("mimeType");
        String[] suffixes = q.s("suffixes").split(",", -1);
        String[] keys = q.s("keys").isEmpty() ? null : q.s("keys").split(",");
        JsonArray items = new JsonArray();
        for (int i = 0; i < suffixes.length; i++) {
            String key = keys != null && i < keys.length ? keys[i] : type + db.nextId() + (suffixes[i].isEmpty() ? "" : "." + suffixes[i]);
            items.add(obj("key", key, "token", base + "/pic/" + key, "finalUrl", base + "/pic/" + key));
        }
        return put(put(put(ok(), "preId", String.valueOf(db.nextId())), "mimeType", type), "items", items);
    }

    /** A competition entry (a post of a game group): the asked one if this session has not shown it, else the group's next unseen one; end when none is left. */
    private JsonObject gameEntry(Req q) {
        String session = q.s("sessionString").isEmpty() || q.s("sessionString").equals("null") ? "g" + db.nextId() : q.s("sessionString");
        java.util.Set<Long> seen = db.gameSessions.computeIfAbsent(session, k -> new java.util.HashSet<>());
        Store.Post p = db.posts.get(q.l("gameEntryId", 0));
        if (p == null || p.deleted || p.rootId != 0) return put(ok(), "end", true);
        if (seen.contains(p.id)) {
            long groupId = p.groupId;
            p = null;
            for (Store.Post o : postsOfGroup(groupId)) if (!seen.contains(o.id) && o.id != db.groups.get(groupId).rulePostId) { p = o; break; }
            if (p == null) return put(put(ok(), "end", true), "sessionString", session);
        }
        seen.add(p.id);
        Store.Group g = db.groups.get(p.groupId);
        JsonObject entry = gameEntryOf(p);
        String mine = p.likes.contains(q.uid()) ? "like" : p.dislikes.contains(q.uid()) ? "dislike" : "";
        return put(put(put(put(ok(), "gameEntry", entry), "gameGroup", obj("id", p.groupId, "title", g == null ? "" : g.title,
                "gameRule", g == null ? "" : g.gameRule, "gameRulePostId", g == null ? 0 : g.rulePostId)), "sessionString", session), "selectLikeType", mine);
    }

    /** A competition entry (CompetEntity): its first video, else its first picture. */
    private JsonObject gameEntryOf(Store.Post p) {
        List<String> pics = Store.pics(p.content);
        JsonArray videos = media(new JsonObject(), p.content).getAsJsonArray("videos");
        String pic = pics.isEmpty() ? "" : abs(pics.get(0)); // the list shows the cropped picture (picUrlCrop), the entry screen the picture
        JsonObject entry = obj("id", p.id, "entryType", videos.isEmpty() ? "pic" : "video", "user", user(db.users.get(p.userId)),
                "picUrl", obj("pic_url", pic), "picUrlCrop", pic, "likeNum", p.likes.size(), "dislikeNum", p.dislikes.size());
        if (videos.isEmpty()) return entry;
        JsonObject video = videos.get(0).getAsJsonObject();
        return put(entry, "video", put(video, "thumbPicCrop", video.get("thumbPic")));
    }

    /** A vote on a competition entry: like or dislike counts once per user; skip only marks it seen. */
    private JsonObject gameLike(Req q) {
        Store.Post p = db.posts.get(q.l("gameEntryId", 0));
        if (p == null || p.deleted) return err(30010, "作品不存在或已被删除");
        db.gameSessions.computeIfAbsent(q.s("sessionString"), k -> new java.util.HashSet<>()).add(p.id);
        if (q.s("likeType").equals("skip")) return ok();
        if (!q.loggedIn()) return needLogin();
        if (p.likes.contains(q.uid()) || p.dislikes.contains(q.uid())) return err(1, "已经投过票了");
        (q.s("likeType").equals("like") ? p.likes : p.dislikes).add(q.uid());
        return ok();
    }

    private JsonObject whiteList(Req q) {
        String json = obj("linkWhiteOn", false, "domainLinkList", new JsonArray(), "fullPathLinkList", new JsonArray()).toString();
        return put(ok(), "whiteLinkInfo", appCipher("encrypt", json));
    }

    /** Energy grows with each reading/ad event the app reports and is paid out by collectEnergy. */
    private JsonObject generateEnergy(Req q) {
        if (!q.loggedIn()) return needLogin();
        Map<String, String> s = db.settingsOf(q.uid());
        s.put("energy", String.valueOf(Integer.parseInt(s.getOrDefault("energy", "0")) + 1));
        return ok();
    }

    private JsonObject collectEnergy(Req q) {
        if (!q.loggedIn()) return needLogin();
        int n = Integer.parseInt(db.settingsOf(q.uid()).getOrDefault("energy", "0"));
        if (n == 0) return err(1, "还没有可以收取的能量");
        db.settingsOf(q.uid()).put("energy", "0");
        q.user.coins += n;
        return put(put(ok(), "energyNum", n), "link", "");
    }

    private JsonObject plugin(JsonObject p, long userId) {
        String code = p.get("code").getAsString();
        return obj("code", code, "title", p.get("title").getAsString(), "description", p.get("description").getAsString(),
                "tips", p.get("description").getAsString(), "iconUrl", abs("/pic/" + code + ".png"), "bigPicUrl", "", "url", base + "/html/plugin/" + code,
                "openType", "Webview", "addedToMine", "1".equals(db.settingsOf(userId).get("plugin-mine:" + code)),
                "classify", p.get("classify").getAsInt(), "redTips", 0);
    }

    private JsonArray myPlugins(long userId) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.plugins) {
            JsonObject p = plugin(e.getAsJsonObject(), userId);
            if (p.get("addedToMine").getAsBoolean()) a.add(p);
        }
        return a;
    }

    private JsonObject toolbox(Req q) {
        int cls = q.i("pluginClassify", 0);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : db.plugins) {
            JsonObject p = plugin(e.getAsJsonObject(), q.uid());
            if (cls <= 0 || p.get("classify").getAsInt() == cls) all.add(p);
        }
        JsonObject out = ok();
        JsonArray a = new JsonArray();
        for (JsonObject p : page(all, q, "pageRecord", "pageSize", 20, out)) a.add(p);
        put(out, "plugInLinks", a);
        return put(out, "pluginClassifys", db.pluginClassifys);
    }

    private JsonObject personalPlugins(Req q) {
        long who = q.l("personId", q.uid());
        if (!db.users.containsKey(who)) return err(4004, "用户不存在");
        return put(put(ok(), "attentionPluginList", myPlugins(who)), "attentionConfigMsg", obj("attentionStatus", 0, "message", ""));
    }

    private JsonObject pluginByCode(String code) {
        for (JsonElement e : db.plugins) if (e.getAsJsonObject().get("code").getAsString().equals(code)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject pluginDetail(Req q) {
        JsonObject p = pluginByCode(q.s("code"));
        return p == null ? err(4004, "插件不存在") : merge(ok(), plugin(p, q.uid()));
    }

    private JsonObject mine(Req q, boolean add) {
        if (!q.loggedIn()) return needLogin();
        if (pluginByCode(q.s("pluginCode")) == null) return err(4004, "插件不存在");
        if (add) db.settingsOf(q.uid()).put("plugin-mine:" + q.s("pluginCode"), "1");
        else db.settingsOf(q.uid()).remove("plugin-mine:" + q.s("pluginCode"));
        return ok();
    }

    private java.util.Set<String> selectedTags(long userId) {
        String v = db.settingsOf(userId).getOrDefault("tags", "");
        return new java.util.HashSet<>(java.util.Arrays.asList(v.split(",")));
    }

    private JsonObject tagPage(Req q) {
        return put(put(ok(), "title", "选择你感兴趣的内容"), "selectLimit", 5);
    }

    private JsonArray tagList(Req q) {
        JsonArray a = new JsonArray();
        java.util.Set<String> mine = selectedTags(q.uid());
        for (JsonElement e : db.tags) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("selected", mine.contains(t.get("id").getAsString()) ? 1 : 0);
            a.add(t);
        }
        return a;
    }

    private JsonObject tagStates(Req q) {
        JsonArray states = new JsonArray();
        java.util.Set<String> mine = selectedTags(q.uid());
        for (JsonElement e : db.tagStates) {
            JsonObject st = e.getAsJsonObject().deepCopy();
            st.addProperty("selected", mine.contains(st.get("id").getAsString()) ? 1 : 0);
            JsonArray classifys = new JsonArray();
            classifys.add(obj("name", "兴趣", "userTagList", tagList(q)));
            st.add("userTagClassifys", classifys);
            states.add(st);
        }
        return put(tagPage(q), "tags", states);
    }

    /** tagIds: "11,12" or "11_pressTime,1_pressTime" (the new form ends with the chosen state). */
    private JsonObject recordTags(Req q) {
        if (q.user == null) return needLogin();
        List<String> ids = new ArrayList<>();
        for (String t : q.s("tagIds").split(",")) if (!t.trim().isEmpty()) ids.add(t.trim().split("_")[0]);
        if (ids.size() > 6) return err(1, "最多选择5个标签");
        db.settingsOf(q.uid()).put("tags", String.join(",", ids));
        return ok();
    }

    /** A report of a post or reply: its reporter sees it as reported (status -4) from then on. */
    private JsonObject accuse(Req q) {
        if (!q.loggedIn()) return needLogin();
        Store.Post p = db.posts.get(q.l("postId", 0));
        if (p == null || p.deleted) return err(30010, "帖子不存在或已被删除");
        if (db.has(q.uid(), 9, p.id)) return err(1, "不能重复举报");
        db.set(q.uid(), 9, p.id, true);
        return stat(q, "accuse");
    }

    private JsonObject stat(Req q, String name) {
        db.stats.merge(name, 1, Integer::sum);
        return ok();
    }

    private JsonObject feedback(Req q) {
        if (q.s("content").trim().isEmpty()) return err(1, "请输入反馈内容");
        db.message(q.uid(), 0, 2, 0, q.s("content").trim());
        return put(ok(), "result", true);
    }
}
