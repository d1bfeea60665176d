/*
 * Backs a grid of photo slots for an album upload: it always reports maxCount cells, fills the
 * first ones in order from the queued upload tasks and leaves the rest blank. Tasks come in
 * through addItem until the grid is full. Each filled cell shows a 48dp thumbnail decoded from the
 * task's file and a delete button that drops the task, deletes its file and refreshes both the
 * grid and its "n/max" counter. After lock() is called, delete taps are ignored.
 */
package cn.talrolor.guang.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.hers.business.presenter.dressing.AlbumUploadQueue;
import cn.j.hers.business.util.EventReporter;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    private int maxCount;
    private ArrayList<AlbumUploadQueue.AlbumUploadTask> items = new ArrayList<AlbumUploadQueue.AlbumUploadTask>();
    private TextView countView;
    private String source;
    private boolean locked = false;

    public AlbumAdapter(int maxCount, TextView countView, String source) {
        super();
        this.maxCount = maxCount;
        this.countView = countView;
        this.source = source;
    }

    public void addItem(AlbumUploadQueue.AlbumUploadTask item) {
        // Items past maxCount are dropped silently, so the list never outgrows the grid.
        if (maxCount > items.size()) {
            items.add(item);
        }
    }

    public void lock(){
        locked = true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Keeps the counter in step with every refresh; for example, 3 tasks with maxCount 9 show
        // "3/9".
        countView.setText(items.size() + "/" + maxCount);
    }

    /**
     * Reports every slot, filled or not, so the grid keeps a fixed size; getPhoto yields null for
     * the empty ones.
     */
    @Override
    public int getCount() {
        return maxCount;
    }

    public AlbumUploadQueue.AlbumUploadTask getPhoto(int position) {
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Returns the live list itself, so callers that change it change this adapter's contents.
     */
    public ArrayList<AlbumUploadQueue.AlbumUploadTask> getItems() {
        return items;
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_album_item, null);
        }
        AlbumUploadQueue.AlbumUploadTask item = getPhoto(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_album_item);
        ImageView del = (ImageView) convertView.findViewById(R.id.iv_del);
        // With maxCount 9, cell 8 never shows delete even when filled, and empty cells never do.
        if (item != null && position != getCount() - 1) {
            del.setVisibility(View.VISIBLE);
        } else {
            del.setVisibility(View.GONE);
        }
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked){
                    return;
                }
                // Rechecked at tap time because the list may have shrunk since this cell was
                // bound.
                if (position < items.size()) {
                    AlbumUploadQueue.AlbumUploadTask task = items.remove(position);
                    FileUtils.deleteRecursively(new File(task.filePath));
                    EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_album_delete",source);
                    notifyDataSetChanged();
                }
            }
        });
        Bitmap bitmap = null;
        if (item != null) {
            // Decoding runs on every bind; on failure the bitmap stays null, which clears any
            // image left in a recycled view.
            int size = ActivityUtils.dpToPx(JcnApplication.getAppContext(), 48.0F);
            try {
                bitmap = ImageUtils.decodeBitmapToSize(item.filePath, size, size);
            } catch (Exception e) {
                e.printStackTrace();
            }
            convertView.setTag(item);
        } else {
            convertView.setTag(null);
        }
        imageView.setImageBitmap(bitmap);
        return convertView;
    }
}
