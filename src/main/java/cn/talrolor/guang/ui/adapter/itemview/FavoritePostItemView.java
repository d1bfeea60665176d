/*
 * Renders a favourited post as one of three layouts chosen by viewType: 0 default post, 1 vote
 * post, 2 sign-in. createView, initViews and bindData each pass the call on to the matching
 * delegate item view. After that, this class looks up and fills the views that all three layouts
 * share: title, time, reply or favourite counters, and the split markers. The delegates get the
 * context through setContext, and the footer that is shown depends on whether the arguments mark
 * the list as the user's own.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.hers.business.model.fav.FavotitePostItemEntity;
import cn.jalrevik.guang.utils.LikeAnimHelper;
import cn.jalrevik.guang.utils.StringFormatUtils;

import java.util.regex.Pattern;

public class FavoritePostItemView extends BaseItemView<FavotitePostItemEntity> {

    /**
     * Each delegate handles one viewType; getViewTypeCount returns 3 to match the three branches
     * used below.
     */
    private SigninItemView signinItem = new SigninItemView();
    private FavAvItemView voteItem = new FavAvItemView();
    private FavPostItemView defaultItem = new FavPostItemView();
    private LinearLayout splitLayout;
    private LinearLayout splitBottomLayout;
    private ImageView splitTopArrow;
    private ImageView splitBottomArrow;


    @Override
    public void setContext(Context context) {
        // Each delegate keeps its own context, so it must be forwarded here before the delegates
        // create or bind views.
        super.setContext(context);
        signinItem.setContext(context);
        voteItem.setContext(context);
        defaultItem.setContext(context);
    }

    @Override
    public View createView(LayoutInflater inflater, int viewType) {
        if (viewType == 0) {
            return defaultItem.createView(inflater, viewType);
        } else if (viewType == 1) {
            return voteItem.createView(inflater, viewType);
        }else if (viewType == 2) {
            return signinItem.createView(inflater, viewType);
        }
        // Any viewType other than 0, 1 or 2 yields no view.
        return null;
    }

    @Override
    public void initViews(View view, int viewType) {
        if (viewType == 0) {
            defaultItem.initViews(view, viewType);
        } else if (viewType == 1) {
            voteItem.initViews(view, viewType);
        }else if (viewType == 2) {
            signinItem.initViews(view, viewType);
        }
        // Runs after the delegate so that the shared ids are found in whichever layout the
        // delegate inflated; each of the three layouts therefore has to contain all of these ids.
        bindViews(view);
    }

    @Override
    public void bindData(Context context, FavotitePostItemEntity entity, int position, int viewType) {
        if (viewType == 0) {
            defaultItem.bindData(context, entity, position, viewType);
        } else if (viewType == 1) {
            voteItem.bindData(context, entity, position, viewType);
        }else if (viewType == 2) {
            // The sign-in delegate is typed on the sign-in model, so it receives
            // entity.getSignin() rather than the whole post entity.
            signinItem.bindData(context, entity.getSignin(), position, viewType);
        }
        // Runs after the delegate, so the shared title, time, counters and split markers always
        // reflect this class's rules.
        bindItem(context, entity);
    }

    // 回复按钮和取消收藏按钮  只显示其中的一个
    private LinearLayout replyView;
    private LinearLayout collectView; // 收藏 view
    private TextView replyCountText;
    private TextView flowerCountText;
    private TextView timeText;
    private LinkDraweeTextView titleText;
    private TextView collectCancelText;
    private TextView splitText;
    private TextView splitBottomText;

    private void bindViews(View view) {
        replyView = (LinearLayout) view.findViewById(R.id.reply_view);
        flowerCountText = (TextView) view.findViewById(R.id.groupdetail_item_flower_txt);
        replyCountText = (TextView) view.findViewById(R.id.replay_count);
        timeText = (TextView) view.findViewById(R.id.time);
        titleText = (LinkDraweeTextView) view.findViewById(R.id.title);
        collectView = (LinearLayout) view.findViewById(R.id.collect_view);
        collectCancelText = (TextView) view.findViewById(R.id.collect_cancle);
        splitLayout = (LinearLayout) view.findViewById(R.id.item_fav_split_layout);
        splitBottomLayout = (LinearLayout) view.findViewById(R.id.item_fav_split_layout_bottom);
        // The arrows and texts are looked up inside their own split layout because both layouts
        // reuse the id item_fav_split_txt; a lookup on the root view would return the same
        // TextView for both.
        splitTopArrow = (ImageView) splitLayout.findViewById(R.id.item_fav_split_top_arrow);
        splitBottomArrow = (ImageView) splitBottomLayout.findViewById(R.id.item_fav_split_bottom_arrow);
        splitText = (TextView) splitLayout.findViewById(R.id.item_fav_split_txt);
        splitBottomText = (TextView) splitBottomLayout.findViewById(R.id.item_fav_split_txt);
    }

    private void bindItem(final Context context,final FavotitePostItemEntity entity) {
        bindText(entity);
        // When the list belongs to the current user, the favourite-count button replaces the reply
        // and flower counters; otherwise the counters are shown and the favourite button is
        // hidden.
        if (isSelf()) {
            replyView.setVisibility(View.GONE);
            collectView.setVisibility(View.VISIBLE);
            bindCollect(entity);
        } else {
            replyView.setVisibility(View.VISIBLE);
            collectView.setVisibility(View.GONE);
            bindRewardFlowers(entity);
            bindReply(context, entity);
        }
        timeText.setText(TextUtils.isEmpty(entity.getFavoriteTimeInfo()) ? "" : entity.getFavoriteTimeInfo());

        // At most one split layout is visible: neither one, the top one (with its arrow hidden) or
        // the bottom one (with its arrow hidden).
        if (!entity.uiIsDisplaySplit()) {
            splitBottomLayout.setVisibility(View.GONE);
            splitLayout.setVisibility(View.GONE);
        } else if (entity.isUiSplitTopLocation()) {
            splitTopArrow.setVisibility(View.GONE);
            splitBottomLayout.setVisibility(View.GONE);
            splitLayout.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams)splitText.getLayoutParams()).topMargin = ActivityUtils.getDimensionPixelSize(context,R.dimen.margin_25dp);
        } else { //bottom location
            splitBottomLayout.setVisibility(View.VISIBLE);
            splitLayout.setVisibility(View.GONE);
            splitBottomArrow.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams)splitBottomText.getLayoutParams()).bottomMargin = ActivityUtils.getDimensionPixelSize(context,R.dimen.margin_15dp);
        }
    }

    private void bindCollect(final FavotitePostItemEntity entity) {
        collectCancelText.setText(StringFormatUtils.formatCountCapped(entity.getFavoriteCount()));
        this.collectView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking runs the like animation with the host as callback, so the host object
                // must implement LikeAnimHelper.Callback or this cast throws.
                LikeAnimHelper.getInstance().playLikeAnimation(v, 1, (LikeAnimHelper.Callback) getHost(),entity);
            }
        });
    }

    private void bindRewardFlowers(final FavotitePostItemEntity entity) {
        // A flower count of zero or less hides the counter instead of showing "0".
        if (entity.getRewardFlowerCount() <= 0)
            flowerCountText.setVisibility(View.GONE);
        else {
            flowerCountText.setVisibility(View.VISIBLE);
            flowerCountText.setText(String.valueOf(entity.getRewardFlowerCount()));
        }
    }

    /**
     * 投票和回复
     *
     * @param entity
     */
    public void bindReply(final Context context, final FavotitePostItemEntity entity) {
        final String number;
        final int drawable;
        // Vote posts show the total vote count with the ranking icon; other posts show the reply
        // count with the reply icon.
        if (entity.isVote()) {
            number = String.valueOf(entity.getTotalVote());
            drawable = R.drawable.ltj_toupiaolb_paihang;// 投票的时候，显示成 排行
        } else {
            number = String.valueOf(entity.getReply());
            drawable = R.drawable.reply;
        }
        replyCountText.setText(number);
        Drawable draw = context.getResources().getDrawable(drawable);
        // setCompoundDrawables draws a drawable using its own bounds, so the bounds are set to the
        // drawable's minimum size first.
        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
        replyCountText.setCompoundDrawables(draw, null, null, null);
    }

    private void bindText(FavotitePostItemEntity entity) {
        String content;
        if (entity.isSignin()) {
            // Sign-in posts take their title from the sign-in's plain text; if the content or that
            // text is missing, the title is hidden.
            if (entity.getSignin().content == null || TextUtils.isEmpty(entity.getSignin().content.pureText)) {
                titleText.setVisibility(View.GONE);
                return;
            } else {
                content = entity.getSignin().content.pureText;
            }
        } else {
            content = entity.getText();
        }
        if (TextUtils.isEmpty(content)) {
            titleText.setVisibility(View.GONE);
            return;
        }
        // Tabs, carriage returns and newlines are removed so that the title stays on a single run
        // of text; "a\tb\nc" becomes "abc".
        content = Pattern.compile("\t|\r|\n").matcher(content).replaceAll("");

        titleText.setVisibility(View.VISIBLE);

        // When icon URLs are present, the text and icons go through setTextWithImages.
        // Otherwise the title is set as plain text.
        if (!StringFormatUtils.isListEmpty(entity.getPostIconUrls())) {
            titleText.setTextWithImages(content, entity.getPostIconUrls());
        } else {
            titleText.setText(content);
        }
    }


    public boolean isSelf() {
        // With no arguments bundle, the list is treated as someone else's.
        Bundle bundle = getArguments();
        if (bundle == null)
            return false;
        return bundle.getBoolean("iv_e_isself");
    }

    public static int getViewTypeCount() {
        return 3;
    }
}
