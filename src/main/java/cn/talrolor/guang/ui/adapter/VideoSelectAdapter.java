/*
 * Supplies square video thumbnails with a duration label to an AdapterView, three per screen
 * width, from a list of VideoEntity. getView reuses convertView together with the holder stored in
 * its tag, clears the old bitmap, and asks ThumbnailLoader to fill the ImageView from the video's
 * path.
 */
package cn.talrolor.guang.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.post.VideoEntity;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ThumbnailLoader;

import java.util.ArrayList;

public class VideoSelectAdapter extends BaseAdapter {

    /**
     * One LayoutParams object shared by all thumbnails: a third of the screen width on each side,
     * e.g. 1080 gives 360 by 360.
     */
    private RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams((int) ScreenUtils.getScreenWidth() / 3, (int) ScreenUtils.getScreenWidth() / 3);
    private ArrayList<VideoEntity> videos;

    {
        // Starts empty so getCount returns 0 before setVideos is called.
        videos = new ArrayList<>();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    /**
     * Replaces the list reference without notifying; the caller must call notifyDataSetChanged to
     * redraw.
     */
    public void setVideos(ArrayList<VideoEntity> videos) {
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public VideoEntity getVideo(int index) {
        return videos.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final VideoViewHolder holder;
        if (convertView == null) {
            holder = new VideoViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_video_item, null);
            holder.thumbnail = (ImageView) view.findViewById(R.id.iv_photo);
            holder.durationText = (TextView) view.findViewById(R.id.tv_duration);
            view.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
            view = convertView;
        }
        VideoEntity entity = getVideo(position);
        if (entity != null) {
            // A duration of 0 shows an empty label; any other value is formatted as minutes and
            // seconds.
            holder.durationText.setText(entity.duration == 0 ? "" : StringFormatUtils.formatMinutesSeconds(entity.duration));
            holder.thumbnail.setLayoutParams(itemParams);
            // Clearing the bitmap first stops a recycled view from showing the previous video's
            // thumbnail while the new one loads.
            holder.thumbnail.setImageBitmap(null);
            ThumbnailLoader.getInstance().loadThumbnail(entity.path, holder.thumbnail);
        } else {
            // A null entry clears both the thumbnail and the label, so no recycled content stays
            // on screen.
            holder.thumbnail.setImageBitmap(null);
            holder.durationText.setText("");
        }

        Logger.logVerbose("getView", "" + position);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions.
        return position;
    }

    /**
     * Caches the two child views inside the item view's tag.
     */
    class VideoViewHolder {
        public ImageView thumbnail;
        public TextView durationText;
    }
}
