package cn.j.guang.group;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.R;
import cn.j.guang.ui.activity.group.PostListActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out the first rows of the list
public class PostListTest extends GroupTestSupport {

    @Test
    public void showsTheGroupsPosts() {
        open();
    }

    @Test
    public void joinReachesTheServer() {
        signIn(103, "林林");
        PostListActivity a = open();
        a.findViewById(R.id.attention_button).performClick();
        assertTrue(waitFor(() -> held("newPostListV5?little_group_id=1", 103, "\"attention\":1"), 15000));
    }

    private static PostListActivity open() {
        // as the groups tab opens a group
        Intent i = new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "1").putExtra("tigfg", 0)
                .putExtra("request_from", "recent_open");
        PostListActivity a = launch(PostListActivity.class, i);
        boolean shown = waitFor(() -> texts(a.getWindow().getDecorView()).toString().contains("上班族的一周穿搭"), 15000);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), shown);
        assertTrue(texts(a.getWindow().getDecorView()).toString().contains("浅色风衣配白鞋"));
        return a;
    }
}
