/*
 * Interface with no implementation in this file. init receives the renderer, the face-point
 * source, the filter chain, and the render and surface sizes separately. applyParams is the only
 * method declaring a checked JSONException; it takes a file name and a video flag.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;

import org.json.JSONException;

/**
 * 贴纸逻辑处理接口
 */
public interface CosplayEngine {

    void flush() ;

    void stopTracking() ;

    boolean hasResource(String resPath) ;

    boolean isReady() ;

    void updateFrame() ;

    boolean applyParams(String fileName, boolean isVideo) throws JSONException ;

    void reset() ;

    void init(BaseCosplayRenderer render, FaceActionSource source, FilterChain chain, int renderWidth, int renderHeight, int surfaceWidth, int surfaceHeight) ;

    void resume() ;

    void pause() ;

    void setListener(CosplayPlayer.PlaybackCallback callback);

    void release();

    int getParamIndex(String name);
}
