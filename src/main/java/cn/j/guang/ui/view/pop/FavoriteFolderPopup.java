/*
 * Focusable drop-down popup, 178 dp wide, listing favorite folders with a create-folder row and a
 * close button. setFolders fills the adapter and sizes the height from the item count, showAt
 * centers the popup under an anchor view, and taps are forwarded to a FolderSelectListener.
 * Picking a folder or tapping create leaves the popup open; the close button and the back key
 * dismiss it.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.guang.ui.adapter.FolderAdapter;
import cn.j.hers.business.model.fav.FolderModel;

import java.util.ArrayList;

public class FavoriteFolderPopup extends PopupWindow implements View.OnClickListener,View.OnKeyListener, AdapterView.OnItemClickListener{

    private Context context;
    private View contentView;
    private ListView listView;
    private View createFolderView;
    private FolderAdapter adapter;
    private View closeView;

    public interface FolderSelectListener{
        void onFolderSelected(FolderModel folderModel);

        void onCreateClick();

    }

    private FolderSelectListener listener;

    public void setListener(FolderSelectListener l){
        listener = l;
    }



    public FavoriteFolderPopup(Context context) {
        super(context);
        this.context = context;
        this.initView(context);
    }

    private void initView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_favorite_list, null);
        setWidth(ScreenUtils.dipToPx(178.0F));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(contentView);
        // A non-null background that paints nothing, so the popup shows only its own layout.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        contentView.setOnKeyListener(this);

        listView = (ListView) contentView.findViewById(R.id.lv_fav_list);
        createFolderView =  contentView.findViewById(R.id.layout_creat_fav_folder);
        closeView = contentView.findViewById(R.id.iv_close);
        adapter = new FolderAdapter(context, new ArrayList<FolderModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        createFolderView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    /**
     * Height in dp: below 10 items it is count × 38.7 + 84, truncated, e.g. 3 items give 200.1 and
     * so 200; from 10 items on it is fixed at 464. Null input changes nothing, and an empty list
     * gives 84.
     */
    public void setFolders(ArrayList<FolderModel> list){
        if (list== null){
            return;
        }
        if (list.size()<10){
            setHeight(ScreenUtils.dipToPx((int)(list.size()*38.7+84)));
        }else{
            setHeight(ScreenUtils.dipToPx(464.0F));
        }
        if(adapter != null){
            adapter.setItems(list);
        }

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returns false even after dismissing, so the key event is not consumed.
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(listener != null){
            // The list position is passed straight to the adapter; the popup stays open and
            // closing it is left to the listener.
            FolderModel model = adapter.getFolder(position);
            listener.onFolderSelected(model);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == createFolderView){
            if(listener != null){
                listener.onCreateClick();
            }
        }else if(view == closeView){
            dismiss();
        }
    }

    public void showAt(View anchor) {
        try {
            int pidth =  anchor.getWidth();
            // Shifts left by half the width difference to center the popup under the anchor; e.g.
            // if 178 dp is 356 px and the anchor is 100 px wide, the offset is -128. Any exception
            // from showing is printed and swallowed.
            int disleft = -(ScreenUtils.dipToPx(178.0F) - pidth)/2;
            showAsDropDown(anchor, disleft, ScreenUtils.dipToPx(20.0F));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
