/*
 * Sticker tile for one file in a grid folder; blank padding tiles use an empty folder and name.
 */
package cn.j.hers.business.sticker2;

import android.text.TextUtils;

import cn.j.hers.business.sticker.StickerUtils;

import java.io.File;

public class TileItem extends BaseTile {
    private String folder;

    public String getFolder() {
        return folder;
    }

    public TileItem(String folder, String index) {
        super(index);
        this.folder = folder;
    }

    /**
     * Takes the text between the first underscore and the first dot, so "3_smile.png" gives
     * "smile"; a name lacking either keeps the whole name.
     */
    @Override
    public String label() {
        String name = super.getName();
        if(!TextUtils.isEmpty(name)){
            int i = name.indexOf("_");
            int end = name.indexOf(".");
            if(i >= 0 && end >= 0){
                return name.substring(i + 1, end);
            }else{
                return name;
            }
        }
        return "";
    }


    @Override
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof TileItem){
            TileItem x = (TileItem) obj;
            // Equal when both folder and name match, so all blank padding tiles equal each other.
            return x.getFolder().equals(folder) && x.getName().equals(getName());
        }
        return false;
    }

    @Override
    public String uri() {
        return "asset:///"+StickerUtils.getStickerDir()+(File.separator)+folder+(File.separator)+ getName();
    }
}
