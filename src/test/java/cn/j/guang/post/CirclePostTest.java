package cn.j.guang.post;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CirclePostTest extends AppTestBase {

    /** The first text box of the multi editor (text and image rows) that a group's post button opens. */
    static EditText editor(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editor(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    static String groupList(long groupId) {
        try (InputStream in = new URL(server.baseUrl() + "/api/newPostListV5?groupId=" + groupId).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aPostWrittenIntoACircleAppearsInItsList() {
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        CirclePostActivity a = launch(CirclePostActivity.class, new Intent() // as a group's post button opens it
                .putExtra("exs_group_id", "1").putExtra("exi_group_type", 0));
        editor(a.findViewById(R.id.circle_post_multi_content)).setText("今天的穿搭：米色毛衣配牛仔裤");
        tap(a.findViewById(R.id.common_title_right_layout_text));
        assertTrue(waitFor(() -> groupList(1).contains("今天的穿搭：米色毛衣配牛仔裤"), 15000));
    }
}
