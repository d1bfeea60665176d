/*
 * Shows a row of user portraits by turning User records into IMExtUser items and loading each head
 * URL into a SimpleDraweeView. It fills in BaseListAdapter's hooks. createItemView inflates the
 * item, initItemView or prepareRecycledView stores the view's holder in the shared holder field,
 * and bindItem then loads the image through that field. bindItem therefore relies on one of those
 * two hooks having just run for the same view.
 */
package cn.j.guang.ui.adapter.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.j.guang.R;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.im.IMMessage;
import cn.j.hers.business.model.im.IMMessage.IMExtUser;
import cn.j.hers.business.model.user.User;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class UserHeadAdapter extends BaseListAdapter<IMExtUser> {
    /**
     * Points at the holder of the view most recently created or recycled. It is rewritten for each
     * item, not kept per view.
     */
    private HeadViewHolder holder;
    public UserHeadAdapter(Context context, List<IMExtUser> list) {
        super(context, list);
    }
    
    
    @Override
    public int getCount() {
        return super.getCount();
    }

    
    /**
     * users must not be null. Only the id, nickname and head URL are copied from each User, and
     * the new list then replaces the adapter's items through setItems.
     */
    public void setUsers(List<User> users){
        ArrayList<IMExtUser> uList=new ArrayList<IMMessage.IMExtUser>();
        for(User u:users){
            IMExtUser iu=new IMExtUser();
            iu.forumUserId=u.id;
            iu.forumNickName=u.nickName;
            iu.forumUserHeadUrl=u.headUrl;
            uList.add(iu);
        }
        setItems(uList);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.live_newest_20_item, null);
    }

    @Override
    protected void initItemView(View convertView, int viewType) {
        holder = new HeadViewHolder();
        holder.portrait = (SimpleDraweeView) convertView.findViewById(R.id.portrait_iv);
        convertView.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View convertView) {
        holder = (HeadViewHolder) convertView.getTag();
    }

    @Override
    protected void bindItem(IMExtUser item, int position, int viewType) {
        ImageLoader.loadImage(holder.portrait, item.forumUserHeadUrl);
    }

    private static class HeadViewHolder {
        SimpleDraweeView portrait;
    }

}
