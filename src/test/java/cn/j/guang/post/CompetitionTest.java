package cn.j.guang.post;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A competition: entries of a group shown one by one, voted on or skipped. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest extends AppTestBase {

    private static String get(String path) {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static long firstEntry(long groupId) {
        Matcher m = Pattern.compile("\"nonSticky\":\\[\\{\"id\":(\\d+)").matcher(get("/api/newPostListV5?groupId=" + groupId));
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    private static CompetitionPostDetialActivity open(long groupId) {
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        CompetitionPostDetialActivity a = launch(CompetitionPostDetialActivity.class,
                new Intent().putExtra("postId", firstEntry(groupId)));
        assertTrue(waitFor(() -> a.findViewById(R.id.layout_all).getVisibility() == View.VISIBLE, 10000));
        return a;
    }

    @Test
    public void aLikeIsCountedByTheServer() {
        long entry = firstEntry(1);
        CompetitionPostDetialActivity a = open(1);
        a.findViewById(R.id.likebtn).findViewById(R.id.iv).performClick();
        assertTrue(waitFor(() -> get("/api/gameEntryDetail?gameEntryId=" + entry).contains("\"likeNum\":1"), 10000));
    }

    @Test
    public void skippingPastTheLastEntryShowsAllSeen() {
        CompetitionPostDetialActivity a = open(2); // a group with one entry
        waitFor(() -> false, 1000); // the next entry is fetched ahead: there is none
        findByText(a.getWindow().getDecorView(), "跳过").performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadalllayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_all).getVisibility());
    }
}
