/*
 * Hosts a UserIdFragment under a back button and title, passing it the post id from the intent as
 * its user-id string.
 */
package cn.j.guang.ui.activity.favorite;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.fragment.mine.UserIdFragment;

public class PostReleFavorritesActivity extends BaseActivity {
    private long postId;

    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_postrelefav);
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostReleFavorritesActivity.this.finish();
            }
        });
        showTitle(getString(R.string.folder_more_title));
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // A missing msgPostId becomes -1, which reaches the fragment as the string "-1".
        postId = intent.getLongExtra("msgPostId", -1);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        UserIdFragment userIdFragment = new UserIdFragment();
        // request_from is inherited state, passed on as the fragment's title.
        userIdFragment.setTitle(request_from);
        userIdFragment.setUserId(String.valueOf(postId));
        addFragment(userIdFragment);
    }


    private void addFragment(BaseFragment fragment) {
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        transaction.add(R.id.simple_fragment, fragment);
        // Allowing state loss keeps the commit from throwing if the activity's state has already
        // been saved, at the cost that the fragment may not be restored.
        transaction.commitAllowingStateLoss();
    }
}
