/*
 * Static helpers built on the application context: listing assets in the sticker directory, plus
 * dp-to-pixel and color conversion. Each helper handles a null context. The asset helpers then
 * return null, and the converters return their input, with dpToPx truncating it to an int.
 */
package cn.j.hers.business.sticker;

import android.content.Context;
import android.content.res.AssetManager;

import cn.talrolor.hers.business.JcnBizApplication;

import java.io.IOException;

public class StickerUtils {
    public static Context getContext(){
        return JcnBizApplication.getContext();
    }

    public static AssetManager getAssetManager(){
        return getContext() != null  ?  getContext().getResources().getAssets() : null;
    }

    public static String[] listStickerAssets() throws IOException {
        AssetManager assets = getAssetManager();
        return assets != null ? assets.list(getStickerDir()) : null;
    }

    public static int dpToPx(Context context, float dpValue) {
        if (context == null){
            return (int) dpValue;
        }
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getColor(Context context, int colorRes) {
        if (context == null){
            return colorRes;
        }
        return context.getResources().getColor(colorRes);
    }

    public static String getStickerDir() {
        return "sticker";
    }
}
