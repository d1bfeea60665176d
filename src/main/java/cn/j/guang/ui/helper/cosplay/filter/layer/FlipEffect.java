/*
 * Adds no code to EffectLayer: the flip comes entirely from the model's shader, driven by the
 * inherited progress uniform.
 */
package cn.j.guang.ui.helper.cosplay.filter.layer;

import cn.j.guang.ui.helper.cosplay.model.BaseModel;

/**
 * The "flip" effect: the model's shader turns the frame over as the cycle's progress runs.
 */
public class FlipEffect extends EffectLayer {

    public FlipEffect(int width, int height, BaseModel model, long startTime) {
        super(width, height, model, startTime);
    }
}
