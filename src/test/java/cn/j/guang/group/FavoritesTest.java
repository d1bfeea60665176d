/*
 * Creates a favourite folder through CreateFolderActivity: an empty name is refused with the 输入有误
 * toast and nothing reaches the server, then the filled-in name shows in the user's folder list.
 */
package cn.j.guang.group;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.R;
import cn.j.guang.ui.activity.favorite.CreateFolderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends GroupTestSupport {

    @Test
    public void aCreatedFolderIsListedAndAnEmptyNameIsRefused() {
        signIn(101, "小雨");
        CreateFolderActivity a = launch(CreateFolderActivity.class, new Intent());
        // The name field is still empty at this tap.
        tap(a.findViewById(R.id.common_title_right_layout_text));
        idle();
        assertEquals("输入有误", ShadowToast.getTextOfLatestToast());
        // The refused name never reached the server.
        assertTrue(!held("myFavoriteFolderList", 101, "穿搭灵感"));

        ((EditText) a.findViewById(R.id.edt_folder_name)).setText("穿搭灵感");
        // The same title-bar button sends the name now set in the field.
        tap(a.findViewById(R.id.common_title_right_layout_text));
        assertTrue(waitFor(() -> held("myFavoriteFolderList", 101, "穿搭灵感"), 15000));
    }
}
