/*
 * Tests the tag screens against the test server: the change-tags screen saves only after five tags
 * are picked, and the onboarding pair saves a state and then its tags. Choices go through the UI,
 * and selected() counts the chosen tags in the server's allUserTags reply. The change-tags test
 * launches the screen a second time to check that it loads the saved choice back.
 */
package cn.j.guang.mine;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.setting.NewStateOptionsActivity;
import cn.j.guang.ui.activity.mine.setting.NewTagOptionsActivity;
import cn.j.guang.ui.activity.mine.setting.TagOptionsActivity;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.j.hers.business.model.user.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking the profile's state and interest tags; the choice is held by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest extends AppTestBase {
    /**
     * Five tags, the number the screen asks for before it will save.
     */
    private static final String[] TAGS = {"穿搭", "美妆", "Cosplay", "美食", "旅行"};

    @After
    public void logOut() {
        Account.logout();
    }

    private static int selected() throws Exception {
        // Counts matches by splitting: two matches inside the text give three pieces, so 3 - 1 =
        // 2.
        return PhoneTest.api("allUserTags").split("\"selected\":1").length - 1;
    }

    @Test
    public void changedTagsAreSavedOnlyOnceEnoughArePickedAndShowOnTheNextVisit() throws Exception {
        PhoneTest.newUser();
        Bundle b = new Bundle();
        // With this flag the screen works in change-tags mode.
        b.putBoolean("tbchangetag", true); // as the home feed's "change tags" bar opens it
        TagOptionsActivity t = launch(TagOptionsActivity.class, new Intent().putExtra("tb", b));
        assertTrue(waitFor(() -> findByText(t.getWindow().getDecorView(), "旅行") != null, 5000));
        tap(t.findViewById(R.id.tag_optoins_bottom_layout));
        // With nothing picked, tapping the bottom bar only shows how many tags are still needed.
        assertTrue(PhoneTest.toast("还需选择5个标签"));
        for (String tag : TAGS) {
            tap(findByText(t.getWindow().getDecorView(), tag));
            // Each pick is allowed to settle before the next tag is looked up.
            idle();
        }
        // The bottom bar's label changes to 完成 once the fifth tag is picked.
        assertTrue(texts(t.getWindow().getDecorView()).contains("完成"));
        tap(t.findViewById(R.id.tag_optoins_bottom_layout));
        assertTrue(waitFor(t::isFinishing, 5000));
        assertEquals(5, selected());

        TagOptionsActivity again = launch(TagOptionsActivity.class, new Intent().putExtra("tb", b));
        // The reopened screen loads its groups from the server, and five of them must already be
        // selected.
        assertTrue(waitFor(() -> again.getTagGroups().size() > 0, 5000));
        assertEquals(5, UserTag.getSelectedCount(again.getTagGroups()));
    }

    @Test
    public void aStateThenItsTagsAreSavedAndTheAppGoesOn() throws Exception {
        PhoneTest.newUser();
        NewStateOptionsActivity s = launch(NewStateOptionsActivity.class, null); // as the splash opens it
        // The list of states appears only after loading, so the test waits for one of its entries
        // before tapping.
        assertTrue(waitFor(() -> texts(s.getWindow().getDecorView()).contains("待业中"), 5000));
        tap(findByText(s.getWindow().getDecorView(), "学生"));
        // Picking a state moves straight on to the interest tags, with no confirm step.
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(NewTagOptionsActivity.class.getName(), next.getComponent().getClassName());

        NewTagOptionsActivity t = launch(NewTagOptionsActivity.class, next);
        assertTrue(texts(t.getWindow().getDecorView()).contains("兴趣"));
        for (String tag : TAGS) tap(findByText(t.getWindow().getDecorView(), tag));
        assertTrue(texts(t.getWindow().getDecorView()).contains("完成"));
        // Picking five tags alone does not close the screen; only the bottom bar's tap saves and
        // finishes.
        assertFalse(t.isFinishing());
        tap(t.findViewById(R.id.tag_optoins_bottom_layout));
        assertTrue(waitFor(t::isFinishing, 5000));
        // key_tag_set changes to 1 once the tags are saved, so that setup is not offered again.
        assertEquals(1, (int) PrefUtils.get("key_tag_set", 0));
        assertTrue(PhoneTest.api("allUserTagsV2").contains("\"name\":\"学生\",\"selected\":1"));
        assertEquals(5, selected());
    }
}
