/*
 * Base for home fragments that need title-bar helpers and a posting flow. A tap on the buy button
 * checks login and then the profile. It then refreshes the mobile-binding info from the server and
 * caches it in preferences before calling startPost. startPost reads that cached flag: it either
 * sends the user to the bind-mobile reminder or opens a post editor for a result. Subclasses call
 * initHomeTitle, initBuyButton or hideTitleButtons from their own view setup.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.presenter.post.PostSendPresenter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 顶部标题栏的管理
 */
public abstract class HomeBaseFragment extends BaseFragment{

    /**
     * Set only when initBuyButton finds a LinearLayout with the buy button id. It stays null
     * otherwise.
     */
    private LinearLayout buyLayout = null;

    protected void initHomeTitle(View view){
        setTitleVisibility(view,View.VISIBLE);
    }

    protected void setTitleVisibility(View view,int visibility){
        View topTitle = view.findViewById(R.id.home_title);
        if(topTitle == null){
            return;
        }
        topTitle.setVisibility(visibility);
        // Even an empty listener makes the title clickable, so taps on it are consumed here and do
        // not reach views behind it.
        topTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Shows the button and attaches buyClickListener only when the view exists and is a
     * LinearLayout. Otherwise nothing changes.
     */
    protected void initBuyButton(View root) {
        View view = root.findViewById(R.id.common_left_buy_layout_button);
        if (view != null && view instanceof LinearLayout) {
            buyLayout = (LinearLayout) view;
            buyLayout.setVisibility(View.VISIBLE);
            buyLayout.setOnClickListener(buyClickListener);
        }
    }

    protected void hideTitleButtons(){
        View view = getRootView().findViewById(R.id.common_left_buy_layout_button);
        if (view != null && view instanceof LinearLayout) {
            view.setVisibility(View.GONE);
        }
        View view2 = getRootView().findViewById(R.id.common_title_arrow_down);
        if (view2 != null && view instanceof LinearLayout) {
            view2.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener buyClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            // Checks run in order. A logged-out user goes to login, and a user with an incomplete
            // profile goes to profile editing. Only after both pass is the bind status refreshed
            // before posting.
            if (UserSession.isLoggedIn()) {
                if(!UserSession.isProfileComplete()){
                    ActivityUtils.startActivity(getActivity(), MyProfileEditActivity.class);
                }
                else{
                    requestBindMobileInfo();
                }
            } else {
                ActivityUtils.startActivity(getActivity(), MyLoginActivity.class);
            }
        }
    };

    protected void startPost(){
                // With no stored value the user counts as unbound and is sent to the bind-mobile
                // reminder instead of posting.
                if (!PrefUtils.getBoolean("my_has_bind_mobile", false)) {
                    startActivity(new Intent(getContext(),BindMobileRemindActivity.class));
                    return;
                }
                EventReporter.reportEvent(getActivity(), "home_post");
                Intent intent = new Intent();
                // The post type picks the editor: PostEditActivity, or CirclePostActivity with an
                // extra that records where the tap came from.
                if(PostSendPresenter.isSeniorPostType()){
                    intent.setClass(getActivity(), PostEditActivity.class);
                }
                else{
                    intent.setClass(getActivity(), CirclePostActivity.class);
                    intent.putExtra("click_from", "tab_daily_new_sns");
                }
                intent.putExtra("request_from", "stream_post");
                // The activity is started from the root fragment, so the result for request code
                // 3011 comes back to that fragment, not this one.
                getRootFragment().startActivityForResult(intent, 3011);

    }

    // 先刷新手机绑定信息，再进入发帖
    private void requestBindMobileInfo() {
       // Both outcomes end in startPost. A response first refreshes the cached bind flag, number
       // and schema. A network error leaves the previously cached values in place.
       HttpClient.getJsonObject(MenuPluginListEntity.buildMyMenuUrl(), new Response.Listener() {
           @Override
           public void onResponse(Object response) {
               handleJson((JsonObject) response);
           }

           public void handleJson(JsonObject json){
               // A null body returns without calling startPost, so nothing is opened for this tap.
               if(json == null){
                   return;
               }
               MenuPluginListEntity data = new Gson().fromJson(json, MenuPluginListEntity.class);
               if(data != null && data.bindMobile != null) {
                   PrefUtils.put("my_has_bind_mobile", data.bindMobile.getHasBind());
                   PrefUtils.put("my_bind_mobile", data.bindMobile.getMobileNumber());
                   PrefUtils.put("my_kefu_schema", data.bindMobile.getSchema());
               }
               startPost();
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               startPost();
           }
       }, getContext());
    }
}
