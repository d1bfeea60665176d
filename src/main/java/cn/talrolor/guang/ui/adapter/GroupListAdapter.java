/*
 * Lists groups with a check box each and records the checked ones by row position in the public
 * selectedStates map, which code outside the adapter can read.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

/**
 * The user's groups offered on the post page, each with a check box; selectedStates holds the
 * positions that are checked (an unchecked position has no entry).
 */
public class GroupListAdapter extends BaseAdapter {
    /**
     * Keys are positions, not groups, so if the item list is reordered or replaced, the selection
     * stays with the positions.
     */
    public HashMap<Integer, Boolean> selectedStates = new HashMap<Integer, Boolean>();
    private final Context context;
    private final List<HashMap<String, Object>> items;

    public GroupListAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent and false gives the row the parent's layout params without
            // attaching it.
            convertView = LayoutInflater.from(context).inflate(R.layout.detail_group_list_item, parent, false);
        }
        HashMap<String, Object> item = items.get(position);
        SimpleDraweeView icon = (SimpleDraweeView) convertView.findViewById(R.id.detail_group_icon);
        TextView title = (TextView) convertView.findViewById(R.id.detail_group_title);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.detail_group_check);
        Object pic = item.get("");
        ImageLoader.loadImage(icon, pic == null ? "" : pic.toString());
        Object text = item.get("title");
        title.setText(text == null ? "" : text.toString());
        // The old listener must come off first: a recycled box still reports to its previous row,
        // so setChecked would change that row's entry. For example, a view moved from checked row
        // 2 to unchecked row 5 would remove 2 from the map.
        check.setOnCheckedChangeListener(null);
        // Any entry counts as checked; unchecking removes the entry rather than storing false.
        check.setChecked(selectedStates.get(position) != null);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedStates.put(position, true);
                } else {
                    selectedStates.remove(position);
                }
            }
        });
        return convertView;
    }
}
