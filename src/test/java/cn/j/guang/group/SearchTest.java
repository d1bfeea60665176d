/*
 * Posts to group 3 through the API as user 101 and requires errCode 0. It then searches a word of
 * the new title in SearchActivity and waits up to 15 seconds for the post's content to show, so
 * the search must reach posts created after the seeding.
 */
package cn.j.guang.group;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import cn.j.guang.R;
import cn.j.guang.ui.activity.common.SearchActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends GroupTestSupport {

    @Test
    public void aSearchFindsWhatWasPosted() throws Exception {
        assertTrue(api("addPost?groupId=3&title=" + URLEncoder.encode("海边野餐清单", "UTF-8")
                + "&content=" + URLEncoder.encode("带上三明治和西瓜", "UTF-8"), 101).contains("\"errCode\":0"));

        SearchActivity a = launch(SearchActivity.class, new Intent());
        EditText box = a.findViewById(R.id.search_groups_search_eidt);
        box.setText("野餐");
        // The query runs on the keyboard's search action, not on typing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        boolean found = waitFor(() -> texts(a.getWindow().getDecorView()).toString().contains("带上三明治和西瓜"), 15000);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), found);
    }
}
