package cn.j.guang.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.R;
import cn.j.guang.ui.activity.group.GroupCtribtrRankActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out every row
public class GroupRankTest extends GroupTestSupport {

    @Test
    public void rankListsTheContributorsAndFollowsOne() {
        signIn(101, "小雨");
        Bundle b = new Bundle();
        b.putLong("groupId", 1); // as GroupHeadView starts it
        GroupCtribtrRankActivity a = launch(GroupCtribtrRankActivity.class, new Intent().putExtra("tb", b));
        assertTrue(waitFor(() -> findByText(top(a), "阿萌") != null, 15000));
        assertTrue(texts(top(a)).toString(), texts(top(a)).toString().matches(".*小雨, 贡献值 \\d+, [^,]+, 第\\d+名.*"));

        View row = findByText(top(a), "阿萌");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        TextView follow = row.findViewById(R.id.group_ctribtr_rank_btn_focus);
        boolean before = held("personalAttentionUser?personId=101", 101, "阿萌");
        assertEquals(before ? "已关注" : "关注", follow.getText().toString());
        tap(follow);
        assertTrue(waitFor(() -> held("personalAttentionUser?personId=101", 101, "阿萌") != before, 15000));
        assertTrue(waitFor(() -> follow.getText().toString().equals(before ? "关注" : "已关注"), 5000));
    }
}
