/*
 * Shared helpers for the group tests. signIn writes a seeded user's account into UserSession and
 * the "Member-jcnuserid" preference. api and held make plain HTTP GETs to the server's /api/ path
 * as a chosen user, so tests can check stored state apart from the UI.
 */
package cn.j.guang.group;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.j.guang.AppTestBase;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.login.UserSession;

/** Signs a seeded user in as the app's login does, and reads the server stand-in. */
public abstract class GroupTestSupport extends AppTestBase {
    /** The first seeded post (in group 1, by user 101, with two replies). */
    public static final long FIRST_POST = 100001L;

    public static void signIn(long uid, String nick) {
        UserSession.saveAccount(String.valueOf(uid), "1", nick, "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", String.valueOf(uid));
    }

    /** Whether the server's answer to the call holds the text (false on an I/O error). */
    public static boolean held(String nameAndQuery, long asUser, String text) {
        try {
            return api(nameAndQuery, asUser).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /** What the server answers to an API call made as the given user. */
    public static String api(String nameAndQuery, long asUser) throws Exception {
        // jcnuserid is appended with & when the call already has a query and with ? otherwise, so
        // "postDetail?id=5" as user 101 becomes "/api/postDetail?id=5&jcnuserid=101".
        String sep = nameAndQuery.contains("?") ? "&" : "?";
        try (InputStream in = new URL(server.baseUrl() + "/api/" + nameAndQuery + sep + "jcnuserid=" + asUser).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
