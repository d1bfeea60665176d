/*
 * Fills a contributor ranking list. Each row shows a contributor's portrait, nickname, score, rank
 * number and three formatted counts, plus a follow toggle and profile links. Rows at list
 * positions 0 to 2 use a layout with a crown image chosen by position, and all later rows use the
 * plain layout. The holder field is shared state: initItemView or prepareRecycledView sets it for
 * the current view, and bindItem then fills that holder, so binding relies on one of them running
 * first for the same view. Follow taps go to the listener given to setListener, while profile taps
 * open the user center directly.
 */
package cn.j.guang.ui.adapter.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.group.GroupContributor;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class GroupContributorAdapter extends BaseListAdapter<GroupContributor> {
    /**
     * Receives follow-button taps. It may be null, in which case a tap only resets the button.
     */
    private ContributorClickListener listener;

    /**
     * Holder of the row being bound. It is overwritten for every row, so it is valid only between
     * the init or prepare call and the bindItem that follows.
     */
    private ContributorViewHolder holder;

    public GroupContributorAdapter(Context context, List<GroupContributor> list) {
        super(context, list);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int itemViewType) {
        View view;
        // Type 0 (positions above 2) gets the plain layout. Any other type, which getItemViewType
        // makes 1 for the top three, gets the layout with a crown.
        if (itemViewType == 0) {
            view = inflater.inflate(R.layout.group_ctribtr_rank_item, null);
        } else {
            view = inflater.inflate(R.layout.group_ctribtr_rank_item1, null);
        }
        return view;
    }

    @Override
    protected void initItemView(View view, int viewType) {
        holder = new ContributorViewHolder();
        // Only the top-three layout is asked for the crown, so crown stays null in plain rows, and
        // bindItem reads it only for type 1.
        if (viewType == 1) {
            holder.crown = view.findViewById(R.id.group_ctribtr_rank_iv_crown);
        }
        holder.portrait = view.findViewById(R.id.group_ctribtr_rank_iv_portrait);
        holder.nicknameText = view.findViewById(R.id.group_ctribtr_rank_tv_nickname);
        holder.scoreText = view.findViewById(R.id.group_ctribtr_rank_tv_score);
        holder.zhutieText = view.findViewById(R.id.group_ctribtr_rank_tv_zhutie);
        holder.jinghuaText = view.findViewById(R.id.group_ctribtr_rank_tv_jinghua);
        holder.songhuaText = view.findViewById(R.id.group_ctribtr_rank_tv_songhua);
        holder.focusButton = view.findViewById(R.id.group_ctribtr_rank_btn_focus);
        holder.rankText = view.findViewById(R.id.group_ctribtr_rank_tv);
        // Stored on the view so that prepareRecycledView can recover the holder when the view is
        // reused.
        view.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View view) {
        holder = (ContributorViewHolder) view.getTag();
    }

    @Override
    protected void bindItem(GroupContributor contributor, int position, int itemViewType) {
        ImageLoader.loadImage(holder.portrait, contributor.headUrl);
        holder.nicknameText.setText(contributor.nick);
        // The score string resource is used as a format pattern, with the score as its single
        // argument.
        String scoreStr = String.format(getContext().getString(R.string.group_ctribtr_rank_score),
                contributor.score);
        holder.scoreText.setText(scoreStr);

        // Example: position 1 is type 1 and gets the second crown image, while position 3 is type
        // 0 and has no crown to set.
        if (itemViewType == 1) {
            if (position == 0) {
                holder.crown.setImageResource(R.drawable.ltj_paihang_1);
            } else if (position == 1) {
                holder.crown.setImageResource(R.drawable.ltj_paihang_2);
            } else if (position == 2) {
                holder.crown.setImageResource(R.drawable.ltj_paihang_3);
            }
        }

        // Shows the contributor's own position value, not the adapter index, so the displayed rank
        // comes from the data.
        holder.rankText.setText(String.valueOf(contributor.position));

        String zhutie = String.format(getContext().getString(R.string.group_ctribtr_rank_zhutie),
                contributor.mainPostCount);
        String jinghua = String.format(getContext().getString(R.string.group_ctribtr_rank_jinghua),
                contributor.essenceCount);
        String songhua = String.format(getContext().getString(R.string.group_ctribtr_rank_songhua),
                contributor.receiveFlowerCount);

        holder.zhutieText.setText(zhutie);
        holder.jinghuaText.setText(jinghua);
        holder.songhuaText.setText(songhua);

        // Rebound on every bind so that a reused view never keeps the previous row's listener or
        // checked state.
        bindFocusButton(holder.focusButton, contributor);

        bindProfileClick(holder.portrait, contributor);
        bindProfileClick(holder.nicknameText, contributor);
    }

    private void bindFocusButton(final RadioButton button, final GroupContributor contributor) {
        // The button is hidden on the signed-in user's own row. With no signed-in user id, every
        // row shows it.
        final String userId = UserSession.getUserId();
        if (!TextUtils.isEmpty(userId) && contributor.userId == Long.parseLong(userId)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            final String focusStr = getContext().getString(R.string.group_ctribtr_rank_focus);
            final String focusedStr = getContext()
                    .getString(R.string.group_ctribtr_rank_focused);

            // Text and checked state both mirror attention, so a followed contributor shows the
            // followed label with the button checked.
            if (!contributor.attention) {
                button.setText(focusStr);
                button.setChecked(false);
            } else {
                button.setText(focusedStr);
                button.setChecked(true);
            }
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A RadioButton checks itself when clicked. Resetting it to the model value
                    // means the tap alone does not change what the button shows; any change has to
                    // come from the attention value on a later bind.
                    button.setChecked(contributor.attention);
                    if (listener != null) {
                        listener.onAttentionClick(contributor);
                    }
                }
            });
        }

    }

    /**
     * Both overloads attach the same action: the row's user id, turned into a string, opens that
     * user's profile.
     */
    private void bindProfileClick(TextView commentAvatarText,
                                  final GroupContributor contributor) {
        commentAvatarText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openProfile(contributor.userId + "");
            }
        });
    }

    private void bindProfileClick(ImageView commentAvatarImage,
                                  final GroupContributor contributor) {
        commentAvatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openProfile(contributor.userId + "");
            }
        });
    }

    private void openProfile(String userId) {
        // Passes a fixed source tag together with the user id.
        MyInfoCenterActivity.openUserCenter(userId, "group_user_top", getContext());
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Example: positions 0, 1 and 2 return 1, and position 3 and beyond return 0.
        if (position > 2) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values returned by getItemViewType, so recycled views are only reused
        // for rows with the same layout.
        return 2;
    }

    /**
     * Caches a row's child views. The crown is filled only in top-three rows.
     */
    private static class ContributorViewHolder {
        SimpleDraweeView portrait;
        ImageView crown;
        TextView nicknameText;
        TextView scoreText;
        TextView zhutieText;
        TextView jinghuaText;
        TextView songhuaText;
        TextView rankText;
        RadioButton focusButton;
    }

    public interface ContributorClickListener {
        void onAttentionClick(GroupContributor target);
    }

    public void setListener(ContributorClickListener listener) {
        this.listener = listener;
    }

}
