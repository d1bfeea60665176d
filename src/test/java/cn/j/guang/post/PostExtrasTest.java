/*
 * Checks the editor's vote-option and link screens on their own. Each screen is launched directly
 * and read back through its result intent. The vote test edits one row, adds an empty one, and
 * expects the options back trimmed, without the empty row. The link test first fetches the link
 * whitelist and waits until it is cached. It then expects a bare word to be refused with inline
 * error text and a URL within text to be accepted and handed back as a link item.
 */
package cn.j.guang.post;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.AddPostLinkActivity;
import cn.j.guang.ui.activity.post.VoteOptsEditActivity;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;
import cn.j.hers.business.model.post.PostLinkItemEntity;
import cn.j.hers.business.presenter.post.WhiteLinkPresenter;
import cn.j.hers.business.presenter.post.view.WhiteLinkView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's side screens: vote options and links, each handing its result back. */
@RunWith(RobolectricTestRunner.class)
public class PostExtrasTest extends AppTestBase {

    @Test
    public void voteOptionsAreEditedAndHandedBack() {
        VoteOptsEditActivity a = launch(VoteOptsEditActivity.class,
                new Intent().putExtra("options", new ArrayList<>(Arrays.asList("红色"))));
        ((EditText) a.findViewById(R.id.vote_opts_layout).findViewWithTag(1)).setText("  蓝色 ");
        tap(findByText(top(a), "添加选项")); // a third, empty row is left out
        tap(a.findViewById(R.id.common_title_right_layout_text));
        // The screen finishes with RESULT_OK, and the options come back in order, with the spaces
        // trimmed.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList("红色", "蓝色"), shadowOf(a).getResultIntent().getSerializableExtra("options"));
    }

    @Test
    public void aBadLinkIsRefusedAndAGoodOneHandedBack() {
        // The cached whitelist is cleared, so the wait below only passes after a fresh fetch.
        PrefUtils.putPref("key_link_whitelist", "");
        new WhiteLinkPresenter(new WhiteLinkView() { // as the editor's link button fetches it
            public void showWhiteLinkError(int errCode, String errStr) {}
            public void showWhiteLink(WhiteLinkEntity e) {}
        }).requestWhiteLink();
        // The link screen is launched only after a whitelist has been cached.
        assertTrue(waitFor(() -> WhiteLinkPresenter.loadCachedWhiteLink() != null, 10000));
        AddPostLinkActivity a = launch(AddPostLinkActivity.class, null);
        LinearLayout row = a.findViewById(R.id.LinearLayout);
        ((EditText) row.findViewById(R.id.postlink_desc)).setText("我的相册");
        ((EditText) row.findViewById(R.id.postlink_url)).setText("abc");
        tap(a.findViewById(R.id.common_title_right_layout_text));
        // A refused link keeps the screen open and puts the invalid-link text into the row.
        assertFalse(a.isFinishing());
        assertTrue(texts(row).contains(a.getString(R.string.link_check_invalid)));
        ((EditText) row.findViewById(R.id.postlink_url)).setText("看这里 http://photo.example.com/a 吧");
        tap(a.findViewById(R.id.common_title_right_layout_text));
        assertTrue(a.isFinishing());
        ArrayList<?> links = (ArrayList<?>) shadowOf(a).getResultIntent().getSerializableExtra("data");
        // convert renders a link item as [link=url]description[/link].
        assertEquals("[link=http://photo.example.com/a]我的相册[/link]", ((PostLinkItemEntity) links.get(0)).convert());
    }
}
