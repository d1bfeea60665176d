/*
 * Models one paged sticker grid built from an asset folder. The constructor stores its settings,
 * derives the layout from the folder name, then loads items. Loading lists the folder's files,
 * orders them by numeric prefix and pads the list to whole pages of columns times rows. Equality
 * and hash depend on the folder alone.
 */
package cn.j.hers.business.sticker2;

import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.j.hers.business.sticker.StickerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TileGrid {

    public static enum Layout2 {
        roomy,//稀疏的
        tight//紧凑的
    }

    /**
     * Marked transient, so serializers that honor the modifier skip it; loadItems rebuilds it from
     * assets.
     */
    private transient List<TileItem> items;

    private int count = 0;

    private String title;

    private boolean selected;
    private  boolean loop;

    private  String folder;
    private Layout2 layout;
    /**
     * Defaults to 0.8 until setScale is called; nothing in this class reads it.
     */
    private  float scale = 0.8f;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getFolder() {
        return folder;
    }

    public int getCount() {
        return count;
    }

    public List<TileItem> getItems() {
        return items;
    }

    public void setItems(List<TileItem> items) {
        this.items = items;
    }

    public TileGrid(String folder, String title, boolean loop, int count,
                    boolean selected) {
        this.folder = folder;
        this.title = title;
        this.loop = loop;
        this.count = count;
        this.selected = selected;
        if(!TextUtils.isEmpty(folder)){
           // the second "_"-separated part of the folder name selects the layout
           String [] names =  folder.split("_");
           // Example: "emoji_roomy" gives roomy, while "emoji", "emoji_tight" or any other second
           // part gives tight. An empty folder leaves layout null.
           this.layout = (names.length > 1 && Layout2.roomy.toString().equals(names[1]))?Layout2.roomy:Layout2.tight;
        }
        // Must follow the layout assignment, because the padding in loadItems depends on the page
        // size derived from layout.
        loadItems();
    }

    /**
     * Returns the first PNG in the sticker asset listing whose lowercased name contains folder as
     * given, or null if none matches or the listing throws.
     */
    @Nullable
    public String findPngAsset(){
        try {
            String [] files = StickerUtils.listStickerAssets();
            if(files != null){
                for(String name : files){
                    String lower = name.toLowerCase();
                    if(lower.endsWith(".png") && lower.contains(folder)){
                        return "asset:///" + StickerUtils.getStickerDir() + "/" + name;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bubble sort in place by parseIndex. Only a strictly larger index swaps, so equal indexes
     * keep their listing order. For example, 10_a, 2_b, x sorts to x, 2_b, 10_a, since x counts as
     * 0.
     */
    private void sortFileNames(String [] names){
        if(names == null) return;
        for (int i = 0; i < names.length - 1; i++) {
            for (int j = 0; j < names.length - 1 - i; j++) {
                int numJ = parseIndex(names[j]);
                int numJJ = parseIndex(names[j+1]);
                if (numJ > numJJ) {
                    String tmp = names[j];
                    names[j] = names[j + 1];
                    names[j + 1] = tmp;
                }
            }
        }
    }

    /**
     * Reads the integer before the first underscore, so "12_cat.png" gives 12; an empty name or a
     * non-numeric prefix gives 0.
     */
    private int parseIndex(String name){
       if(!TextUtils.isEmpty(name)){
           try{
              String [] pair =  name.split("_");
              if(pair != null && pair.length > 0){
                  return Integer.valueOf(pair[0]);
              }
           }catch (Exception e){

           }
       }
       return 0;
    }

    public List<TileItem> loadItems(){
        List<TileItem> items = new ArrayList<>();
       AssetManager assetManager = StickerUtils.getAssetManager();
        if(assetManager == null){
            // Without an asset manager, an empty list is returned and items is left unchanged.
            return items;
        }

        try{
            String [] files = assetManager.list(StickerUtils.getStickerDir() + "/" + folder);
            if(files != null){
                sortFileNames(files);
                for(String f : files){
                    items.add(new TileItem(folder, f));
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        // pad the last page with empty tiles
        int pageSize = getPageSize();
        if((items.size() % pageSize) != 0){
            // Example: 13 files with page size 10 give compSize 10 - (13 - 10) = 7, so 7 blank
            // tiles bring the list to 20.
            int compSize = (items.size()/pageSize) * pageSize;
            compSize = pageSize - (items.size() - compSize);
            for(int i = 0; i < compSize; i++){
                items.add(new TileItem("", ""));
            }
        }

        setItems(items);
        return items;
    }

    public int getColumns(){
        // A null layout (empty folder) falls back to 5 columns, the same as tight; roomy uses 4,
        // so pages hold 8 or 10 tiles.
        if(layout == null) return 5;
        switch (layout){
            case roomy:
                return 4;
            case tight:
            default:
                return 5;
        }
    }

    public int getRows(){
        if(layout == null) return 2;
        switch (layout){
            case roomy:
                return 2;
            case tight:
            default:
                return 2;
        }
    }

    public int getPageSize(){
        return getColumns() * getRows();
    }

    @Override
    public boolean equals(Object o) {
        // Grids with the same folder are equal whatever their title, count or other fields, which
        // matches hashCode.
        if(o != null && o instanceof  TileGrid){
            if(o == this) return true;
            TileGrid other = (TileGrid) o;
            TileGrid x = this;
            return other.getFolder().equals(x.getFolder());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }
}
