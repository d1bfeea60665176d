package cn.j.guang.group;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.R;
import cn.j.guang.ui.activity.post.PostDetailActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScratchA3bTest extends GroupTestSupport {
    @Test
    public void debug() throws Exception {
        signIn(103, "林林");
        PostDetailActivity a = launch(PostDetailActivity.class, new Intent().putExtra("id", FIRST_POST));
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("好看！求链接"), 10000);
        ((EditText) a.findViewById(R.id.post_detail_reply_et)).setText("我也想要同款");
        a.findViewById(R.id.send_button_activity_group_detail).performClick();
        waitFor(() -> false, 4000);
        for (android.widget.Toast t : ShadowToast.shownToasts()) System.out.println("TOAST " + (t.getView() == null ? ShadowToast.getTextOfLatestToast() : texts(t.getView())));
        String d = api("postDetail?id=" + FIRST_POST, 103);
        System.out.println("SRV " + d.substring(d.indexOf("replyPage"), Math.min(d.length(), d.indexOf("replyPage") + 900)));
    }
}
