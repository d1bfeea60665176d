/*
 * Plays a timed sequence of GL effect layers described by a params.txt folder, adding and removing
 * them from a shared FilterChain as playback time advances. applyParams parses the JSON into
 * models ordered by the first section's name list and attaches shader sources, and init supplies
 * the GL handler, face source, chain and sizes. Each frame computes elapsed milliseconds since
 * startTime, picks the models whose time range covers it, reuses or creates their layers, detaches
 * stale ones and re-adds the active set in section order. Sticker bitmaps are requested up to one
 * second ahead into textureIds, and GL work is posted to the handler's GL thread. pause, reset,
 * resume and release clear the playing flag first and then post their cleanup or replay to that
 * thread.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ResourceUtils;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.filter.BeautyFilter;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.ShapeChangeLayer;
import cn.j.guang.ui.helper.cosplay.filter.MakeupLayer;
import cn.j.guang.ui.helper.cosplay.filter.layer.FilterLayer;
import cn.j.guang.ui.helper.cosplay.filter.drawer.KeptLayer;
import cn.j.guang.ui.helper.cosplay.layer.SplitFourLayer;
import cn.j.guang.ui.helper.cosplay.layer.SplitThreeLayer;
import cn.j.guang.ui.helper.cosplay.layer.OutOfBodyLayer;
import cn.j.guang.ui.helper.cosplay.layer.StickerLayer;
import cn.j.guang.ui.helper.cosplay.layer.SplitGroup;
import cn.j.guang.ui.helper.cosplay.filter.layer.FlipEffect;
import cn.j.guang.ui.helper.cosplay.filter.layer.HallucinationEffect;
import cn.j.guang.ui.helper.cosplay.filter.layer.OldFilmEffect;
import cn.j.guang.ui.helper.cosplay.filter.layer.EffectLayer;
import cn.j.guang.ui.helper.cosplay.layer.FourPicsFreezeLayer;
import cn.j.guang.ui.helper.cosplay.layer.OnePicFreezeLayer;
import cn.j.guang.ui.helper.cosplay.layer.MattingHeadLayer;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;
import cn.j.guang.ui.helper.cosplay.model.ShapeModel;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;
import cn.j.guang.ui.helper.cosplay.model.TTFreezeModel;
import cn.j.guang.ui.helper.cosplay.model.TTMattingHeadModel;
import cn.j.guang.ui.helper.cosplay.model.TTSplitModel;
import cn.j.guang.ui.helper.cosplay.model.TTStickerElement;
import cn.j.guang.ui.helper.cosplay.model.TType;
import cn.jalrevik.guang.utils.StringFormatUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 效果播放器
 */
public class CosplayPlayer implements CosplayEngine {
    /**
     * Tag used by logLayerEvent for every layer add or remove message.
     */
    public static final String LOG_TAG = "k";
    private PlaybackCallback callback;            //监听
    private int outputWidth, outputHeight;//输出尺寸
    private int previewWidth, previewHeight;                        //预览尺寸
    private BitmapLoader imageLoader;                    //图片load
    private long startTime;                                           //开始时间
    /**
     * Scratch set handed out by obtainLayerSet; it is emptied on each request, so only one caller
     * may use it at a time.
     */
    private LinkedHashSet<GlFilter> pendingLayers;                  //待添加的layer
    /**
     * True after construction and after resume; the public updateFrame logs the first played frame
     * once and then clears it.
     */
    private boolean firstFrame;

    /**
     * Model names in play order, taken from the first section; used to order models and to find
     * the preceding sticker whose layer a new sticker may join.
     */
    private List<String> sectionNames = new ArrayList<>();            //顺序
    private List<BaseModel> models = new ArrayList<>();               //model
    /**
     * Layers attached during the last frame, keyed by model name; several sticker names can map to
     * one shared StickerLayer, and the whole map is replaced by the new frame's map at the end of
     * each frame.
     */
    private Map<String, GlFilter> layerMap = new HashMap<>();         //model 对应的filter
    /**
     * Sticker texture ids by model name, written from the loader callback and from GL-thread
     * runnables. A value of -2 means a load was requested, -1 means the bitmap arrived and an
     * upload is posted, and any other value is a GL texture id.
     */
    private Map<String, Integer> textureIds = new Hashtable<>();

    private BaseCosplayRenderer handler;
    private FaceActionSource renderer;
    private FilterChain layerStack;
    private boolean playing;
    /**
     * Standalone filter installed by hasResource; it is kept outside layerMap, so frame updates
     * and releaseLayers never touch it.
     */
    private FilterLayer currentFilter;

    //获取filter集合
    private LinkedHashSet<GlFilter> obtainLayerSet() {
        if (pendingLayers == null) {
            pendingLayers = new LinkedHashSet<GlFilter>();
        } else {
            pendingLayers.clear();
        }
        return pendingLayers;
    }

    {
        firstFrame = true;
        imageLoader = new BitmapLoader();
    }

    @Override
    public void setListener(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * True only from startPlayback until the next pause, reset, resume or release call, each of
     * which clears the flag right away on the calling thread.
     */
    @Override
    public boolean isReady() {
        return playing;
    }

    /**
     * startTime is reset on every call, so pts restarts from zero. The immediate frame is rendered
     * only when not already playing; resume clears the flag beforehand so this always renders.
     */
    private void startPlayback() {
        startTime = SystemClock.elapsedRealtime();
        if (!playing) {
            playing = true;
            updateFrame(startTime);
        }
    }

    /**
     * The flag is cleared on the caller's thread at once, while layer and texture cleanup runs
     * later on the GL thread, followed by a restart of the clock and one frame at pts zero.
     */
    @Override
    public void release() {
        if (handler == null) {
            return;
        }
        playing = false;
        handler.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                //清除特效
                releaseLayers();
                resetClock();
            }
        });
    }

    //重置时钟
    private void resetClock() {
        startTime = SystemClock.elapsedRealtime();
        updateFrame(startTime);
    }

    @Override
    public void reset() {
        // Unlike pause, no layers are released; the frame is re-evaluated at the current time
        // without moving startTime.
        if (handler == null) {
            return;
        }
        playing = false;
        handler.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                syncClock();
            }
        });
    }

    private void syncClock() {
        updateFrame(SystemClock.elapsedRealtime());
    }

    /**
     * Calls GLES20, so it must run on the GL thread; the map is emptied so stickers are requested
     * again on later frames.
     */
    private void deleteTextures() {
        if (textureIds == null || textureIds.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Integer> entry : textureIds.entrySet()) {
            int[] textures = new int[1];
            textures[0] = entry.getValue();
            GLES20.glDeleteTextures(1, textures, 0);
        }
        textureIds.clear();
    }

    /**
     * Returns the stored value for a sticker name, which can still be the -2 or -1 marker while
     * the upload is pending, or -1 when the name is unknown.
     */
    @Override
    public int getParamIndex(String name) {
        if (textureIds == null || TextUtils.isEmpty(name)) {
            return -1;
        }
        if (textureIds.containsKey(name)) {
            return textureIds.get(name);
        } else {
            return -1;
        }
    }

    /**
     * Stops playback and strips layers on the GL thread, but keeps models and section order so
     * resume can replay them.
     */
    @Override
    public void pause() {
        if (handler == null) {
            return;
        }
        playing = false;
        handler.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                releaseLayers();
            }
        });
    }

    //释放layer
    private void releaseLayers() {
        deleteTextures();

        if (layerMap != null && layerMap.size() > 0) {
            GlFilter tempLayer;
            for (Map.Entry<String, GlFilter> entry : layerMap.entrySet()) {
                tempLayer = entry.getValue();
                if (tempLayer instanceof KeptLayer) {

                } else if (tempLayer instanceof BeautyFilter) {
                    continue;
                } else {
                    logLayerEvent("removeLayer", entry.getValue(), true);
                    layerStack.removeLayer(tempLayer);
                    tempLayer.release();
                }
            }
            layerMap.clear();
        }
    }

    /**
     * Logs at info level.
     */
    private static void logLayerEvent(String prefix, GlFilter layer) {
        logLayerEvent(prefix, layer, false);
    }

    /**
     * With flay set the message goes to debug level, otherwise info; a null layer logs nothing.
     */
    private static void logLayerEvent(String prefix, GlFilter layer, boolean flay) {

        if (layer != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(prefix).append(" Name:[").append(layer.getName()).append("]");
            builder.append(" LayerName:[").append(layer.getClass().getSimpleName()).append("]");
            if (flay) {
                Logger.logDebug(LOG_TAG, builder.toString());
            } else {
                Logger.logInfo(LOG_TAG, builder.toString());
            }
        }
    }

    /**
     * playing is cleared first so startPlayback's check passes and a fresh frame at pts zero is
     * drawn after the old layers are gone.
     */
    @Override
    public void resume() {
        if (handler == null) {
            return;
        }
        playing = false;
        handler.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                releaseLayers();
                startPlayback();
                firstFrame = true;
            }
        });
    }

    /**
     * The && short-circuits, so shader sources are read only when parsing produced at least one
     * model.
     */
    @Override
    public boolean applyParams(String resPath, boolean flag) throws JSONException {
        return parseParams(resPath) && applyCommonShader(models);
    }

    /**
     * Must run before pause, reset, resume or release do anything, since each returns early while
     * handler is null. Output size is used only by hasResource's filter; preview size is used for
     * all model layers.
     */
    @Override
    public void init(BaseCosplayRenderer handler, FaceActionSource actionDetector, FilterChain layerStack, int outputWidth, int outputHeight, int previewWidth, int previewHeight) {
        this.outputHeight = outputHeight;
        this.outputWidth = outputWidth;
        this.previewHeight = previewHeight;
        this.previewWidth = previewWidth;
        this.renderer = actionDetector;
        this.handler = handler;
        this.layerStack = layerStack;
    }

    /**
     * Loader shutdown and model clearing happen on the caller's thread; on the GL thread the whole
     * chain is released and every layer in layerMap is released, including the KeptLayer and
     * BeautyFilter entries that releaseLayers spares.
     */
    @Override
    public void stopTracking() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
        if (models != null) {
            models.clear();
        }
        if (sectionNames != null) {
            sectionNames.clear();
        }
        if (handler != null) {
            handler.runOnGlThread(new Runnable() {
                public void run() {
                    deleteTextures();
                    if (layerStack != null) {
                        layerStack.release();
                    }
                    if (layerMap != null) {
                        GlFilter layer;
                        for (Map.Entry<String, GlFilter> entry : layerMap.entrySet()) {
                            layer = entry.getValue();
                            layer.release();
                        }
                        layerMap.clear();
                    }
                }
            });
        }
    }

    /**
     * While not playing, each call posts another pause, which releases layers again. The first
     * played frame is logged once.
     */
    @Override
    public void updateFrame() {
        if (!playing) {
            pause();
            return;
        }
        if (firstFrame) {
            Logger.log("record", "first video play:" + System.currentTimeMillis());
            firstFrame = false;
        }
        updateFrame(SystemClock.elapsedRealtime());
    }

    /**
     * Requests bitmaps for the split model's children in ascending order; only StickerModel
     * children start a load.
     */
    private void preloadSplitStickers(TTSplitModel splitModel) {
        if (splitModel == null || splitModel.getAscSplitwin() == null) {
            return;
        }
        for (BaseModel model : splitModel.getAscSplitwin()) {
            preloadSticker(model);
        }
    }

    /**
     * The name is marked -2 before the asynchronous load starts, so the one-second lookahead in
     * later frames does not request it again.
     */
    private void preloadSticker(BaseModel model) {
        if (model == null || !(model instanceof StickerModel)) {
            return;
        }
        if (imageLoader != null && !textureIds.containsKey(model.getName())) {
            final String name = model.getName();
            if (textureIds.containsKey(name) && textureIds.get(name) > -1) {
                return;
            }
            textureIds.put(name, -2);
            imageLoader.loadDirectory(name, model.getResPath(), new BitmapLoader.LoadCallback() {

                @Override
                public String getKey() {
                    return name;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onBitmapLoaded(final String key, String path, final Bitmap bitmap) {
                    // Only a callback whose key is absent or still -2 continues; once the entry is
                    // -1 or a texture id, further callbacks for that key are ignored.
                    if (handler != null && !TextUtils.isEmpty(key)) {

                        try {
                            if (textureIds.containsKey(key) && textureIds.get(key) != null && textureIds.get(key) >= -1) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Marked -1 before posting, so a second callback arriving before the
                        // upload runs is dropped. If the bitmap is recycled or the upload returns
                        // -1, the entry stays -1 and is never retried.
                        textureIds.put(key, -1);
                        handler.runOnGlThread(new Runnable() {

                            public void run() {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    int textureId = FileUtils.loadTexture(bitmap, -1, false);
                                    if (textureId > -1) {
                                        textureIds.put(key, textureId);
                                    }
                                }
                            }
                        });
                    }

                }
            });
        }
    }

    //播放
    private void updateFrame(long time) {
        // Elapsed playback time in ms. Example: startTime 10000 and time 12500 give pts 2500, so a
        // model with range [2000, 3000) is active and one with [3000, 5000) counts as upcoming.
        long pts = time - startTime;
        ArrayList<BaseModel> frameModels = new ArrayList<>();
        BaseModel model;
        long stickTime;
        boolean upcoming = false;
        for (int i = 0, size = models.size(); i < size; i++) {
            model = models.get(i);
            int[] range = model.getTimeRange();
            if (range != null && range.length >= 2) {
                // Ranges are half-open: at pts 3000 the [2000, 3000) model is no longer active.
                if (pts >= range[0] && pts < range[1]) {
                    frameModels.add(models.get(i));
                }
                if (pts < range[0]) {
                    upcoming = true;
                }
                // Looks one second ahead. With pts 2500, stickTime 3500 falls in [3000, 5000), so
                // that sticker or split model starts loading 500 ms before it appears.
                stickTime = pts + 1000;
                if (stickTime >= range[0] && stickTime < range[1] && !textureIds.containsKey(model.getName())) {
                    if (model instanceof StickerModel) {
                        preloadSticker(model);
                    } else if (model instanceof TTSplitModel) {
                        preloadSplitStickers((TTSplitModel) model);
                    }
                }
            }
        }

        // Playback ends only when nothing is active, nothing is attached and nothing starts later.
        // When the last model's range ends, one more frame runs with an empty pending map to
        // detach the remaining layers, and the call after that reports onFinished; later calls
        // report it again.
        if (frameModels.size() <= 0 && layerMap.size() <= 0 && !upcoming) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }
        // Insertion order follows frameModels, that is section order, and this order decides the
        // order layers are re-added to the chain.
        Map<String, GlFilter> pendingLayerMap = new LinkedHashMap<>();
        int count = frameModels.size();
        for (int i = 0; i < count; i++) {
            model = frameModels.get(i);
            GlFilter layer = layerMap.get(model.getName());
            if (layer == null) {
                // The pending map is passed so a sticker can join a StickerLayer created earlier
                // in this same frame. When createLayer returns null the model is skipped and
                // creation is retried on the next frame.
                layer = createLayer(model, pendingLayerMap);
            }
            if (layer != null) {
                // Stickers take their category as the layer name so a shared StickerLayer is named
                // for its kind rather than for one member.
                layer.setName(model.isSticker() ? model.getCategory() : model.getName());
                pendingLayerMap.put(model.getName(), layer);
            }
        }
        if (layerMap != null && layerStack != null) {
            for (Map.Entry<String, GlFilter> entry : layerMap.entrySet()) {
                String name = entry.getKey();
                // Names still active keep their layer; only names that dropped out are detached,
                // and detached layers are not released here.
                if (pendingLayerMap.containsKey(name)) {
                } else {
                    GlFilter oldLayer = entry.getValue();
                    if (oldLayer instanceof StickerLayer) {
                        // A shared StickerLayer loses just this element and is detached only when
                        // removeElement returns true.
                        if (((StickerLayer) oldLayer).removeElement(name)) {
                            layerStack.detachLayer(oldLayer);
                        }
                    } else {
                        layerStack.detachLayer(oldLayer);
                    }
                }
            }
        }
        LinkedHashSet<GlFilter> layerSet = obtainLayerSet();
        for (Map.Entry<String, GlFilter> entry : pendingLayerMap.entrySet()) {
            GlFilter layer = entry.getValue();
            // Only layers new to this frame are attached; reused ones were attached on an earlier
            // frame.
            if (!layerMap.containsKey(entry.getKey())) {
                layer.attach(handler);
                logLayerEvent("Init", layer);
            }
            layerSet.add(layer);
        }
        // The set holds each shared StickerLayer once. Removing every active layer and adding them
        // back as one batch keeps the chain order equal to this frame's section order.
        if (!layerSet.isEmpty()) {
            for (GlFilter layer : layerSet) {
                layerStack.removeLayer(layer);
            }
            layerStack.addLayers(layerSet);
            layerSet.clear();
        }
        // The old map is cleared before being replaced; the pending map is a different object, so
        // it stays intact.
        if (layerMap != null) {
            layerMap.clear();
            layerMap = pendingLayerMap;
        }
    }

    /**
     * Returns true once the swap is posted, false only for an empty path or when init was not
     * called. On the GL thread the previous standalone filter is removed and released, and a new
     * one built from the path at output size is inserted after the dynamic index, else after the
     * last index, else at 0. Example: dynamic index 3 gives position 4; dynamic -1 with last index
     * 5 gives 6; both -1 give 0.
     */
    @Override
    public boolean hasResource(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (handler == null) {
            return false;
        }
        handler.runOnGlThread(new Runnable() {
            public void run() {
                if (layerStack != null && currentFilter != null) {
                    layerStack.removeLayer(currentFilter);
                    currentFilter.release();
                }
                FilterLayer filterLayer = new FilterLayer(outputWidth, outputHeight, path);
                filterLayer.attach(handler);
                currentFilter = filterLayer;
                int dynamicIndex = layerStack.getDynamicIndex();
                if (dynamicIndex >= 0) {
                    layerStack.addLayer(currentFilter, dynamicIndex + 1);
                } else {
                    int index = layerStack.getLastIndex();
                    layerStack.addLayer(currentFilter, index >= 0 ? index + 1 : 0);
                }
            }
        });
        return true;
    }

    /**
     * Unlike hasResource this is not posted to the GL thread; removal and release run on the
     * caller's thread.
     */
    @Override
    public void flush() {
        if (layerStack != null && currentFilter != null) {
            layerStack.removeLayer(currentFilter);
            currentFilter.release();
        }
    }

    /**
     * Returns the name just before the first match found past index 0. Example: order [a, b, c]
     * gives b for c and null for a, so a first sticker starts its own layer.
     */
    private String findPreviousName(List<String> order, String name) {
        if (StringFormatUtils.isEmpty(order) || TextUtils.isEmpty(name)) {
            return null;
        }
        for (int i = 0; i < order.size(); i++) {
            if (name.equals(order.get(i))) {
                if (i == 0) {
                    //这说明在setter前边没有model 那么该效果自己使用自己创建的layer
                } else if (i - 1 >= 0) {
                    return order.get(i - 1);
                }
            }
        }
        return null;
    }

    /**
     * Top-level models are created outside any split, so stickers get a full-size layer.
     */
    private GlFilter createLayer(BaseModel model, Map<String, GlFilter> pendingLayerMap) {
        return createLayer(model, pendingLayerMap, null);
    }

    /**
     * Chooses the layer class from the category and, for effect and freeze, from the type. Unknown
     * categories, freeze types other than onepic or fourpics, and transitions not named shutters
     * yield null. A non-null splitModel is passed only from buildSplitLayers and routes stickers
     * into halved split sticker layers.
     */
    private GlFilter createLayer(BaseModel model, Map<String, GlFilter> pendingLayerMap, TTSplitModel splitModel) {
        GlFilter tempLayer = null;
        switch (model.getCategory()) {
            case "shapechange":
                tempLayer = new ShapeChangeLayer((ShapeModel) model, renderer, previewWidth, previewHeight);
                break;
            case "dsticker":
                if (splitModel != null) {
                    tempLayer = createSplitStickerLayer((StickerModel) model, splitModel, pendingLayerMap);
                } else {
                    tempLayer = createStickerLayer((StickerModel) model, pendingLayerMap);
                }
                break;
            case "filter":
                tempLayer = new FilterLayer(previewWidth, previewHeight, model);
                break;
            case "effect":
                /**
                 * 绘制特效
                 */
                if ("flip".equals(model.getType())) {
                    tempLayer = new FlipEffect(previewWidth, previewHeight, model, startTime);
                } else if ("hallucination".equals(model.getType())) {
                    tempLayer = new HallucinationEffect(previewWidth, previewHeight, model);
                } else if ("oldfilm".equals(model.getType())) {
                    tempLayer = new OldFilmEffect(previewWidth, previewHeight, model, startTime);
                } else if ("outofbodyII".equals(model.getType())) {
                    tempLayer = new OutOfBodyLayer(previewWidth, previewHeight, model, startTime);
                } else {
                    tempLayer = new EffectLayer(previewWidth, previewHeight, model, startTime);
                }
                break;
            case "splitThree":
                // Child groups are built first and handed to the split layer, which arranges them
                // per screen location.
                tempLayer = new SplitThreeLayer(previewWidth, previewHeight, (TTSplitModel) model, buildSplitLayers((TTSplitModel) model), renderer);
                break;
            case "splitFour":
                tempLayer = new SplitFourLayer(previewWidth, previewHeight, (TTSplitModel) model, buildSplitLayers((TTSplitModel) model), renderer, SplitFourLayer.SplitMode.four);
                break;
            case "splitNine":
                tempLayer = new SplitFourLayer(previewWidth, previewHeight, (TTSplitModel) model, buildSplitLayers((TTSplitModel) model), renderer, SplitFourLayer.SplitMode.nine);
                break;
            case "freeze":
                if ("onepic".equals(model.getType())) {
                    tempLayer = new OnePicFreezeLayer(previewWidth, previewHeight, (TTFreezeModel) model, startTime);
                } else if ("fourpics".equals(model.getType())) {
                    tempLayer = new FourPicsFreezeLayer(previewWidth, previewHeight, (TTFreezeModel) model, startTime);
                }
                break;
            case "transition":
                if ("shutters".equals(model.getName())) {
                    tempLayer = new OutOfBodyLayer(previewWidth, previewHeight, model, startTime);
                }
                break;
            case "mattingHead":
                tempLayer = new MattingHeadLayer(previewWidth, previewHeight, (TTMattingHeadModel) model, renderer, startTime);
                break;
            case "makeup":
                tempLayer = new MakeupLayer((MakeupModel) model, renderer, previewWidth, previewHeight);
                break;
            default:
                break;
        }
        return tempLayer;
    }

    /**
     * Scans the map for a StickerLayer already holding an element called name; on a hit the model
     * is added to that layer with the given order and the layer is returned. The first
     * StickerLayer with a null element list ends the search with null.
     */
    private StickerLayer findStickerLayer(StickerModel model, List<String> orders, Map<String, GlFilter> pendingLayerMap, String name) {
        if (pendingLayerMap != null && !TextUtils.isEmpty(name)) {
            GlFilter layer;
            for (Map.Entry<String, GlFilter> entry : pendingLayerMap.entrySet()) {
                layer = entry.getValue();
                if (layer instanceof StickerLayer) {
                    StickerLayer stickerLayer = (StickerLayer) layer;
                    List<TTStickerElement> elementList = stickerLayer.getElements();
                    if (elementList == null) {
                        return null;
                    }
                    for (TTStickerElement element : elementList) {
                        if (name.equals(element.getName())) {
                            stickerLayer.addElement(model, orders);
                            return stickerLayer;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Consecutive stickers in section order share one layer. The predecessor's layer is sought
     * first among last frame's layers, then among this frame's. Example: sections [s1, s2] both
     * active, s1 creates a layer and s2 finds s1 in the pending map and joins it.
     */
    private StickerLayer createStickerLayer(StickerModel model, Map<String, GlFilter> pendingLayerMap) {
        String prevName = findPreviousName(sectionNames, model.getName());
        StickerLayer layer = findStickerLayer(model, sectionNames, layerMap, prevName);
        if (layer == null && pendingLayerMap != null) {
            layer = findStickerLayer(model, sectionNames, pendingLayerMap, prevName);
        }
        if (layer != null) {
            return layer;
        }
        return new StickerLayer(this, model, renderer, imageLoader, previewWidth, previewHeight);
    }

    /**
     * Uses the split model's own order and searches only the location group's map, so stickers
     * never merge across split windows; new layers are halved.
     */
    private StickerLayer createSplitStickerLayer(StickerModel model, TTSplitModel split, Map<String, GlFilter> pendingLayerMap) {
        String prevName = findPreviousName(split.getOrder(), model.getName());
        StickerLayer layer = findStickerLayer(model, split.getOrder(), pendingLayerMap, prevName);
        if (layer != null) {
            return layer;
        }
        StickerLayer splitStickerLayer = new StickerLayer(this, model, renderer, imageLoader, previewWidth, previewHeight);
        splitStickerLayer.halve();
        return splitStickerLayer;
    }

    /**
     * 构造分屏layer
     */
    private List<SplitGroup> buildSplitLayers(TTSplitModel splitModel) {
        if (splitModel == null) {
            return null;
        }
        Map<Integer, Map<String, GlFilter>> spliteres = new LinkedHashMap<>();
        splitModel.sortLoc();
        List<BaseModel> splitWin = splitModel.getSplitwin();
        if (splitWin == null) {
            return null;
        }

        for (BaseModel model : splitWin) {
            int location = model.getSplitLoc();
            if (!spliteres.containsKey(location)) {
                spliteres.put(location, new LinkedHashMap<String, GlFilter>());
            }
            Map<String, GlFilter> mLayers = spliteres.get(location);
            GlFilter layer = createLayer(model, mLayers, splitModel);
            if (layer != null) {
                if (layer instanceof StickerLayer) {
                    mLayers.put(model.getCategory(), layer);
                } else {
                    mLayers.put(model.getName(), layer);
                }
            }
        }
        List<SplitGroup> groups = new ArrayList<>(spliteres.size());
        for (Map.Entry<Integer, Map<String, GlFilter>> entry : spliteres.entrySet()) {
            Map<String, GlFilter> splits = entry.getValue();
            SplitGroup group = new SplitGroup(previewWidth, previewHeight);
            group.halve();
            group.attach(handler);
            group.setVisible(true);
            group.setLayers(splits);
            groups.add(group);
        }

        return groups;
    }

    /**
     * 解析效果参数
     */
    private boolean parseParams(String resPath) throws JSONException {
        String json = null;
        if (TextUtils.isEmpty(resPath)) {
            return false;
        }
        File file = new File(resPath, "params.txt");
        if (!file.exists()) {
            return false;
        }
        Gson gson = new Gson();
        TType type = new TType();
        List<BaseModel> models = new ArrayList<>();
        json = FileUtils.readText(file);
        JSONObject jsonObject = new JSONObject(json);
        JSONArray filters = jsonObject.optJSONArray("filterlist");
        if (filters != null) {
            JSONObject object;
            for (int i = 0, size = filters.length(); i < size; i++) {
                object = filters.optJSONObject(i);
                BaseModel model = type.getModelWithType(gson, object, resPath, object.optString("type"));
                if (model != null) {
                    models.add(model);
                }
            }
        }
        jsonObject = jsonObject.optJSONArray("sections").optJSONObject(0);
        JSONArray sections = jsonObject.optJSONArray("filterlist");
        if (sections != null) {
            List<String> sectionNames = new ArrayList<>(sections.length());
            for (int i = 0, size = sections.length(); i < size; i++) {
                sectionNames.add(sections.optString(i));
            }
            if (this.sectionNames != null) {
                this.sectionNames.clear();
            }
            this.sectionNames = sectionNames;
        }

        if (this.models != null) {
            this.models.clear();
        }
        // Here sectionNames is the field, since the local list ends with its block; when the
        // sections list is absent, the previous order is used.
        this.models = orderModels(sectionNames, models);
        return !StringFormatUtils.isEmpty(this.models);
    }

    /**
     * For each name the first model with that name is added, so models not named are dropped and a
     * repeated name adds the same model twice. Example: names [b, a] with models [a, b, c] give
     * [b, a]. Split models get their window lists sorted here.
     */
    private List<BaseModel> orderModels(List<String> sectionNames, List<BaseModel> models) {
        List<BaseModel> orderedModels = new ArrayList<>();
        if (sectionNames == null || models == null) {
            return orderedModels;
        }
        BaseModel temp;
        for (String name : sectionNames) {
            for (BaseModel model : models) {
                if (model.getName().equals(name)) {
                    temp = model;
                    if (temp instanceof TTSplitModel) {
                        ((TTSplitModel) temp).sortSpliwin();
                    }
                    orderedModels.add(temp);
                    break;
                }
            }
        }
        return orderedModels;
    }

    //保存shader
    private boolean applyShaders(List<BaseModel> models, String vertex) {
        String fragment;
        if (models == null) {
            return false;
        }
        for (BaseModel model : models) {
            fragment = model.isSticker() ? ResourceUtils.readRawText(JcnApplication.getAppContext(), R.raw.fragment_sticker)
                    : ResourceUtils.readText(model.getResPath(), model.getGLSLName());

            model.setVertexGLSL(vertex);
            model.setFragmentGLSL(fragment);
            if (model instanceof TTSplitModel) {
                applyShaders(((TTSplitModel) model).getSplitwin(), vertex);
            }
        }
        return true;
    }

    //保存vertex shader
    private boolean applyCommonShader(List<BaseModel> models) {
        String vertex = ResourceUtils.readRawText(JcnApplication.getAppContext(), R.raw.vertex_common);
        return applyShaders(models, vertex);
    }


    /**
     * A null model yields empty name and category fields; layer must not be null.
     */
    public static String describeLayer(BaseModel model, String msg, GlFilter layer) {

        StringBuilder builder = new StringBuilder();
        builder.append(msg).append(" Name:[").append(model != null ? model.getName() : "").append("]");
        builder.append(" Category:[").append(model != null ? model.getCategory() : "").append("]").append(" Layer：[");
        builder.append(layer.getClass().getSimpleName()).append("]");
        return builder.toString();
    }

    /**
     * onFinished runs on whichever thread runs the frame, which is the GL thread when the frame
     * comes from release, reset or resume, and it can fire on every call after playback has ended.
     */
    public interface PlaybackCallback {
        void onFinished();
    }

}
