/*
 * Renders each favourited post as a list row. The row shows a title built as spannable text with
 * badge icons and an optional tappable group tag, the author's face, name and time, collect,
 * flower and reply counts, and then one of a sign-in streak panel, a video layout or up to three
 * thumbnails. getView reuses recycled rows through a ViewHolder kept in the view tag, so each
 * per-row state it touches is either fixed at inflation or rewritten on every bind. Entities come
 * in through setData and are read by position. Taps on the collect button go through
 * LikeAnimHelper to the callback from setListener, and taps on the group tag reach clickListener,
 * which opens PostListActivity.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.hers.business.util.UrlSigner;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.widget.text.NoLineClickSpan;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.view.group.ListVideoLayout;
import cn.j.guang.ui.view.image.CachedDrawableSpan;
import cn.j.guang.ui.view.image.CountedImageView;
import cn.j.guang.ui.view.text.LinkTextView;
import cn.j.hers.business.model.group.CommListEntity;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.LikeAnimHelper;
import cn.jalrevik.guang.utils.StringFormatUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FavCircleListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Rows are read straight from this list by position. setData swaps the reference without
     * copying, so it must not be null because getCount calls size on it.
     */
    private List<CommListEntity> entities = new ArrayList<>();
    /**
     * Each collect click reads this field when the tap happens, not when the row is bound, so a
     * callback set after binding still reaches rows already on screen. It stays null until
     * setListener is called.
     */
    private LikeAnimHelper.Callback listener;


    public FavCircleListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(LikeAnimHelper.Callback listener) {
        this.listener = listener;
    }


    /**
     * Only the reference changes; nothing here notifies observers, so callers call
     * notifyDataSetChanged afterwards for the ListView to redraw.
     */
    public void setData(List<CommListEntity> entities) {
        this.entities = entities;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the post when the
        // data changes.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position; BaseAdapter's default
        // isEnabled, which is not overridden here, answers true.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means a fresh row: the layout is inflated once and its children are
        // looked up and stored in a ViewHolder on the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fav_circle_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.collectView = (LinearLayout) convertView.findViewById(R.id.collect_view);
            viewHolder.collectCancel = (TextView) convertView.findViewById(R.id.collect_cancle);
            viewHolder.collectIcon = (ImageView) convertView.findViewById(R.id.collect_icon);
            // Collect and reply visibility is set only on inflation and nothing below changes it,
            // so recycled rows keep the collect button shown and the reply area hidden.
            viewHolder.collectView.setVisibility(View.VISIBLE);

            viewHolder.flowerView = (LinearLayout) convertView.findViewById(R.id.flower_view);
            viewHolder.flowerIcon = (ImageView) convertView.findViewById(R.id.flower_icon);
            viewHolder.flowerCancel = (TextView) convertView.findViewById(R.id.flower_cancle);

            viewHolder.replyView = (LinearLayout) convertView.findViewById(R.id.reply_view);
            viewHolder.replyView.setVisibility(View.GONE);

            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.userFace = (SimpleDraweeView) convertView.findViewById(R.id.username_face);
            viewHolder.username = (TextView) convertView.findViewById(R.id.username);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.replyCount = (TextView) convertView.findViewById(R.id.replay_count);
            viewHolder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
            viewHolder.newIcon = (ImageView) convertView.findViewById(R.id.new_icon_circlelist);
            viewHolder.videoLayout = (ListVideoLayout) convertView.findViewById(R.id.layout_list_video);
            viewHolder.recommendLayout = (LinearLayout) convertView.findViewById(R.id.recommend_layout);
            viewHolder.recommendRootView = (LinearLayout) convertView.findViewById(R.id.recommend_root_view);
            viewHolder.recommandMoreView = (LinearLayout) convertView.findViewById(R.id.recommand_more_view);
            viewHolder.recommandMoreTitle = (TextView) convertView.findViewById(R.id.recommand_more_title);

            viewHolder.dakaListAll = (RelativeLayout) convertView.findViewById(R.id.layout_daka_list_all);
            viewHolder.dakaTimes = (TextView) convertView.findViewById(R.id.tv_daka_times);
            viewHolder.huoche1Times = (TextView) convertView.findViewById(R.id.huoche1_times);
            viewHolder.huoche1Data = (TextView) convertView.findViewById(R.id.huoche1_data);
            viewHolder.huoche2Times = (TextView) convertView.findViewById(R.id.huoche2_times);
            viewHolder.huoche2Data = (TextView) convertView.findViewById(R.id.huoche2_data);
            viewHolder.huoche3Times = (TextView) convertView.findViewById(R.id.huoche3_times);
            viewHolder.huoche3Data = (TextView) convertView.findViewById(R.id.huoche3_data);
            viewHolder.huoche4Times = (TextView) convertView.findViewById(R.id.huoche4_times);
            viewHolder.huoche4Data = (TextView) convertView.findViewById(R.id.huoche4_data);

            viewHolder.donghuaHeart = (ImageView) convertView.findViewById(R.id.donghua_heart);
            viewHolder.huoche1Layout = (RelativeLayout) convertView.findViewById(R.id.huoche_1);
            viewHolder.huoche2Layout = (RelativeLayout) convertView.findViewById(R.id.huoche_2);
            viewHolder.huoche3Layout = (RelativeLayout) convertView.findViewById(R.id.huoche_3);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // item is final so the collect listener can capture it. A new listener is installed on
        // every bind, so a recycled row never acts on the entity it showed before.
        final CommListEntity item = entities.get(position);

        bindFlowerCount(viewHolder, item);

        viewHolder.collectCancel.setText(StringFormatUtils.formatCountCapped(item.collectCount));
        viewHolder.collectView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                LikeAnimHelper.getInstance().playLikeAnimation(v, 1, listener,item);
            }
        });

        CommListEntity commListEntity = entities.get(position);
        viewHolder.title.setVisibility(View.VISIBLE);
        Resources resources = JcnApplication.getInstance().getResources();
        // Posts whose detail PostDetailDao reports as cached get the grey title colour and others
        // the normal font colour. The title is also made visible again here because sign-in rows
        // with no text hide it.
        boolean isCache = PostDetailDao.getInstance().isCached(UrlSigner.toLongSafe("" + commListEntity.id));
        viewHolder.title.setTextColor(isCache ? resources.getColor(R.color.grey_txt) : resources.getColor(R.color.common_font_color));
        // Sign-in posts take the pure text of signin.content, which is empty when content is null
        // and null when signin is null; other posts take contentWithoutPics. For sign-in rows an
        // empty or null result becomes an empty string and hides the title just below.
        String cntContent = entities.get(position).isSignin ? (entities.get(position).signin != null ? (entities.get(position).signin.content == null ? "" : "" + entities.get(position).signin.content.pureText) : (null)) : entities.get(position).contentWithoutPics;
        if(entities.get(position).isSignin){
            if(TextUtils.isEmpty(cntContent)){
                cntContent = "";
                viewHolder.title.setVisibility(View.GONE);
            }
        }

        // Tabs, carriage returns and newlines are stripped so the title reads as one run of text
        // before the length check and truncation.
        String data = Pattern.compile("\t|\r|\n").matcher(cntContent).replaceAll("");
        // Trims long text to make room for the group tag. An icon prefix leaves 4 fewer characters
        // (40 instead of 44). For example, with a title of 6 characters and an icon, 34 characters
        // are kept plus "...". A group title longer than the limit keeps no body characters, only
        // "...".
        if (data.length() > 50 && entities.get(position).recommendGroup != null && entities.get(position).recommendGroup.id > 0 && entities.get(position).recommendGroup.title!=null) {
            if (entities.get(position).essenceStatus == 1 || entities.get(position).recommendStatus == 1) {
                data = data.substring(0, Math.max(0, 40 - entities.get(position).recommendGroup.title.length())) + "...";
            } else {
                data = data.substring(0, Math.max(0, 44 - entities.get(position).recommendGroup.title.length())) + "...";
            }
        }


        SpannableString spannableString = new SpannableString(data);

        // With a recommend group, the title becomes an optional "pic " badge, then the body, then
        // " group ", the group name and a trailing space. The words "pic" and "group" are covered
        // by image spans and the name by a click span. Essence outranks recommend here, so at most
        // one badge appears, unlike the branch below.
        if (entities.get(position).recommendGroup != null && entities.get(position).recommendGroup.id > 0 && entities.get(position).recommendGroup.title!=null) {
            // This starts as the body length. After a badge it grows by 4 for the "pic " prefix,
            // so it always points at the space before "group".
            int maxHashtagLenght = spannableString.length();

            SpannableString spannableString1;
            long groupId = entities.get(position).recommendGroup.id;
            String groupName = entities.get(position).recommendGroup.title;
            int groupNameLenght = groupName.length();
            if (entities.get(position).essenceStatus == 1) {
                spannableString1 = new SpannableString("pic " + spannableString + " group " + groupName + " ");
                Drawable drawable = context.getResources().getDrawable(R.drawable.quintessence);
                drawable.setBounds(0, 0, ScreenUtils.dpToPx(27f), ScreenUtils.dpToPx(15));
                CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
                spannableString1.setSpan(imageSpan, 0, "pic".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                maxHashtagLenght = maxHashtagLenght + "pic".length() + 1;
            } else if (entities.get(position).recommendStatus == 1) {
                spannableString1 = new SpannableString("pic " + spannableString + " group " + groupName + " ");
                Drawable drawable = context.getResources().getDrawable(R.drawable.circle_tuijian_icon);
                drawable.setBounds(0, 0, ScreenUtils.dpToPx(27f), ScreenUtils.dpToPx(15));
                CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
                spannableString1.setSpan(imageSpan, 0, "pic".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                maxHashtagLenght = maxHashtagLenght + "pic".length() + 1;
            } else {
                spannableString1 = new SpannableString(spannableString + " group " + groupName + " ");
            }


            Drawable drawable = context.getResources().getDrawable(R.drawable.guangchang_icon);
            drawable.setBounds(0, 0, ScreenUtils.dpToPx(15), ScreenUtils.dpToPx(15));
            CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(188, 188, 188));
            // The icon covers the five characters of "group", which start one past that space.
            // Example: a 10-character body with no badge puts the space at 10 and the span at 11
            // to 16. With a badge the space is at 14 and the span runs from 15 to 20.
            spannableString1.setSpan(imageSpan, maxHashtagLenght + 1, maxHashtagLenght + "group".length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            NoLineClickSpan clickSpan = new NoLineClickSpan(groupId + "", clickListener);
            // Counting back from the end skips the trailing space. For a 3-character name in a
            // string of length n, the name sits at n-4 to n-2 and the span runs from n-4 to n-1,
            // end exclusive. A tap passes the group id string to clickListener.
            spannableString1.setSpan(clickSpan, spannableString1.length() - groupNameLenght - 1, spannableString1.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString1.setSpan(colorSpan, spannableString1.length() - groupNameLenght - 1, spannableString1.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.title.setText(spannableString1);
            // The link movement method routes touches on the title to its click span, which is
            // what makes the group tag tappable.
            viewHolder.title.setMovementMethod(LinkTextView.LocalLinkMovementMethod.getInstance());
            viewHolder.title.setLongClickable(false);

            Map<String, String> pvMap = new HashMap<String, String>();
            pvMap.put("type", "show");

        } else {
            // Without a group tag, badges stack in the fixed order essence, recommend, vote,
            // video. Each is "pic " with an image span over "pic", and index marks where the next
            // badge starts. Example: an essence video post gets spans at 0 to 3 and 4 to 7, and
            // the body starts at 8.
            CommListEntity posti = entities.get(position);
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            int index = 0;

            if (posti.essenceStatus == 1) {
                spanBuilder.append("pic ");
                Drawable drawable = context.getResources().getDrawable(R.drawable.quintessence);
                drawable.setBounds(0, 0, ScreenUtils.dpToPx(27f), ScreenUtils.dpToPx(15));
                CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
                spanBuilder.setSpan(imageSpan, 0, ("pic").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = index + 4;
            }
            if (posti.recommendStatus == 1) {
                spanBuilder.append("pic ");
                Drawable drawable = context.getResources().getDrawable(R.drawable.circle_tuijian_icon);
                drawable.setBounds(0, 0, ScreenUtils.dpToPx(27f), ScreenUtils.dpToPx(15));
                CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
                spanBuilder.setSpan(imageSpan, index, index + "pic".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = index + 4;
            }
            if (posti.isVote()) {
                spanBuilder.append("pic ");
                Drawable drawable = context.getResources().getDrawable(R.drawable.ltj_toupiaolb_tpbiaoqian);
                drawable.setBounds(0, 0, ScreenUtils.dpToPx(27f), ScreenUtils.dpToPx(15));
                CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
                spanBuilder.setSpan(imageSpan, index, index + "pic".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = index + 4;
            }
            // Video is the last badge, so index is not advanced after it.
            if (posti.isVideo()) {
                spanBuilder.append("pic ");
                Drawable drawable = context.getResources().getDrawable(R.drawable.posticon_video);
                drawable.setBounds(0, 0, ScreenUtils.dpToPx(27f), ScreenUtils.dpToPx(15));
                CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
                spanBuilder.setSpan(imageSpan, index, index + "pic".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            spanBuilder.append(spannableString);
            viewHolder.title.setText(spanBuilder);
            viewHolder.title.setLongClickable(false);
        }
        if (entities.get(position).newPostStatus == 5) {   //5 newpost 是新帖
            viewHolder.newIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newIcon.setVisibility(View.GONE);
        }
        ImageLoader.loadImage(viewHolder.userFace,entities.get(position).userHeadUrl);
        viewHolder.time.setText(entities.get(position).dealTimeInfo+"");
        viewHolder.username.setText(entities.get(position).nickName );
        // 为收藏数、鲜花数和时间留出宽度
        int minusForUsername = ScreenUtils.dpToPx(12)*(StringFormatUtils.formatCountCapped(item.collectCount).length()+StringFormatUtils.formatCountCapped(item.rewardFlowerCount).length()+item.dealTimeInfo.length());
        viewHolder.username.setMaxWidth((int)(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(135f))-minusForUsername);

        viewHolder.replyCount.setText(entities.get(position).reply  +"");

        // All three content areas are hidden first because the row may be recycled from another
        // kind of post. The branches below then show only the area this post needs.
        viewHolder.dakaListAll.setVisibility(View.GONE);
        viewHolder.picLayout.setVisibility(View.GONE);
        viewHolder.videoLayout.setVisibility(View.GONE);
        if(entities.get(position).isSignin){
            // 打卡帖
            CommListEntity.Signin signin = entities.get(position).signin ;
            if(signin!=null){
                viewHolder.dakaListAll.setVisibility(View.VISIBLE);

                // Each tile reads recentN/times; for example, recent1 = 2 and times = 3 give
                // "2/3".
                String daka1 = signin.recent1+"/"+signin.times;
                String daka2 = signin.recent2+"/"+signin.times;
                String daka3 = signin.recent3+"/"+signin.times;
                String daka4 = signin.recent4+"/"+signin.times;

                viewHolder.huoche1Times.setText(daka1);
                viewHolder.huoche2Times.setText(daka2);
                viewHolder.huoche3Times.setText(daka3);
                viewHolder.huoche4Times.setText(daka4);

                // The first three tiles are dated three days ago, two days ago and yesterday.
                viewHolder.huoche1Data.setText(StringFormatUtils.getDateBeforeThreeDays());
                viewHolder.huoche2Data.setText(StringFormatUtils.getDateBeforeTwoDays());
                viewHolder.huoche3Data.setText(StringFormatUtils.getYesterdayDate());

                viewHolder.dakaTimes.setText("共打卡 " + signin.total + " 次");
                // A tile turns green when its recent count is above zero and grey otherwise. Only
                // the first three tiles get a background here.
                if (signin.recent1 > 0) {
                    viewHolder.huoche1Layout.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    viewHolder.huoche1Layout.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }
                if (signin.recent2 > 0) {
                    viewHolder.huoche2Layout.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    viewHolder.huoche2Layout.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }
                if (signin.recent3 > 0) {
                    viewHolder.huoche3Layout.setBackgroundResource(R.drawable.ic_daka_huoche_green);
                } else {
                    viewHolder.huoche3Layout.setBackgroundResource(R.drawable.ic_daka_list_huoche_grey);
                }

            }
        }else{
            // Sign-in rows keep videoLayout hidden by the reset above.
            if(item.isVideo()){
                viewHolder.picLayout.setVisibility(View.GONE);
                viewHolder.videoLayout.setVisibility(View.VISIBLE);
                viewHolder.videoLayout.bindData(item,null,null,View.GONE);
            }else if(entities.get(position).imgInfoList != null && entities.get(position).imgInfoList.size() > 0){
                viewHolder.videoLayout.setVisibility(View.GONE);
                // Thumbnails left over from a recycled row are removed before new ones are added.
                viewHolder.picLayout.removeAllViews();
                viewHolder.picLayout.setVisibility(View.VISIBLE);
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // The thumbnail side is a third of the screen width after 60dp is taken off.
                // Example: on a 1080-pixel display where 60dp comes to 180 px, the squares are 300
                // px, and picLayout is made exactly that tall with 20-pixel margins above and
                // below.
                int listPicWidth = (dm.widthPixels - ScreenUtils.dpToPx(60f))/3;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listPicWidth);
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(0,20,0,20);
                viewHolder.picLayout.setLayoutParams(layoutParams);

                int size = entities.get(position).imgInfoList.size();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(listPicWidth, listPicWidth);
                params.setMargins(ScreenUtils.dpToPx(2f),0,ScreenUtils.dpToPx(8f),0);
                // Only the first three images are shown. Positions 0 and 1 become plain views, and
                // position 2 becomes a CountedImageView given the total count. With five images
                // that is two thumbnails plus a third given 5, and positions 3 and 4 add nothing.
                for (int i = 0; i < size; i++) {

                    String url = entities.get(position).imgInfoList.get(i).url;
                    String typeChange = entities.get(position).imgInfoList.get(i).type;


                    if(i<2){
                        SimpleDraweeView sdv = new SimpleDraweeView(context, ImageLoader.buildDefaultHierarchy(context));
                        sdv.setLayoutParams(params);
                        ImageLoader.loadImage(sdv,url,typeChange);
                        viewHolder.picLayout.addView(sdv);
                    }else if(i==2){
                        CountedImageView countedImageView = new CountedImageView(context);
                        countedImageView.setLayoutParams(params);
                        countedImageView.setText(size);
                        countedImageView.setHierarchy(ImageLoader.buildDefaultHierarchy(context));
                        countedImageView.loadImage(url,typeChange);
                        viewHolder.picLayout.addView(countedImageView);
                    }
                }


            }else{
                viewHolder.picLayout.setVisibility(View.GONE);
                viewHolder.videoLayout.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Both branches set visibility because the row may be recycled. A count of zero or below hides
     * the flower view entirely, and a positive count is shown through the capped formatter.
     */
    public void bindFlowerCount(ViewHolder viewHolder, CommListEntity item) {
        if (item.rewardFlowerCount <= 0) {
            viewHolder.flowerView.setVisibility(View.GONE);
        } else {
            viewHolder.flowerView.setVisibility(View.VISIBLE);
            viewHolder.flowerCancel.setText(StringFormatUtils.formatCountCapped(item.rewardFlowerCount));
        }
    }

    /**
     * Receives the group id string that was set on the title's click span. It opens
     * PostListActivity for that group, marking the request as coming from favourites; the id goes
     * through Uri.parse and back to a string.
     */
    private NoLineClickSpan.SpanClickListener clickListener = new NoLineClickSpan.SpanClickListener() {
        @Override
        public void onSpanClick(View widget, String data) {
            Uri uri = Uri.parse(data);
            Intent intent = new Intent(context, PostListActivity.class);
            intent.putExtra(PostListActivity.GROUP_ID_KEY, uri + "");
            intent.putExtra("request_from", "favourite");
            context.startActivity(intent);
        }
    };

    /**
     * Holds the child views found once at inflation. It is stored as the row's tag and read back
     * whenever the row is recycled.
     */
    private static class ViewHolder {

        TextView collectCancel;
        TextView flowerCancel;
        LinearLayout flowerView;
        ImageView flowerIcon;
        LinearLayout replyView;
        LinearLayout collectView;
        ImageView collectIcon;
        TextView title;
        SimpleDraweeView userFace;
        TextView username;
        TextView time;
        TextView replyCount;
        LinearLayout picLayout;
        ImageView newIcon;
        ListVideoLayout videoLayout;
        LinearLayout recommendLayout;
        LinearLayout recommendRootView;
        LinearLayout recommandMoreView;
        TextView recommandMoreTitle;

        RelativeLayout dakaListAll;
        TextView dakaTimes;
        TextView huoche1Times;
        TextView huoche2Times;
        TextView huoche3Times;
        TextView huoche4Times;
        TextView huoche1Data;
        TextView huoche2Data;
        TextView huoche3Data;
        TextView huoche4Data;
        RelativeLayout huoche1Layout;
        RelativeLayout huoche2Layout;
        RelativeLayout huoche3Layout;
        ImageView donghuaHeart;
    }
}
