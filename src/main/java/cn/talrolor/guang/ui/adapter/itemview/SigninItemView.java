/*
 * Sign-in card in a list: each recent count is shown over the required times, three rows get fixed
 * relative dates, a total line gives the overall count, and three containers turn green when their
 * count is positive and grey otherwise. It fills views in the order the base type calls it:
 * createView inflates, initViews looks up children and stores them in fields, and bindData writes
 * entity values into those fields, so it needs initViews to have run first.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.group.CommListEntity;

/**
 * 签到item
 */
public class SigninItemView extends BaseItemView<CommListEntity.Signin> {
    private TextView totalText;
    private TextView recentText1;
    private TextView recentText2;
    private TextView recentText3;
    private TextView recentText4;
    private TextView dateText1;
    private TextView dateText2;
    private TextView dateText3;
    private TextView dateText4;

    private RelativeLayout container1;
    private RelativeLayout container2;
    private RelativeLayout container3;

    @Override
    public View createView(LayoutInflater inflater, int resId) {
        // resId is not used; this row always inflates the sign-in layout.
        return inflater.inflate(R.layout.item_fav_post_signin, null);
    }

    @Override
    public void initViews(View view, int position) {
        totalText = (TextView) view.findViewById(R.id.tv_daka_times);
        recentText1 = (TextView) view.findViewById(R.id.huoche1_times);
        dateText1 = (TextView) view.findViewById(R.id.huoche1_data);
        recentText2 = (TextView) view.findViewById(R.id.huoche2_times);
        dateText2 = (TextView) view.findViewById(R.id.huoche2_data);
        recentText3 = (TextView) view.findViewById(R.id.huoche3_times);
        dateText3 = (TextView) view.findViewById(R.id.huoche3_data);
        recentText4 = (TextView) view.findViewById(R.id.huoche4_times);
        dateText4 = (TextView) view.findViewById(R.id.huoche4_data);
        container1 = (RelativeLayout) view.findViewById(R.id.huoche_1);
        container2 = (RelativeLayout) view.findViewById(R.id.huoche_2);
        container3 = (RelativeLayout) view.findViewById(R.id.huoche_3);
    }

    @Override
    public void bindData(Context context, CommListEntity.Signin entity, int position, int resId) {
        // Each label is the recent count over entity.times, e.g. recent1 = 3 and times = 5 give
        // "3/5".
        String recent1 = entity.recent1 + "/" + entity.times;
        String recent2 = entity.recent2 + "/" + entity.times;
        String recent3 = entity.recent3 + "/" + entity.times;
        String recent4 = entity.recent4 + "/" + entity.times;

        recentText1.setText(recent1);
        recentText2.setText(recent2);
        recentText3.setText(recent3);
        recentText4.setText(recent4);
        // Slots one to three show the dates three days ago, two days ago and yesterday, from
        // oldest to newest.
        dateText1.setText(StringFormatUtils.getDateBeforeThreeDays());
        dateText2.setText(StringFormatUtils.getDateBeforeTwoDays());
        dateText3.setText(StringFormatUtils.getYesterdayDate());
        totalText.setText("共打卡 " + entity.total + " 次");

        // A count of zero or below leaves the container grey and a positive count turns it green;
        // since each branch sets a background, rebinding never keeps the previous entity's color.
        if (entity.recent1 > 0) {
            container1.setBackgroundResource(R.drawable.ic_daka_huoche_green);
        } else {
            container1.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
        }

        if (entity.recent2 > 0) {
            container2.setBackgroundResource(R.drawable.ic_daka_huoche_green);
        } else {
            container2.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
        }

        if (entity.recent3 > 0) {
            container3.setBackgroundResource(R.drawable.ic_daka_huoche_green);
        } else {
            container3.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
        }
    }
}
