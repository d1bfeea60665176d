/*
 * Backs a live-stream comment list. It keeps a list of IMMessage objects, trims it from the oldest
 * end to a cap, and renders each row as a TextView of spans with an optional portrait. History
 * arrives through loadHistory, which may clear the list, appends converted messages, trims, then
 * notifies both the adapter and the LiveCommentListView. getView picks one of three span builders:
 * link commands get a name, an icon and an underlined link; error messages get a refresh link
 * taken from between '#' marks; other messages get a clickable name before the text. Every
 * clickable span reports back through commentListener, so clicks do nothing until
 * setCommentListener has been called.
 */
package cn.j.guang.ui.adapter.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.widget.text.NoLineClickSpan;
import cn.j.guang.ui.fragment.live.LiveCommentFragment;
import cn.j.guang.ui.fragment.live.LiveCommentListView;
import cn.j.guang.ui.view.image.CachedDrawableSpan;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.im.IMCmdMessage;
import cn.j.hers.business.model.im.IMMessage;
import cn.j.hers.business.model.im.IMMessage.IMExtUser;
import cn.j.hers.business.model.live.ChatHistoryMsg;
import cn.j.hers.business.model.live.ChatLinkMsg;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class LiveCommentAdapter extends BaseAdapter {
    public static final int TYPE_NORMAL;
    public static final int TYPE_CMD;
    public static int lastViewType;
    
    static {
        // View types are handed out by post-incrementing lastViewType from -1. TYPE_NORMAL gets -1
        // and TYPE_CMD gets 0, and lastViewType ends at 1, so getViewTypeCount returns 2. A new
        // type needs another lastViewType++ line here.
        lastViewType = -1;
        TYPE_NORMAL=lastViewType++;
        TYPE_CMD=lastViewType++;
    }
    
    /**
     * 为true时只保留最新的200条消息（含聊天消息和指令），否则只保留最近10条
     */
    private boolean trimToLimit = true;
    /**
     * This is the caller's own list, held by reference. loadHistory clears and trims it in place,
     * so the caller sees those changes too.
     */
    private ArrayList<IMMessage> messages;
    private Context context;
    /**
     * This is the cap that trimToMaxCount enforces. setTrimToLimit switches it between 200 and 10.
     */
    private int maxCount=200;
    private LiveCommentListView listView;
    private long createdAt;
    
    
    public LiveCommentAdapter(Context context, ArrayList<IMMessage> messages, LiveCommentListView listView) {
        super();
        this.context = context;
        this.messages = messages;
        this.listView = listView;
        this.createdAt = System.currentTimeMillis();
    }
    
    /**
     * Changing the cap does not trim by itself. The list is cut to the new size only on the next
     * loadHistory call that brings at least one message.
     */
    public void setTrimToLimit(boolean trim){
        this.trimToLimit=trim;
        if(this.trimToLimit){
            maxCount=200;
        }else{
            maxCount=10;
        }
    }
    
    /**
     * @param msgList  history messages to append
     * @param isFirstLoad  True to clear the old messages before inserting.
     */
    public synchronized void loadHistory(List<ChatHistoryMsg> msgList,boolean isFirstLoad){
        // On a first load the old rows are dropped before appending, so afterwards the list holds
        // only this batch, trimmed.
        if(isFirstLoad){
            messages.clear();
        }
        if(!ListUtils.isEmpty(msgList)){                
            for(ChatHistoryMsg msg:msgList){
                messages.add(msg.convert());
            }
            // Trimming runs only when something was appended. An empty or null batch leaves the
            // size unchanged.
            trimToMaxCount();
        }
        // Both notifications run even for an empty or null batch, so a first load with no history
        // still refreshes the list to empty.
        notifyDataSetChanged();
        listView.onDataChanged();
    }
    
    /**
     * Removes from index 0, the oldest end, until the size fits. Example: with maxCount 10 and 15
     * messages, the first five are removed one at a time.
     */
    private void trimToMaxCount(){
        while(messages.size()>maxCount){
            messages.remove(0);
        }
    }
    
    /**
     * Only command messages whose action equals ACTION_LINK_MSG get TYPE_CMD. Other command
     * messages and error messages share TYPE_NORMAL and are told apart later in getView. The cast
     * runs only after isCmdMessage has returned true.
     */
    @Override
    public int getItemViewType(int position) {
        IMMessage message = getMessage(position);
        int type;
        if(message.isCmdMessage() && ((IMCmdMessage)message).action.equals(IMCmdMessage.ACTION_LINK_MSG)){
            type = TYPE_CMD;
        }else{
            type = TYPE_NORMAL;
        }
        return type;
    }

    /**
     * This is 2 with the values set in the static block.
     */
    @Override
    public int getViewTypeCount() {
        return lastViewType+1;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }
    
    public IMMessage getMessage(int position){
        return messages.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows are recycled through the CommentViewHolder stored as the view's tag. Padding, line
     * spacing, portrait visibility and text margin are set on every call, not only at inflation,
     * because a recycled view may still carry settings from a different kind of message.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder = null;
        View v = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new CommentViewHolder();
            // The row is inflated with no parent, so the inflater does not apply the root's layout
            // parameters from XML.
            v=LayoutInflater.from(context).inflate(R.layout.live_comment_item, null);            
            holder.portraitView = (SimpleDraweeView) v.findViewById(R.id.comment_portrait);
            holder.contentText = (TextView) v.findViewById(R.id.comment_txt);
            holder.layout = (ViewGroup) v.findViewById(R.id.comment_layout);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (CommentViewHolder) v.getTag();
        }
        // Lollipop and later get 6dp bottom padding and 1.4 line spacing. Older versions get 2dp
        // and 1.35.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){  
            holder.layout.setPadding(ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(6), ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(6));
            holder.contentText.setLineSpacing(0, 1.4f);
        }else{
            holder.layout.setPadding(ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(6), ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(2));
            holder.contentText.setLineSpacing(0, 1.35f);
        }
        IMMessage msg=getMessage(position);
        IMExtUser user=null;
        user=msg.extUser;
       
        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)holder.contentText.getLayoutParams();
        // The portrait shows only for plain chat messages. Commands and errors hide it and drop
        // the text's 3dp top margin.
        if(!msg.isCmdMessage() && !msg.isErrorMessage()){
            holder.portraitView.setVisibility(View.VISIBLE);
            String headUrl="";
            if(user !=null){                
                headUrl=user.forumUserHeadUrl;
            }else{
                headUrl="";
            }
            ImageLoader.loadImage(holder.portraitView, headUrl);  
            lp.setMargins(0, ActivityUtils.dpToPx(context, 3), 0, 0);
        }else{
            holder.portraitView.setVisibility(View.GONE);
            lp.setMargins(0, 0, 0, 0);
        }
        holder.contentText.setLayoutParams(lp);
        SpannableString span=null;        
        // The span is chosen by view type first, then by isErrorMessage. A command message that is
        // not a link falls through to buildCommentSpan.
        if(type==TYPE_CMD){
            span=buildLinkSpan((IMCmdMessage)msg);
        }else if(msg.isErrorMessage()){
            span=buildUrlSpan(msg.message);
        }else{
            span=buildCommentSpan(user,msg);
        }        
        
        // buildUrlSpan returns null when the message has no usable '#' marks, and that null is
        // passed straight to setText.
        holder.contentText.setText(span);
        holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());//设置那些设置了事件的TextView要响应setMovementMethod点击事件
        // LinkMovementMethod makes the TextView long-clickable. This call therefore has to come
        // after setMovementMethod to switch that off again.
        holder.contentText.setLongClickable(false);
        return v;
    }
            
    /**
     * Builds "name: text" with the name part clickable and tinted 60% white (alpha 153 of 255).
     * For non-command messages the name gets nine leading spaces, which fall inside the clickable
     * span. Example: nickname "Ann" and text "hi" give "         Ann: hi", with the span over the
     * first 13 characters. A null user gives an empty name and an empty id, which the click
     * handler turns into uid 0.
     */
    private SpannableString buildCommentSpan(IMExtUser user, IMMessage message){
        String name = "";
        if(user!=null){
            name=user.forumNickName;
        }
        String content = message.message;
        if(!message.isCmdMessage()){
            name="         "+name + ":";
        }
        String comment=name+" "+content;
        SpannableString sp=new SpannableString(comment);
        int nameColor = Color.argb(153, 255, 255, 255);
        NoLineClickSpan span=new NoLineClickSpan((user!=null?(""+user.forumUserId):""), nameColor, new NoLineClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick(View v, String data) {
                if(commentListener!=null){
                    long uid=TextUtils.isEmpty(data)?0:Long.parseLong(data);
                    commentListener.onUserClick(uid);
                }
            }
        });
        sp.setSpan(span, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }
    
    /**
     * 创建带刷新链接的文本，链接地址位于两个#之间
     */
    private SpannableString buildUrlSpan(String message){
        // start is the first '#' and end is the last one. Example: "err #,retry#" gives start 4,
        // end 11 and the URL ",retry".
        final int start=message.indexOf("#");
        final int end=message.lastIndexOf("#");
        // Returns null when neither mark lies past index 0, for example when there is no '#' at
        // all (both -1). A single '#' past index 0 makes start equal end, which gives an empty
        // URL.
        if(start<=0 && end <=0){
            return null;
        }
        final String URL=message.substring(start+1, end);        
        
        // onClick is overridden, so the URL is never opened. A tap only asks commentListener to
        // refresh.
        URLSpan clickSpan = new URLSpan(URL){
            @Override
            public void onClick(View widget) {
                if(commentListener!=null){
                    commentListener.onRefresh();
                }
            }
        };
        
        message=message.substring(0, end);//去掉最后一个#及其后的内容
        SpannableString sp=new SpannableString(message);
        // The click span starts two characters after the first '#', skipping the mark and the
        // character right after it. In the example above the text becomes "err #,retry", the click
        // span covers "retry" (6 to 11) and the tint covers 0 to 11.
        sp.setSpan(clickSpan, start+1+1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置颜色
        ForegroundColorSpan colorSpan=new ForegroundColorSpan(Color.argb(153, 255, 255, 255));
        sp.setSpan(colorSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置刷新的图标
        Drawable drawable=context.getResources().getDrawable(R.drawable.ltj_zb_iconshuaxin);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        CachedDrawableSpan imageSpan=new CachedDrawableSpan(drawable);
        // The image span covers exactly the first '#', so the refresh icon is drawn in its place.
        sp.setSpan(imageSpan, start, start+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return sp;
    }
    
    /**
     * Builds "name:  U  linkText" for a link command. It expects msg.extUser to be set and
     * msg.extra to be a ChatLinkMsg. The whole prefix opens the sender through onUserClick, and
     * the link text goes to onLinkClick.
     */
    private SpannableString buildLinkSpan(IMCmdMessage msg) {
        String name = msg.extUser.forumNickName;
        String tips =name+":  U  ";
        ChatLinkMsg linkMsg=(ChatLinkMsg)msg.extra;
        final String linkText=linkMsg.linkText;
        final String linkUrl=linkMsg.linkUrl;
        String content=tips+linkText;
        SpannableString sp = new SpannableString(content);
        //点击事件
        int nameColor = Color.argb(153, 255, 255, 255);
        NoLineClickSpan span = new NoLineClickSpan((""+msg.extUser.forumUserId), nameColor, new NoLineClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick(View v, String data) {
                if(commentListener!=null){
                    long uid=TextUtils.isEmpty(data)?0:Long.parseLong(data);
                    commentListener.onUserClick(uid);
                }
            }
        });
        // The name span covers the whole prefix, including the colon, the spaces and the icon
        // position.
        sp.setSpan(span, 0, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //插入IMG标识
        Drawable drawable = context.getResources().getDrawable(R.drawable.ltj_zhibo_link_one);
        int drawableSize=ScreenUtils.dpToPx(18);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        CachedDrawableSpan imageSpan = new CachedDrawableSpan(drawable);
        // The icon sits on the 'U': tips ends with ":  U  ", so the 'U' is three characters from
        // the end. Example: name "Bo" gives "Bo:  U  " of length 8, and the icon covers index 5.
        sp.setSpan(imageSpan, tips.length() - 3, tips.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //链接
        URLSpan urlSpan = new URLSpan(linkUrl){
            @Override
            public void onClick(View widget) {
                if(commentListener!=null){
                    commentListener.onLinkClick(linkText,linkUrl);
                    EventReporter.reportEvent(context,"live_link_click");
                }
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(238, 197, 162));
                ds.setUnderlineText(true);//设置下划线
            }
        };
        // The link span starts right after the prefix and runs to the end of the text.
        sp.setSpan(urlSpan, tips.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return sp;
    }
    
    /**
     * Every span built above reads this field at click time. A listener set after rows are drawn
     * therefore still receives their clicks.
     */
    private LiveCommentFragment.CommentClickListener commentListener;
    public void setCommentListener(LiveCommentFragment.CommentClickListener clickL){
        this.commentListener=clickL;
    }
    
    /**
     * Stored as each row's tag so that getView can reuse the child views it has already looked up.
     */
    public static class CommentViewHolder {
        public SimpleDraweeView portraitView;
        public TextView contentText;
        public ViewGroup layout;
    }
}
