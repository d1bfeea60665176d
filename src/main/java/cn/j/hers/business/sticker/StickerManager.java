/*
 * Indexes sticker packs, found as folders under the sticker asset directory, and the stickers
 * inside them, for lookup by pack name or by bracketed sticker name. getInstance lazily creates
 * one shared instance. Its constructor runs loadStickers, which fills three collections: the
 * ordered pack list, a map from name to pack, and a map from bracketed name to sticker. reload
 * clears all three and scans again. getStickerPath and getAssetUri turn a pack name and an item
 * file name into an asset path by looking the pack up through the shared instance.
 */
package cn.j.hers.business.sticker;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.j.hers.business.sticker2.TileGrid;
import cn.j.hers.business.sticker2.TileItem;
import cn.j.hers.business.util.UrlSigner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerManager {

    private List<TileGrid> packs;
    private Map<String, TileGrid> packsByName;
    private Map<String, TileItem> stickersByKey;
    private static StickerManager instance;

    public StickerManager() {
        packs = new ArrayList<>();
        packsByName = new HashMap<>();
        stickersByKey = new HashMap<>();
        loadStickers();
    }

    public static StickerManager getInstance() {
        if (instance == null) {
            synchronized (StickerManager.class) {
                if (instance == null) {
                    instance = new StickerManager();
                }
            }
        }
        return instance;
    }

    private void loadStickers() {
        try {
            String[] names = StickerUtils.listStickerAssets();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    // Entries whose names contain a dot are skipped as files, so only dotless
                    // names become packs. The listing index i is passed to each new TileGrid.
                    if (!TextUtils.isEmpty(name) && !name.contains(".")) {
                        TileGrid pack = new TileGrid(name, name, true, i, true);
                        if (name.contains("girls1")) {
                            pack.setScale(0.9f);
                        }
                        packs.add(pack);
                        packsByName.put(name, pack);
                    }
                }
            }

            // Orders packs by ascending getCount. A negative difference puts the left pack first.
            Collections.sort(packs, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByOrder((TileGrid) o1, (TileGrid) o2);
                }

                public int compareByOrder(TileGrid left, TileGrid right) {
                    return left.getCount() - right.getCount();
                }

            });

            // The name map, not the sorted list, drives sticker indexing. When two packs hold an
            // item with the same bracketed name, the one iterated later overwrites the earlier in
            // HashMap order.
            if (packsByName != null) {
                for (Map.Entry<String, TileGrid> entry : packsByName.entrySet()) {
                    List<TileItem> items = entry.getValue().getItems();
                    if (UrlSigner.isListEmpty(items)) {
                        continue;
                    }
                    for (TileItem item : items) {
                        stickersByKey.put(item.getBracketedName(), item);
                    }
                }
            }
        } catch (IOException e) {
            // The exception is logged, and the collections keep only what was added before it was
            // thrown.
            e.printStackTrace();
        }
    }

    /**
     * Scans the sticker assets again, so packs added since the first scan are indexed.
     */
    public synchronized void reload() {
        // The same list and map objects are cleared and refilled, so a list a caller got earlier
        // from getStickerPacks empties and then shows the new scan.
        packs.clear();
        packsByName.clear();
        stickersByKey.clear();
        loadStickers();
    }

    /**
     * Returns the live list, not a copy.
     */
    public synchronized List<TileGrid> getStickerPacks() {
        return packs;
    }

    public synchronized TileGrid getPack(String name) {
        return packsByName.get(name);
    }

    public synchronized TileItem getSticker(String name) {
        // Keys are the names from getBracketedName, brackets included. An empty name returns null.
        return TextUtils.isEmpty(name) || stickersByKey == null ? null : stickersByKey.get(name);
    }

    public synchronized boolean hasSticker(String name) {
        return !TextUtils.isEmpty(name) && stickersByKey != null && stickersByKey.containsKey(name);
    }

    public String getAssetUri(String grid, String item) {
        return "asset:///" + getStickerPath(grid, item);
    }

    @Nullable
    public String getStickerPath(String grid, String item) {
        // Looks the pack up through getInstance rather than this object, so it uses the shared
        // instance's packs.
        TileGrid pack = getInstance().getPack(grid);
        if (pack != null) {
            // For a pack whose folder is "f" and an item "a.png", this gives "sticker/f/a.png"
            // where the separator is "/". An unknown pack gives null instead.
            return StickerUtils.getStickerDir() + File.separator + pack.getFolder() + File.separator + item;
        }
        return null;
    }
}
