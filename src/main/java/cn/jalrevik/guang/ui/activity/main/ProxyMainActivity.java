/*
 * Hosts one tab fragment in R.id.simple_fragment, chosen from the launch intent. A "scheme-intent"
 * SchemeInfoEntity with a host is checked first: a host containing "forum", "message" or "stream",
 * tested in that order, picks the groups, message or stream fragment and records the choice in the
 * static currentTab. Without such a host, a "tb" bundle whose path matches "message" picks the
 * message fragment. Each fragment gets request_from as its title and sessionData as its subtitle.
 */
package cn.jalrevik.guang.ui.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.main.fragment.GroupsTabFragment;
import cn.j.guang.ui.activity.main.fragment.MessageTabFragment;
import cn.j.guang.ui.activity.main.fragment.StreamFragment;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.hers.business.model.common.SchemeInfoEntity;

import java.io.Serializable;

public class ProxyMainActivity extends BaseActivity {
    /**
     * Static, so isMessageTab reflects the last scheme-driven launch across instances: 1 message,
     * 2 forum, 3 stream, 0 for an unmatched host. The bundle path leaves it unchanged.
     */
    private static int currentTab;

    public static boolean isMessageTab() {
        return currentTab == 1;
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_proxymain);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // After recreation the fragment manager restores the earlier fragment into the container.
        // The intent is handled only when the container is empty, so a second fragment is not
        // stacked on top.
        if (getSupportFragmentManager().findFragmentById(R.id.simple_fragment) == null) {
            handleIntent();
        }
    }

    private void addFragment(BaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.simple_fragment, fragment);
        // commitAllowingStateLoss lets the add go through even after the activity state has been
        // saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String nickname = intent.getStringExtra("request_from");
        String cookie = intent.getStringExtra("sessionData");
        Serializable o = intent.getSerializableExtra("scheme-intent");
        SchemeInfoEntity schemeInfo = null;
        if (o != null && o instanceof SchemeInfoEntity) {
            schemeInfo = (SchemeInfoEntity) o;
        }

        if (schemeInfo != null && !TextUtils.isEmpty(schemeInfo.requestHost)) {
            BaseFragment fragment = null;
            if (schemeInfo.requestHost.contains("forum")) {
                fragment = new GroupsTabFragment();
                fragment.setTitle(nickname);
                fragment.setSubtitle(cookie);
                addFragment(fragment);
                currentTab = 2;
            } else if (schemeInfo.requestHost.contains("message")) {
                fragment = new MessageTabFragment();
                fragment.setTitle(nickname);
                fragment.setSubtitle(cookie);
                addFragment(fragment);
                currentTab = 1;
            } else if (schemeInfo.requestHost.contains("stream")) {
                fragment = new StreamFragment();
                fragment.setTitle(nickname);
                fragment.setSubtitle(cookie);
                addFragment(fragment);
                currentTab = 3;
            }
            // A host matching none of the three leaves no fragment, so currentTab becomes 0 and
            // the bundle path is not tried.
            if (fragment == null) {
                currentTab = 0;
                return;
            }
            fragment.onSchemeInfo(schemeInfo);
            return;
        }
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle != null) {
            String path = bundle.getString("path");
            if (TextUtils.isEmpty(path)) {
                return;
            }
            BaseFragment fragment = null;
            // This tests whether path is a substring of "message", so "message" and "sage" match
            // but "messages" does not.
            if ("message".contains(path)) {
                fragment = new MessageTabFragment();
                fragment.setTitle(nickname);
                fragment.setSubtitle(cookie);
                addFragment(fragment);
            }
            if (fragment == null) {
                return;
            }
            fragment.handleBundle(bundle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
