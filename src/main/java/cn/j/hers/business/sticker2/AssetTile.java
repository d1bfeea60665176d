/*
 * Tile backed by an asset file. Its label is its name with square brackets removed, so "[smile]"
 * gives "smile", and its uri is the asset scheme joined to path.
 */
package cn.j.hers.business.sticker2;

import android.text.TextUtils;

public class AssetTile extends BaseTile {
    public String path;

    public AssetTile(String index, String p) {
        super(index);
        path = p;
    }

    @Override
    public String label() {
        return TextUtils.isEmpty(getName()) ? "" : getName().replace("[", "").replace("]", "");
    }

    @Override
    public String uri() {
        return "asset:///" + path;
    }
}
